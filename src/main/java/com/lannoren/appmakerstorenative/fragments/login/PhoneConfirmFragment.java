/*
 * Drives an SMS code confirmation screen. The user types a four-digit code, which is sent with
 * ConfirmUserSmsRequest, and on success the hosting activity finishes with RESULT_OK. A 60-second
 * CountDownTimer starts when the view is created and again on each resend, which fires
 * GetNewSmsCodeRequest. While it runs, the resend button stays disabled and the remaining seconds
 * are shown. The timer is the state shared between the click handlers and the lifecycle methods,
 * and onDestroy cancels it.
 */
package com.lannoren.appmakerstorenative.fragments.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.Fragment;
import android.text.InputFilter;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lannoren.appmakerstorenative.BaseAppFragment;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.ThemedActivity;
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener;
import com.lannoren.appmakerstorenative.data.network.request.ConfirmUserSmsRequest;
import com.lannoren.appmakerstorenative.data.network.request.GetNewSmsCodeRequest;
import com.lannoren.appmakerstorenative.utils.CustomAppVerifier;
import com.lannoren.appmakerstorenative.utils.KeyboardUtil;
import com.lannoren.appmakerstorenative.utils.METMassValidator;
import com.lannoren.appmakerstorenative.utils.Toaster;
import com.lannoren.appmakerstorenative.view.ThemedEditText;

public class PhoneConfirmFragment extends BaseAppFragment implements View.OnClickListener {
    /**
     * Request code that startInActivityForResult passes to startActivityForResult, so the caller
     * can recognise this screen's result in onActivityResult.
     */
    public static final int REQUEST_CODE = 52;

    private ThemedEditText etCode;
    private TextView tvCountDown;
    private Button btnSendCode;
    /**
     * Timer of the current countdown; runTimer replaces it and onDestroy cancels it.
     */
    private CountDownTimer mTimer;

    //region ======================= Structors and Statics =======================
    public static PhoneConfirmFragment newInstance() {
        Bundle args = new Bundle();
        PhoneConfirmFragment fragment = new PhoneConfirmFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static void startInActivityForResult(final Fragment fragmentContext) {
        // The screen opens inside ThemedActivity, identified by this class name, only when
        // CustomAppVerifier.Companion.isWeGou() returns true; otherwise an error toast is shown
        // and no result will arrive.
        if (CustomAppVerifier.Companion.isWeGou()) {
            final Intent intent = ThemedActivity.Companion.getStartIntent(fragmentContext.getActivity(),
                    PhoneConfirmFragment.class.getName(), Bundle.EMPTY);
            fragmentContext.startActivityForResult(intent, REQUEST_CODE);
        } else {
            Toaster.showError(fragmentContext.getActivity(), R.string.error_phone_confirmation_is_not_available);
        }
    }
    //endregion ===================== Structors and Statics =======================


    //region ======================= Life cycle =======================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_phone_confirm, container, false);
        tvCountDown = (TextView) rootView.findViewById(R.id.tvCountDown);
        btnSendCode = (Button) rootView.findViewById(R.id.btnSendCode);
        // Both buttons route their clicks through onClick, which tells them apart by view id.
        rootView.findViewById(com.bikinapp.apps.appSTIETenggarong.R.id.btnContinue).setOnClickListener(this);
        btnSendCode.setOnClickListener(this);
        etCode = (ThemedEditText) rootView.findViewById(R.id.etCode);
        // The length filter below caps input at 4 characters and this validator rejects fewer, so
        // validate() passes only for exactly 4 characters.
        etCode.addValidator(new METMassValidator.LengthValidator(getString(R.string.formvalidations_length_min, 4), 4));
        etCode.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        // The countdown starts at once, so the resend button is disabled for the first 60 seconds
        // the screen is shown.
        runTimer();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().setTitle(getString(R.string.confirm_phone_number));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.bikinapp.apps.appSTIETenggarong.R.id.btnContinue:
                // An invalid code only shows the validator's error on the field, and no request is
                // sent.
                if (etCode.validate()) {
                    confirmUser();
                }
                break;

            case R.id.btnSendCode:
                sendSmsCode();
                break;
        }
    }

    private void sendSmsCode() {
        // The timer restarts before the request so the button is disabled at once; since the
        // button stays disabled until onFinish, this path only creates a new timer after the
        // previous one has run out.
        runTimer();
        // The success handler is empty; request failures are handled by BaseErrorRequestListener.
        getSpiceManager().execute(new GetNewSmsCodeRequest(), new BaseErrorRequestListener<Void>(getActivity()) {
            @Override
            public void onRequestSuccess(Void aVoid) {
            }
        });
    }

    private void confirmUser() {
        final String code = etCode.getText().toString();
        getSpiceManager().execute(new ConfirmUserSmsRequest(code), new BaseErrorRequestListener<Void>(getActivity()) {
            @Override
            public void onRequestSuccess(Void aVoid) {
                // The keyboard is hidden before finishing, and RESULT_OK, without a data Intent,
                // tells the caller the phone was confirmed.
                KeyboardUtil.hide(getView());
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        });
    }


    private void runTimer() {
        btnSendCode.setEnabled(false);

        tvCountDown.setVisibility(View.VISIBLE);
        // Shows the full 60 seconds before the timer delivers its first tick.
        setCountDownText(60);

        mTimer = new CountDownTimer(60 * DateUtils.SECOND_IN_MILLIS, DateUtils.SECOND_IN_MILLIS) {
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 59,400 ms remaining shows 59 seconds.
                setCountDownText((int) (millisUntilFinished / DateUtils.SECOND_IN_MILLIS));
            }

            public void onFinish() {
                // The timer is only cancelled in onDestroy, so it can finish while the fragment is
                // detached; the check keeps views from being touched then.
                if (isAdded()) {
                    btnSendCode.setEnabled(true);
                    tvCountDown.setVisibility(View.GONE);
                }
            }
        };
        mTimer.start();
    }

    private void setCountDownText(int seconds) {
        // Skipped when the fragment is not attached, because getString needs a context.
        if (isAdded()) {
            tvCountDown.setText(getString(R.string.it_takes_some_time_to_deliver_a_message, seconds));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTimer != null) {
            mTimer.cancel();
        }
    }
    //endregion ======================= Life cycle =======================
}
