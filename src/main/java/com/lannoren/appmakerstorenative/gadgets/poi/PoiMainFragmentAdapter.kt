package com.lannoren.appmakerstorenative.gadgets.poi

import android.app.Activity
import com.lannoren.appmakerstorenative.adapters.BaseRealmAdapter
import com.lannoren.appmakerstorenative.data.gadget_item.RealmPoiItem

/**
 * The list of points of interest: one row with the name of each.
 */
class PoiMainFragmentAdapter(context: Activity?) : BaseRealmAdapter<RealmPoiItem>(context)
