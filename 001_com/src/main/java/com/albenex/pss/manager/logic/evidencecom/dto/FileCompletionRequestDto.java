/*
 * Carries only the ingestion state for a file.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class FileCompletionRequestDto {

    public IngestionDto ingestion;
}
