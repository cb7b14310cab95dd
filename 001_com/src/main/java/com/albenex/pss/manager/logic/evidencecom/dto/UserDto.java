/*
 * Holds only a user id; ActorDto.setUserId fills it.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class UserDto {

    public String id;
}
