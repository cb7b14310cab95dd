/*
 * Holds enabled event types as name/value pairs; addEventType creates the list lazily, so it stays
 * null until the first add.
 */
package com.albenex.pss.manager.logic.auror.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * Event configuration, allowing the addition of enabled event types
 */
public class EventConfigurationDto {
    public List<EnabledEventTypeDto> enabledEventTypes;

    public void addEventType(String name, String value) {
        if (this.enabledEventTypes == null) this.enabledEventTypes = new ArrayList<>();
        this.enabledEventTypes.add(new EnabledEventTypeDto(name, value));
    }
}
