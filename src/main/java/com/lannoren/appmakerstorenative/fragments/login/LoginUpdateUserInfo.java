/*
 * Fires a profile request through the given spice manager with a listener whose success and
 * failure callbacks are both empty.
 */
package com.lannoren.appmakerstorenative.fragments.login;

import com.lannoren.appmakerstorenative.data.network.AppSpiceManager;
import com.lannoren.appmakerstorenative.data.network.RequestListener;
import com.lannoren.appmakerstorenative.data.network.request.LoginShowProfileRequest;
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser;

public class LoginUpdateUserInfo {
    /**
     * Returns at once; the listener ignores the returned RealmUser and any error.
     */
    public static void updateUserFromServer(AppSpiceManager spiceManager){
        LoginShowProfileRequest showProfileRequest = new LoginShowProfileRequest();
        spiceManager.execute(showProfileRequest, new RequestListener<com.lannoren.appmakerstorenative.data.user_realm.RealmUser>() {
            @Override
            public void onRequestSuccess(com.lannoren.appmakerstorenative.data.user_realm.RealmUser user) {
            }

            @Override
            public void onRequestFailure(Throwable e) {
            }
        });
    }
}
