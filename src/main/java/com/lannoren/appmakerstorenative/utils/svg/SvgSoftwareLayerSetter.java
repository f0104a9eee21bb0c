package com.lannoren.appmakerstorenative.utils.svg;

import android.graphics.drawable.PictureDrawable;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.bumptech.glide.request.target.Target;

/**
 * A PictureDrawable cannot be drawn on a hardware-accelerated layer, so the target ImageView is
 * switched to a software layer when the SVG arrives, and back to none when it fails.
 */
public class SvgSoftwareLayerSetter<T> implements RequestListener<T, PictureDrawable> {

    @Override
    public boolean onException(Exception e, T model, Target<PictureDrawable> target, boolean isFirstResource) {
        ImageView view = imageViewOf(target);
        if (view != null) {
            // LAYER_TYPE_NONE is the view's default, so the error drawable is drawn the usual way.
            view.setLayerType(View.LAYER_TYPE_NONE, null);
        }
        // false lets Glide go on and show the error drawable.
        return false;
    }

    @Override
    public boolean onResourceReady(PictureDrawable resource, T model, Target<PictureDrawable> target,
                                   boolean isFromMemoryCache, boolean isFirstResource) {
        ImageView view = imageViewOf(target);
        if (view != null) {
            // A software layer draws through an offscreen bitmap the size of the view.
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // false lets Glide set the drawable on the view itself.
        return false;
    }

    /**
     * Other targets have no view to switch, so their layer is left as it is.
     */
    private static ImageView imageViewOf(Target<PictureDrawable> target) {
        if (target instanceof ImageViewTarget) {
            return ((ImageViewTarget<?>) target).getView();
        }
        return null;
    }
}
