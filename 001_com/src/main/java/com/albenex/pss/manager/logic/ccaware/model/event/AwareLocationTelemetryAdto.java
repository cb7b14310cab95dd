/*
 * One position fix with its source time and source. Latitude and longitude are primitives and read
 * 0.0 unless set, while the accuracy, height and emergency fields are boxed and stay null unless
 * set.
 */
package com.albenex.pss.manager.logic.ccaware.model.event;

import java.util.Date;

public class AwareLocationTelemetryAdto {

    public Date sourceTime;
    public double latitude;
    public double longitude;
    public SourceType source;
    public Float horizontalAccuracy;
    public Float horizontalConfidence;
    public Float heightAboveGround;
    public Float heightAboveGroundAccuracy;
    public Float heightAboveEllipsoid;
    public Float heightAboveEllipsoidAccuracy;
    public Boolean emergency;
}
