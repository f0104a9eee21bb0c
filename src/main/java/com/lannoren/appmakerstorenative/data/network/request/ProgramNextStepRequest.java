/*
 * Advances a program to its next step by sending an entered code, then makes sure the program
 * knows the key of its attached gadget. The key is looked up first in the default Realm and is
 * fetched from the server only when no cached gadget matches. The key is written onto the Program
 * passed in, so the caller's object changes.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import android.content.Context;

import com.lannoren.appmakerstorenative.data.entity.program.Participation;
import com.lannoren.appmakerstorenative.data.entity.program.Program;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.google.gson.JsonObject;

import io.realm.Realm;

public class ProgramNextStepRequest extends BaseRetrofitRequest<Participation> {
    private long addedWidgetId;
    private String code;
    private Program program;

    public ProgramNextStepRequest(Context context, long addedWidgetId, Program program, String code) {
        this.addedWidgetId = addedWidgetId;
        this.code = code;
        this.program = program;
    }

    public Participation loadDataFromNetwork() throws Exception {
        JsonObject params = new JsonObject();
        params.addProperty("code", this.code);
        Participation participation = getService().moveProgramToNextStep(this.addedWidgetId, this.program.id, params);
        // A null attached id skips the lookup. A failed server fetch is printed and leaves
        // attachedGadgetKey as it was, and the participation is still returned.
        if (this.program.attachedGadgetId != null) {
            String key = getGadgetKey(this.program.attachedGadgetId);
            if (key != null) {
                this.program.attachedGadgetKey = key;
            } else {
                try {
                    this.program.attachedGadgetKey = ((RealmGadget) getService().getGadget(this.program.attachedGadgetId, null)).getKey();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return participation;
    }

    private String getGadgetKey(long gadgetId) {
        String key = null;
        Realm realm = Realm.getDefaultInstance();
        RealmGadget realmGadget = realm.where(RealmGadget.class).equalTo("id", gadgetId).findFirst();
        if (realmGadget != null) {
            // The key is read before close because a Realm object cannot be used after its
            // instance is closed, and null comes back when no gadget has the id.
            key = realmGadget.getKey();
            realm.close();
        } else {
            realm.close();
        }
        return key;
    }
}
