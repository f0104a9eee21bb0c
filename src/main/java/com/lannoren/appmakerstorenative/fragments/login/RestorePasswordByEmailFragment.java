/*
 * Dialog that asks for an e-mail address and sends a password reset request for it. The continue
 * button checks that the field is non-empty and holds an e-mail, then runs ForgotPasswordRequest.
 * On success the dialog closes and an alert says reset instructions were e-mailed. Cancel only
 * dismisses the dialog.
 */
package com.lannoren.appmakerstorenative.fragments.login;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.lannoren.appmakerstorenative.BaseDialogFragment;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener;
import com.lannoren.appmakerstorenative.data.network.request.ForgotPasswordRequest;
import com.lannoren.appmakerstorenative.utils.METMassValidator;
import com.lannoren.appmakerstorenative.view.ThemedEditText;

public class RestorePasswordByEmailFragment extends BaseDialogFragment {
    private ThemedEditText etEmail;

    //region ======================= Structors and Statics =======================
    public static RestorePasswordByEmailFragment newInstance() {
        Bundle args = new Bundle();
        RestorePasswordByEmailFragment fragment = new RestorePasswordByEmailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has an effect only before the dialog is created, which is why it is called in
        // onCreate.
        setStyle(STYLE_NORMAL, R.style.CustomDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login_forgot, container, false);

        getDialog().setTitle(getString(R.string.password_reset));

        etEmail = (ThemedEditText) rootView.findViewById(com.bikinapp.apps.appSTIETenggarong.R.id.etEmail);

        Button btnCancel = (Button) rootView.findViewById(com.bikinapp.apps.appSTIETenggarong.R.id.btnCancel);
        Button btnContinue = (Button) rootView.findViewById(R.id.button_continue);

        btnCancel.setOnClickListener(v -> getDialog().dismiss());

        btnContinue.setOnClickListener(v -> {
            // A new validator is built on each click with both checks on etEmail, and
            // restorePassword runs only when validate() returns true.
            METMassValidator metMassValidator = new METMassValidator();
            metMassValidator.add(etEmail, new METMassValidator.EmptyValidator(getString(R.string.formvalidations_empty)));
            metMassValidator.add(etEmail, new METMassValidator.EmailValidator(getString(R.string.formvalidations_not_email)));
            if (metMassValidator.validate()) {
                restorePassword();
            }
        });
        return rootView;
    }

    private void restorePassword() {
        // 0 selects the e-mail restore type
        getSpiceManager().execute(new ForgotPasswordRequest(0, etEmail.getText().toString()), new BaseErrorRequestListener<Void>(getActivity()) {
            @Override
            public void onRequestSuccess(Void aVoid) {
                // The response can arrive after the dialog was closed; isAdded keeps the callback
                // from dismissing it or building an alert without an attached activity.
                if (isAdded()) {
                    getDialog().dismiss();
                    showSuccessDialog();
                }
            }
        });
    }

    /**
     * The alert is built on the activity rather than on this dialog, so it stays visible after the
     * dialog is dismissed just before.
     */
    public void showSuccessDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.password_reset))
                .setMessage(getString(R.string.instructions_to_reset_your_password_have_been_emailed_to_you_please_check_your_email))
                .setPositiveButton(getString(R.string.ok), (dialogInterface, i) -> dialogInterface.dismiss()).show();
    }
}
