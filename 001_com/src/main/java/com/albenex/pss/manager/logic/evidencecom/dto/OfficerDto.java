/*
 * An officer object: inherited type and id, its attributes and a LinksDto.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class OfficerDto extends BaseObjectDto {

    public OfficerAttributesDto attributes;
    public LinksDto links;
}
