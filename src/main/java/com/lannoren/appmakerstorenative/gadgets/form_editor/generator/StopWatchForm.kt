/*
 * Records a start and end time with one button that first starts and then stops a running clock,
 * and shows the start time, end time and duration as text. While the clock runs, run() is posted
 * to a Handler every second to refresh the text from the stored start time. Stopping records the
 * end time, hides the button and cancels the reposting. StateHolder holds the state and both
 * times; it is serialized with Gson for saving and read back in restoreValue, which rebuilds the
 * button and resumes the clock if it was running.
 */
package com.lannoren.appmakerstorenative.gadgets.form_editor.generator

import android.content.Context
import android.os.Handler
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.lannoren.appmakerstorenative.R
import com.lannoren.appmakerstorenative.data.gadget_item.RealmFormEditorItem
import com.lannoren.appmakerstorenative.utils.TimeUtils
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Implements Runnable so the form itself is the task posted for each one-second refresh.
 */
class StopWatchForm(item: RealmFormEditorItem, context: Context) : BaseForm(item, context), Runnable {

    companion object {
        const val STATE_INIT = 0
        const val STATE_STARTED = 1
        const val STATE_FINISHED = 2
    }

    private var tvError: TextView? = null
    private var tvMessage: TextView? = null
    private var btnTime: Button? = null

    /**
     * Formats wall-clock times as 24-hour hours, minutes and seconds in the device's default time
     * zone.
     */
    private val dateFormat = SimpleDateFormat("HH:mm:ss", Locale.US)

    /**
     * Its fields are the saved value, so their names become the keys in the stored JSON.
     */
    private val stateHolder: StateHolder

    /**
     * Created on the thread that builds the form, which must have a Looper; run() is posted to
     * that thread. destroyTimer sets it to null, so later run() calls stop rescheduling.
     */
    private var handler: Handler? = Handler()

    init {
        stateHolder = StateHolder()
    }

    override fun getLayoutResId(): Int {
        return R.layout.fragment_gadget_formeditor_stopwatch
    }

    override fun init(rootView: View) {

        tvError = rootView.findViewById(R.id.tvError)
        tvMessage = rootView.findViewById(R.id.tvMessage)
        btnTime = rootView.findViewById(R.id.btnTime)

        btnTime?.setOnClickListener { moveToNextState() }
    }

    /**
     * Advances INIT to STARTED and STARTED to FINISHED; in FINISHED a call does nothing.
     */
    private fun moveToNextState() {
        when (stateHolder.state) {
            STATE_INIT -> {
                btnTime?.setText(R.string.stop)
                stateHolder.state = STATE_STARTED
                stateHolder.startTimeMillis = System.currentTimeMillis()
                // Shows the first reading right away and starts the one-second refresh loop.
                run()
            }
            STATE_STARTED -> {
                btnTime?.visibility = View.GONE
                stateHolder.state = STATE_FINISHED
                stateHolder.endTimeMillis = System.currentTimeMillis()
                setTime(stateHolder.endTimeMillis - stateHolder.startTimeMillis)
                destroyTimer()
            }
        }
    }

    /**
     * Elapsed time is measured from the stored start time rather than counted per tick. A late
     * tick therefore does not drift the display, and a restored STARTED state includes the time
     * spent away.
     */
    override fun run() {
        val currentTimeMillis = System.currentTimeMillis()
        val elapsedRealtime = currentTimeMillis - stateHolder.startTimeMillis
        setTime(elapsedRealtime)
        // Reschedules itself about one second later until destroyTimer removes the callback and
        // clears the handler.
        handler?.postDelayed(this, 1000)
    }

    private fun setTime(millis: Long) {
        val time = TimeUtils.convertMillisToTimerString(millis)
        val text = StringBuilder()
        // Lines appear only for times that are set. While the clock runs, the end time is still 0,
        // so the text shows only the start time and duration.
        if (stateHolder.startTimeMillis > 0) text.append(context.getString(R.string.start_time))
                .append(": ")
                .append(dateFormat.format(Date(stateHolder.startTimeMillis)))
                .appendln()
        if (stateHolder.endTimeMillis > 0) text.append(context.getString(R.string.completion_time))
                .append(": ")
                .append(dateFormat.format(Date(stateHolder.endTimeMillis)))
                .appendln()
        text.append(context.getString(R.string.calendar_duration)).append(": ")
                .append(time)
        tvMessage?.text = text
    }

    /**
     * Copies the saved fields into the existing StateHolder rather than replacing it, then sets
     * the button and text to match the restored state.
     */
    override fun restoreValue(value: String) {
        val restoredState = Gson().fromJson(value, StateHolder::class.java)
        stateHolder.state = restoredState.state
        stateHolder.startTimeMillis = restoredState.startTimeMillis
        stateHolder.endTimeMillis = restoredState.endTimeMillis

        when (stateHolder.state) {
            STATE_INIT -> {
                btnTime?.visibility = View.VISIBLE
                btnTime?.setText(R.string.start)
            }
            STATE_STARTED -> {
                btnTime?.visibility = View.VISIBLE
                btnTime?.setText(R.string.stop)
                // Resumes the refresh loop from the saved start time, so the shown duration counts
                // on from the original start.
                run()
            }
            STATE_FINISHED -> {
                btnTime?.visibility = View.GONE

                setTime(stateHolder.endTimeMillis - stateHolder.startTimeMillis)
            }
        }

    }

    private fun destroyTimer() {
        // removeCallbacks drops any pending tick, and nulling the handler keeps a run() call
        // already in progress from posting again.
        handler?.removeCallbacks(this)
        handler = null
    }

    /**
     * Valid once the clock has been started at least once; a running clock also counts as valid.
     */
    override fun isValid(): Boolean {
        val isValidField = stateHolder.startTimeMillis > 0
        if (isValidField) tvError?.visibility = View.GONE
        else {
            tvError?.visibility = View.VISIBLE
            tvError?.setText(R.string.formvalidations_empty)
        }
        return isValidField
    }

    override fun getValueToSave(): String? {
        return Gson().toJson(stateHolder)
    }

    /**
     * Stops the ticking when the form is torn down, so no further refreshes are posted.
     */
    override fun destroy() {
        super.destroy()
        destroyTimer()
    }

    /**
     * Writes start_at and end_at as whole seconds using integer division, so 12345 ms becomes
     * "12". Nothing is written if the clock was never started.
     */
    override fun fillRequestField(fieldString: String, fields: MutableMap<String, String?>) {
        // A running clock is stopped here first so end_at holds a real time instead of 0. This
        // also finishes the stopwatch as a side effect.
        if (stateHolder.state == STATE_STARTED) moveToNextState()
        if (stateHolder.startTimeMillis > 0) {
            fields["$fieldString[start_at]"] = (stateHolder.startTimeMillis / 1000).toString()
            fields["$fieldString[end_at]"] = (stateHolder.endTimeMillis / 1000).toString()
        }
    }

    /**
     * Gson builds instances through this no-argument constructor. New instances start in
     * STATE_INIT with both times 0, where 0 means not yet recorded.
     */
    class StateHolder {
        var state = STATE_INIT
        var startTimeMillis: Long = 0
        var endTimeMillis: Long = 0
    }
}
