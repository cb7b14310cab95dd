/*
 * Parses a file reply with the simple Gson from MetadataGsonBuilder and checks the id and the
 * ingestion status. The ingestion expiry is an ISO instant string, so fromJson must accept that
 * form for the test to get past parsing.
 */
package com.albenex.pss.manager.logic.evidencecom.dto;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;

import org.junit.jupiter.api.Test;

class FileResponseDtoTest {

    @Test
    void aReplyWithAnIsoIngestionExpiryIsRead() {
        String reply = "{\"id\":\"f1\",\"ingestion\":{\"uniqueKey\":\"da8630c5e8fb4e7aae8f71e4f2c406d9\",\"status\":\"AwaitingBlocks\",\"expires\":\"2021-01-22T15:38:55Z\"},\"name\":\"a.mp4\",\"size\":10}";
        FileResponseDto dto = MetadataGsonBuilder.createSimpleGson().fromJson(reply, FileResponseDto.class);
        assertEquals("f1", dto.id);
        assertEquals("AwaitingBlocks", dto.ingestion.status);
    }
}
