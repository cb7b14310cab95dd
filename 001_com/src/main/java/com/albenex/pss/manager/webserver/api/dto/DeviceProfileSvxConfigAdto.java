/*
 * Configuration model for a device family that adds a working mode, programmable button
 * assignments and PAR settings to the inherited common properties. getDefault builds an instance
 * and applies the inherited setDefaults. That call leaves the fields declared here at their
 * initializers, so workingMode stays null and the button list stays null until set.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.util.List;

public class DeviceProfileSvxConfigAdto extends DeviceProfileWgBwcCommonProperties {

	public DeviceProfileWorkingMode workingMode;

    public static enum ProgrammableButtonName {
        E_BUTTON,
        ONE_DOT_BUTTON,
        TWO_DOTS_BUTTON,
        THREE_DOTS_BUTTON
    };

    public static enum ProgrammableButtonFunction {
        NONE,
        MUTE,
        COVERT,
        RECORDING
    }
    
    public static enum ProgrammableButtonOperationMode {
    	RADIO_USE_ONLY,
    	MOMENTARY_MUTE,
    	VIDEO_RECORDING
    }
    
    public static enum DeviceProfileWorkingMode {
    		APX_VIDEO_RSP,
    		BODY_CAMERA_ONLY,
    		APX_RSP_ONLY
    }
    
    /**
     * Created eagerly so the nested configuration is never null on a new instance, though its
     * button list starts null.
     */
    public DeviceProfileProgrammableButtonsConfiguration programmableButtonsConfiguration = new DeviceProfileProgrammableButtonsConfiguration();
    
    public static class DeviceProfileProgrammableButtonsConfiguration {
    	public DeviceProfileProgrammableButtonsConfiguration() {
    		
    	}    
    	/**
    	 * Starts at 3.0 from this initializer; setDefaults does not touch it.
    	 */
    	public Double longPressDuration = 3.0;
        public List<DeviceProfileButtonAssignment> programmableButtonsList ;
        
    }
    
    public static class DeviceProfileButtonAssignment {
        public ProgrammableButtonName name;
        public ProgrammableButtonOperationMode operationMode;
        public ProgrammableButtonFunction shortPressFunction;
        public ProgrammableButtonFunction longPressFunction;
    }
    
    /**
     * PAR defaults: disabled, beacon timeout 300000 ms (five minutes), sensitivity -120 and undock
     * delay 120000 ms (two minutes).
     */
    public boolean parEnabled = false;
    public int parBeaconTimeoutMs = 300000;
    public int parSensitivityRangeRssi = -120;
    public int parUndockDelayMs = 120000;
    
    /**
     * setDefaults resets only inherited fields, so the PAR values and button configuration keep
     * their field initializers.
     */
    public static DeviceProfileSvxConfigAdto getDefault() {
        final DeviceProfileSvxConfigAdto configuration = new DeviceProfileSvxConfigAdto();
        configuration.setDefaults();
        return configuration;
    }
}
