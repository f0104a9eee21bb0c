/*
 * Shows a dialog where a user asks for access to the app by entering an email and solving a server
 * captcha. A captcha is fetched when the view is built and again on each refresh tap, and the
 * latest one is kept in mCurrentCaptcha. Continue runs the field validators, and only once a
 * captcha has arrived does it send the email, the typed answer and the captcha key. A successful
 * response closes the dialog and shows a long toast.
 */
package com.lannoren.appmakerstorenative.fragments.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.lannoren.appmakerstorenative.BaseDialogFragment;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.entity.Captcha;
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse;
import com.lannoren.appmakerstorenative.data.entity.RequestAccessModel;
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener;
import com.lannoren.appmakerstorenative.data.network.ErrorRequestListener;
import com.lannoren.appmakerstorenative.data.network.request.CaptchaRequest;
import com.lannoren.appmakerstorenative.data.network.request.RequestAccessToAppRequest;
import com.lannoren.appmakerstorenative.utils.Glider;
import com.lannoren.appmakerstorenative.utils.KeyboardUtil;
import com.lannoren.appmakerstorenative.utils.METMassValidator;
import com.lannoren.appmakerstorenative.utils.Toaster;
import com.lannoren.appmakerstorenative.view.ThemedEditText;

public class LoginRequestAccessFragment extends BaseDialogFragment implements View.OnClickListener {
    /**
     * Latest captcha from the server, null until the first captcha request succeeds; its key is
     * sent with the answer so the server can match the two.
     */
    private Captcha mCurrentCaptcha;
    private ThemedEditText editTextEmail;
    private ThemedEditText editTextCaptcha;
    private ImageButton btnUpdateCaptcha;
    private Button buttonCancel;
    private Button buttonContinue;
    private ImageView ivCaptcha;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login_request_access, container, false);
        getDialog().setTitle(getString(R.string.request_registration));
        editTextEmail = (ThemedEditText) rootView.findViewById(com.bikinapp.apps.appSTIETenggarong.R.id.etEmail);
        editTextCaptcha = (ThemedEditText) rootView.findViewById(R.id.edit_text_captcha);
        ivCaptcha = (ImageView) rootView.findViewById(R.id.ivCaptcha);
        buttonCancel = (Button) rootView.findViewById(com.bikinapp.apps.appSTIETenggarong.R.id.btnCancel);
        buttonContinue = (Button) rootView.findViewById(R.id.button_continue);
        btnUpdateCaptcha = (ImageButton) rootView.findViewById(R.id.btnUpdateCaptcha);

        buttonCancel.setOnClickListener(this);
        buttonContinue.setOnClickListener(this);
        btnUpdateCaptcha.setOnClickListener(this);
        // Fetch the first captcha as soon as the views exist so the image loads while the user
        // types the email.
        updateCaptchaImage();
        return rootView;
    }

    /**
     * Asks for a new captcha through the spice manager and, on success, stores it and loads its
     * URL into ivCaptcha with a progress drawable as placeholder; failure and no-network leave the
     * previous captcha and image as they were.
     */
    private void updateCaptchaImage() {
        CaptchaRequest captchaRequest = new CaptchaRequest(getActivity());
        getSpiceManager().execute(captchaRequest, new ErrorRequestListener<Captcha>() {
            @Override
            public void onRequestFailure(int code, ErrorResponse errorResponse) {
            }

            @Override
            public void onRequestSuccess(Captcha result) {
                // The response can arrive after the dialog is gone, when getActivity() would be
                // null, so state and image are touched only while the fragment is added.
                if (isAdded()) {
                    mCurrentCaptcha = result;
                    Glider.showWithPlaceholder(getActivity(), result.captchaUrl, ivCaptcha, android.R.drawable.progress_indeterminate_horizontal);
                }
            }

            @Override
            public void onNoNetwork() {

            }
        });
    }

    /**
     * Continue stays disabled from here until onRequestFinished, so repeated taps cannot send the
     * same request twice.
     */
    private void requestRegistration() {
        setButtonsEnabled(false);
        KeyboardUtil.hide(editTextCaptcha);
        String email = editTextEmail.getText().toString();
        String captcha = editTextCaptcha.getText().toString();
        // mCurrentCaptcha is non-null here because validateAndSend checks it before calling.
        RequestAccessModel model = new RequestAccessModel(email, captcha, mCurrentCaptcha.captchaKey);
        RequestAccessToAppRequest request = new RequestAccessToAppRequest(model);
        getSpiceManager().execute(request, new BaseErrorRequestListener<ErrorResponse>(getActivity()) {
            @Override
            public void onRequestFinished(boolean success) {
                super.onRequestFinished(success);
                // Runs after success and after failure, so the button always comes back.
                setButtonsEnabled(true);
            }

            @Override
            public void onRequestSuccess(ErrorResponse errorResponse) {
                super.onRequestSuccess(errorResponse);
                if (isAdded()) {
                    // Dismiss first, then toast with the activity, which outlives the dialog.
                    dismiss();
                    Toaster.showLong(getActivity(), R.string.permissions_request_success);
                }
            }
        });
    }

    /**
     * Only the continue button is toggled; cancel and captcha refresh stay usable while a request
     * runs.
     */
    private void setButtonsEnabled(boolean enabled) {
        buttonContinue.setEnabled(enabled);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case com.bikinapp.apps.appSTIETenggarong.R.id.btnCancel:
                getDialog().dismiss();
                break;
            case R.id.button_continue:
                validateAndSend();
                break;
            case R.id.btnUpdateCaptcha:
                updateCaptchaImage();
                break;
        }
    }

    /**
     * Email must be non-empty and well-formed and the captcha non-empty; a tap before the first
     * captcha has loaded does nothing.
     */
    private void validateAndSend() {
        METMassValidator validator = new METMassValidator();
        validator.add(editTextEmail, new METMassValidator.EmptyValidator(getString(R.string.formvalidations_empty)));
        validator.add(editTextCaptcha, new METMassValidator.EmptyValidator(getString(R.string.formvalidations_empty)));
        validator.add(editTextEmail, new METMassValidator.EmailValidator(getString(R.string.formvalidations_not_email)));
        if (validator.validate() && mCurrentCaptcha != null) {
            requestRegistration();
        }
    }
}
