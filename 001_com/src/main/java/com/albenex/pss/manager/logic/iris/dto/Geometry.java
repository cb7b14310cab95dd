package com.albenex.pss.manager.logic.iris.dto;

import java.util.Arrays;
import java.util.List;

public class Geometry
{
    /**
     * Coordinates are stored in GeoJSON's lon, lat order.
     */
    public Geometry(double lat, double lon)
    {
        this.coordinates = Arrays.asList(lon, lat);
    }

    public String type = "Point";
    public List<Double> coordinates;
}
