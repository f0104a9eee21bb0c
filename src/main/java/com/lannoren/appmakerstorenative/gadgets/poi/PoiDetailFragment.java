/*
 * Detail screen for one point of interest. In onCreate the item comes from the base fragment's
 * content lookup and is copied out of Realm. onCreateView builds a collapsing toolbar with a logo
 * backdrop, an HTML description and contact buttons, each shown only when its flag on the item is
 * set. Taps go to onClick, which turns the stored value into a URI (adding sms, mailto or tel if
 * it is missing) and opens it with ACTION_VIEW. The menu shares a map link, opens the map screen
 * at the item's coordinates, or closes the activity; a QR dialog opens from its button, or once by
 * itself when the arguments ask for it.
 */
package com.lannoren.appmakerstorenative.gadgets.poi;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.lannoren.appmakerstorenative.GadgetActivityNoActionBar;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.gadget_item.RealmPoiItem;
import com.lannoren.appmakerstorenative.gadgets.BaseRealmGadgetFragment;
import com.lannoren.appmakerstorenative.utils.AppThemeUtils;
import com.lannoren.appmakerstorenative.utils.GadgetParamBundle;
import com.lannoren.appmakerstorenative.utils.ShareUtils;
import com.lannoren.appmakerstorenative.view.CustomWebView;
import com.bumptech.glide.Glide;
import com.etiennelawlor.trestle.library.Span;
import com.etiennelawlor.trestle.library.Trestle;

import java.util.ArrayList;
import java.util.List;

/**
 * A fragment representing a single POI detail screen.
 */
public class PoiDetailFragment extends BaseRealmGadgetFragment implements View.OnClickListener {
    public static final String ARG_ITEM = "arg_item";
    /**
     * Argument flag that opens the QR dialog when the views are built; initViews clears it once it
     * has been used.
     */
    public static final String ARG_SHOW_QR_CODE = "show_qr_code";

    private CollapsingToolbarLayout mCollapsingToolBar;

    private ImageView mImageBackdrop;
    private CustomWebView mInfoTextView;
    private View mInfoLabelView;
    /**
     * Holds a detached Realm copy, so it can be read later without a live Realm query.
     */
    private RealmPoiItem mPoiItem;
    private Button mFacebookButton;
    private Button mSmsButton;
    private Button mYoutubeButton;
    private Button mContactsButton;
    private Button mCallButton;
    private Button mQrCodeButton;
    private boolean mShowQrCode;
    private AppBarLayout appBarLayout;

    /**
     * The argument bundle starts empty but non-null, so initViews and the map action always have a
     * bundle to read.
     */
    public static PoiDetailFragment newInstance() {
        Bundle args = new Bundle();

        PoiDetailFragment fragment = new PoiDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Can be null when no item is found; onCreateView then finishes the activity.
        mPoiItem = getContentGadgetItem(RealmPoiItem.class);

        if (mPoiItem != null) {
            mPoiItem = getRealm().copyFromRealm(mPoiItem);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gadget_poi_detail_item, container, false);
        mCollapsingToolBar = rootView.findViewById(R.id.collapsing_toolbar);
        appBarLayout = rootView.findViewById(R.id.app_bar);
        mImageBackdrop = rootView.findViewById(R.id.backdrop);
        Toolbar toolbar = rootView.findViewById(R.id.toolbarPoi);
        mInfoTextView = rootView.findViewById(R.id.info);
        mInfoLabelView = rootView.findViewById(R.id.info_label);
        mFacebookButton = rootView.findViewById(R.id.facebook);
        mSmsButton = rootView.findViewById(R.id.sms);
        mYoutubeButton = rootView.findViewById(R.id.youtube);
        mContactsButton = rootView.findViewById(R.id.contacts);
        mCallButton = rootView.findViewById(R.id.call);
        mQrCodeButton = rootView.findViewById(R.id.qrcode);

        // The fragment's own toolbar becomes the activity's action bar, which onCreateOptionsMenu
        // then sets up for up navigation.
        getSupportActivity().setSupportActionBar(toolbar);

        // The same theme colour is used for the scrim and the app bar, so the bar looks the same
        // collapsed and expanded.
        int color = AppThemeUtils.INSTANCE.getBackgroundColor();
        mCollapsingToolBar.setContentScrimColor(color);
        appBarLayout.setBackgroundColor(color);

        if (mPoiItem != null) {
            initViews(mPoiItem);
        } else {
            // The root view is still returned after finish so that onCreateView completes
            // normally.
            getActivity().finish();
        }

        return rootView;
    }

    private void initViews(RealmPoiItem item) {
        mCollapsingToolBar.setTitle(item.getName());

        String urlImage = item.getLogo() == null ? null : item.getLogo().getOriginal();
        // A missing logo, a null URL and an empty URL all count as no image.
        boolean emptyImage = TextUtils.isEmpty(urlImage);

        if (emptyImage){
            // Collapses the bar so the empty backdrop is not shown.
            appBarLayout.setExpanded(false);
        } else {
            Glide.with(this)
                    .load(urlImage)
                    .centerCrop()
                    .into(mImageBackdrop);
        }

        // For an empty description only the label is hidden; the web view's visibility is left as
        // it is.
        if (TextUtils.isEmpty(mPoiItem.getDescription())) {
            mInfoLabelView.setVisibility(View.GONE);
        } else {
            mInfoTextView.loadData(mPoiItem.getDescription());
        }

        // FACEBOOK
        if (mPoiItem.isFacebookIsActive()) {
            mFacebookButton.setOnClickListener(this);
            // The listener and text are set only for active buttons; inactive ones are hidden just
            // below and keep their layout text.
            mFacebookButton.setText(formatWithLabel(R.string.poi_facebook, mPoiItem.getFacebookUrl()));
        }
        mFacebookButton.setVisibility(mPoiItem.isFacebookIsActive() ? View.VISIBLE : View.GONE);

        // SMS
        if (mPoiItem.isSmsIsActive()) {
            mSmsButton.setOnClickListener(this);
            // The number is shown formatted but dialled or texted as stored (see onClick).
            mSmsButton.setText(formatWithLabel(R.string.poi_sms, PhoneNumberUtils.formatNumber(mPoiItem.getSmsPhone())));
        }
        mSmsButton.setVisibility(mPoiItem.isSmsIsActive() ? View.VISIBLE : View.GONE);

        // YOUTUBE
        if (mPoiItem.isYoutubeIsActive()) {
            mYoutubeButton.setOnClickListener(this);
            mYoutubeButton.setText(formatWithLabel(R.string.poi_youtube, mPoiItem.getYoutubeUrl()));
        }
        mYoutubeButton.setVisibility(mPoiItem.isYoutubeIsActive() ? View.VISIBLE : View.GONE);

        // CONTACTS
        if (mPoiItem.isContactIsActive()) {
            mContactsButton.setOnClickListener(this);
            mContactsButton.setText(formatWithLabel(R.string.poi_contacts, mPoiItem.getEmail()));
        }
        mContactsButton.setVisibility(mPoiItem.isContactIsActive() ? View.VISIBLE : View.GONE);

        // CALL
        if (mPoiItem.isCallIsActive()) {
            mCallButton.setOnClickListener(this);
            mCallButton.setText(formatWithLabel(R.string.poi_call, PhoneNumberUtils.formatNumber(mPoiItem.getCallPhone())));
        }
        mCallButton.setVisibility(mPoiItem.isCallIsActive() ? View.VISIBLE : View.GONE);

        // QR
        if (mPoiItem.isQrIsActive()) {
            // The QR button gets only a listener and keeps its text from the layout.
            mQrCodeButton.setOnClickListener(this);
        }
        mQrCodeButton.setVisibility(mPoiItem.isQrIsActive() ? View.VISIBLE : View.GONE);


        Bundle arguments = getArguments();
        if (arguments != null) {
            boolean mShowQrCode = arguments.getBoolean(ARG_SHOW_QR_CODE, false);
            if (mShowQrCode) {
                // The flag is cleared in the arguments before the dialog opens, so rebuilding the
                // views later does not open it again.
                arguments.putBoolean(ARG_SHOW_QR_CODE, false);
                showQrCode(item);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.poi_details_menu, menu);

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        assert actionBar != null;
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_item_share:
                final String geoPoint = "https://www.google.com/maps/search/" + mPoiItem.getLatitude() + "," + mPoiItem.getLongitude();
                String msg = mPoiItem.getName() + " " + geoPoint;
                ShareUtils.shareText(getActivity(), msg);
                break;
            case R.id.open_on_map:
                // The current arguments are wrapped, and the item's coordinates are added to that
                // bundle before the map screen starts.
                GadgetParamBundle b = new GadgetParamBundle(getArguments());
                GadgetActivityNoActionBar.Companion.start(getActivity(),
                        PoiMapFragment.class.getCanonicalName(),
                        PoiMapFragment.addLatLonParamsToBundle(
                                b.getBundle(),
                                mPoiItem.getLatitude(),
                                mPoiItem.getLongitude()));
                break;
            // The toolbar's up arrow closes the whole activity rather than popping back.
            case android.R.id.home:
                getActivity().finish();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        // Taps do nothing when no item was loaded.
        if (mPoiItem != null) {
            Context c = getActivity();
            switch (v.getId()) {
                case R.id.sms:
                    launchActivityView(c, checkAndAddProtocol(mPoiItem.getSmsPhone(), "sms"));
                    break;
                case R.id.facebook:
                    launchActivityView(c, mPoiItem.getFacebookUrl());
                    break;
                case R.id.youtube:
                    launchActivityView(c, mPoiItem.getYoutubeUrl());
                    break;
                case R.id.contacts:
                    launchActivityView(c, checkAndAddProtocol(mPoiItem.getEmail(), "mailto"));
                    break;
                case R.id.call:
                    launchActivityView(c, checkAndAddProtocol(mPoiItem.getCallPhone(), "tel"));
                    break;
                case R.id.qrcode:
                    showQrCode(mPoiItem);
                    break;
            }
        }
    }

    private void showQrCode(RealmPoiItem item) {
        // With no QR image, a null URL goes to the dialog.
        String qrcodeUrl = item.getQrImage() == null ? null : item.getQrImage().getLarge();
        getFragmentManager().beginTransaction()
                .add(QrcodeDialogFragment.newInstance(qrcodeUrl), "QrcodeDialog")
                .commitAllowingStateLoss();
    }

    /**
     * Adds the scheme only when it is missing, e.g. "555123" with "tel" gives "tel:555123", while
     * "tel:555123" comes back unchanged. The test has no colon, so any value that already starts
     * with the scheme letters is left alone. source must be non-null.
     */
    private static String checkAndAddProtocol(String source, String protoToAdd) {
        if (!source.startsWith(protoToAdd)) {
            return protoToAdd + ":" + source;
        }
        return source;
    }

    /**
     * Any failure to start the view, such as no app handling the scheme, is logged and otherwise
     * ignored.
     */
    private static void launchActivityView(Context c, String url) {
        try {
            c.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Log.e("PoDetail", "Cant start view with url: " + url);
        }
    }

    /**
     * Builds two-line button text: the label at 70% size, coloured with ams_secondary_gray and
     * followed by a newline, then the value in the default style. For example, "Call" and "555
     * 1234" give "Call\n555 1234".
     */
    private CharSequence formatWithLabel(@StringRes int labelRes, String main) {
        Context c = getActivity();
        List<Span> spans = new ArrayList<>(2);
        String label = c.getString(labelRes);
        spans.add(new Span.Builder(label + "\n")
                .relativeSize(0.7f)
                .foregroundColor(R.color.ams_secondary_gray)
                .build());
        spans.add(new Span.Builder(main)
                .build());
        return Trestle.getFormattedText(c, spans);
    }
}
