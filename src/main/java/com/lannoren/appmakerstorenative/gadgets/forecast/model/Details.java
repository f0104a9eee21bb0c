package com.lannoren.appmakerstorenative.gadgets.forecast.model;

/**
 * The forecast for one time of a day; temperature in Celsius and pressure in hPa, as text.
 */
public class Details {
    private String time;
    /**
     * Text. The week list parses it with Double.valueOf, which throws if it is not a number.
     */
    private String temperature;
    private Symbol symbol;
    private Wind wind;
    private String pressure;
    private String precipitation;

    public String getTime() {
        return time;
    }

    public String getTemperature() {
        return temperature;
    }

    public Symbol getSymbol() {
        return symbol;
    }

    public Wind getWind() {
        return wind;
    }

    public String getPressure() {
        return pressure;
    }

    public String getPrecipitation() {
        return precipitation;
    }
}
