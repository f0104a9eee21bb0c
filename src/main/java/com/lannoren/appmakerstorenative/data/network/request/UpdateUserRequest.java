/*
 * Request that sends the edited profile as a SignUpModel and saves the user the server returns
 * locally before handing it back.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.entity.login.SignUpModel;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser;

/**
 * Sends the edited profile and stores the user the server returns.
 */
public class UpdateUserRequest extends BaseRetrofitRequest<RealmUser> {

    private SignUpModel signUpModel;

    public UpdateUserRequest(SignUpModel signUpModel) {
        this.signUpModel = signUpModel;
    }

    @Override
    public RealmUser loadDataFromNetwork() throws Exception {
        RealmUser user = getService().endUserUpdate(signUpModel);
        // Unlike sign-up, no user token is saved here, so the stored token stays as it was.
        RealmUser.updateUser(user);
        return user;
    }
}
