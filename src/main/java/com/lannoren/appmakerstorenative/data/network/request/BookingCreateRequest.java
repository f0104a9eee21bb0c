/*
 * Submits a new booking for a gadget. The booking is serialized with Gson, and its selected
 * services are then rewritten into an index-keyed object under widget_booking_data before the body
 * is posted.
 */
package com.lannoren.appmakerstorenative.data.network.request;

import com.lannoren.appmakerstorenative.data.network.BaseRetrofitRequest;
import com.lannoren.appmakerstorenative.data.realm.BookingService;
import com.lannoren.appmakerstorenative.gadgets.booking.BookingCreateJson;
import com.lannoren.appmakerstorenative.utils.ListUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.List;

public class BookingCreateRequest extends BaseRetrofitRequest<Void> {

    private long addedGadgetId;
    private BookingCreateJson booking;

    public BookingCreateRequest(long addedGadgetId, BookingCreateJson booking) {
        this.addedGadgetId = addedGadgetId;
        this.booking = booking;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        Gson gson = new Gson();
        JsonObject body = gson.toJsonTree(booking).getAsJsonObject();

        List<BookingService> services = booking.getWidgetBookingData().getBookingServices();
        // With no services, the body is sent exactly as Gson produced it.
        if(!ListUtils.isEmpty(services)) {
            // Requires the serialized booking to contain a "widget_booking_data" object whenever
            // services are present.
            JsonObject widgetBookingData = body.getAsJsonObject("widget_booking_data");
            JsonObject serviceAttrs = new JsonObject();

            // Each service becomes an entry keyed by its list position. For example, service ids 7
            // and 9 give {"0":{"service_id":7},"1":{"service_id":9}}.
            for (int i = 0; i < services.size(); i++) {
                JsonObject service = new JsonObject();
                service.addProperty("service_id", services.get(i).getId());
                serviceAttrs.add(String.valueOf(i), service);
            }
            widgetBookingData.add("service_assignments_attributes", serviceAttrs);
        }

        return getService().createBooking(addedGadgetId, body);
    }

}
