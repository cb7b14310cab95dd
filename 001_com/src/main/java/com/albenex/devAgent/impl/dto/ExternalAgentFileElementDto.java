/*
 * Names one device-side element of a file together with its size.
 */
package com.albenex.devAgent.impl.dto;

public class ExternalAgentFileElementDto {
    public String deviceFile;
    public long size;
}
