/*
 * Kind of device report: presence, location or camera status.
 */
package com.albenex.pss.manager.logic.ccaware.model.event;

public enum MessageType {
    PRESENCE,
    LOCATION,
    CAMERASTATUS,
}
