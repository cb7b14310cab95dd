/*
 * Checks two rules of the Gson that GsonFactory supplies: a Date field travels as a number of
 * epoch milliseconds and reads back equal, and a capability string that the enum lacks reads as
 * unrecognised.
 */
package com.albenex.devAgent.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.albenex.devAgent.impl.dto.ExternalAgentCapability;
import com.albenex.devAgent.impl.dto.ExternalAgentFileDto;
import com.google.gson.Gson;

import java.util.Date;

import org.junit.jupiter.api.Test;

class GsonFactoryTest {

    private final Gson gson = GsonFactory.getGson();

    @Test
    void datesTravelAsMilliseconds() {
        ExternalAgentFileDto file = new ExternalAgentFileDto();
        file.startTimestamp = new Date(1700000000123L);
        String json = gson.toJson(file);
        // The trailing 123 ms must survive as one long, so a date format that keeps only seconds,
        // or writes text, would fail here.
        assertEquals(1700000000123L, com.google.gson.JsonParser.parseString(json).getAsJsonObject().get("startTimestamp").getAsLong());
        assertEquals(file.startTimestamp, gson.fromJson(json, ExternalAgentFileDto.class).startTimestamp);
    }

    @Test
    void capabilityUnknownToTheAgentReadsAsUnrecognised() {
        // teleport is not a constant of the enum, so index 1 tests the fallback, while index 0
        // shows that known names still map normally.
        ExternalAgentCapability[] caps = gson.fromJson("[\"upload_file\",\"teleport\"]", ExternalAgentCapability[].class);
        assertEquals(ExternalAgentCapability.upload_file, caps[0]);
        assertEquals(ExternalAgentCapability.unrecognised, caps[1]);
    }
}
