/*
 * Device record whose position nests as a GeoJSON Feature holding a Point Geometry built from
 * latitude and longitude.
 */
package com.albenex.pss.manager.logic.iris.dto;

public class Device
{
    public Device(String id, double lat, double lon)
    {
        this.id_device = id;
        this.position = new Position(lat, lon);
    }

    public String id_device;
    public Position position;
}
