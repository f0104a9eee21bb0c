package com.lannoren.appmakerstorenative.gadgets.qrcode

import android.app.Activity
import com.lannoren.appmakerstorenative.adapters.BaseRealmAdapter
import com.lannoren.appmakerstorenative.data.gadget_item.RealmQrcodeItem

/**
 * The QR code list: one row with the name of each.
 */
class QrcodeMainFragmentAdapter(context: Activity?) : BaseRealmAdapter<RealmQrcodeItem>(context)
