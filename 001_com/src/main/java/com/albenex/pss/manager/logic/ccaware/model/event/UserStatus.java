/*
 * Whether the user is on duty or off duty.
 */
package com.albenex.pss.manager.logic.ccaware.model.event;

public enum UserStatus {
    userOnDuty,
    userOffDuty
}
