/*
 * Drives image selection from a fragment. selectImage offers camera or gallery. The camera path
 * asks for the camera permission, creates an empty temp file and hands its content URI to the
 * camera app, while the gallery path asks for any openable image. The temp file's path is kept
 * both in a field and in private preferences, so onActivityResult can still find it if the
 * fragment was recreated meanwhile. Gallery results are copied into the cache directory, so
 * callers always get a plain file path.
 */
package com.lannoren.appmakerstorenative.utils;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;

import com.lannoren.appmakerstorenative.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user of a fragment take a photo or pick one from the gallery. The fragment forwards its
 * onActivityResult (request codes 111 and 112) and onRequestPermissionsResult here, and gets the
 * path of the chosen image file back.
 */
public class ChooseImageHelper {

    public static final int REQUEST_PICK_IMAGE = 111;
    public static final int REQUEST_TAKE_PHOTO = 112;
    private static final int REQUEST_CAMERA_PERMISSION = 113;

    /**
     * Must match a FileProvider authority configured for the app; FileProvider.getUriForFile
     * throws IllegalArgumentException otherwise.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.bikinapp.apps.appSTIETenggarong.fileprovider";
    private static final String PREFS_NAME = "choose_image_helper";
    private static final String KEY_PHOTO_PATH = "photo_path";

    /**
     * Each method reads getActivity() fresh and stops when the fragment is detached, since the
     * activity can change between calls.
     */
    private final Fragment fragment;
    /**
     * The file the camera app writes into; kept until its result comes back.
     */
    private File photoFile;

    public ChooseImageHelper(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Asks whether to take a photo or choose one from the gallery, then starts that.
     */
    public void selectImage() {
        Context context = fragment.getActivity();
        if (context == null) {
            return;
        }
        String[] choices = {
                context.getString(R.string.choose_image_take_photo),
                context.getString(R.string.choose_image_from_gallery)
        };
        new AlertDialog.Builder(context)
                .setItems(choices, (dialog, which) -> {
                    // which is the index into choices: 0 takes a photo, and anything else opens
                    // the gallery.
                    if (which == 0) {
                        takePhoto();
                    } else {
                        pickFromGallery();
                    }
                })
                .show();
    }

    private void pickFromGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        start(intent, REQUEST_PICK_IMAGE);
    }

    /**
     * The camera needs its permission first; the photo is taken once it is granted.
     */
    private void takePhoto() {
        Context context = fragment.getActivity();
        if (context == null) {
            return;
        }
        if (!PermissionUtils.hasPermission(context, Manifest.permission.CAMERA)) {
            // Returns without a photo; onRequestPermissionsResult calls takePhoto again once the
            // permission is granted.
            fragment.requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
            return;
        }
        // getExternalFilesDir returns null when shared storage is not available, so the app's
        // internal files directory is used instead.
        File directory = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (directory == null) {
            directory = context.getFilesDir();
        }
        try {
            photoFile = File.createTempFile("photo_" + System.currentTimeMillis(), ".jpg", directory);
            // Persisted because the fragment, and with it photoFile, may be recreated while the
            // camera app runs.
            storePhotoPath(photoFile.getAbsolutePath());
        } catch (IOException e) {
            photoFile = null;
            return;
        }
        // The camera app writes through this content URI; the grant flags let it write into the
        // app's private file.
        Uri photoUri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, photoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(intent, REQUEST_TAKE_PHOTO);
    }

    private void start(Intent intent, int requestCode) {
        try {
            fragment.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toaster.showError(fragment.getActivity(), R.string.error_activity_not_found);
        }
    }

    /**
     * The path of the chosen image, or null when nothing usable came back. A gallery image is
     * copied into the app's cache first, so the path is always a readable file.
     */
    public String onActivityResult(int requestCode, Intent data) {
        // The photo is read from the file given as EXTRA_OUTPUT, not from data.
        if (requestCode == REQUEST_TAKE_PHOTO) {
            File file = photoFile;
            if (file == null) {
                String path = readStoredPhotoPath();
                file = path != null ? new File(path) : null;
            }
            // Cleared before returning, so a later result cannot reuse an old file.
            photoFile = null;
            storePhotoPath(null);
            // The result code is not passed in; a cancelled capture leaves the temp file empty, so
            // a length of 0 gives null.
            return file != null && file.length() > 0 ? file.getAbsolutePath() : null;
        }
        if (requestCode == REQUEST_PICK_IMAGE && data != null && data.getData() != null) {
            return copyToCache(data.getData());
        }
        return null;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is empty when the permission request was interrupted.
        if (requestCode == REQUEST_CAMERA_PERMISSION
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            takePhoto();
        }
    }

    private void storePhotoPath(String path) {
        Context context = fragment.getActivity();
        if (context != null) {
            // Passing null to putString removes the key.
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(KEY_PHOTO_PATH, path).apply();
        }
    }

    private String readStoredPhotoPath() {
        Context context = fragment.getActivity();
        return context == null ? null
                : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_PHOTO_PATH, null);
    }

    private String copyToCache(Uri uri) {
        Context context = fragment.getActivity();
        if (context == null) {
            return null;
        }
        // A new timestamped file for each pick, placed in the cache directory, which the system
        // may clear.
        File file = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
        // A missing or revoked URI surfaces as FileNotFoundException (an IOException) or
        // SecurityException, and both are caught below.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return null;
            }
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            }
        } catch (IOException | SecurityException e) {
            // Removes a partly written copy.
            file.delete();
            return null;
        }
        return file.getAbsolutePath();
    }
}
