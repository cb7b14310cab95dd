package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.logic.grid.dto.VerifyWorkerResponseMsg;
import com.albenex.pss.util.Log;

import java.io.ByteArrayInputStream;

import org.eclipse.jetty.websocket.api.Session;

/**
 * A short-lived connection to a core node that only asks it to verify itself: on connect it sends
 * VERIFY_WORKER_CONFIG, and the core's reply tells its id and whether it accepts workers.
 */
public class GridVerifyWebSocket extends GridWebSocket {

	private static final Log LOG = Log.makeLog();

	/** How long to wait for the core's reply. */
	static final long RESPONSE_TIMEOUT_MS = 10_000;

	/**
	 * Guards response and finished. The websocket callbacks set them, and
	 * waitForVerificationResponse waits on this lock.
	 */
	private final Object lock = new Object();
	private VerifyWorkerResponseMsg response;
	private boolean finished;

	@Override
	public void onWebSocketConnect(Session session) {
		super.onWebSocketConnect(session);
		// The request goes out as soon as the connection opens. The reply arrives in
		// handleMessage.
		sendJson(GridMessageType.VERIFY_WORKER_CONFIG, null);
	}

	@Override
	protected void handleMessage(GridMessageType messageType, ByteArrayInputStream bais) {
		if (messageType == GridMessageType.VERIFY_WORKER_CONFIG_RESP) {
			VerifyWorkerResponseMsg msg = decodeJson(VerifyWorkerResponseMsg.class, bais);
			// The response and finished are set together under the lock, so the waiter never sees
			// finished without the reply it came with.
			synchronized (lock) {
				response = msg;
				finished = true;
				lock.notifyAll();
			}
		} else {
			LOG.info("Ignoring %s message while verifying a core connection", messageType);
		}
	}

	@Override
	public void onWebSocketClose(int statusCode, String reason) {
		// A close before any reply leaves response null, so the waiter returns null.
		finish();
	}

	@Override
	public void onWebSocketError(Throwable cause) {
		LOG.warn("Core verification connection failed: %s", cause == null ? null : cause.getMessage());
		error = true;
		finish();
	}

	private void finish() {
		synchronized (lock) {
			finished = true;
			lock.notifyAll();
		}
	}

	/**
	 * Waits for the core's reply and closes the connection. Returns null when the core did not
	 * reply in time or the connection failed.
	 */
	public VerifyWorkerResponseMsg waitForVerificationResponse() throws InterruptedException {
		// The deadline is fixed once. Repeated wakeups shorten each wait instead of restarting it,
		// so the total stays within 10 seconds.
		long deadline = System.currentTimeMillis() + RESPONSE_TIMEOUT_MS;
		VerifyWorkerResponseMsg result;
		synchronized (lock) {
			while (!finished) {
				long wait = deadline - System.currentTimeMillis();
				if (wait <= 0) {
					break;
				}
				lock.wait(wait);
			}
			result = response;
		}
		// The connection is closed whether or not a reply came, so a timeout or failure does not
		// leave it open.
		if (session != null && session.isOpen()) {
			session.close();
		}
		return result;
	}
}
