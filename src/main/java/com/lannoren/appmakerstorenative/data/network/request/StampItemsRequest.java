/*
 * Loads the stamp card for an added widget and stores its first item in the default Realm,
 * replacing whatever stamp item was cached for that widget.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmStampItem;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;
import com.lannoren.appmakerstorenative.gadgets.stamp.StampResponse;

import io.realm.Realm;

public class StampItemsRequest extends BaseRetrofitRequest<StampResponse> {
    private long addedWidgetId;
    private String sessionId;

    public StampItemsRequest(String sessionId, long addedWidgetId) {
        // The session id is kept only when the user is not authorized, so for authorized users the
        // service receives null.
        if (!UserToken.isAuthorized()) {
            this.sessionId = sessionId;
        }
        this.addedWidgetId = addedWidgetId;
    }

    public StampResponse loadDataFromNetwork() throws Exception {
        StampResponse response = getService().getStampItems(this.addedWidgetId, this.sessionId);
        // Only the first item is tagged and cached, and the response must hold at least one item
        // or get(0) throws before anything is written.
        response.getItems().get(0).setGadgetId(this.addedWidgetId);
        Realm realm = Realm.getDefaultInstance();
        realm.executeTransaction(new Realm.Transaction() {
            public void execute(Realm realm) {
                RealmStampItem oldItem = realm.where(RealmStampItem.class).equalTo("gadgetId", StampItemsRequest.this.addedWidgetId).findFirst();
                if (oldItem != null) {
                    oldItem.deleteCascade();
                    // The old item is cleared with deleteCascade and then removed itself.
                    // executeTransaction commits on success and cancels if the block throws.
                    oldItem.deleteFromRealm();
                }
                realm.insertOrUpdate(response.getItems().get(0));
            }
        });
        realm.close();
        return response;
    }
}
