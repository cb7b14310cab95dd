/*
 * Identifies a device by serial number, short and long ids and a source flag. Without
 * SerializedName annotations, Gson uses the field names as JSON keys.
 */
package com.albenex.pss.manager.config;

public class DeviceCdto {

    public boolean isSource;
    public String serialNumber;
    public String shortId;
    public String longId;

    public DeviceCdto() {
    	// default constructor
    }

    public DeviceCdto(boolean isSource, String serialNumber, String shortId, String longId) {
        this.isSource = isSource;
        this.serialNumber = serialNumber;
        this.shortId = shortId;
        this.longId = longId;
    }

}
