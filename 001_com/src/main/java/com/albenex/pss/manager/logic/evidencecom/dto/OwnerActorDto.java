/*
 * Holds the owner ActorDto; setOwner creates it on first use and passes the id down to
 * ActorDto.setUserId.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class OwnerActorDto {

    public ActorDto owner;

    public void setOwner(String owner) {

        if (this.owner == null) {
            this.owner = new ActorDto();
        }

        this.owner.setUserId(owner);
    }
}
