package com.lannoren.appmakerstorenative.gadgets.forecast.model;

/**
 * The forecast for one place as the server answers it.
 */
public class ForecastItem {
}
