/*
 * Wraps one value string; EvidenceMetadataDto uses it for externalId.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class ValueDto {

    public String value;
}
