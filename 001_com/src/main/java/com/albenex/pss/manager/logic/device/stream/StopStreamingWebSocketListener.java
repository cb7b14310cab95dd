/*
 * Websocket listener that tells the peer to stop: on connect it logs the stream id, sends the text
 * "disconnect" and closes the session through
 * AlbenexStreamPassiveAvStream.safeCloseWebSocketSession on the given executor, and it ignores
 * every other event.
 */
package com.albenex.pss.manager.logic.device.stream;

import com.albenex.pss.manager.logic.device.stream.albenex.AlbenexStreamPassiveAvStream;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.util.concurrent.ScheduledExecutorService;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;

public class StopStreamingWebSocketListener implements WebSocketListener {
	private static final Log LOG = Log.makeLog();
	
	private String id;
	private ScheduledExecutorService executor;
	
	public StopStreamingWebSocketListener(ScheduledExecutorService executor, String id) {
		this.id = id;
		this.executor = executor;
	}
	
	@Override
	public void onWebSocketBinary(byte[] payload, int offset, int len) {
		
	}

	@Override
	public void onWebSocketClose(int statusCode, String reason) {
		
	}

	@Override
	public void onWebSocketConnect(Session session) {
		LOG.info("Disconnecting albenex stream %s", id);
		try {
			// An IOException from the send is swallowed; the finally block closes the session
			// whether or not the send succeeded.
			session.getRemote().sendString("disconnect");
		} catch (IOException e) {
		} finally {
			AlbenexStreamPassiveAvStream.safeCloseWebSocketSession(executor, session);
		}
	}

	@Override
	public void onWebSocketError(Throwable cause) {
		
	}

	@Override
	public void onWebSocketText(String message) {
		
	}

}
