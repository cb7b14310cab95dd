/*
 * Top of the owner chain used by EvidenceMetadataDto.setOwner: it creates an OwnerActorDto on
 * first use and forwards the id, which ends up in UserDto.id.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class OwnerRelationshipDto {

    public OwnerActorDto actor;

    public void setOwner(String ownerId) {
        if (actor == null) {
            actor = new OwnerActorDto();
        }

        actor.setOwner(ownerId);
    }
}
