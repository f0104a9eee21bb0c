/*
 * Sends a stamp code either to add a stamp or to clear the card, chosen by the clear flag. It then
 * stores the server's stamp state locally. The request time is taken before the call and paired
 * with the returned stamp through updateServerCorrelation. The correlation and the stamp item are
 * written in separate transactions. Both static helpers accept any open Realm and can be called on
 * their own.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmStampItem;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.lannoren.appmakerstorenative.data.realm.ServerCorrelation;
import com.lannoren.appmakerstorenative.data.user_realm.UserToken;
import com.lannoren.appmakerstorenative.gadgets.stamp.StampResponse;
import com.google.gson.JsonObject;

import io.realm.Realm;

public class CreateAndClearStampByTokenRequest extends BaseRetrofitRequest<StampResponse.StampCreate> {

    private String sessionId;
    private long addedWidgetId;
    private long id;
    private boolean clear;
    private JsonObject body;

    public CreateAndClearStampByTokenRequest(String sessionId, long addedWidgetId, long id, String token, boolean clear) {
        // The session id is kept only for users without a token; for authorized users it stays
        // null.
        if (!UserToken.isAuthorized()) {
            this.sessionId = sessionId;
        }
        this.addedWidgetId = addedWidgetId;
        this.id = id;
        this.clear = clear;
        this.body = new JsonObject();
        JsonObject object = new JsonObject();
        object.addProperty("code", token);
        // Body shape: {"stamp_issuance":{"code": token}}.
        this.body.add("stamp_issuance", object);
    }

    @Override
    public StampResponse.StampCreate loadDataFromNetwork() throws Exception {
        // Taken before the network call, so the call's duration falls after this timestamp.
        long requestTime = System.currentTimeMillis();
        StampResponse.StampCreate stampCreate;

        if (clear) {
            stampCreate = getService().clearStamp(addedWidgetId, id, sessionId, body);
        } else {
            stampCreate = getService().createStamp(addedWidgetId, id, sessionId, body);
        }

        RealmStampItem serverStamp = stampCreate.getStampData();

        Realm realm = Realm.getDefaultInstance();
        try {
            updateServerCorrelation(realm, serverStamp, requestTime);
            updateStampItem(realm, serverStamp, addedWidgetId);
        } finally {
            realm.close();
        }

        return stampCreate;
    }

    public static void updateStampItem(Realm realm, RealmStampItem serverStamp, final long addedWidgetId) {
        realm.executeTransaction(realm1 -> {
            // Finds the first stored stamp for this gadget. Its cascaded data and the object
            // itself are deleted before the server copy is inserted.
            RealmStampItem old = realm1.where(RealmStampItem.class).equalTo("gadgetId", addedWidgetId).findFirst();
            if (old != null) {
                old.deleteCascade();
                old.deleteFromRealm();
            }
            // Tags the server copy with the gadget id so later lookups by gadgetId find it.
            serverStamp.setGadgetId(addedWidgetId);
            realm1.insertOrUpdate(serverStamp);
        });
    }

    public static void updateServerCorrelation(Realm realm, RealmStampItem serverStamp, long requestTime) {
        ServerCorrelation serverCorrelation = ServerCorrelation.create(serverStamp, requestTime);
        realm.executeTransaction(realm1 -> {
            // ServerCorrelation.create may return null, in which case the transaction writes
            // nothing.
            if (serverCorrelation != null) {
                realm1.insertOrUpdate(serverCorrelation);
            }
        });
    }

}
