/*
 * Turns WebRTC stream control for an external agent device into CompletableFutures. getSdpOffer
 * obtains the device's SDP offer, startStreaming sends the SDP answer, and stopStreaming ends the
 * stream. Each method first checks the session and the web_rtc capability through
 * checkSessionRtcCapable. The command's finished callback then completes the future: ABANDONED and
 * any non-success result complete it exceptionally with a java.lang.Error, and SUCCESS completes
 * it normally. The future is returned at once, so callers must wait on it rather than assume the
 * command has been sent.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCommandResponseAdto;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public class ExternalAgentWebRtcInitiator implements WebRtcStreamInitiator {

	private ExternalAgentDeviceController dc;

	public ExternalAgentWebRtcInitiator(ExternalAgentDeviceController dc) {
		this.dc = dc;
	}

	@Override
	public CompletableFuture<String> getSdpOffer(String cameraName, List<String> micNames) {

		CompletableFuture<String> future = new CompletableFuture<String>();

		ExternalAgentSession session = this.dc.getAgentSession();

		// When the check fails, the future is already completed exceptionally and no command is
		// sent.
		if (checkSessionRtcCapable(future, session)) {

			session.sendCommand(new ExternalAgentCommand(this.dc, ExternalAgentCommandAdto.WebRtcInitiate(this.dc.getDid(), cameraName, micNames)) {

				@Override
				public void finished(Result result, ExternalAgentCommandResponseAdto response) {
					switch (result) {
					case ABANDONED:
						future.completeExceptionally(new Error("Device disconnected while initiating streaming"));
						break;
					case SUCCESS:
						// A successful command without webRtc data or an sdpOffer still fails the
						// future, so callers never receive a null offer.
						if (response.webRtc != null && response.webRtc.sdpOffer != null) {
							future.complete(response.webRtc.sdpOffer);
						} else {
							future.completeExceptionally(new Error("SDP offer missing in command response"));
						}
						break;
					default:
						future.completeExceptionally(new Error("Error initiating streaming"));
						break;
					}
				}
			});
		}

		return future;
	}

	@Override
	public CompletableFuture<Void> startStreaming(String sdpResponse, String cameraName, List<String> micNames) {

		CompletableFuture<Void> future = new CompletableFuture<Void>();

		ExternalAgentSession session = this.dc.getAgentSession();

		if (checkSessionRtcCapable(future, session)) {

			session.sendCommand(new ExternalAgentCommand(this.dc, ExternalAgentCommandAdto.WebRtcSdpAnswer(this.dc.getDid(), sdpResponse, cameraName, micNames)) {

				@Override
				public void finished(Result result, ExternalAgentCommandResponseAdto response) {
					switch (result) {
					case ABANDONED:
						future.completeExceptionally(new Error("Device disconnected while starting streaming"));
						break;
					case SUCCESS:
						// Only the result code matters here. The response body is ignored.
						future.complete(null);
						break;
					default:
						future.completeExceptionally(new Error("Error starting streaming"));
						break;
					}
				}
			});
		}

		return future;
	}

	@Override
	public CompletableFuture<Void> stopStreaming(String cameraId, List<String> micIds) {

		CompletableFuture<Void> future = new CompletableFuture<Void>();

		ExternalAgentSession session = this.dc.getAgentSession();

		if (checkSessionRtcCapable(future, session)) {

			session.sendCommand(new ExternalAgentCommand(this.dc, ExternalAgentCommandAdto.WebRtcStop(this.dc.getDid(), cameraId, micIds)) {

				@Override
				public void finished(Result result, ExternalAgentCommandResponseAdto response) {
					switch (result) {
					case ABANDONED:
						// ABANDONED is reported as a failure even for a stop, so callers wanting
						// an idempotent stop must tolerate this error.
						future.completeExceptionally(new Error("Device already disconnected while stopping streaming"));
						break;
					case SUCCESS:
						future.complete(null);
						break;
					default:
						future.completeExceptionally(new Error("Error stopping streaming"));
						break;
					}
				}
			});
		}

		return future;
	}

	/**
	 * The session is checked first, so a disconnected device reports "Device not connected" even
	 * if it would also lack web_rtc.
	 */
	private boolean checkSessionRtcCapable(CompletableFuture<?> future, ExternalAgentSession session) {

		if (session == null) {
			future.completeExceptionally(new Error("Device not connected"));
			return false;
		}

		if (!dc.isCapabilityAllowed(ExternalAgentCapability.web_rtc)) {
			future.completeExceptionally(new Error("Device does not accept web_rtc commands"));
			return false;
		}

		return true;
	}
}
