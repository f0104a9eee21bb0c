package com.lannoren.appmakerstorenative.data.realm;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * The conditional logic of a form gadget, one entry per form element it shows or hides. Filled by
 * ConditionalLogicDeserializer from the keyed JSON object.
 */
public class ConditionalLogicContainer extends RealmObject {
    private RealmList<ConditionalLogicFormEditor> conditionalLogicFormEditorArrayList;

    public RealmList<ConditionalLogicFormEditor> getConditionalLogicFormEditorArrayList() {
        return conditionalLogicFormEditorArrayList;
    }

    public void setConditionalLogicFormEditorArrayList(RealmList<ConditionalLogicFormEditor> conditionalLogicFormEditorArrayList) {
        this.conditionalLogicFormEditorArrayList = conditionalLogicFormEditorArrayList;
    }

    /**
     * Must run inside a transaction on a managed object. A null list deletes nothing, and the
     * container row itself stays.
     */
    public void deleteCascade() {
        if (conditionalLogicFormEditorArrayList != null) {
            // Each entry clears what it holds before the list rows go, since deleted entries can
            // no longer be read.
            for (ConditionalLogicFormEditor logic : conditionalLogicFormEditorArrayList) {
                logic.deleteCascade();
            }
            conditionalLogicFormEditorArrayList.deleteAllFromRealm();
        }
    }
}
