/*
 * Binds JsonUserType to DeviceModeSettings by passing its class to the superclass constructor.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;

public class DeviceModeSettingsUserType extends JsonUserType<DeviceModeSettings> {
    public DeviceModeSettingsUserType() {
        super(DeviceModeSettings.class);
    }
}
