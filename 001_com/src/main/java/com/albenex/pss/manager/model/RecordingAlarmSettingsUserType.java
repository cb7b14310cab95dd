/*
 * Binds JsonUserType to RecordingAlarmSettings by passing that class to the superclass
 * constructor.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.JsonUserType;

public class RecordingAlarmSettingsUserType extends JsonUserType<RecordingAlarmSettings> {

    @SuppressWarnings("unchecked")
    public RecordingAlarmSettingsUserType() {
        super(RecordingAlarmSettings.class);
    }

}
