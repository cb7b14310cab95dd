/*
 * Carries a single stream name; the public no-arg constructor leaves it null.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class DeviceStreamSelectionAdto {
    public String name;

    public DeviceStreamSelectionAdto() {
    }
}
