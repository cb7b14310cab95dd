/*
 * Holds a user reference whose id setUserId fills, creating the UserDto on first use so a fresh
 * ActorDto needs no setup.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class ActorDto {

    public UserDto user;

    public void setUserId(String owner) {
        if (user == null) {
            user = new UserDto();
        }

        user.id = owner;
    }
}
