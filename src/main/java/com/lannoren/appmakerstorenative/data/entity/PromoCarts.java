package com.lannoren.appmakerstorenative.data.entity;

import java.util.List;

/**
 * Carts of the take-away gadgets that a promo gadget shows, one per gadget.
 */
public class PromoCarts {

    /**
     * Null when the JSON has no carts key; Gson leaves it unset.
     */
    public List<TakeAwayOrder> carts;
}
