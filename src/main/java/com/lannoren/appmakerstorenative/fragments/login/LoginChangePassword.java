/*
 * Dialog for changing an account password. Three fields are checked by METMassValidator, the new
 * and confirm values must then match, and only then are the current and new passwords sent through
 * getSpiceManager as a nested JSON body. Success shows a toast and closes the dialog. A 403
 * response is reported as a wrong current password, and other failures fall back to
 * BaseErrorRequestListener's handling.
 */
package com.lannoren.appmakerstorenative.fragments.login;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lannoren.appmakerstorenative.BaseDialogFragment;
import com.lannoren.appmakerstorenative.R;
import com.lannoren.appmakerstorenative.data.entity.ErrorResponse;
import com.lannoren.appmakerstorenative.data.network.BaseErrorRequestListener;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.lannoren.appmakerstorenative.utils.METMassValidator;
import com.lannoren.appmakerstorenative.utils.Toaster;
import com.google.gson.JsonObject;
import com.rengwuxian.materialedittext.MaterialEditText;

public class LoginChangePassword extends BaseDialogFragment implements View.OnClickListener {

    /**
     * HTTP status that onRequestFailure treats as a rejected current password.
     */
    public static final int CODE_RESPONSE_FORBIDDEN = 403;

    private MaterialEditText etCurrentPassword, etNewPassword, etConfirmNewPassword;

    private METMassValidator mValidator;

    public static LoginChangePassword newInstance() {
        Bundle args = new Bundle();
        LoginChangePassword f = new LoginChangePassword();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login_change_password, container, false);
        // getDialog() returns null when the fragment is embedded instead of shown as a dialog, so
        // this line requires dialog display.
        getDialog().setTitle(getString(R.string.change_password));

        etCurrentPassword = (MaterialEditText) rootView.findViewById(R.id.edit_text_current_password);
        etNewPassword = (MaterialEditText) rootView.findViewById(R.id.edit_text_new_password);
        etConfirmNewPassword = (MaterialEditText) rootView.findViewById(R.id.edit_text_confirm_new_password);

        mValidator = new METMassValidator();

        // One validator instance of each kind is shared across fields. The current password is
        // only checked for emptiness, while the new and confirm fields also need at least 6
        // characters; for example, "abc12" fails with the length message.
        METMassValidator.EmptyValidator emptyValidator = new METMassValidator.EmptyValidator(getString(R.string.formvalidations_empty));
        METMassValidator.LengthValidator lengthValidator = new METMassValidator.LengthValidator(getString(R.string.formvalidations_length_min, 6), 6);

        mValidator.add(etCurrentPassword, emptyValidator);
        mValidator.add(etNewPassword, emptyValidator);
        mValidator.add(etNewPassword, lengthValidator );
        mValidator.add(etConfirmNewPassword, emptyValidator);
        mValidator.add(etConfirmNewPassword , lengthValidator );

        rootView.findViewById(R.id.btnCancel).setOnClickListener(this);
        rootView.findViewById(R.id.btnChangePassword).setOnClickListener(this);

        return rootView;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCancel:
                dismiss();
                break;
            case R.id.btnChangePassword:
                onChangePressed();
                break;
            default:
                break;
        }
    }

    private void onChangePressed() {

        if (mValidator.validate()) {
            // Matching runs only after all field rules pass. For example, "secret1" and "secret2"
            // both pass the length check but differ, so both fields show the mismatch error and no
            // request is sent.
            if (etNewPassword.getText().toString().equals(etConfirmNewPassword.getText().toString())) {
                changePassword();
            } else {
                etNewPassword.setError(getString(R.string.passwords_do_not_match));
                etConfirmNewPassword.setError(getString(R.string.passwords_do_not_match));
            }
        }
    }

    private void changePassword() {

        getSpiceManager().execute(new BaseRetrofitRequest<Void>() {
            @Override
            public Void loadDataFromNetwork() throws Exception {

                // The body has the shape {"password": {"current": ..., "new": ...}}. The confirm
                // field is not sent, and the texts are read when the request runs rather than when
                // the button was pressed.
                JsonObject jsonObject = new JsonObject();
                JsonObject jsonPassword = new JsonObject();
                jsonPassword.addProperty("current", etCurrentPassword.getText().toString());
                jsonPassword.addProperty("new", etNewPassword.getText().toString());
                jsonObject.add("password", jsonPassword);

                return getService().changePassword(jsonObject);
            }
        }, new BaseErrorRequestListener<Void>(getActivity()) {
            @Override
            public void onRequestSuccess(Void aVoid) {

                Toaster.showShort(getActivity(), R.string.the_password_is_changed);
                dismiss();
            }

            @Override
            public void onRequestFailure(int statusCode, ErrorResponse errorResponse) {
                // A 403 is shown as an invalid-password toast attached to the fragment view; every
                // other status is handled by the base listener.
                if (statusCode == CODE_RESPONSE_FORBIDDEN) {
                    Toaster.showShort(getView(), R.string.authentication_password_invalid);
                } else {
                    super.onRequestFailure(statusCode, errorResponse);
                }
            }
        });

    }
}
