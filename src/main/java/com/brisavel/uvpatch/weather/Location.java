package com.brisavel.uvpatch.weather;

import java.io.Serializable;

/**
 * A place the weather is asked for: coordinates and, when the user picked it by name, the city.
 * Stored as JSON by LocationAccess.
 */
public class Location implements Serializable
{
    private double latitude;
    private double longitude;
    private String city;

    public Location(double latitude, double longitude)
    {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude()
    {
        return latitude;
    }

    public double getLongitude()
    {
        return longitude;
    }

    /**
     * Null when the location came from the device rather than from a search.
     */
    public String getCity()
    {
        return city;
    }

    public Location setCity(String city)
    {
        this.city = city;
        return this;
    }
}
