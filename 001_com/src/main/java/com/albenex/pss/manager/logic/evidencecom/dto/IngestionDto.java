package com.albenex.pss.manager.logic.evidencecom.dto;

/**
 * Ingestion state; expires is a boxed Long, so it is null when absent, whereas a primitive would
 * read as 0.
 */
public class IngestionDto {

    public String uniqueKey; /*"da8630c5e8fb4e7aae8f71e4f2c406d9"*/
    public String status; /*"AwaitingBlocks",*/
    public Long expires; /*"2021-01-22T15:38:55Z",*/
    public IngestionRelationshipsDto relationships;
    public Object associationType;
}
