/*
 * Holds a single location name for returning in API responses.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class DeviceLocationAdto {

    public String name;

    public DeviceLocationAdto(final String name) {
        this.name = name;
    }
}
