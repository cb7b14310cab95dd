/*
 * Binds the shared JsonUserType mapping to DeviceLedPatternSettings by passing its class to the
 * superclass constructor.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;

public class DeviceLedPatternSettingsType extends JsonUserType<DeviceLedPatternSettings> {
    public DeviceLedPatternSettingsType() {
        super(DeviceLedPatternSettings.class);
    }
}
