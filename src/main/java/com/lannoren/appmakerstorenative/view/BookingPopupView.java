/*
 * Shows a booking banner inside a SlidingUpPanelLayout with an optional image, HTML text and call
 * button, driven by GadgetSettings. init must be called first to supply the panel and the screen
 * flag; setFromSettings then inflates the layout once, hides the panel, fills the parts that have
 * data, and expands the panel either after the image loads or after a fixed delay. A panel slide
 * listener swaps the arrow icon between up and down variants on each state change and is removed
 * when the view is detached.
 */
package com.lannoren.appmakerstorenative.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.realm.GadgetSettings;
import com.lannoren.appmakerstorenative.glide_transformations.LogoTransformation;
import com.lannoren.appmakerstorenative.utils.AppContentSettings;
import com.lannoren.appmakerstorenative.utils.IntentUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/**
 * Booking banner shown in a sliding up panel:
 * contains an image, html text and a call button
 */

public class BookingPopupView extends LinearLayout {

    private ImageView imageViewBanner;
    private ImageView ivArrow;
    private CustomWebView htmlTextViewBanner;
    private Button btnCall;

    private SlidingUpPanelLayout panelLayout;

    /**
     * Guards initViews so the layout is inflated and the panel wired only once, even when
     * setFromSettings is called repeatedly.
     */
    private boolean mViewsInitialized;
    /**
     * Selects the main-screen colours and light flag from AppContentSettings, and which
     * GadgetSettings flag decides visibility.
     */
    private boolean mIsOnMainScreen;

    public BookingPopupView(Context context) {
        super(context);
    }

    public BookingPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(SlidingUpPanelLayout slidingUpPanelLayout, boolean isOnMainScreen) {
        mIsOnMainScreen = isOnMainScreen;
        panelLayout = slidingUpPanelLayout;
    }


    private void initViews() {
        if (!mViewsInitialized) {
            mViewsInitialized = true;

            View rootView = LayoutInflater.from(getContext()).inflate(R.layout.booking_banner,
                    this, true);

            imageViewBanner = (ImageView) rootView.findViewById(R.id.imageViewBanner);
            ivArrow = (ImageView) rootView.findViewById(R.id.imageArrow);
            htmlTextViewBanner = (CustomWebView) rootView.findViewById(R.id.htmlTextViewBanner);
            btnCall = (Button) rootView.findViewById(R.id.button);
            LinearLayout llBookingContainer = (LinearLayout) rootView.findViewById(R.id.llBannerRootContainer);

            // Relies on init having set panelLayout. Only the banner container starts drags, and
            // the panel starts hidden until openBanner expands it.
            panelLayout.setDragView(llBookingContainer);
            panelLayout.addPanelSlideListener(mPanelSlideListener);
            panelLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            panelLayout.setCoveredFadeColor(ContextCompat.getColor(getContext(), R.color.ams_action_bar_overlay));

            AppContentSettings settings = AppContentSettings.getInstance();
            int backgroundColor = mIsOnMainScreen ? settings.getMainBackgroundColor() : settings.getBackgroundColor();
            llBookingContainer.setBackgroundColor(backgroundColor);
        }
    }

    private void showImage(String imageUrl) {
        // Both callbacks return false so Glide keeps its default handling and still sets the
        // bitmap into imageViewBanner.
        Glide.with(getContext()).load(imageUrl).asBitmap().transform(new LogoTransformation(getContext())).listener(new RequestListener<String, Bitmap>() {
            @Override
            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                // The panel is expanded only after a successful load; a failed load leaves it
                // hidden.
                openBanner();
                return false;
            }
        }).into(imageViewBanner);

    }

    private void openBanner() {
        // Waits 2000 ms before expanding; the Handler binds to the looper of the thread that calls
        // this.
        new Handler().postDelayed(() -> panelLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED), 2000);
    }

    public void setFromSettings(GadgetSettings gadgetSettings) {
        initViews();

        String imageUrl = gadgetSettings.getBannerUrl();
        String htmlText = gadgetSettings.getBannerText();
        final String phone = gadgetSettings.getBannerPhone();


        // True when at least one of phone, text or image URL is non-empty; for example empty phone
        // and text with an image URL set gives true, and then the flag for the current screen must
        // also be true.
        boolean visible = !(TextUtils.isEmpty(phone) && TextUtils.isEmpty(htmlText) && TextUtils.isEmpty(imageUrl));
        boolean visibleOnPages = visible;
        if (mIsOnMainScreen) {
            visibleOnPages = visibleOnPages && gadgetSettings.isBannerIsOnMain();
        } else {
            visibleOnPages = visibleOnPages && gadgetSettings.isBannerIsOnBooking();
        }

        if (visible && visibleOnPages) {

            if (!TextUtils.isEmpty(imageUrl)) {
                showImage(imageUrl);
            } else {
                // With no image, the banner still opens after the fixed delay.
                openBanner();
            }

            if (!TextUtils.isEmpty(htmlText)) {
                htmlTextViewBanner.setVisibility(VISIBLE);
                htmlTextViewBanner.loadData(htmlText);
            } else {
                htmlTextViewBanner.setVisibility(GONE);
            }

            if (!TextUtils.isEmpty(phone)) {
                btnCall.setVisibility(VISIBLE);
                btnCall.setText(getContext().getString(R.string.phone) + " " + phone);
                // Casts the view's context to Activity; the phone number is captured from the
                // final local for the click.
                btnCall.setOnClickListener(view -> IntentUtils.callPhone((Activity) getContext(), phone));
            } else {
                btnCall.setVisibility(GONE);
            }
        }
    }


    private SlidingUpPanelLayout.PanelSlideListener mPanelSlideListener = new SlidingUpPanelLayout.PanelSlideListener() {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
        }

        @Override
        public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
            updateSlidingPanelDrawable();
        }
    };

    private void updateSlidingPanelDrawable() {
        if (panelLayout == null || ivArrow == null) {
            return;
        }

        // Expanded shows a down arrow and any other state an up arrow; dark settings use the white
        // variants.
        boolean isExpanded = panelLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED;
        AppContentSettings settings = AppContentSettings.getInstance();
        boolean isLightSetting = mIsOnMainScreen ? settings.isMainLight(): settings.isLight();

        int drawableRes;
        if (isLightSetting) {
            drawableRes = isExpanded ? R.drawable.ic_arrow_down : R.drawable.ic_arrow_up;
        } else {
            drawableRes = isExpanded ?  R.drawable.ic_arrow_down_white : R.drawable.ic_arrow_up_white;
        }

        ivArrow.setImageDrawable(ContextCompat.getDrawable(getContext(), drawableRes));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (panelLayout != null) {
            // Removes the listener so the panel no longer calls back into a detached view.
            panelLayout.removePanelSlideListener(mPanelSlideListener);
        }
    }
}
