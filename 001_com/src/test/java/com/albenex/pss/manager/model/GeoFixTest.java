package com.albenex.pss.manager.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GeoFixTest {

    @Test
    void speedIsKeptInMetresPerSecondAndGivenInKnots() {
        // NMEA gives knots, which the parser turns into m/s; writing NMEA turns them back
        GeoFix fix = new GeoFix(51.5, -0.1, 10 * 0.514444444444, 90.0);
        assertTrue(fix.hasSpeed());
        assertEquals(10.0, fix.getSpeedKnots(), 1e-9);
        assertEquals(5.14444, fix.getSpeedMpsOrNull(), 1e-5);
    }

    @Test
    void aFixFromALocationHasNoSpeedOrBearing() {
        GeoFix fix = GeoFix.from(new GeoLocation(51.5, -0.1));
        assertEquals(51.5, fix.getLat());
        assertEquals(-0.1, fix.getLng());
        assertFalse(fix.hasSpeed());
        assertFalse(fix.hasBearing());
        assertNull(fix.getBearingOrNull());
        assertNull(GeoFix.from(null));
    }
}
