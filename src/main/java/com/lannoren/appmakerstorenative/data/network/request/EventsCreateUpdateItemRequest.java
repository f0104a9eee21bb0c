/*
 * Creates or updates an events item on the server, optionally uploads a photo for it, and caches
 * the result in the default Realm. loadDataFromNetwork works in order. The JSON create or update
 * call returns the item, the multipart image call then uses that item's id, and the final item
 * replaces any cached copy with the same id. The mode is fixed at construction from the item id.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmEventsItem;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.lannoren.appmakerstorenative.utils.FilenameUtils;
import com.google.gson.JsonObject;

import io.realm.Realm;

import java.io.File;

import retrofit.RetrofitError;
import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedFile;

public class EventsCreateUpdateItemRequest extends BaseRetrofitRequest<RealmEventsItem> {
    private long addedGadgetId;
    private JsonObject body;
    private String imagePath;
    private boolean isEdit;
    private long itemId;

    public EventsCreateUpdateItemRequest(Context context, long addedGadgetId, JsonObject body, String imagePath, long itemId) {
        this.addedGadgetId = addedGadgetId;
        this.body = body;
        this.imagePath = imagePath;
        this.itemId = itemId;
        // An id of 0 or below means a new item, so itemId 0 selects createEventsItem and 42
        // selects updateEventsItem.
        this.isEdit = itemId > 0;
    }

    public RealmEventsItem loadDataFromNetwork() throws Exception {
        RealmEventsItem item;
        if (this.isEdit) {
            item = (RealmEventsItem) getService().updateEventsItem(this.addedGadgetId, this.itemId, this.body);
        } else {
            item = (RealmEventsItem) getService().createEventsItem(this.addedGadgetId, this.body);
        }
        if (!TextUtils.isEmpty(this.imagePath)) {
            MultipartTypedOutput multipartTypedOutput = new MultipartTypedOutput();
            File file = new File(this.imagePath);
            String extension = FilenameUtils.getExtension(file.getName());
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            // When the platform map has no type for the extension, only jpg falls back to
            // image/jpeg, and any other extension, or none, is sent as image/png.
            if (TextUtils.isEmpty(mime)) {
                if ("jpg".equals(extension)) {
                    mime = "image/jpeg";
                } else {
                    mime = "image/png";
                }
            }
            multipartTypedOutput.addPart("widget_guestlist_data[photo]", new TypedFile(mime, file));
            // A failed photo upload is only printed, and the item returned by the create or update
            // call is still stored and returned.
            try {
                item = (RealmEventsItem) getService().updateEventsItemImage(this.addedGadgetId, item.getId(), multipartTypedOutput);
            } catch (RetrofitError e) {
                e.printStackTrace();
            }
        }
        item.setGadgetId(this.addedGadgetId);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Any cached item with the same id is removed through deleteCascade, and the new item is
        // then inserted in the same transaction.
        RealmEventsItem oldItem = realm.where(RealmEventsItem.class).equalTo("id", item.getId()).findFirst();
        if (oldItem != null) {
            oldItem.deleteCascade();
        }
        realm.insertOrUpdate(item);
        realm.commitTransaction();
        realm.close();
        return item;
    }
}
