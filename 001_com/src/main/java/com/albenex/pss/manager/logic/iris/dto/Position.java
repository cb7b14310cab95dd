/*
 * GeoJSON Feature wrapping a Point Geometry built from latitude and longitude.
 */
package com.albenex.pss.manager.logic.iris.dto;

public class Position
{
    public Position(double lat, double lon)
    {
        this.geometry = new Geometry(lat, lon);
    }

    public String type = "Feature";
    public Geometry geometry;
}
