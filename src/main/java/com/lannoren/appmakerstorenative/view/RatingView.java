package com.lannoren.appmakerstorenative.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lannoren.appmakerstorenative.utils.Glider;

/**
 * A rating of 1 to 5 shown as a row of five square images: the first "rating" of them fully
 * drawn, the others faded. The image is the gadget's own rating picture, or a star without one.
 */
public class RatingView extends LinearLayout {

    private static final int MAX_RATING = 5;
    private static final float FADED_ALPHA = 0.25f;

    private int imageSize;
    private int rating;

    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // From XML both imageSize and rating stay 0. That gives five faded images at their own
        // size.
        init();
    }

    public RatingView(Context context, int imageSize, int rating) {
        super(context);
        this.imageSize = imageSize;
        this.rating = rating;
        init();
    }

    private void init() {
        setOrientation(HORIZONTAL);
        // The five children are created only here. Every other method loops over exactly these
        // views.
        for (int i = 0; i < MAX_RATING; i++) {
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            addView(imageView);
        }
        applySize();
        applyRating();
        // Shows the star at once, so the row is never empty before loadImage is called.
        loadImage(null);
    }

    /**
     * The side of each image in pixels; 0 lets the images take their own size.
     */
    public void setHeight(int imageSize) {
        this.imageSize = imageSize;
        applySize();
    }

    public void setRating(int rating) {
        this.rating = rating;
        applyRating();
    }

    /**
     * An empty url shows the star.
     */
    public void loadImage(String url) {
        for (int i = 0; i < getChildCount(); i++) {
            ImageView imageView = (ImageView) getChildAt(i);
            if (TextUtils.isEmpty(url)) {
                imageView.setImageResource(android.R.drawable.btn_star_big_on);
            } else {
                // The star is passed as the placeholder, so a url-backed rating shows the same
                // picture as the default until its image loads.
                Glider.showWithPlaceholder(getContext(), url, imageView, android.R.drawable.btn_star_big_on);
            }
        }
    }

    private void applySize() {
        // A size of 0 or negative means WRAP_CONTENT for both sides.
        int size = imageSize > 0 ? imageSize : LayoutParams.WRAP_CONTENT;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setLayoutParams(new LayoutParams(size, size));
        }
    }

    private void applyRating() {
        for (int i = 0; i < getChildCount(); i++) {
            // A rating of 0 or below fades all five; above 5 shows all five full.
            getChildAt(i).setAlpha(i < rating ? 1f : FADED_ALPHA);
        }
    }
}
