/*
 * Gson model for a location search response nested as result → weather → addresses. Each address
 * carries locality, country, latitude and longitude as strings. getResults walks that nesting to
 * return the flat list, and Result.toString gives the "city, country" label that list adapters
 * display.
 */
package com.brisavel.uvpatch.register;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WeatherUndergroundLocations implements Serializable
{
    @SerializedName("result")
    private ResultParent resultParent;
    /**
     * Reads through result and weather, so both objects must be present in the parsed JSON.
     */
    public List<Result> getResults() {
        return resultParent.weather.getResults();
    }


    public static class Result implements Serializable
    {
        @Expose
        @SerializedName("locality")
        private String city;
        @Expose
        @SerializedName("country")
        private String country;
        @SerializedName("latitude")
        private String lat;
        @Expose
        @SerializedName("longitude")
        private String lon;
        /**
         * Joins city and country, e.g. "Lyon, France"; a missing part prints as "null".
         */
        public String getName()
        {
            return city + ", " + country;
        }
        public String getLat()
        {
            return lat;
        }
        public String getLon() {
            return lon;
        }

        @Override
        public String toString()
        {
            return getName();
        }
    }


    private static class Weather implements Serializable
    {
        @Expose
        @SerializedName("addresses")
        private List<WeatherUndergroundLocations.Result> results = new ArrayList<>();
        public List<Result> getResults() {
            return results;
        }

    }
    private static class ResultParent implements Serializable
    {
        @SerializedName("weather")
        private Weather weather;
    }
}
