/*
 * Holds one point of interest as title, description and timestamp text plus a LocationDto; GpsDto
 * builds each one through fromGeoFix from a GeoFixEntry.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

import com.albenex.pss.manager.logic.evidencecom.EvidenceComFileUploader;
import com.albenex.pss.manager.model.GeoFixEntry;

public class PointOfInterestDto {

    public String title; // "",
    public String description; // "",
    public String timestamp; // "2019-09-18T21:50:39.000Z",
    public LocationDto coordinate;

    /**
     * Needs poi, its timestamp and its fix to be non-null, or a NullPointerException follows;
     * title and description become empty strings and the timestamp is formatted from an Instant
     * with EvidenceComFileUploader.DATE_TIME_FORMAT.
     */
    public static PointOfInterestDto fromGeoFix(GeoFixEntry poi) {
        PointOfInterestDto dto = new PointOfInterestDto();

        dto.title = "";
        dto.description = "";
        dto.timestamp = EvidenceComFileUploader.DATE_TIME_FORMAT.format(poi.getTimeStamp().toInstant());
        // Latitude and longitude come from the fix; the third coordinate argument is fixed at 0.0.
        dto.coordinate = new LocationDto(
                poi.getFix().getLat(),
                poi.getFix().getLng(),
                0.0d
        );

        return dto;
    }
}
