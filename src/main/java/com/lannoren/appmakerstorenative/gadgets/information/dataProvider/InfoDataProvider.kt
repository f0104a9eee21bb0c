package com.lannoren.appmakerstorenative.gadgets.information.dataProvider

import android.location.Location
import android.view.Menu

/**
 * A source of information items: a null page is a fresh load, a number the next page.
 */
interface InfoDataProvider {
    /**
     * page defaults to null, which means a fresh load.
     */
    fun load(page: Int? = null)

    fun onLocationReady(currentLocation: Location)

    fun initMenu(menu: Menu)

    fun destroy()
}
