/*
 * Wraps one LinkDto; GroupRelationshipDto uses it for members and monitors.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class GroupLinksDto {

    public LinkDto links;
}
