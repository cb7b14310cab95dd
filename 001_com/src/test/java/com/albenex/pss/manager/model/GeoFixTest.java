package com.albenex.pss.manager.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class GeoFixTest {

    @Test
    void speedKeptInMetresPerSecondIsGivenInKnots() {
        // NMEA gives knots, which the parser turns into m/s; writing NMEA turns them back
        GeoFix fix = new GeoFix(51.5, -0.1, 10 * 0.514444444444, 90.0);
        assertEquals(10.0, fix.getSpeedKnots(), 1e-9);
    }
}
