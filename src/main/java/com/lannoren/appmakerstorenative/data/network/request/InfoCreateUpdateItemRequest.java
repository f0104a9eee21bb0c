/*
 * Creates or updates an information item on the server, optionally attaches a photo, and stores
 * the result in the default Realm. The constructor used picks the mode. loadDataFromNetwork then
 * sends the JSON body, uploads the image against the returned item id, and upper-cases the search
 * fields. Last, it replaces the cached copy in one transaction and keeps the cached distance.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmInformationItem;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.lannoren.appmakerstorenative.utils.FilenameUtils;
import com.google.gson.JsonObject;

import io.realm.Realm;

import java.io.File;

import retrofit.RetrofitError;
import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedFile;

public class InfoCreateUpdateItemRequest extends BaseRetrofitRequest<RealmInformationItem> {
    private long addedGadgetId;
    private JsonObject body;
    private String imagePath;
    private boolean isEdit;
    private long itemId;

    public InfoCreateUpdateItemRequest(long addedGadgetId, JsonObject body, String imagePath) {
        this.addedGadgetId = addedGadgetId;
        this.body = body;
        this.imagePath = imagePath;
    }

    /**
     * Edit mode comes from using this constructor, not from the id's value, so itemId 0 here still
     * calls updateInformationItem.
     */
    public InfoCreateUpdateItemRequest(long addedGadgetId, JsonObject body, String imagePath, long itemId) {
        this(addedGadgetId, body, imagePath);
        this.itemId = itemId;
        this.isEdit = true;
    }

    public RealmInformationItem loadDataFromNetwork() throws Exception {
        RealmInformationItem item;
        if (this.isEdit) {
            item = (RealmInformationItem) getService().updateInformationItem(this.addedGadgetId, this.itemId, this.body);
        } else {
            item = (RealmInformationItem) getService().createInformationItem(this.addedGadgetId, this.body);
        }
        if (!TextUtils.isEmpty(this.imagePath)) {
            MultipartTypedOutput multipartTypedOutput = new MultipartTypedOutput();
            File file = new File(this.imagePath);
            String extension = FilenameUtils.getExtension(file.getName());
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            // If the platform map has no type, a jpg extension becomes image/jpeg and any other
            // becomes image/png.
            if (TextUtils.isEmpty(mime)) {
                if ("jpg".equals(extension)) {
                    mime = "image/jpeg";
                } else {
                    mime = "image/png";
                }
            }
            multipartTypedOutput.addPart("widget_information_data[photo]", new TypedFile(mime, file));
            // A RetrofitError from the photo upload is printed and swallowed, which leaves item as
            // the create or update response.
            try {
                item = (RealmInformationItem) getService().updateInformationItemImage(this.addedGadgetId, item.getId(), multipartTypedOutput);
            } catch (RetrofitError e) {
                e.printStackTrace();
            }
        }
        item.setGadgetId(this.addedGadgetId);
        item.updateSearchFieldsToUpperCase();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        RealmInformationItem oldItem = realm.where(RealmInformationItem.class).equalTo("id", item.getId()).findFirst();
        if (oldItem != null) {
            // Distance is copied from the cached item before that item is deleted, so the value
            // survives the replacement.
            item.setDistance(oldItem.getDistance());
            oldItem.deleteCascade();
        }
        realm.insertOrUpdate(item);
        realm.commitTransaction();
        realm.close();
        return item;
    }
}
