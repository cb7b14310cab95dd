/*
 * Response body whose only content is the SDP offer field described below.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

public class WebRtcCommandResponseAdto {
   public @Schema(description="SDP offer to be sent to the WebRTC peer")
   String sdpOffer;
}
