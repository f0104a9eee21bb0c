package com.lannoren.appmakerstorenative.gadgets.goods

import android.app.Activity
import com.lannoren.appmakerstorenative.adapters.BaseRealmAdapter
import com.lannoren.appmakerstorenative.data.gadget_item.RealmGoodsItem

/**
 * The goods list: one row with the name of each.
 */
class GoodsMainFragmentAdapter(context: Activity?) : BaseRealmAdapter<RealmGoodsItem>(context)
