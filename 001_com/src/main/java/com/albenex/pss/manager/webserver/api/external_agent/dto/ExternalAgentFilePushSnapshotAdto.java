/*
 * Names one snapshot file and the offset it was taken at.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public class ExternalAgentFilePushSnapshotAdto
{
    public long offset;
    public String fileName;
}
