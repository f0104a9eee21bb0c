/*
 * Shows the login screen: a returning/new customer toggle swaps a sign-in or sign-up child
 * fragment into the container, and a Facebook button appears once the Facebook manager reports an
 * active app id, fetching app credentials first if needed. Each login attempt goes through
 * loginStart, whether from a Facebook access token or from the phone and password returned by the
 * SMS password restore screen, and LoginUserRequestListener handles the server reply. On success
 * the token is saved or kept for the session, then login() opens the fragment named in the
 * arguments and notifies a LoginListener activity. mSocialModel is shared state: the Facebook path
 * sets it, and it is handed to sign-up when the server answers 400 and registration is allowed.
 */
package com.lannoren.appmakerstorenative.fragments.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.lannoren.appmakerstorenative.BaseAppFragment;
import com.lannoren.appmakerstorenative.MainActivity;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.entity.AppCredentials;
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse;
import com.lannoren.appmakerstorenative.data.entity.login.LoginModel;
import com.lannoren.appmakerstorenative.data.entity.login.SocialModel;
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener;
import com.lannoren.appmakerstorenative.data.network.RequestListener;
import com.lannoren.appmakerstorenative.data.network.request.AppCredentialsRequest;
import com.lannoren.appmakerstorenative.data.network.request.CountriesListRequest;
import com.lannoren.appmakerstorenative.data.network.request.EndUserLoginRequest;
import com.lannoren.appmakerstorenative.data.realm.Country;
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus;
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;
import com.lannoren.appmakerstorenative.managers.FacebookManager;
import com.lannoren.appmakerstorenative.utils.AppContentSettings;
import com.lannoren.appmakerstorenative.utils.AppThemeUtils;
import com.lannoren.appmakerstorenative.utils.CustomAppVerifier;
import com.lannoren.appmakerstorenative.utils.Toaster;
import com.lannoren.appmakerstorenative.view.ActionBarUtils;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;

public class LoginFragment extends BaseAppFragment implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener {
    /**
     * Argument keys: BUNDLE holds the bundle for the fragment opened after login, FRAGMENT holds
     * that fragment's class name.
     */
    public static final String BUNDLE = "bundle";
    public static final String FRAGMENT = "fragment";
    public static final String LOGIN = "login";

    /**
     * The host activity may implement this to hear about a successful login; login() tests with
     * instanceof, so implementing it is optional.
     */
    public interface LoginListener {
        void onLoginSuccess();
    }

    private Button btnFBLogin;
    private RadioGroup rgCustomerType;
    private FacebookManager mFacebookManager;
    /**
     * Set only by the Facebook path, so a non-null value means a Facebook attempt was made; it
     * decides how a 400 reply is handled and is passed to sign-up.
     */
    private SocialModel mSocialModel;
    /**
     * Both values are stored in the arguments and read back by onCheckedChanged,
     * openSignUpFragment and login(); a null name makes login() skip the fragment swap and only
     * notify the listener.
     */
    public static LoginFragment newInstance(String fragmentNameAfterLogin, Bundle fragmentBundleAfterLogin) {
        Bundle bundle = new Bundle();
        bundle.putBundle(BUNDLE, fragmentBundleAfterLogin);
        bundle.putString(FRAGMENT, fragmentNameAfterLogin);
        LoginFragment fragment = new LoginFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created in onCreate, before any view or activity result, because onClick,
        // checkFBContainerVisibility and onActivityResult all use it.
        mFacebookManager = new FacebookManager(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        ActionBarUtils.show(getActivity(), false);

        btnFBLogin = (Button)rootView.findViewById(R.id.facebook_button);
        btnFBLogin.setOnClickListener(this);

        rgCustomerType = (RadioGroup)rootView.findViewById(R.id.rgCustomerType);
        rgCustomerType.setOnCheckedChangeListener(this);
        RadioButton rbOldCustomer = (RadioButton)rootView.findViewById(R.id.rbReturningCustomer);
        RadioButton rbNewCustomer = (RadioButton)rootView.findViewById(R.id.rbNewCustomer);
        // New customer is the left segment and returning customer the right, which sets which
        // corners initRadioButton rounds.
        initRadioButton(rbNewCustomer, true);
        initRadioButton(rbOldCustomer, false);

        // Checking fires onCheckedChanged, which commits the sign-in child; on recreation this is
        // skipped, so no second replace runs over the restored screen.
        if (savedInstanceState == null) {
            rbOldCustomer.setChecked(true);
        }

        RealmAppStatus appStatus = RealmAppStatus.getInstance();
        // The toggle is hidden only when registration is off and protection is on; the Facebook
        // check runs only in the other branch, so then the button keeps the visibility the layout
        // gives it.
        if (appStatus.getCanRegister() || !appStatus.isProtection()) {
            checkFBContainerVisibility();
        } else {
            rgCustomerType.setVisibility(View.GONE);
        }

        fetchCountries();
        return rootView;
    }

    private void fetchCountries() {
        CountriesListRequest request = new CountriesListRequest();
        getSpiceManager().execute(request, new RequestListener<Country.CountryList>() {
            @Override
            public void onRequestFailure(Throwable throwable) {
            }

            @Override
            public void onRequestSuccess(Country.CountryList result) {

            }
        });
    }

    /**
     * SMS restore is used only when the app status allows renewal by SMS and the isWeGou check
     * passes; its result comes back through onActivityResult and is logged in at once. Otherwise
     * the email restore dialog is shown.
     */
    public void showForgotPasswordDialog() {
        if (RealmAppStatus.getInstance().isRenewPasswordBySms() && CustomAppVerifier.Companion.isWeGou()) {
            RestorePasswordByPhoneFragment.startInActivityForResult(this, RestorePasswordByPhoneFragment.REQUEST_CODE);
        } else {
            DialogFragment dialog =  RestorePasswordByEmailFragment.newInstance();
            dialog.show(getFragmentManager(), "login");
        }
    }

    /**
     * Builds a segmented-control background. RoundRectShape takes x/y radius pairs for top-left,
     * top-right, bottom-right and bottom-left, so with corner 8 the left segment gets
     * {8,8,0,0,0,0,8,8} and only its left corners round.
     */
    private void initRadioButton(RadioButton radioButton, boolean isLeft) {
        AppContentSettings appContentSettings = AppContentSettings.getInstance();
        float corner = getResources().getDimension(R.dimen.rounded_button_corner);
        float[] outerR;
        if (isLeft) {
            outerR = new float[]{corner, corner, 0, 0, 0, 0, corner, corner};
        } else {
            outerR = new float[]{0, 0, corner, corner, corner, corner, 0, 0};
        }
        RoundRectShape rr = new RoundRectShape(outerR, null, null);



        // The MainActivity host uses the main palette and any other host the general one; the same
        // flag picks the inverse text color below.
        boolean isMainColor = getActivity() instanceof MainActivity;

        int backColor = isMainColor ? appContentSettings.getMainBackgroundColor() : appContentSettings.getBackgroundColor();
        int backSecondaryColor = isMainColor ? appContentSettings.getSecondaryMainBackgroundColor() : appContentSettings.getSecondaryBackgroundColor();

        // Each state layers a full secondary-colored shape under a copy inset by one dp, which
        // leaves a one-dp border. The normal layer fills the inner shape with backColor, while the
        // pressed layer fills it with the secondary color, so the segment looks solid.
        ShapeDrawable bckGroundDr = new ShapeDrawable(rr);
        bckGroundDr.getPaint().setColor(backSecondaryColor);
        ShapeDrawable circleDr = new ShapeDrawable(rr);
        circleDr.getPaint().setColor(backColor);
        ShapeDrawable circleDrPress = new ShapeDrawable(rr);
        circleDrPress.getPaint().setColor(backSecondaryColor);

        int inset = getResources().getDimensionPixelSize(R.dimen.one_dp);
        Drawable[] drawables = new Drawable[]{bckGroundDr,
                new InsetDrawable(circleDr, inset)};

        LayerDrawable layerDrawable = new LayerDrawable(drawables);
        drawables = new Drawable[]{bckGroundDr,
                new InsetDrawable(circleDrPress, inset)};
        LayerDrawable layerDrawablePress = new LayerDrawable(drawables);

        // StateListDrawable uses the first matching entry, so the empty default state must be
        // added last; pressed and checked share the filled look.
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, layerDrawablePress);
        stateListDrawable.addState(new int[]{android.R.attr.state_checked}, layerDrawablePress);
        stateListDrawable.addState(new int[]{}, layerDrawable);
        radioButton.setBackground(stateListDrawable);

        int paddingX = getResources().getDimensionPixelSize(R.dimen.default_margin_small);
        int paddingY = getResources().getDimensionPixelSize(R.dimen.default_margin_medium);
        radioButton.setPadding(paddingX, paddingY, paddingX, paddingY);
        int textColor = AppThemeUtils.INSTANCE.getInverseTextColor(isMainColor);
        radioButton.setTextColor(textColor);
    }

    /**
     * With no active app id yet, app credentials are requested and the manager is re-initialised;
     * if the request fails or the id is still inactive, the button keeps its layout visibility.
     */
    private void checkFBContainerVisibility() {
        if (mFacebookManager.hasActiveAppId()) {
            btnFBLogin.setVisibility(View.VISIBLE);
        } else {
            AppCredentialsRequest credentialsRequest = new AppCredentialsRequest();
            getSpiceManager().execute(credentialsRequest, new RequestListener<AppCredentials>() {
                @Override
                public void onRequestFailure(Throwable throwable) {
                }

                @Override
                public void onRequestSuccess(AppCredentials appCredentials) {
                    // The reply can arrive after the view is destroyed or the fragment detached,
                    // so nothing is touched then.
                    if (btnFBLogin == null || !isAdded()) {
                        return;
                    }
                    mFacebookManager.init();

                    if (mFacebookManager.hasActiveAppId()) {
                        btnFBLogin.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook manager gets every result first, whatever the code. After that only
        // RESULT_OK replies for the two request codes below are handled.
        super.onActivityResult(requestCode, resultCode, data);
        if (mFacebookManager != null) {
            mFacebookManager.deliverActivityResult(requestCode, resultCode, data);
        }

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case RestorePasswordByPhoneFragment.REQUEST_CODE:
                    String phone = data.getStringExtra(RestorePasswordByPhoneFragment.EXTRA_PHONE);
                    String password = data.getStringExtra(RestorePasswordByPhoneFragment.EXTRA_PASSWORD);
                    LoginModel loginModel = new LoginModel(phone, password);
                    // The restored phone and new password log in with rememberUser true, so the
                    // token is persisted.
                    loginStart(loginModel, true);
                    break;

                case PhoneConfirmFragment.REQUEST_CODE:
                    // The token was saved before the confirm screen opened (status 422 below), so
                    // confirmation goes straight to navigation without a new request.
                    login();
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.facebook_button:
                loginWithFacebook();
                break;
        }
    }

    /**
     * An existing SDK token logs in at once. Otherwise a tracker waits, and the first non-null
     * token logs in and stops tracking, so later token changes don't start another login.
     */
    private void loginWithFacebook() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            loginWithFacebook(accessToken);
        } else {
            mFacebookManager.startTracking(this, new AccessTokenTracker() {
                @Override
                protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                    if (currentAccessToken != null) {
                        loginWithFacebook(currentAccessToken);
                        stopTracking();
                    }
                }
            });
        }
    }

    private void loginWithFacebook(AccessToken accessToken) {
        Log.d("FacebookManager", "onCurrentAccessTokenChanged");
        // The provider name "facebook" is sent with the token's user id and token string.
        mSocialModel = new SocialModel("facebook", accessToken.getUserId(),
                accessToken.getToken());
        LoginModel loginModel = new LoginModel(mSocialModel);
        loginStart(loginModel, true);
    }


    /**
     * Does nothing when detached, because the request and listener need the activity; the progress
     * started here is stopped by the listener.
     */
    public void loginStart(LoginModel loginModel, boolean rememberUser) {
        if (getActivity() != null) {
            startProgress();
            getSpiceManager().execute(new EndUserLoginRequest(getActivity(), loginModel), new LoginUserRequestListener(getActivity(), rememberUser));
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        String fragment = getArguments().getString(FRAGMENT);
        Bundle bundle = getArguments().getBundle(BUNDLE);
        switch (checkedId) {
            case R.id.rbReturningCustomer:
                openChildFragment(LoginSignInFragment.newInstance(fragment, bundle));
                break;

            case R.id.rbNewCustomer:
                openSignUpFragment();
                break;
        }
    }

    private void openSignUpFragment() {
        String fragment = getArguments().getString(FRAGMENT);
        Bundle bundle = getArguments().getBundle(BUNDLE);
        openChildFragment(LoginSignUpFragment.Companion.newInstance(fragment, bundle, mSocialModel));
    }

    private void openChildFragment(Fragment fragment) {
        // replace keeps at most one child in flContainer.
        getChildFragmentManager().beginTransaction().replace(R.id.flContainer, fragment).commit();
    }

    /**
     * Instantiates the target fragment by class name with the stored bundle and puts it in the
     * activity's container in place of this fragment, then notifies the listener.
     */
    private void login() {
        Activity activity = getActivity();
        Bundle bundleToFragment = getArguments().getBundle(LoginFragment.BUNDLE);
        String fragmentName = getArguments().getString(LoginFragment.FRAGMENT);
        if (fragmentName != null) {
            getFragmentManager().beginTransaction().replace(R.id.container, Fragment.instantiate(activity, fragmentName, bundleToFragment)).commit();
        }
        if (activity instanceof LoginFragment.LoginListener) {
            LoginFragment.LoginListener loginListener = (LoginFragment.LoginListener) activity;
            loginListener.onLoginSuccess();
        }
    }

    /**
     * Handles the login reply; mRememberUser decides whether the token is persisted or kept only
     * for the session.
     */
    private class LoginUserRequestListener extends BaseErrorRequestListener<RealmUser> {
        private boolean mRememberUser;

        LoginUserRequestListener(Activity activity, boolean isRemember) {
            super(activity);
            mRememberUser = isRemember;
        }

        private static final int CODE_RESPONSE_BAD_REQUEST = 400;

        @Override
        public void onRequestFinished(boolean success) {
            // Progress is stopped here and again in onRequestFailure, so either path leaves no
            // spinner.
            stopProgress(false);
        }

        @Override
        public void onRequestFailure(int statusCode, ErrorResponse errorResponse) {
            stopProgress(false);
            if (isAdded()) {
                // Status 422 with a token means the account needs phone confirmation. The token is
                // saved first, and the confirm screen reports back through onActivityResult.
                if (statusCode == 422 && !TextUtils.isEmpty(errorResponse.token)) {
                    UserToken.saveUserToken(errorResponse.token);
                    PhoneConfirmFragment.startInActivityForResult(LoginFragment.this);
                } else if (CODE_RESPONSE_BAD_REQUEST == statusCode) {
                    if (mSocialModel != null && RealmAppStatus.getInstance().getCanRegister()) {
                        if (rgCustomerType.getCheckedRadioButtonId() == R.id.rbNewCustomer) {
                            openSignUpFragment();
                        } else {
                            rgCustomerType.check(R.id.rbNewCustomer);
                        }
                    } else {
                        Toaster.showShort(getActivity(), R.string.login_password_is_incorrect);
                    }
                } else {
                    // Any other status goes to the base listener's error handling.
                    super.onRequestFailure(statusCode, errorResponse);
                }
            }
        }

        @Override
        public void onRequestSuccess(RealmUser loginUser) {
            super.onRequestSuccess(loginUser);

            // The token is stored before the isAdded check, so the session is kept even if the
            // fragment is already gone.
            String token = loginUser.getToken();

            // Persist the token only if the user is remembered, otherwise keep it for the current session
            if (mRememberUser) {
                UserToken.saveUserToken(token);
            } else {
                UserToken.setStaticToken(token);
            }

            // Navigation needs the fragment and activity managers, so it runs only while attached.
            if (!isAdded()) {
                return;
            }

            login();
        }
    }
}
