/*
 * Points to a group's members and monitors, each through a GroupLinksDto.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class GroupRelationshipDto {

    public GroupLinksDto members;
    public GroupLinksDto monitors;
}
