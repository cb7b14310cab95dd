/*
 * Announces a file by name, byte size, media type and hash signature, tied to an ingestion.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class FileCreationRequestDto {

    public IngestionDto ingestion;
    public String name;
    public long size;
    public MediaTypeDto mediaType;
    public SignatureDto signature;
}
