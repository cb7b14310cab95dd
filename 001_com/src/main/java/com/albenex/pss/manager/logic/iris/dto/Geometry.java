package com.albenex.pss.manager.logic.iris.dto;

import java.util.Arrays;
import java.util.List;

public class Geometry
{
    /**
     * Coordinates are stored in lat, lon order, exactly as they are passed in.
     */
    public Geometry(double lat, double lon)
    {
        this.coordinates = Arrays.asList(lat, lon);
    }

    public String type = "Point";
    public List<Double> coordinates;
}
