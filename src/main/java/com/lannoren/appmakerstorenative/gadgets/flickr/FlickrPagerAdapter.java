/*
 * Pages one ImageView per Flickr item, loading the large image with Glide and sharing one title
 * view and one progress bar across all pages. The progress bar hides and the title appears as soon
 * as any page's image finishes loading, while setPrimaryItem keeps the title on the current page's
 * item. A long press offers to save that page's loaded bitmap to the gallery under the current
 * title.
 */
package com.lannoren.appmakerstorenative.gadgets.flickr;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.utils.CapturePhotoUtils;
import com.lannoren.appmakerstorenative.utils.Toaster;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;

import java.util.List;

public class FlickrPagerAdapter extends PagerAdapter {

    private List<FlickrItem> flickrItemList;
    private TextView tvTitle;
    private ProgressBar progressBar;
    /**
     * Item of the page currently in front, set by setPrimaryItem.
     */
    private FlickrItem flickrItem;
    private Activity mActivity;

    public FlickrPagerAdapter(Activity activity, List<FlickrItem> flickrItemList, TextView tvTitle, ProgressBar progressBar) {
        mActivity = activity;
        this.flickrItemList = flickrItemList;
        this.tvTitle = tvTitle;
        this.progressBar = progressBar;
        // The title stays hidden and the progress bar shown until the first image is ready; after
        // that, paging resets neither of them.
        this.tvTitle.setVisibility(View.INVISIBLE);
        this.progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final ImageView imageView = new ImageView(mActivity);
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setAdjustViewBounds(true);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        String url = flickrItemList.get(position).getUrlImage();
        Glide.with(mActivity)
                .load(url)
                .into(new GlideDrawableImageViewTarget(imageView) {
                    @Override
                    public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                        super.onResourceReady(resource, animation);
                        tvTitle.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                });

        imageView.setOnLongClickListener(view -> {
            new AlertDialog.Builder(mActivity)
                    .setTitle(mActivity.getString(R.string.save_image))
                    .setMessage(mActivity.getString(R.string.save_image_to_gallery))
                    .setNegativeButton(mActivity.getString(R.string.cancel), (dialogInterface, which) -> dialogInterface.dismiss())
                    .setPositiveButton(mActivity.getString(R.string.ok), (dialogInterface, which) -> {
                        // The drawable is read when OK is pressed, so it is whatever Glide has put
                        // in the view by then, possibly nothing.
                        Drawable drawable = imageView.getDrawable();
                        saveImageToGallery(drawable);
                    })
                    .show();
            return true;
        });

        container.addView(imageView);
        return imageView;
    }

    private void saveImageToGallery(Drawable drawable) {
        // Only a bitmap drawable is saved; a null drawable or any other Glide drawable type does
        // nothing and shows no message.
        if (drawable != null && drawable instanceof GlideBitmapDrawable) {
            Bitmap bitmap = ((GlideBitmapDrawable) drawable).getBitmap();
            if (bitmap != null) {
                // The gallery title comes from tvTitle, which shows the primary page's title, so
                // it matches the long-pressed image when that page is in front.
                String path = CapturePhotoUtils.insertImage(mActivity.getContentResolver(), bitmap, tvTitle.getText().toString(), null);
                if (path != null) {
                    // The confirmation toast appears only when insertImage returns a path;
                    // otherwise there is no feedback.
                    Toaster.showShort(mActivity, mActivity.getString(R.string.the_image_is_saved));
                }
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page object is the ImageView itself, so isViewFromObject compares by identity and
        // this removes the view directly.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return flickrItemList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // ViewPager calls this for the page in front, so the shared title follows swipes.
        flickrItem = flickrItemList.get(position);
        tvTitle.setText(flickrItem.getTitle());
    }

}
