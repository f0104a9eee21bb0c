/*
 * Pager adapter that gives each photo its own ImageView, loaded by Glide from the original URL. It
 * fills the title and description views owned by the fragment whenever a page becomes primary. A
 * long press on a loaded image asks whether to save it. On confirmation, the still bitmap is
 * written through CapturePhotoUtils with the current title and description text, or the storage
 * permission is requested instead. Each page object is the ImageView itself, so isViewFromObject
 * compares by identity and destroyItem removes the object directly.
 */
package com.lannoren.appmakerstorenative.gadgets.photo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AlertDialog;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmPhotoItem;
import com.lannoren.appmakerstorenative.utils.CapturePhotoUtils;
import com.lannoren.appmakerstorenative.utils.PermissionUtils;
import com.lannoren.appmakerstorenative.utils.Toaster;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;

import java.util.List;

import org.jsoup.Jsoup;

public class PhotoGadgetPagerAdapter extends PagerAdapter {
    private Activity mActivity;
    private List<RealmPhotoItem> mPhotos;
    /**
     * These views sit outside the pager, so one pair is shared by all pages and shows whatever
     * setPrimaryItem last wrote.
     */
    private TextView tvTitle;
    private TextView tvDescription;

    public PhotoGadgetPagerAdapter(Activity activityParent, List<RealmPhotoItem> photos, TextView tvTitle, TextView tvDescription) {
        mActivity = activityParent;
        mPhotos = photos;
        this.tvTitle = tvTitle;
        this.tvDescription = tvDescription;
    }

    @Override
    public View instantiateItem(ViewGroup container, int position) {
        final RealmPhotoItem photoItem = mPhotos.get(position);

        final ImageView imageView = new ImageView(mActivity);
        // CENTER keeps the image at its own size and centred, without scaling it to fit the page.
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setAdjustViewBounds(true);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        Glide.with(mActivity)
                .load(photoItem.getPhoto().getOriginal())
                .into(imageView);

        imageView.setOnLongClickListener(v -> {
            // A long press before Glide has set a drawable does nothing; true is returned either
            // way, so the press is consumed.
            if (imageView.getDrawable() != null) {
                AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);

                alert.setTitle(mActivity.getString(R.string.save_image))
                        .setMessage(mActivity.getString(R.string.save_image_to_gallery))
                        .setNegativeButton(mActivity.getString(R.string.cancel), (dialogInterface, i) -> {

                        })
                        .setPositiveButton(mActivity.getString(R.string.ok), (dialog, which) -> {

                            // Without the permission nothing is saved and the permission is
                            // requested with code 0; the dialog does not retry on its own, so the
                            // user must confirm again after granting it.
                            if (PermissionUtils.hasPermission(mActivity, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                                Drawable photoDrawable = imageView.getDrawable();

                                // Only a still image is saved; any other drawable type, such
                                // as an animated image, is skipped.
                                Bitmap bitmap = null;
                                // Only a GlideBitmapDrawable yields a bitmap here; for any other
                                // drawable bitmap stays null and the save is skipped.
                                if (photoDrawable instanceof GlideBitmapDrawable) {
                                    bitmap = ((GlideBitmapDrawable) photoDrawable).getBitmap();
                                }

                                if (bitmap != null) {
                                    // The title and description are read from the shared views
                                    // when the user confirms, not from photoItem.
                                    String title = tvTitle.getText().toString();
                                    String description = tvDescription.getText().toString();
                                    String savedImageUrl = CapturePhotoUtils.insertImage(mActivity.getContentResolver(), bitmap, title, description);

                                    // A null result means the insert gave no URL, and then no
                                    // message is shown.
                                    if (savedImageUrl != null) {
                                        Toaster.showShort(mActivity, mActivity.getString(R.string.the_image_is_saved));
                                    }
                                }
                            } else {
                                ActivityCompat.requestPermissions(mActivity,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        0);
                            }
                        })
                        .show();
            }
            return true;
        });

        container.addView(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the ImageView that instantiateItem added and returned.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return mPhotos.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity works because instantiateItem returns the page view itself as the key.
        return view == object;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {

        // Each call simply rewrites the shared views for this position, so repeated calls for the
        // same page do no harm.
        final RealmPhotoItem photoItem = mPhotos.get(position);
        tvTitle.setText(photoItem.getName());

        if (photoItem.getDescription() != null){
            // The description is parsed as HTML and reduced to plain text, e.g. "<p>Sea &amp;
            // sky</p>" shows as "Sea & sky".
            org.jsoup.nodes.Document doc = Jsoup.parse(photoItem.getDescription());
            String text = doc.text();
            tvDescription.setText(text);
            tvDescription.setVisibility(View.VISIBLE);
            // Lets a long description scroll inside its own TextView.
            tvDescription.setMovementMethod(new ScrollingMovementMethod());
        } else {
            // Only null hides the view; an empty string still takes the first branch and shows
            // empty text.
            tvDescription.setVisibility(View.GONE);
        }
    }
}
