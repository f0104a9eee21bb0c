package com.lannoren.appmakerstorenative.gadgets.program

import android.support.v4.app.Fragment
import com.lannoren.appmakerstorenative.data.entity.CalendarDataModel
import com.lannoren.appmakerstorenative.data.entity.program.Participation
import com.lannoren.appmakerstorenative.data.entity.program.Step

/**
 * A step of the program gadget. The gadget's screens are not part of this app yet; its calendar
 * request hands back the data such a step shows.
 */
class ProgramStepFragment : Fragment() {

    /**
     * What one calendar request returns for a step: the step may be null, participation and
     * calendar data may not.
     */
    class CalendarDataWrapper(val step: Step?, val participation: Participation, val calendarData: CalendarDataModel.CalendarData)
}
