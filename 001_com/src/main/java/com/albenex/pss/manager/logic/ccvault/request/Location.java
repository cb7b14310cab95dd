/*
 * Coordinates come from the base class, plus a speed; the boxed Double lets speed stay null when
 * it is unknown.
 */
package com.albenex.pss.manager.logic.ccvault.request;

import com.albenex.pss.manager.logic.ccvault.LocationBase;

public class Location extends LocationBase {
    public Double speed;

    protected Location() {

    }

    public Location(double latitude, double longitude) {
        super(latitude, longitude);
    }
}
