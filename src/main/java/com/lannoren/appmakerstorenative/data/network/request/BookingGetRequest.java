/*
 * Loads one day's bookings for a gadget, caches them in the default Realm, and returns the
 * server's day object. Each incoming item replaces any stored item with the same id. The old copy
 * goes through deleteCascade, the new one is tagged with the gadget id, and all items are written
 * in one transaction.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.gadget_item.RealmBookingItem;
import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.lannoren.appmakerstorenative.gadgets.booking.BookingDayJson;
import com.lannoren.appmakerstorenative.utils.ListUtils;

import io.realm.Realm;

import java.util.List;

public class BookingGetRequest extends BaseRetrofitRequest<BookingDayJson> {

    private long addedGadgetId;
    private int year;
    private int month;
    private int day;

    public BookingGetRequest(long addedGadgetId, int year, int month, int day) {
        this.addedGadgetId = addedGadgetId;
        this.year = year;
        this.month = month;
        this.day = day;
    }

    @Override
    public BookingDayJson loadDataFromNetwork() throws Exception {
        BookingDayJson bookingDay = getService().getBooking(addedGadgetId, year, month, day);

        Realm realm = Realm.getDefaultInstance();
        try{
            List<RealmBookingItem> bookingItems = bookingDay.getItems();
            // An empty or null item list skips the transaction, so stored items are left
            // untouched.
            if(!ListUtils.isEmpty(bookingItems)) {
                realm.beginTransaction();
                for(RealmBookingItem item : bookingItems) {
                    RealmBookingItem oldItem = realm.where(RealmBookingItem.class).equalTo("id", item.getId()).findFirst();
                    if(oldItem != null) {
                        oldItem.deleteCascade();
                    }
                    // Tags each incoming item with the gadget it was requested for before it is
                    // stored.
                    item.setGadgetId(addedGadgetId);
                }
                realm.insertOrUpdate(bookingItems);
                realm.commitTransaction();
            }
        } finally {
            // Closed in finally so the Realm is released even if the transaction code throws.
            realm.close();
        }
        return bookingDay;
    }

}
