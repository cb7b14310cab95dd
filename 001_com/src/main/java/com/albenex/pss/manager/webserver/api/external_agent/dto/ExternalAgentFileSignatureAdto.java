/*
 * Holds the device, file name, byte size and SHA-256 text that describe a file signature.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public class ExternalAgentFileSignatureAdto
{
    public String did;
    public String filename;
    public long size;
    public String sha256;
}
