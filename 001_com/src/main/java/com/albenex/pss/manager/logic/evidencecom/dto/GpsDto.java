/*
 * Collects points of interest converted from GeoFixEntry values; addPoi creates the list on its
 * first call and appends one converted point per call.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

import com.albenex.pss.manager.model.GeoFixEntry;

import java.util.ArrayList;
import java.util.List;

public class GpsDto {

    public List<PointOfInterestDto> poi;

    public void addPoi(GeoFixEntry poi) {
        if (this.poi == null) {
            this.poi = new ArrayList<>();
        }

        this.poi.add(PointOfInterestDto.fromGeoFix(poi));
    }
}
