/*
 * Wraps a single DataDto, the type-and-id pair nested under an agency relationship.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class AgencyDto {

    public DataDto data;
}
