package com.albenex.pss.util;

/**
 * A latitude and longitude in decimal degrees, as read from a file's metadata.
 */
public class GeoLocation
{
    /**
     * Coordinates are kept exactly as given, with no range check or rounding.
     */
    private final double lat;
    private final double lng;

    public GeoLocation(double lat, double lng)
    {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat()
    {
        return lat;
    }

    public double getLng()
    {
        return lng;
    }

    @Override
    public String toString()
    {
        // Prints the plain pair, e.g. "52.5, 13.4", with no hemisphere letters.
        return lat + ", " + lng;
    }
}
