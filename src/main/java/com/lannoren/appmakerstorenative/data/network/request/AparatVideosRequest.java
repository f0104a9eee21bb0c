/*
 * Request that holds a channel id and a gadget id, then fetches that channel's videos through the
 * service when loadDataFromNetwork runs.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmAparatItem;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;

/**
 * Loads the videos of one Aparat channel.
 */
public class AparatVideosRequest extends BaseRetrofitRequest<RealmAparatItem.RealmAparatItemsWrapper> {

    private long channelId;
    private long gadgetId;

    public AparatVideosRequest(long channelId, long gadgetId) {
        this.channelId = channelId;
        this.gadgetId = gadgetId;
    }

    @Override
    public RealmAparatItem.RealmAparatItemsWrapper loadDataFromNetwork() throws Exception {
        // The service takes the gadget id first and the channel id second, the reverse of the
        // constructor's order.
        return getService().getAparatVideos(gadgetId, channelId);
    }
}
