/*
 * Loads the program list for an added widget, choosing by the flag given at construction between
 * the user's own programs and all programs of the widget.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.entity.program.Program;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;

public class ProgramListRequest extends BaseRetrofitRequest<Program.ProgramsList> {
    private long addedWidgetId;
    private boolean userPrograms;

    public ProgramListRequest(long addedWidgetId, boolean userPrograms) {
        this.addedWidgetId = addedWidgetId;
        this.userPrograms = userPrograms;
    }

    public Program.ProgramsList loadDataFromNetwork() throws Exception {
        // true calls getUserPrograms and false calls getPrograms, both with the same widget id.
        if (this.userPrograms) {
            return getService().getUserPrograms(this.addedWidgetId);
        }
        return getService().getPrograms(this.addedWidgetId);
    }
}
