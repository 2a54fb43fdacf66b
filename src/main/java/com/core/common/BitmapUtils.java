/*
 * Image helpers used independently of one another. One decodes a resource in two passes, first
 * reading only its size and then decoding it at a power-of-two sample size. One rescales a bitmap
 * to fit a box, and one empties the app's cache directory of every file but one.
 */
package com.core.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Loading and scaling of images, and the app's temporary image files.
 */
public class BitmapUtils {

    /** Largest side, in pixels, of an image decoded from the resources. */
    private static final int MAX_DECODED_SIDE = 2048;

    /**
     * Decodes an image resource, sampled down by powers of two while a side exceeds 2048 pixels.
     */
    public static Bitmap decodeSampledBitmapFromResourceInt(Resources resources, int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);
        int sampleSize = 1;
        // Doubles the sample size until both sides fit. A 5000 x 3000 image tries 1, then 2 (2500
        // is still too wide), and stops at 4, giving about 1250 x 750.
        while (options.outWidth / sampleSize > MAX_DECODED_SIDE || options.outHeight / sampleSize > MAX_DECODED_SIDE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeResource(resources, resId, options);
    }

    /**
     * Scales the bitmap, keeping its aspect ratio, to the largest size within maxWidth x maxHeight.
     */
    public static Bitmap scaleBitmap(int maxWidth, int maxHeight, Bitmap bitmap) {
        if (bitmap == null || bitmap.getWidth() == 0 || bitmap.getHeight() == 0) {
            return bitmap;
        }
        // The smaller ratio makes both sides fit: 400 x 200 in 100 x 100 gives 0.25 and so 100 x
        // 50. A ratio above 1 enlarges the bitmap.
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Deletes the files in the app's cache directory, but the one to keep (may be null).
     */
    public static void cleanTempDir(Context context, File keep) {
        File[] files = context.getCacheDir().listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // File.equals compares paths, so keep must carry the same path as the listed entry.
            // Subdirectories are never deleted.
            if (file.isFile() && !file.equals(keep)) {
                file.delete();
            }
        }
    }
}
