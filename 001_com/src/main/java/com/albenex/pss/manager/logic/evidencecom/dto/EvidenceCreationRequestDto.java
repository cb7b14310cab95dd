/*
 * Pairs ingestion state with evidence metadata; EvidenceCompletionRequestDto extends it with cases
 * and notes.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class EvidenceCreationRequestDto {

    public IngestionDto ingestion;
    public EvidenceMetadataDto metadata;
}
