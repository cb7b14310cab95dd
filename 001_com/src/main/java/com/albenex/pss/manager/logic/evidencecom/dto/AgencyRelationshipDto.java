/*
 * Nests an AgencyDto under the agency key, the innermost level that RelationshipDto reads.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class AgencyRelationshipDto {

    public AgencyDto agency;
}
