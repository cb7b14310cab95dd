/*
 * Reduces a DeviceController to its display id and its source flag for API listings.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.device.DeviceController;

public class DeviceNameAdto {

    public String name;
    /** Whether the device is a source device. */
    public boolean isSource;

    public DeviceNameAdto(final DeviceController dev) {
        this.name = dev.getDisplayId();
        this.isSource = dev.isSource();
    }
}
