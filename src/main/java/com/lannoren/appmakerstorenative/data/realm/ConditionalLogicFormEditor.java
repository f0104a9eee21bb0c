/*
 * Realm model for a form's conditional logic, holding action-type and logic-type strings mapped
 * from JSON plus a list of Rules. deleteCascade removes the linked rules, which Realm does not
 * delete together with the parent.
 */
package com.lannoren.appmakerstorenative.data.realm;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmList;
import io.realm.RealmObject;

@SuppressWarnings("unused")
public class ConditionalLogicFormEditor extends RealmObject {

    @SerializedName("action_type")
    private String    actionType;
    @SerializedName("logic_type")
    private String    logicType;
    @SerializedName("rules")
    private RealmList<Rules> rules;

    public long getId() {
        return id;
    }

    /**
     * This is a plain field, not a primary key, so several stored objects may share an id.
     */
    private long id;

    /**
     * Must run inside a write transaction on a managed object, before the editor itself is
     * deleted, or the Rules remain stored.
     */
    public void deleteCascade(){
        rules.deleteAllFromRealm();
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setActionType(String actionType) {
        this.actionType = actionType;
    }

    public void setLogicType(String logicType) {
        this.logicType = logicType;
    }

    public String getActionType() {
        return actionType;
    }

    public String getLogicType() {
        return logicType;
    }

    public RealmList<Rules> getRules() {
        return rules;
    }

    public void setRules(RealmList<Rules> rules) {
        this.rules = rules;
    }
}
