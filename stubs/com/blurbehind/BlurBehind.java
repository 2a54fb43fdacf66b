// Stand-in for BlurBehind (com.blurbehind; not served by any registry): keeps a snapshot of one
// activity's window and sets it as another activity's window background, without blurring it.
package com.blurbehind;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

public class BlurBehind {

    private static BlurBehind instance;

    private Bitmap snapshot;

    public static synchronized BlurBehind getInstance() {
        if (instance == null) {
            instance = new BlurBehind();
        }
        return instance;
    }

    /**
     * Draws the activity's window into a new snapshot (none while the window has no size yet),
     * then runs the listener.
     */
    public void execute(Activity activity, OnBlurCompleteListener listener) {
        View decorView = activity.getWindow().getDecorView();
        snapshot = null;
        if (decorView.getWidth() > 0 && decorView.getHeight() > 0) {
            snapshot = Bitmap.createBitmap(decorView.getWidth(), decorView.getHeight(), Bitmap.Config.ARGB_8888);
            decorView.draw(new Canvas(snapshot));
        }
        listener.onBlurComplete();
    }

    /**
     * Sets the last snapshot as the activity's window background; leaves it as it is when there
     * is no snapshot.
     */
    public void setBackground(Activity activity) {
        if (snapshot != null) {
            activity.getWindow().setBackgroundDrawable(new BitmapDrawable(activity.getResources(), snapshot));
        }
    }
}
