/*
 * One member of an event group: its id and device type.
 */
package com.albenex.pss.manager.logic.evidence.dto;

public class EventGroupItemAdto {
    public String id;
    public Device.DeviceType device;
}
