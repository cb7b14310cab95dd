/*
 * Describes one part of a multi-file asset: its name on the device, the name to import it as, and
 * its size in bytes.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

public class ExternalAgentFileElementAdto
{
    @Schema(description = "Name of the file on the device, used as the identifier in file related commands")
    public String deviceFile;
    @Schema(description = "Name of the file to be imported")
    public String importFile;
    @Schema(description = "Size of the file in bytes")
    public long size;
}
