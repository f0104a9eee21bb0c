/*
 * Keeps the list, grid or auto display mode for one gadget and stores it in Realm under gadgetId.
 * The constructor loads the stored mode, or a default if none is stored. toggle moves to the next
 * mode and writes it at once. Each Realm use opens the default instance and closes it in the same
 * method.
 */
package com.lannoren.appmakerstorenative.gadgets.take_away.main

import android.view.MenuItem
import com.lannoren.appmakerstorenative.R
import io.realm.Realm

/**
 *
 * used to handle the current view mode - list/grid/auto and store it into db,
 * also changes appbar icon according to the current mode
 */
class ViewModeController(private val gadgetId: Long, private val enableAutoMode: Boolean) {
    companion object {
        /**
         * These codes are what the viewMode column holds, so changing them would misread rows
         * saved earlier.
         */
        val VIEW_TYPE_AUTO = 0
        var VIEW_TYPE_LIST = 1
            private set
        var VIEW_TYPE_GRID = 2
            private set
    }

    var currentMode: Int = 0
        private set

    init {
        initCurrentViewMode()
    }

    // the icon shows the mode that the next toggle switches to
    private fun getIconRes(): Int {
        var res = R.drawable.ic_list
        if (currentMode == VIEW_TYPE_AUTO) {
            res = R.drawable.ic_list
        } else if (currentMode == VIEW_TYPE_LIST) {
            res = R.drawable.ic_grid
        } else if (currentMode == VIEW_TYPE_GRID) {
            res = if (enableAutoMode) R.drawable.ic_auto else R.drawable.ic_list
        } else {
            res = 0
        }
        return res
    }

    private fun initCurrentViewMode() {
        val realm = Realm.getDefaultInstance()
        // findFirst gives null when this gadget has no saved row yet.
        val settings = realm.where(ViewModeControllerSettings::class.java).equalTo("gadgetId", gadgetId).findFirst()
        if (settings != null) {
            currentMode = settings.viewMode
        } else {
            // On a first run, the mode is auto if it is enabled, otherwise list.
            currentMode = if (enableAutoMode) VIEW_TYPE_AUTO else VIEW_TYPE_LIST
        }
        realm.close()
    }

    fun toggle() {
        // With auto enabled, the cycle goes AUTO→LIST→GRID→AUTO. Without it, LIST→GRID→LIST. An
        // unknown stored value falls to the else branch and resets to the start mode.
        if (currentMode == VIEW_TYPE_AUTO)
            currentMode = VIEW_TYPE_LIST
        else if (currentMode == VIEW_TYPE_LIST)
            currentMode = VIEW_TYPE_GRID
        else {
            currentMode = if (enableAutoMode) VIEW_TYPE_AUTO else VIEW_TYPE_LIST
        }
        saveViewMode()
    }

    private fun saveViewMode() {
        val realm = Realm.getDefaultInstance()
        // Realm writes must run inside a transaction. The settings object is built from the mode
        // that was just changed.
        realm.executeTransaction { realm1 ->
            val settings = ViewModeControllerSettings(gadgetId, currentMode)
            realm1.insertOrUpdate(settings)
        }
        realm.close()
    }

    /**
     * toggle does not call this, so callers must call it after toggling to update the icon.
     */
    fun setActionBarIcon(item: MenuItem) {
        item.setIcon(getIconRes())
    }
}
