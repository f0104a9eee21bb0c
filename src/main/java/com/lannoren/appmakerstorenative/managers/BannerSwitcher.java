/*
 * Keeps a filtered list of banners and a current index, shared by the click listener, the timer
 * runnable and initBanners. initBanners resets the list and shows the first banner. With two or
 * more banners, a main-looper runnable moves to the next one every 5000 ms and reposts itself
 * until destroy or the next initBanners removes it.
 */
package com.lannoren.appmakerstorenative.managers;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.lannoren.appmakerstorenative.data.realm.Banner;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the main-screen banners in one ImageView, switching to the next one every few seconds,
 * and reports a tap on the banner being shown. Without banners the view is hidden.
 */
public class BannerSwitcher {

    private static final long SWITCH_INTERVAL_MS = 5000;

    private final Activity activity;
    private final ImageView imageView;
    /**
     * Bound to the main looper, so the switching runnable runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Banner> banners = new ArrayList<>();
    private BannerClickListener bannerClickListener;
    private int currentIndex;

    private final Runnable switchRunnable = new Runnable() {
        @Override
        public void run() {
            // The index wraps in showBanner. With three banners, index 2 + 1 gives 3 % 3 = 0,
            // which is the first banner again.
            showBanner(currentIndex + 1);
            // Reposting from inside run keeps the cycle going, even when showBanner returns early.
            // Only removeCallbacks stops it.
            handler.postDelayed(this, SWITCH_INTERVAL_MS);
        }
    };

    public BannerSwitcher(Activity activity, ImageView imageView) {
        this.activity = activity;
        this.imageView = imageView;
        if (imageView != null) {
            imageView.setOnClickListener(v -> {
                // The size check covers a tap after the list has been emptied, when currentIndex
                // may point past its end.
                if (bannerClickListener != null && currentIndex < banners.size()) {
                    bannerClickListener.onBannerClick(banners.get(currentIndex));
                }
            });
        }
    }

    public void setBannerClickListener(BannerClickListener listener) {
        bannerClickListener = listener;
    }

    /**
     * Starts over with these banners; only banners with a picture are shown.
     */
    public void initBanners(List<Banner> newBanners) {
        // Removing the pending switch first keeps an old cycle from running against the new list
        // or running twice alongside the new post.
        handler.removeCallbacks(switchRunnable);
        banners.clear();
        if (newBanners != null) {
            for (Banner banner : newBanners) {
                if (banner != null && banner.getPhoto() != null
                        && !TextUtils.isEmpty(banner.getPhoto().getOriginal())) {
                    banners.add(banner);
                }
            }
        }
        if (imageView == null) {
            return;
        }
        if (banners.isEmpty()) {
            imageView.setVisibility(View.GONE);
            return;
        }
        imageView.setVisibility(View.VISIBLE);
        showBanner(0);
        // A single banner is shown once, and no timer is started for it.
        if (banners.size() > 1) {
            handler.postDelayed(switchRunnable, SWITCH_INTERVAL_MS);
        }
    }

    private void showBanner(int index) {
        // Loading is skipped for a finishing or destroyed activity, because Glide rejects a
        // destroyed one. The index is then left unchanged.
        if (banners.isEmpty() || activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        currentIndex = index % banners.size();
        Glide.with(activity)
                .load(banners.get(currentIndex).getPhoto().getOriginal())
                .into(imageView);
    }

    /**
     * Stops switching; called when the view goes away.
     */
    public void destroy() {
        handler.removeCallbacks(switchRunnable);
    }

    public interface BannerClickListener {
        void onBannerClick(Banner banner);
    }
}
