/*
 * Plain carrier with public fields for a device profile's values. It holds the configuration as a
 * parsed DeviceProfileConfiguration rather than as the JSON string, and adds an isTransient flag.
 * The constructor copies each argument into the field of the same name.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.model.deviceprofile.DeviceProfileConfiguration;

import java.util.Date;
import java.util.UUID;

public class DeviceProfileAdto {
    
    public String name;
    public DeviceProfileFamily family;
    public Date deletionTimeStamp;
    public UUID uuid;
    public int priority;
    public int globalVersion;
    public DeviceProfileConfiguration configuration; 
    public boolean isTransient;
    
    public DeviceProfileAdto(
            String name,
            DeviceProfileFamily family,
            Date deletionTimeStamp,
            UUID uuid,
            int priority,
            int globalVersion,
            DeviceProfileConfiguration configuration,
            boolean isTransient) {
        super();
        this.name = name;
        this.family = family;
        this.deletionTimeStamp = deletionTimeStamp;
        this.uuid = uuid;
        this.priority = priority;
        this.globalVersion = globalVersion;
        this.configuration = configuration;
        this.isTransient = isTransient;
    }
}
