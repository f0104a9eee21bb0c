package com.lannoren.appmakerstorenative.gadgets.promo

import com.lannoren.appmakerstorenative.data.gadget_item.RealmTakeAwayItem
import com.lannoren.appmakerstorenative.data.realm.PromoGadget

/**
 * One row of the promo list: a product of a shop, or (with no product) the shop's group header.
 */
class ListItem(val promoItem: RealmTakeAwayItem?, val gadget: PromoGadget)
