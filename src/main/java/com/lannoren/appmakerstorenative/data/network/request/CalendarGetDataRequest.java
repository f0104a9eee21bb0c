/*
 * Gathers what a program step screen needs for one calendar entry: the entry, the participation it
 * links to, and the program step that holds the linked form element. It makes three service calls
 * in order, each using ids from the previous result. The program gadget's id is read from the
 * local Realm between the first and second calls.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.entity.CalendarDataModel;
import com.lannoren.appmakerstorenative.data.entity.program.FormElement;
import com.lannoren.appmakerstorenative.data.entity.program.Participation;
import com.lannoren.appmakerstorenative.data.entity.program.Program;
import com.lannoren.appmakerstorenative.data.entity.program.Step;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.lannoren.appmakerstorenative.data.realm.RealmGadget;
import com.lannoren.appmakerstorenative.gadgets.program.ProgramStepFragment;

import io.realm.Realm;

public class CalendarGetDataRequest extends BaseRetrofitRequest<ProgramStepFragment.CalendarDataWrapper>{

    private long addedWidgetId;
    private long calendarDataId;

    public CalendarGetDataRequest(long id, long calendarId){
        addedWidgetId = id;
        calendarDataId = calendarId;
    }

    @Override
    public ProgramStepFragment.CalendarDataWrapper loadDataFromNetwork() throws Exception {
        CalendarDataModel.CalendarData calendarData = getService().calendarGetData(addedWidgetId, calendarDataId);

        // Stays 0 when no gadget with key "program" is stored, and 0 is then sent to the service.
        long idGadget = 0;
        Realm realm = Realm.getDefaultInstance();
        RealmGadget gadget = realm.where(RealmGadget.class).equalTo("key", "program").findFirst();
        if(gadget != null){
            idGadget = gadget.getId();
        }
        realm.close();
        // The calendar entry's link supplies the participation id, and the participation in turn
        // supplies the program id.
        Participation participation = getService().getProgramParticipation(idGadget,
                calendarData.calendarLinkedTo.participationId);
        Program program = getService().getProgramDetails(idGadget, participation.programData.id, null);
        Step step = null;
        // Scans every form element of every step. The loop does not stop at a match, so if several
        // steps hold the element the last one wins.
        for(Step s : program.steps){
            for(FormElement formElement : s.formElements){
                if(formElement.id == calendarData.calendarLinkedTo.elementId){
                    step = s;
                }
            }
        }

        // step is null when no form element matched the linked element id.
        return new ProgramStepFragment.CalendarDataWrapper(step, participation, calendarData);
    }
}
