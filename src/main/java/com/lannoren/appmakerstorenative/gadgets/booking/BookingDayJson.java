package com.lannoren.appmakerstorenative.gadgets.booking;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmBookingItem;

import java.util.List;

/**
 * A booking gadget's day as the server answers it.
 */
public class BookingDayJson {
    /**
     * Null when the reply has no items key.
     */
    private List<RealmBookingItem> items;

    public List<RealmBookingItem> getItems() {
        return items;
    }
}
