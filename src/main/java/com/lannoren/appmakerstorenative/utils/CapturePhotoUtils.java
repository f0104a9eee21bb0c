package com.lannoren.appmakerstorenative.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.OutputStream;

public class CapturePhotoUtils {

    /**
     * Saves the bitmap as a JPEG into the device's picture gallery with the given title and
     * description. Returns the content URL of the new picture, or null when it could not be
     * saved (a half-written entry is removed again).
     */
    public static String insertImage(ContentResolver contentResolver, Bitmap bitmap, String title, String description) {
        if (contentResolver == null || bitmap == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, title);
        values.put(MediaStore.Images.Media.DISPLAY_NAME, title);
        values.put(MediaStore.Images.Media.DESCRIPTION, description);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        long now = System.currentTimeMillis();
        // DATE_ADDED is in seconds; DATE_TAKEN is in milliseconds.
        values.put(MediaStore.Images.Media.DATE_ADDED, now / 1000);
        values.put(MediaStore.Images.Media.DATE_TAKEN, now);

        // Declared outside the try, so the catch can remove an entry inserted before a failure.
        Uri uri = null;
        try {
            uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                return null;
            }
            OutputStream out = contentResolver.openOutputStream(uri);
            if (out == null) {
                // Removes the empty entry that was just inserted.
                contentResolver.delete(uri, null, null);
                return null;
            }
            try {
                // JPEG quality 90 out of 100.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            return uri.toString();
        } catch (Exception e) {
            if (uri != null) {
                contentResolver.delete(uri, null, null);
            }
            return null;
        }
    }
}
