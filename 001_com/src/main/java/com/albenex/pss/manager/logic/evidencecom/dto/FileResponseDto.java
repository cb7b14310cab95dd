/*
 * Repeats the file creation fields and adds the id given to the file.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

public class FileResponseDto {

    public String id;
    public IngestionDto ingestion;
    public String name;
    public long size;
    public MediaTypeDto mediaType;
    public SignatureDto signature;
}
