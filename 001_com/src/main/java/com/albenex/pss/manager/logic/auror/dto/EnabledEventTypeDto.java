package com.albenex.pss.manager.logic.auror.dto;

/**
 * An enabled event type
 */
public class EnabledEventTypeDto {
    /**
     * Name of the enabled event type
     */
    public String name;
    /**
     * Type of event
     */
    public String value;

    /**
     * No-argument constructor for deserialisation.
     */
    public EnabledEventTypeDto() {
    }

    public EnabledEventTypeDto(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
