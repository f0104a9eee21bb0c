package com.lannoren.appmakerstorenative.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapUtils {

    /**
     * Decodes the image file scaled to fill width x height and cuts the overflow off evenly on
     * both sides (a centre crop), so the result is exactly width x height. Null when the file
     * cannot be decoded.
     */
    public static Bitmap resizeAndCrop(String path, int width, int height) {
        if (path == null || width <= 0 || height <= 0) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // Only the size is read here; no pixels are allocated.
        BitmapFactory.decodeFile(path, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null;
        }

        // Subsamples by powers of two while the image stays at least as big as the target, so a
        // large photo is not fully loaded into memory.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        // For example, a 4000x3000 file for a 500x500 target: 2 gives 2000x1500 and 4 gives
        // 1000x750. 8 would give 500x375, which is below 500, so the sample size stays 4.
        while (bounds.outWidth / (options.inSampleSize * 2) >= width
                && bounds.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        Bitmap source = BitmapFactory.decodeFile(path, options);
        if (source == null) {
            return null;
        }

        // The larger ratio makes both sides reach the target. For example, 1000x750 to 500x500
        // gives max(0.5, 0.667), so the image scales to 667x500 and 83 px are cut from each side.
        float scale = Math.max((float) width / source.getWidth(), (float) height / source.getHeight());
        // Math.max keeps rounding from leaving a side one pixel short, which would push the crop
        // below out of bounds.
        int scaledWidth = Math.max(width, Math.round(source.getWidth() * scale));
        int scaledHeight = Math.max(height, Math.round(source.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(source, scaledWidth, scaledHeight, true);
        // The scale calls may return their input unchanged, and that bitmap must not be recycled.
        if (scaled != source) {
            source.recycle();
        }
        int x = (scaledWidth - width) / 2;
        int y = (scaledHeight - height) / 2;
        Bitmap cropped = Bitmap.createBitmap(scaled, x, y, width, height);
        if (cropped != scaled) {
            scaled.recycle();
        }
        return cropped;
    }
}
