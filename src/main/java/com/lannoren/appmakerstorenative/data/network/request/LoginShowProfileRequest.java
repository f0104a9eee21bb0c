/*
 * Fetches the logged-in user's profile from the server and passes it to RealmUser.updateUser
 * before returning the same object.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.lannoren.appmakerstorenative.data.user_realm.RealmUser;

public class LoginShowProfileRequest extends BaseRetrofitRequest<RealmUser> {
    public RealmUser loadDataFromNetwork() throws Exception {
        RealmUser user = getService().getLoginUserItem();
        RealmUser.updateUser(user);
        return user;
    }
}
