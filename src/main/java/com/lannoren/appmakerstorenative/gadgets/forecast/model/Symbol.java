package com.lannoren.appmakerstorenative.gadgets.forecast.model;

/**
 * The weather symbol; its number picks the ic_forecast_ drawable.
 */
public class Symbol {
    /**
     * Text joined to IC_FORECAST_ to name a drawable. An unknown number shows no symbol.
     */
    private String number;

    public String getNumber() {
        return number;
    }
}
