/*
 * Links or unlinks a social login provider for the current user, as chosen by the toLink flag.
 * Linking sends the whole SocialModel, while unlinking sends only the provider. Both return the
 * server's SocialModel.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.entity.login.SocialModel;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;

public class EndUserAuthLinkRequest extends BaseRetrofitRequest<SocialModel> {

    private SocialModel socialModel;
    private boolean toLink;

    public EndUserAuthLinkRequest(SocialModel socialModel, boolean link) {
        this.socialModel = socialModel;
        this.toLink = link;
    }

    @Override
    public SocialModel loadDataFromNetwork() throws Exception {
        return toLink ? getService().linkEndUserAuthentication(socialModel.provider, socialModel)
                : getService().unlinkEndUserAuthentication(socialModel.provider);
    }
}
