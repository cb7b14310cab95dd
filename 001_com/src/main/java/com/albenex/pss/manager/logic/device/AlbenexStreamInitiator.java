package com.albenex.pss.manager.logic.device;

import java.util.function.Consumer;

/**
 * The callback receives the result of stream initiation.
 */
public interface AlbenexStreamInitiator {

    /**
     * Initiates a stream; the outcome is passed to the callback.
     *
     * @param callback Result callback.
     */
    void initiateStream(String clientId, int agentId, String cameraName, String sessionToken,
            Consumer<ExternalAgentCommand.Result> callback);
}
