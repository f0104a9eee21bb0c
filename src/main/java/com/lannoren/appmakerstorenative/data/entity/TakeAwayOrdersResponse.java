/*
 * Wraps a list of take-away orders read from the key "orders".
 */
package com.lannoren.appmakerstorenative.data.entity;

import java.util.List;

public class TakeAwayOrdersResponse {

    public List<TakeAwayOrder> orders;
}
