package com.albenex.pss.manager.logic.evidence.dto;

import com.google.gson.JsonElement;

/**
 * A custom metadata block: the schema name and id, with the payload kept as raw JSON.
 */
public class CustomMetadataAdto {
    public String schemaName;
    public SchemaIdAdto schemaId;
    public JsonElement payload;
}
