/*
 * Carries an agent's reply to one command. The id links the reply to its command, success and
 * error give the outcome, and the remaining fields each hold the result of particular command
 * types as named in their schema descriptions. The class is a plain data holder with no checks of
 * its own.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.webserver.api.dto.ErrorAdto;

import io.swagger.v3.oas.annotations.media.Schema;

public class ExternalAgentCommandResponseAdto {
    /**
     * A primitive int, so a reply that omits the id reads as 0 rather than null.
     */
    @Schema(description = "The ID of the command being responded to")
    public int id;
    /**
     * A primitive boolean, so an absent value reads as false, the same as a failure.
     */
    @Schema(description = "True if the command was processed successfully, false otherwise")
    public boolean success;
    @Schema(description = "If the command was not processed successfully, this may contain additional error information")
    public ErrorAdto error;
    @Schema(description = "The current device configuration, only sent in response to a GET_DEVICE_CONFIGURATION command")
    public DeviceConfigurationAdto deviceConfiguration;
    @Schema(description = "The file signature, only sent in response to a GET_FILE_SIGNATURE command")
    public ExternalAgentFileSignatureJws fileSignature;
    @Schema(description = "Response to WEB_RTC_INITIATE, WEB_RTC_SDP_ANSWER or WEB_RTC_STOP command")
    public WebRtcCommandResponseAdto webRtc;
    @Schema(description = "Response to GET_RATF_INTERVALS or RATF_CREATE command")
    public RatfCommandResponseAdto ratf;
    @Schema(description = "Response to TEST_CONNECTION command")
    public TestConnectionResponseAdto testConnectionResult;
}
