/*
 * Resets a forgotten password by phone in two stages. First the user enters a number. Its dialling
 * code is prefilled from the device country through Realm and can be changed through
 * PhoneCodeChooserFragment. ForgotPasswordRequest then asks the server for an SMS code for the
 * full number. On success mCodeIsSent becomes true, the code and password fields appear, and a
 * 60-second countdown locks the resend button. Continue then checks that the passwords match and
 * the fields validate, sends ResetPasswordRequest, and finishes the activity with the phone and
 * password in the result Intent.
 */
package com.lannoren.appmakerstorenative.fragments.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.BaseAppFragment;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.ThemedActivity;
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener;
import com.lannoren.appmakerstorenative.data.network.request.ForgotPasswordRequest;
import com.lannoren.appmakerstorenative.data.network.request.ResetPasswordRequest;
import com.lannoren.appmakerstorenative.data.realm.Country;
import com.lannoren.appmakerstorenative.utils.KeyboardUtil;
import com.lannoren.appmakerstorenative.utils.METMassValidator;
import com.lannoren.appmakerstorenative.utils.Toaster;
import com.rengwuxian.materialedittext.MaterialEditText;

import io.realm.Case;

public class RestorePasswordByPhoneFragment extends BaseAppFragment implements View.OnClickListener {
    public static final int REQUEST_CODE = 51;

    /**
     * Used both as the input filter limit and as the validator's minimum, so a valid code has
     * exactly this many characters.
     */
    public static final int CODE_LENGTH = 4;
    /**
     * Extras of the success Intent: EXTRA_PHONE holds the full number with its dialling code,
     * EXTRA_PASSWORD the new password.
     */
    public static final String EXTRA_PHONE = "extra_phone";
    public static final String EXTRA_PASSWORD = "extra_password";

    //region ============================= Views and Related =============================
    private TextView tvPhoneCode;
    private TextView tvCountDown;
    private MaterialEditText etPhone;
    private MaterialEditText etCode;
    private MaterialEditText etPassword;
    private MaterialEditText etConfirmPassword;
    private Button btnSendCode;
    private LinearLayout llSendAgain;
    //endregion ========================== Views and Related =============================

    private String mCurrentPhoneCode;
    /**
     * Set to true once the server accepts a code request; no line here sets it back to false. It
     * switches the continue button from requesting a code to resetting the password.
     */
    private boolean mCodeIsSent;
    private CountDownTimer mTimer;

    //region ============================= Structors and Statics =============================
    public static RestorePasswordByPhoneFragment newInstance() {
        Bundle args = new Bundle();
        RestorePasswordByPhoneFragment fragment = new RestorePasswordByPhoneFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The caller receives RESULT_OK with the two extras in onActivityResult, under whatever
     * requestCode it passed here.
     */
    public static void startInActivityForResult(final Fragment context, int requestCode) {
        final Intent intent = ThemedActivity.Companion.getStartIntent(context.getActivity(), RestorePasswordByPhoneFragment.class.getName(), Bundle.EMPTY);
        context.startActivityForResult(intent, requestCode);
    }
    //endregion ======================= Structors and Statics =======================


    //region ======================= Life cycle =======================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login_forgot_with_phone, container, false);
        tvPhoneCode = (TextView) rootView.findViewById(com.bikinapp.apps.appSTIETenggarong.R.id.tvPhoneCode);
        tvCountDown = (TextView) rootView.findViewById(R.id.tvCountDown);
        etPhone = (MaterialEditText) rootView.findViewById(com.bikinapp.apps.appSTIETenggarong.R.id.etPhone);
        etCode = (MaterialEditText) rootView.findViewById(R.id.etCode);
        etPassword = (MaterialEditText) rootView.findViewById(com.bikinapp.apps.appSTIETenggarong.R.id.etPassword);
        etConfirmPassword = (MaterialEditText) rootView.findViewById(R.id.etConfirmPassword);
        btnSendCode = (Button) rootView.findViewById(R.id.btnSendCode);
        llSendAgain = (LinearLayout) rootView.findViewById(R.id.llSendAgain);
        btnSendCode.setOnClickListener(this);
        tvPhoneCode.setOnClickListener(this);
        rootView.findViewById(com.bikinapp.apps.appSTIETenggarong.R.id.btnContinue).setOnClickListener(this);

        // One validator instance is shared by the phone and password fields.
        METMassValidator.EmptyValidator defaultEmptyValidator = new METMassValidator.EmptyValidator(getString(R.string.formvalidations_empty));
        etPhone.addValidator(defaultEmptyValidator);
        etPassword.addValidator(defaultEmptyValidator);
        etCode.addValidator(new METMassValidator.LengthValidator(getString(R.string.formvalidations_length_min, CODE_LENGTH), CODE_LENGTH));
        etCode.setFilters(new InputFilter[] {new InputFilter.LengthFilter(CODE_LENGTH)});
        // Runs after tvPhoneCode is bound, since it may write the detected dialling code into it.
        initCountries();
        return rootView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.bikinapp.apps.appSTIETenggarong.R.id.btnContinue:
                processContinueButton();
                break;

            case R.id.btnSendCode:
                validatePhoneAndRequestCode();
                break;

            case com.bikinapp.apps.appSTIETenggarong.R.id.tvPhoneCode:
                // The chosen code comes back through onActivityResult under
                // PhoneCodeChooserFragment.REQUEST_CODE.
                PhoneCodeChooserFragment.startInActivityForResult(this);
                break;
        }
    }

    private void validatePhoneAndRequestCode() {
        if (etPhone.validate()) {
            requestConfirmationCode();
        }
    }

    private void processContinueButton() {
        if (mCodeIsSent) {
            // Checked before field validation: two empty passwords count as equal here and are
            // then rejected by the password's empty validator.
            boolean passwordsEqual = etPassword.getText().toString().equals(etConfirmPassword.getText().toString());
            if (passwordsEqual) {
                // && short-circuits, so when the code fails the password validator does not run
                // and only the code error is shown.
                if (etCode.validate() && etPassword.validate()) {
                    resetPassword();
                }
            } else {
                Toaster.showError(getActivity(), R.string.passwords_do_not_match);
            }
        } else {
            // Before a code has been sent, continue acts like the send button.
            validatePhoneAndRequestCode();
        }
    }

    /**
     * Password, code and phone are captured before the request, so the success callback returns
     * exactly the values that were sent.
     */
    private void resetPassword() {
        final String password = etPassword.getText().toString();
        final String code = etCode.getText().toString();
        final String phone = getFullPhone();

        getSpiceManager().execute(new ResetPasswordRequest(password, code, phone), new BaseErrorRequestListener<Void>(getActivity()) {
            @Override
            public void onRequestSuccess(Void aVoid) {
                KeyboardUtil.hide(getView());
                // The phone and password go back to the caller with RESULT_OK.
                final Intent data = new Intent();
                data.putExtra(EXTRA_PASSWORD, password);
                data.putExtra(EXTRA_PHONE, phone);
                getActivity().setResult(Activity.RESULT_OK, data);
                getActivity().finish();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser leaves the current code and its label unchanged.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case PhoneCodeChooserFragment.REQUEST_CODE:
                    // Show the chosen phone code, or the placeholder if none was chosen
                    mCurrentPhoneCode = data.getStringExtra(PhoneCodeChooserFragment.ARG_PHONE_CODE);
                    if (!TextUtils.isEmpty(mCurrentPhoneCode)) {
                        tvPhoneCode.setText(mCurrentPhoneCode);
                    } else {
                        tvPhoneCode.setText(R.string.code);
                    }
                    break;
            }
        }
    }

    private void initCountries() {
        // The device country ISO is matched case-insensitively against the iso2 field of stored
        // Country rows, so "gb" matches a row holding "GB". An empty ISO or no match changes
        // nothing. A matched row's phone code is stored even when empty, but the label is only
        // updated when it is not.
        final String countryIso = PhoneCodeChooserFragment.getDeviceCountryIso(getActivity());
        if (!TextUtils.isEmpty(countryIso)) {
            Country currentCountry = getRealm().where(Country.class).equalTo("iso2", countryIso, Case.INSENSITIVE).findFirst();
            if (currentCountry != null) {
                mCurrentPhoneCode = currentCountry.getPhoneCode();
                if (!TextUtils.isEmpty(mCurrentPhoneCode)) {
                    tvPhoneCode.setText(mCurrentPhoneCode);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(getString(R.string.password_reset));
    }

    /**
     * Joins dialling code and typed digits with no separator: "+44" and "123" give "+44123".
     * Without a code, only the typed digits are returned.
     */
    private String getFullPhone() {
        String fullPhone = "";
        if (mCurrentPhoneCode != null) fullPhone += mCurrentPhoneCode;
        fullPhone += etPhone.getText().toString();
        return fullPhone;
    }

    private void requestConfirmationCode() {
        // 1 selects the phone restore type
        getSpiceManager().execute(new ForgotPasswordRequest(1, getFullPhone()), new BaseErrorRequestListener<Void>(getActivity()) {
            @Override
            public void onRequestSuccess(Void aVoid) {
                processSuccessCodeRetrieval();
            }
        });
    }

    private void processSuccessCodeRetrieval() {
        // The fields are revealed only after the server accepted the request, so a failed request
        // leaves the form in its first stage.
        mCodeIsSent = true;
        llSendAgain.setVisibility(View.VISIBLE);
        etCode.setVisibility(View.VISIBLE);
        etPassword.setVisibility(View.VISIBLE);
        etConfirmPassword.setVisibility(View.VISIBLE);
        // Each successful request, resends included, restarts the 60-second lockout of the send
        // button.
        runTimer();
    }

    /**
     * Disables resend and shows the countdown; onFinish enables the button again after 60 seconds.
     */
    private void runTimer() {
        btnSendCode.setEnabled(false);

        tvCountDown.setVisibility(View.VISIBLE);
        setCountDownText(60);

        mTimer = new CountDownTimer(60 * DateUtils.SECOND_IN_MILLIS, DateUtils.SECOND_IN_MILLIS) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Truncating division: 30,900 ms remaining shows 30.
                setCountDownText((int) (millisUntilFinished / DateUtils.SECOND_IN_MILLIS));
            }

            @Override
            public void onFinish() {
                // The timer runs until onDestroy, so views are only touched while the fragment is
                // attached.
                if (isAdded()) {
                    btnSendCode.setEnabled(true);
                    tvCountDown.setVisibility(View.GONE);
                }
            }
        };
        mTimer.start();
    }

    private void setCountDownText(int seconds) {
        if (isAdded()) {
            tvCountDown.setText(getString(R.string.it_takes_some_time_to_deliver_a_message, seconds));
        }
    }

    /**
     * Cancelling the countdown stops any further tick or finish callbacks reaching this fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTimer != null) {
            mTimer.cancel();
        }
    }
    //endregion ======================= Life cycle =======================
}
