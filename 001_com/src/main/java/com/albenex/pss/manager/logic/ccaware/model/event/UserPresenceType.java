/*
 * Whether the user is logged on or logged off.
 */
package com.albenex.pss.manager.logic.ccaware.model.event;

public enum UserPresenceType {
    loggedOn,
    loggedOff
}
