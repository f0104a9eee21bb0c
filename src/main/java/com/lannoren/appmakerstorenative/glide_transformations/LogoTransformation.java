package com.lannoren.appmakerstorenative.glide_transformations;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

/**
 * Fits a logo into its view: fully transparent margins around the drawing are cut off first, so
 * the logo itself fills the space, then it is scaled to fit inside the view keeping its aspect
 * ratio.
 */
public class LogoTransformation extends BitmapTransformation {

    public LogoTransformation(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // Trimming comes first so fitCenter scales the drawing rather than its empty border.
        Bitmap trimmed = trimTransparentMargins(toTransform);
        return TransformationUtils.fitCenter(trimmed, pool, outWidth, outHeight);
    }

    private static Bitmap trimTransparentMargins(Bitmap source) {
        // A bitmap without alpha has no transparent pixels to trim.
        if (!source.hasAlpha()) {
            return source;
        }
        int width = source.getWidth();
        int height = source.getHeight();
        // Reads every pixel at once, so a 1000x1000 logo needs a 4 MB int array.
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        // The bounds start past the opposite edges so the first opaque pixel sets all four. right
        // stays -1 when no pixel is opaque.
        int left = width;
        int top = height;
        int right = -1;
        int bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Alpha is the top byte of an ARGB int, and the unsigned shift yields it as
                // 0..255.
                if ((pixels[y * width + x] >>> 24) != 0) {
                    if (x < left) left = x;
                    if (x > right) right = x;
                    if (y < top) top = y;
                    if (y > bottom) bottom = y;
                }
            }
        }
        // A fully transparent image, or one without margins, stays as it is.
        if (right < 0 || (left == 0 && top == 0 && right == width - 1 && bottom == height - 1)) {
            return source;
        }
        // The bounds are inclusive, hence +1: opaque columns 10 to 89 give a width of 80.
        return Bitmap.createBitmap(source, left, top, right - left + 1, bottom - top + 1);
    }

    @Override
    public String getId() {
        // Glide caches results under this id, so change it whenever the output of transform
        // changes.
        return "LogoTransformation.com.lannoren.appmakerstorenative.glide_transformations";
    }
}
