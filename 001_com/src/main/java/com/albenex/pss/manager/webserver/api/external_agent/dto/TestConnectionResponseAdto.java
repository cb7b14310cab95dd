package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * ADTO for transferring the reply to a test connection command.
 */
public class TestConnectionResponseAdto {

    @Schema(description = "True if the connection attempt was successful, false otherwise")
    public boolean success;

    /**
     * The no-argument constructor leaves success false.
     */
    public TestConnectionResponseAdto() { }

    public TestConnectionResponseAdto(boolean success) {
        this.success = success;
    }
}
