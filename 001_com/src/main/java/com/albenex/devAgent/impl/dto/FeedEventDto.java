/*
 * Holds the raw agent command objects delivered in one feed event.
 */
package com.albenex.devAgent.impl.dto;

import com.google.gson.JsonObject;

import java.util.List;

public class FeedEventDto {
    public List<JsonObject> agentCommands;
}
