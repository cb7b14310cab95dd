package com.albenex.pss.manager.logic.device;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * An interface to be implemented by classes that can start and stop a WebRTC stream.
 * These methods are "manager to agent" calls that are tunneled by means of a sequence
 * of set & get requests to the device for sending and retrieving the session description
 * protocol (SDP) messages.
 * 
 * Note that a WebRtcStreamInitiator uses an ICE infrastructure to allow the WebRTC stream
 * to travel over NAT (if our Agent is not on the same network). So it usually asks for a list
 * of ICE servers when initiating a stream.  The browser using this stream will negotiate
 * with peer ICE servers to form its end of the stream.  The WebRTC browser end knows how to
 * open a WebRTC inbound connect to a server whose FQDN is constructed from the device Id.
 * The FQDN will be resolved by a HTTP
 * agent or hub (acting as an ICE proxy) to the manager as the destination for the WebRTC
 * inbound connect.  The WebRTC inbound connect will be proxied by this agent or hub to the
 * specified device on port 443 (without monitoring - we don't control the WebRTC session).
 *
 */
public interface WebRtcStreamInitiator {

	/**
	 * A Session Description Protocol message for configuring a WebRTC stream
	 * for the specified device.
	 */
	CompletableFuture<String> getSdpOffer(String deviceId, List<String> iceServers);

	/**
	 * Start streaming from the specified device.
	 */
	CompletableFuture<Void> startStreaming(String deviceId, String sdpOffer, List<String> iceServers);

	/**
	 * Stop streaming.  The deviceId and iceServers arguments are only used when called
	 * via a hub.  This is because the general forwarding mechanism for nodes uses the same
	 * deviceId and iceServers.  Deliverable nodes will ignore the arguments and take their
	 * deviceId and iceServers from the session established when startStreaming() was
	 * called.
	 * 
	 * @return a future that can be used to wait for acknowledgement of the stop.
	 */
	CompletableFuture<Void> stopStreaming(String deviceId, List<String> iceServers);
	
}
