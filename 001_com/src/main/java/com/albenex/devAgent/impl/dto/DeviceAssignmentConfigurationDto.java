/*
 * Describes a device's assignment: its operator's name and display name, and whether automatic
 * reassignment is enabled.
 */
package com.albenex.devAgent.impl.dto;

public class DeviceAssignmentConfigurationDto {
    public DeviceOperatorMetadata operator;
    public Boolean autoReassignEnabled;

    public static class DeviceOperatorMetadata {
        public String name;
        public String displayName;
    }
}
