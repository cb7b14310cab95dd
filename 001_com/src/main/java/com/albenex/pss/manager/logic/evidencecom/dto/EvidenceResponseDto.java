/*
 * Mirrors the creation request fields and adds the id given to the evidence.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class EvidenceResponseDto {

    public String id;
    public IngestionDto ingestion;
    public EvidenceMetadataDto metadata;
}
