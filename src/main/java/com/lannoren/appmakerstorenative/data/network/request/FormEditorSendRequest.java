/*
 * Request that posts a form's field map for one gadget and returns null once the call completes.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;

import java.util.Map;

/**
 * Sends a filled form; the fields are sent as given (field[<id>]=value, ...).
 */
public class FormEditorSendRequest extends BaseRetrofitRequest<Void> {

    private long gadgetId;
    /**
     * Held by reference and sent unchanged, so the keys must already be in field[<id>] form, since
     * nothing here renames them.
     */
    private Map<String, String> fields;

    public FormEditorSendRequest(long gadgetId, Map<String, String> fields) {
        this.gadgetId = gadgetId;
        this.fields = fields;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        getService().formEditorSendRequest(gadgetId, fields);
        return null;
    }
}
