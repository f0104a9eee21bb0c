/*
 * Saves calendar data for a widget and returns the server's copy. isEditMode chooses between
 * creating a new entry and editing an existing one. Both paths send the data wrapped in a
 * CalendarDataModel.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.entity.CalendarDataModel;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;

public class CalendarCreateOrEditDataRequest extends BaseRetrofitRequest<CalendarDataModel.CalendarData>{

    private long addedWidgetId;
    private CalendarDataModel.CalendarData calendarData;
    private boolean isEditMode;

    public CalendarCreateOrEditDataRequest(long id, CalendarDataModel.CalendarData calendarData, boolean isEditMode){
        this.addedWidgetId = id;
        this.calendarData = calendarData;
        this.isEditMode = isEditMode;
    }

    @Override
    public CalendarDataModel.CalendarData loadDataFromNetwork() throws Exception {
        CalendarDataModel calendarDataModel = new CalendarDataModel(calendarData);
        // In edit mode the entry's own id, as a string, selects the record to change. In create
        // mode that id is not sent.
        return isEditMode ? getService().calendarEditData(addedWidgetId, calendarDataModel, String.valueOf(calendarData.id))
                :  getService().calendarCreateData(addedWidgetId, calendarDataModel);
    }
}
