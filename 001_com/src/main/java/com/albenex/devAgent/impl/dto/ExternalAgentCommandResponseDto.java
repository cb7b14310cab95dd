/*
 * Reports the outcome of the command with the matching id, with an optional error or returned
 * device configuration.
 */
package com.albenex.devAgent.impl.dto;

import com.google.gson.JsonElement;

public class ExternalAgentCommandResponseDto {
    public int id;
    public boolean success;
    public ErrorDto error;
    public JsonElement deviceConfiguration;
}
