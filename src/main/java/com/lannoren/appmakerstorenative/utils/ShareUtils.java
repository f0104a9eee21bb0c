/*
 * Builds Android share intents: one shares plain text through the system chooser, the other loads
 * an image with Glide as a bitmap, writes it as a JPEG into the app's external pictures directory
 * and shares it as a content URI. On the image path the fragment's progress indicator is started
 * before the load and stopped in the callback's finally block, after the write and share attempt,
 * whether it succeeded or threw.
 */
package com.lannoren.appmakerstorenative.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.lannoren.appmakerstorenative.BaseAppFragment;
import com.lannoren.appmakerstorenative.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;

/**
 * Helper class containing methods, related to sharing
 */

public class ShareUtils {

    private static final String INSTAGRAM_PACKAGE = "com.instagram.android";
    private static final String URL_INSTAGRAM_ANDROID = "https://play.google.com/store/apps/details?id=" + INSTAGRAM_PACKAGE;

    private static final String SHARE_ITEM_FACEBOOK = "Facebook";
    private static final String SHARE_ITEM_INSTAGRAM = "Instagram";

    private static final int MAX_DESCRIPTION_LENGTH = 160;

    private static final String IMAGE_MIME_TYPE = "image/*";

    public static void loadAndSharePicture(BaseAppFragment fragment, String image) {

        // Held weakly so the pending Glide callback does not by itself keep the fragment
        // reachable; the callback reads it back with get().
        final WeakReference<BaseAppFragment> fragmentRef = new WeakReference<>(fragment);
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(IMAGE_MIME_TYPE);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Matched by the stopProgress call in the callback's finally block once the bitmap has
        // arrived.
        fragment.startProgress();
        Glide.with(fragment).load(image).asBitmap().into(new SimpleTarget<Bitmap>() {

            @Override
            public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {

                BaseAppFragment appFragment = fragmentRef.get();


                FileOutputStream out = null;

                try {
                    Context context = appFragment.getActivity();

                    File filesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    // The current time in milliseconds is only the name prefix; createTempFile
                    // adds its own unique part before .jpg, so two shares in the same millisecond
                    // still get separate files.
                    File imageFile = File.createTempFile(String.valueOf(System.currentTimeMillis()), ".jpg", filesDir);

                    out = new FileOutputStream(imageFile);
                    resource.compress(Bitmap.CompressFormat.JPEG, 100, out);

                    // The file is exposed through FileProvider as a content URI, which the
                    // receiving app reads via EXTRA_STREAM instead of a raw file path.
                    Uri uriForFile = FileProvider.getUriForFile(context, "com.bikinapp.apps.appSTIETenggarong.fileprovider", imageFile);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, uriForFile);

                    context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share)));

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        appFragment.stopProgress(false);
                        if (out != null){
                            out.close();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        });
    }

    /**
     * Shares plain text through the chooser titled with the share string; unlike the image path,
     * no FLAG_ACTIVITY_NEW_TASK is added.
     */
    public static void shareText(Context c, String shareText){
        Intent intent = new Intent (Intent. ACTION_SEND ) ;
        intent.setType ( "text/plain" ) ;
        intent.putExtra (Intent. EXTRA_TEXT , shareText ) ;

        c.startActivity( Intent.createChooser ( intent , c.getString ( R.string.share ) ) ) ;
    }

}
