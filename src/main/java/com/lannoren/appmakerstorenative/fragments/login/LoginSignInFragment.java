/*
 * Shows the sign-in form inside a parent LoginFragment, in either phone or email/name mode
 * depending on which registration fields exist in Realm. In phone mode a country dial code is
 * prefixed to the login. It starts from the device country once an async Country query loads and
 * can be replaced by picking from PhoneCodeChooserFragment, started for result. A valid submit
 * builds a LoginModel and passes it, with the remember-me flag, to the parent. Forgot-password is
 * also delegated to the parent, and a request-access dialog is offered when registration is closed
 * and protection is on.
 */
package com.lannoren.appmakerstorenative.fragments.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.BaseAppFragment;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.entity.login.LoginModel;
import com.lannoren.appmakerstorenative.data.realm.Country;
import com.lannoren.appmakerstorenative.data.realm.EndUserField;
import com.lannoren.appmakerstorenative.data.realm.RealmAppStatus;
import com.lannoren.appmakerstorenative.utils.CustomAppVerifier;
import com.lannoren.appmakerstorenative.utils.KeyboardUtil;
import com.lannoren.appmakerstorenative.utils.METMassValidator;
import com.rengwuxian.materialedittext.MaterialEditText;

import io.realm.Case;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

public class LoginSignInFragment extends BaseAppFragment implements View.OnClickListener {

    /**
     * Argument keys under which newInstance stores the bundle and the name of the fragment to show
     * after login.
     */
    public static final String BUNDLE = "bundle";
    public static final String FRAGMENT = "fragment";
    private Button btnLogin;
    private Button btnLoginType;
    private MaterialEditText etLogin;
    private MaterialEditText etPassword;
    private METMassValidator mFormValidator;
    private CheckBox chbRememberMe;
    private TextView tvPhoneCode;
    /**
     * Dial code prefixed to phone logins; null until the device country matches a Country row or
     * the user picks one.
     */
    private String mCurrentPhoneCode;
    /**
     * Kept so the change listener can be removed in onDestroy.
     */
    private RealmResults<Country> mCountriesResults;
    /**
     * True for phone mode, false for email/name mode.
     */
    private boolean mIsPhoneLogin;

    public static LoginSignInFragment newInstance(String fragmentAfterLogin, Bundle fragmentBundle) {
        Bundle args = new Bundle();
        args.putBundle(BUNDLE, fragmentBundle);
        args.putString(FRAGMENT, fragmentAfterLogin);
        LoginSignInFragment fragment = new LoginSignInFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login_sign_in, container, false);
        etLogin = (MaterialEditText) rootView.findViewById(R.id.editTextLogin);
        etPassword = (MaterialEditText) rootView.findViewById(R.id.editTextPassword);
        chbRememberMe = (CheckBox) rootView.findViewById(R.id.checkBox);
        btnLogin = (Button) rootView.findViewById(R.id.buttonLogin);
        btnLoginType = (Button) rootView.findViewById(R.id.btnLoginType);
        tvPhoneCode = (TextView) rootView.findViewById(com.bikinapp.apps.appSTIETenggarong.R.id.tvPhoneCode);
        RealmAppStatus status = RealmAppStatus.getInstance();
        // Request-access button appears only when registration is closed and protection is on.
        if (!status.getCanRegister() && status.isProtection()) {
            Button btnRequestRegistration = (Button) rootView.findViewById(R.id.btnRequestRegistration);
            btnRequestRegistration.setVisibility(View.VISIBLE);
            btnRequestRegistration.setOnClickListener(this);
        }
        rootView.findViewById(com.bikinapp.apps.appSTIETenggarong.R.id.btnForgotPassword).setOnClickListener(this);
        mFormValidator = new METMassValidator();
        // One EmptyValidator instance serves both fields.
        METMassValidator.EmptyValidator validator = new METMassValidator.EmptyValidator(getString(R.string.formvalidations_empty));
        mFormValidator.add(etLogin, validator);
        mFormValidator.add(etPassword, validator);
        btnLogin.setOnClickListener(this);
        btnLoginType.setOnClickListener(this);
        tvPhoneCode.setOnClickListener(this);
        initCountries();
        checkAvailableLoginTypes();
        // Remember-me is made visible except when CustomAppVerifier.Companion.isWeGou() is true.
        if (!CustomAppVerifier.Companion.isWeGou()) {
            chbRememberMe.setVisibility(View.VISIBLE);
        }
        // The Done key on the password field submits; returning true consumes that action, and
        // other actions return false for default handling.
        etPassword.setOnEditorActionListener((v, actionId, event) -> {
            boolean result = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                login();
                result = true;
            }
            return result;
        });
        return rootView;
    }

    /**
     * Phone mode is chosen whenever a phone registration field exists, and the toggle shows only
     * when both the phone and email fields exist. For example, only phone gives phone mode with no
     * toggle, and neither gives email mode with no toggle.
     */
    private void checkAvailableLoginTypes() {
        boolean isEmailAvailable = getRealm().where(EndUserField.class)
                .equalTo("key", LoginSignUpFragment.Companion.getREG_FIELD_EMAIL())
                .count() > 0;
        boolean isPhoneAvailable = getRealm().where(EndUserField.class)
                .equalTo("key", LoginSignUpFragment.Companion.getREG_FIELD_PHONE())
                .count() > 0;
        mIsPhoneLogin = isPhoneAvailable;
        if (!isEmailAvailable || !isPhoneAvailable) {
            btnLoginType.setVisibility(View.GONE);
        }
        initLoginType();
    }

    /**
     * Matches the device ISO (network, else locale) to Country.iso2 case-insensitively and sets
     * the code only when a country is found with a non-empty code; otherwise the label keeps its
     * text. It runs on each change of the country results, so any later change resets the code to
     * the device country's.
     */
    private void initCurrentPhoneCode() {
        String currentIso = PhoneCodeChooserFragment.getDeviceCountryIso(getActivity());
        if (!TextUtils.isEmpty(currentIso)) {
            Country currentCountry = getRealm().where(Country.class)
                    .equalTo("iso2", currentIso, Case.INSENSITIVE)
                    .findFirst();
            if (currentCountry != null) {
                mCurrentPhoneCode = currentCountry.getPhoneCode();
                if (!TextUtils.isEmpty(mCurrentPhoneCode)) {
                    tvPhoneCode.setText(mCurrentPhoneCode);
                }
            }
        }
    }

    private void initCountries() {
        // The async query returns at once; the listener fires when rows load or change, and then
        // initCurrentPhoneCode queries synchronously.
        mCountriesResults = getRealm().where(Country.class).findAllAsync();
        mCountriesResults.addChangeListener(mCountriesChangeListener);
    }

    private RealmChangeListener<RealmResults<Country>> mCountriesChangeListener = element -> initCurrentPhoneCode();


    private void showForgotPasswordDialog() {
        // Forgot-password only works when the parent is a LoginFragment; any other host ignores
        // the tap.
        if (getParentFragment() instanceof LoginFragment) {
            ((LoginFragment) getParentFragment()).showForgotPasswordDialog();
        }
    }


    /**
     * Builds the login string from the optional code plus the typed text. For example, phone mode
     * with code "44" and input "7700" gives "447700", while email mode sends the text unchanged.
     * The parent must be a LoginFragment, or nothing is sent.
     */
    private void login() {
        if (mFormValidator.validate()) {
            KeyboardUtil.hide(getView());
            String phoneNumber = "";
            // Phone mode with no code yet sends the bare typed number.
            if (mIsPhoneLogin && mCurrentPhoneCode != null) {
                phoneNumber += mCurrentPhoneCode;
            }
            phoneNumber += etLogin.getText().toString();
            String pass = etPassword.getText().toString();
            LoginModel model = new LoginModel(phoneNumber, pass);
            if (getParentFragment() instanceof LoginFragment) {
                ((LoginFragment) getParentFragment()).loginStart(model, chbRememberMe.isChecked());
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.bikinapp.apps.appSTIETenggarong.R.id.btnForgotPassword:
                showForgotPasswordDialog();
                break;
            case R.id.btnLoginType:
                toggleLoginType();
                break;
            case R.id.buttonLogin:
                login();
                break;
            case R.id.btnRequestRegistration:
                requestAccessToApp();
                break;
            case com.bikinapp.apps.appSTIETenggarong.R.id.tvPhoneCode:
                // The chosen code comes back through onActivityResult under
                // PhoneCodeChooserFragment.REQUEST_CODE.
                PhoneCodeChooserFragment.startInActivityForResult(this);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser leaves the current code untouched.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PhoneCodeChooserFragment.REQUEST_CODE:
                    // An empty code resets the label to the placeholder string, and it then adds
                    // nothing to the login.
                    mCurrentPhoneCode = data.getStringExtra(PhoneCodeChooserFragment.ARG_PHONE_CODE);
                    if (!TextUtils.isEmpty(mCurrentPhoneCode))
                        tvPhoneCode.setText(mCurrentPhoneCode);
                    else {
                        tvPhoneCode.setText(R.string.code);
                    }
                    break;
            }
        }
    }

    private void toggleLoginType() {
        mIsPhoneLogin = !mIsPhoneLogin;
        initLoginType();
    }

    /**
     * Clears the typed login on every switch, then sets code visibility, input type, hint and the
     * toggle label to match the mode.
     */
    private void initLoginType() {
        tvPhoneCode.setVisibility(mIsPhoneLogin ? View.VISIBLE : View.GONE);
        etLogin.setText(null);
        etLogin.setInputType(mIsPhoneLogin ? InputType.TYPE_CLASS_PHONE : InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        etLogin.setHint(mIsPhoneLogin ? R.string.phone : R.string.login);
        btnLoginType.setText(mIsPhoneLogin ? R.string.login_with_emal_name : R.string.login_with_phone_number);
    }


    @Override
    public void onDestroy() {
        // Null check covers destruction before onCreateView ran; removing the listener stops
        // callbacks into a dead fragment.
        if (mCountriesResults != null) {
            mCountriesResults.removeChangeListener(mCountriesChangeListener);
        }
        super.onDestroy();
    }

    private void requestAccessToApp() {
        LoginRequestAccessFragment dialog = new LoginRequestAccessFragment();
        dialog.show(getFragmentManager(), LoginRequestAccessFragment.class.getSimpleName());
    }
}
