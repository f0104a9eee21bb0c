package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.entity.login.SignUpModel;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;

/**
 * Registers the end user and stores the returned user locally, as sign-in does.
 */
public class SignUpRequest extends BaseRetrofitRequest<RealmUser> {

    private SignUpModel signUpModel;

    public SignUpRequest(SignUpModel signUpModel) {
        this.signUpModel = signUpModel;
    }

    @Override
    public RealmUser loadDataFromNetwork() throws Exception {
        RealmUser user = getService().endUserSignUp(signUpModel);
        // The user is stored before its token is saved, as sign-in does, and both happen before
        // the result is returned.
        RealmUser.updateUser(user);
        // A new account is signed in at once.
        UserToken.saveUserToken(user.getToken());
        return user;
    }
}
