package com.lannoren.appmakerstorenative.gadgets.booking;

/**
 * A booking gadget's day as the server answers it.
 */
public class BookingDayJson {
}
