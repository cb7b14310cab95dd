/*
 * Pairs RTSP server settings with a user list; disabled() gives a switched-off server and no
 * users.
 */
package com.albenex.pss.manager.json;

import com.albenex.pss.manager.metadata.JsonRedact;

import java.util.Collections;
import java.util.List;

public class RtspConfiguration {

	public RtspServer server;

	@JsonRedact
	public List<RtspUser> users;
	
	public static RtspConfiguration disabled() {
		RtspConfiguration rtsp = new RtspConfiguration();
		rtsp.server = RtspServer.disabled();
		rtsp.users = Collections.emptyList();
		return rtsp;
	}
}
