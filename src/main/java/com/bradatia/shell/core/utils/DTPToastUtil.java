/*
 * Builds and shows short custom toasts. createView inflates toast_custom, sets its text and
 * applies a black-on-white or white-on-black style by theme. The resource-id overload funnels into
 * the CharSequence version, and dispatch wraps such a view in a Toast. Every dispatch overload
 * ends in the view-plus-gravity version, and those without a gravity argument default to
 * CENTER_HORIZONTAL.
 */
package com.bradatia.shell.core.utils;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.bradatia.shell.core.R;

public class DTPToastUtil {

    public enum DTPToastTheme {
        LIGTH, DARK
    }

    public static View createView(int resId, DTPToastTheme theme, Context context) {
        return createView(context.getText(resId), theme, context);
    }

    public static View createView(CharSequence text, DTPToastTheme theme, Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated without a parent, so layout parameters of the root element are not applied.
        View layout = inflater.inflate(R.layout.toast_custom, null);

        TextView textView = (TextView) layout.findViewById(R.id.text);
        textView.setText(text);

        // A null theme matches neither branch and keeps the layout's own text color and
        // background.
        if (theme == DTPToastTheme.LIGTH) {
            textView.setTextColor(Color.BLACK);
            layout.setBackgroundResource(R.drawable.rounded_corners_white_toast);
        } else if (theme == DTPToastTheme.DARK) {
            textView.setTextColor(Color.WHITE);
            layout.setBackgroundResource(R.drawable.rounded_corners_black_toast);
        }

        return layout;
    }

    public static void dispatch(View layout) {
        dispatch(layout, Gravity.CENTER_HORIZONTAL);
    }

    public static void dispatch(View layout, int gravity) {

        // The Toast is built on the application context reached through the view, not on the
        // context the view was inflated with.
        Toast toast = new Toast(layout.getContext().getApplicationContext());
        // Zero x and y offsets place the toast by gravity alone.
        toast.setGravity(gravity, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    public static void dispatch(CharSequence text, DTPToastTheme theme, Context context) {
        dispatch(DTPToastUtil.createView(text, theme, context), Gravity.CENTER_HORIZONTAL);
    }

    public static void dispatch(CharSequence text, DTPToastTheme theme, Context context, int gravity) {
        dispatch(DTPToastUtil.createView(text, theme, context), gravity);
    }
}
