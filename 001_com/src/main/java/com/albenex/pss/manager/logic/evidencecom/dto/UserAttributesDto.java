/*
 * A user's username, status label and badge number.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class UserAttributesDto {

    public String username;
    public String status; // "cnd.enum.user.status.enabled",
    public String badgeNumber; // "123456"
}
