/*
 * Copies a device's identifiers and source flag once, at construction, so templates read plain
 * values instead of the device entity.
 */
package com.albenex.pss.manager.export.xmp;

import com.albenex.pss.manager.model.Device;

public class DeviceTemplateModel {

    private String longId;
    private String shortId;
    private String serialNumber;
    private String displayId;
    private boolean isSource;

    public DeviceTemplateModel(Device device) {
        this.longId = device.getLongId();
        this.shortId = device.getShortId();
        this.serialNumber = device.getSerialNumber();
        this.displayId = device.getDisplayId();
        this.isSource = device.isSource();
    }

    public String getLongId() {
        return longId;
    }

    public String getShortId() {
        return shortId;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Interpolating the model directly in a template prints its short id.
     */
    public String toString() {
        return shortId;
    }

    public String getDisplayId() {
        return displayId;
    }

    public boolean isSource() {
        return isSource;
    }

    /**
     * Together with isSource, this exposes the flag under both bean property names, source and
     * isSource.
     */
    public boolean getIsSource() {
        return isSource;
    }
}
