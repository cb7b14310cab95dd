/*
 * Groups radio, Wi-Fi, battery, storage and location snapshots into the device section of an
 * upload request.
 */
package com.albenex.pss.manager.logic.ccvault.request;

public class DeviceStatus {

    public Radio attachedRadio;
    public Wifi wifi;
    public Battery battery;
    public Storage storage;
    public Location location;
}
