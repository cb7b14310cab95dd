package com.albenex.pss.manager.logic.evidencecom.dto;

/**
 * A geographic position: latitude and longitude in degrees, and altitude.
 */
public class LocationDto {

    public double latitude;
    public double longitude;
    public double altitude;

    /**
     * All three fields stay 0.0, which also reads as a real position at 0°, 0°.
     */
    public LocationDto() {
    }

    public LocationDto(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }
}
