/*
 * Serialises a Device with plain Gson and checks the exact JSON: the id goes under id_device, and
 * the position is a GeoJSON Feature whose Point lists longitude -0.12 before latitude 51.5.
 */
package com.albenex.pss.manager.logic.iris.dto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;

import org.junit.jupiter.api.Test;

class DeviceTest {

    @Test
    void thePositionIsAGeoJsonPointWithTheLongitudeFirst() {
        String json = new Gson().toJson(new Device("cam1", 51.5, -0.12));
        assertEquals("{\"id_device\":\"cam1\",\"position\":{\"type\":\"Feature\",\"geometry\":{\"type\":\"Point\",\"coordinates\":[-0.12,51.5]}}}", json);
    }
}
