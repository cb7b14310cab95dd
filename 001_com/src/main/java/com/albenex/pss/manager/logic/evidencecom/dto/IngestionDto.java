package com.albenex.pss.manager.logic.evidencecom.dto;

/**
 * Ingestion state; expires is the ISO timestamp text as sent, and null when absent.
 */
public class IngestionDto {

    public String uniqueKey; /*"da8630c5e8fb4e7aae8f71e4f2c406d9"*/
    public String status; /*"AwaitingBlocks",*/
    public String expires; /*"2021-01-22T15:38:55Z",*/
    public IngestionRelationshipsDto relationships;
    public Object associationType;
}
