/*
 * Frames binary WebSocket messages as one length byte, the message type name in UTF-8, then an
 * optional JSON payload, and matches replies to requests by sequence number. Incoming frames are
 * parsed in onWebSocketBinary and passed to handleMessage, which subclasses override. Outgoing
 * messages go through encodeJson and then sendRaw, which sends under a lock.
 * sendJsonAndWaitForResponse registers an OutstandingRequest under a fresh sequence number and
 * then blocks on it. handleResponse fills in that request and wakes the waiter, and
 * abortAllRequests wakes every waiter once error is set.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.logic.grid.dto.SequencedMessage;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;

public abstract class GridWebSocket implements WebSocketListener {

	/**
	 * One Gson instance is shared by every socket for both encoding and decoding.
	 */
	private static Gson gson = MetadataGsonBuilder.createGridGson();

	/**
	 * Each waiting thread blocks on its own instance. handleResponse sets response while holding
	 * that instance's lock.
	 */
	private static class OutstandingRequest {
		SequencedMessage response;
	}

	protected Session session;
	/**
	 * Once this is true, sendRaw drops all output and waiting requests end with an IOException.
	 * abortAllRequests expects it to be set already.
	 */
	protected boolean error;

	/**
	 * Sequence numbers start at 0, and getAndIncrement gives each request a distinct one even
	 * across threads.
	 */
	private AtomicInteger nextSeqNo = new AtomicInteger();
	/**
	 * Access is guarded by synchronizing on the map itself.
	 */
	private HashMap<Integer, OutstandingRequest> requests = new HashMap<Integer, OutstandingRequest>();
	private Object sendLock = new Object();

	/**
	 * Both timestamps are in milliseconds, and 0 means no message yet; getStatsStr prints 0 as
	 * "never".
	 */
	private long lastTx;
	private long lastRx;

	public boolean hasError() {
		return error;
	}

	@Override
	public void onWebSocketConnect(Session session) {
		this.session = session;
	}

	@Override
	public void onWebSocketBinary(byte[] data, int offset, int len) {
		// Zero-length frames are ignored without an error.
		if (len > 0) {
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(data, offset, len);

				// read one byte denoting message type length
				// if read returns -1 it throws exception on next line, so don't need to bother with check
				int msgTypeLen = bais.read();

				// Only lengths 1 to 128 are accepted, so a 0 byte or an end-of-stream -1 is
				// rejected here.
				if (msgTypeLen <= 0 || msgTypeLen > 128) {
					throw new IOException("Invalid message type len " + msgTypeLen);
				}

				byte[] msgTypeBytes = new byte[msgTypeLen];

				// A short read means the frame ended before the declared type name did.
				if (bais.read(msgTypeBytes) != msgTypeLen) {
					throw new IOException("Failed to read message type");
				}

				String msgTypeStr = new String(msgTypeBytes, StandardCharsets.UTF_8);

				GridMessageType messageType;

				try {
					// The name must match an enum constant exactly, including case.
					messageType = Enum.valueOf(GridMessageType.class, msgTypeStr);
				} catch (IllegalArgumentException ex) {
					throw new IOException("Invalid message type " + msgTypeStr);
				}

				// lastRx is updated only after a frame's header has parsed successfully.
				lastRx = System.currentTimeMillis();
				// The stream is now positioned at the start of the JSON payload.
				handleMessage(messageType, bais);
			} catch (IOException ex) {
				session.close();
				onWebSocketError(ex);
			}
		}
	}

	/**
	 * The default throws Error, so a subclass must override this for every type it can receive.
	 */
	protected void handleMessage(GridMessageType messageType, ByteArrayInputStream bais) {
		throw new Error("Don't know how to handle " + messageType + " message");
	}

	@Override
	public void onWebSocketText(String text) {
		// shouldn't receive text messages
		onWebSocketError(new Exception("Unexpected onWebSocketText"));
	}

	protected void sendJson(GridMessageType messageType, Object payload) {
		try {
			sendRaw(encodeJson(messageType, payload));
		} catch (IOException ex) {
			session.close();
			onWebSocketError(ex);
		}
	}

	/**
	 * For a 4-byte type name, the output is the byte 4, then those 4 bytes, then the JSON. A null
	 * payload yields the header alone.
	 */
	protected static byte[] encodeJson(GridMessageType messageType, Object payload) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		byte[] msgTypeBytes = messageType.name().getBytes(StandardCharsets.UTF_8);
		baos.write(msgTypeBytes.length);
		baos.write(msgTypeBytes);

		if (payload != null) {
			// Closing the writer flushes the buffered JSON into baos before toByteArray reads it.
			try (OutputStreamWriter writer = new OutputStreamWriter(baos, StandardCharsets.UTF_8)) {
				gson.toJson(payload, writer);
			}
		}

		return baos.toByteArray();
	}

	protected void sendRaw(byte[] bytesToSend) {
		try {
			if (error) {
				return;
			}
			// use a sync lock as getRemote().sendXyz() doc says doesn't allow
			// concurrent sends
			synchronized (sendLock) {
				// lastTx is recorded before the send, so it changes even when the send then fails.
				lastTx = System.currentTimeMillis();
				session.getRemote().sendBytes(ByteBuffer.wrap(bytesToSend));
			}
		} catch (IOException ex) {
			session.close();
			onWebSocketError(ex);
		}
	}

	protected <T> T decodeJson(Class<T> cls, InputStream is) {
		return gson.fromJson(new InputStreamReader(is, StandardCharsets.UTF_8), cls);
	}

	protected <T extends SequencedMessage> T sendJsonAndWaitForResponse(GridMessageType messageType, SequencedMessage payload, long timeout, Class<T> responseType) throws InterruptedException, IOException {
		int seq = nextSeqNo.getAndIncrement();

		long expiryTime = System.currentTimeMillis() + timeout;

		OutstandingRequest request = new OutstandingRequest();

		// The entry is registered before sending, so a reply that arrives quickly still finds it.
		synchronized (requests) {
			requests.put(seq, request);
		}

		SequencedMessage response;

		try {
			// The sequence number is written into the caller's payload object so that the peer can
			// echo it back.
			payload.seq = seq;
			sendJson(messageType, payload);

			synchronized (request) {
				// The deadline is fixed once, so repeated waits never extend it. For example, with
				// a 5000 ms timeout and a wake-up after 2000 ms with no response, the next wait is
				// 3000 ms. The loop also re-checks after spurious wake-ups and after
				// abortAllRequests.
				while (!error && request.response == null) {
					long togo = expiryTime - System.currentTimeMillis();
					if (togo <= 0) {
						throw new IOException("Request timed out");
					} else {
						request.wait(togo);
					}
				}

				if (error) {
					throw new IOException("WebSocket error during request");
				}

				// Reaching here means error is false and response is non-null, so only the type
				// has to be checked.
				if (!responseType.isInstance(request.response)) {
					throw new IOException("Invalid response class; expected " + responseType + ", got " + request.response.getClass());
				}

				response = (T) request.response;
			}
		} finally {
			// Removal happens on success, timeout and error alike, so handleResponse ignores any
			// late reply for this seq.
			synchronized (requests) {
				requests.remove(seq);
			}
		}

		return (T) response;
	}

	/**
	 * Waiters woken here leave their loop only because error is true; otherwise they would wait
	 * again until their deadline.
	 */
	protected void abortAllRequests() {
		// called when socket closes, notify everyone to quit
		assert error;
		synchronized (requests) {
			for (OutstandingRequest req : requests.values()) {
				synchronized (req) {
					req.notifyAll();
				}
			}
		}

	}

	protected void handleResponse(SequencedMessage response) {
		OutstandingRequest req;

		synchronized (requests) {
			req = requests.get(response.seq);
		}

		// A seq with no entry, such as an unknown one or one that already timed out, is silently
		// dropped.
		if (req != null) {
			synchronized (req) {
				req.response = response;
				req.notifyAll();
			}
		}
	}

	protected String getStatsStr() {
		return "Last RX: " + (lastRx == 0 ? "never" : new Date(lastRx)) + ", Last Tx: " + (lastTx == 0 ? "never" : new Date(lastTx));
	}

}
