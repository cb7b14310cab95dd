package com.albenex.pss.manager.logic.ccvault;

/**
 * Base location class.
 */
public class LocationBase
{
    /**
     * Latitude.
     */
    public double latitude;
    /**
     * Longitude.
     */
    public double longitude;
    /**
     * Altitude, if available.
     */
    public Double altitude;
    /**
     * Positional accuracy.
     */
    public Double accuracy;
    /**
     * Heading.
     */
    public Double heading;

    /**
     * Standard constructor.
     */
    protected LocationBase()
    {
    }

    /**
     * Constructor.
     * 
     * @param latitude latitude.
     * @param longitude longitude.
     */
    public LocationBase(final double latitude, final double longitude)
    {
        // Altitude, accuracy and heading stay null unless set.
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
