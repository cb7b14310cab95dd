/*
 * Holds a single firmware field, svnUrlTail, as a string.
 */
package com.albenex.devAgent.impl.dto;

@SuppressWarnings("unused")
public class ExternalAgentFirmwareDto {
    public String svnUrlTail;
}
