/*
 * A group object: inherited type and id, a name, member and monitor links, and listing links.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class GroupDto extends BaseObjectDto {

    public NamedDto attributes;
    public GroupRelationshipDto relationships;
    public LinksDto links;
}
