/*
 * Title-less pop-up menu for one device with rename, reboot and delete entries. A tap on any entry
 * calls the matching callback method, if a callback was given, and then closes the dialog. Only
 * the constructor that takes a callback sets one; with the others the entries just close the
 * dialog.
 */
package com.velmetra.bradatia.management.ui.controls;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velmetra.bradatia.management.R;

public class DeviceContextDialog extends Dialog {

    public interface DeviceContextDialogCallback {
        void onRename();
        void onDelete();
        void onReboot();
    }

    /**
     * Package-private, so code in the same package can set or replace it after construction.
     */
    DeviceContextDialogCallback callback;

    private View menuRename, menuDelete, menuReboot;

    public DeviceContextDialog(@NonNull Context context) {
        super(context);
    }

    public DeviceContextDialog(Context context, DeviceContextDialogCallback _callback) {
        super(context);
        callback = _callback;
    }

    public DeviceContextDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected DeviceContextDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature must be requested before setContentView adds content, or the platform
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_device_context);

        // The entry views exist only after setContentView, so the lookups must follow it.
        menuRename = findViewById(R.id.menuRename);
        menuRename.setOnClickListener((v) -> {
            if (callback != null)
                callback.onRename();
            dismiss();
        });

        menuReboot = findViewById(R.id.menuReboot);
        menuReboot.setOnClickListener((v) -> {
            if (callback != null)
                callback.onReboot();
            dismiss();
        });

        menuDelete = findViewById(R.id.menuDelete);
        menuDelete.setOnClickListener((v) -> {
            if (callback != null)
                callback.onDelete();
            dismiss();
        });
    }
}
