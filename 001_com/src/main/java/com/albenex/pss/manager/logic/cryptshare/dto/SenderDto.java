/*
 * Sender name and phone, as sent when creating a session and as returned in responses.
 */
package com.albenex.pss.manager.logic.cryptshare.dto;

public class SenderDto {
    public String name;
    public String phone;
}
