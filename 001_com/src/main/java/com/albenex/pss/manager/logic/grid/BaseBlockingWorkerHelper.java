package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.logic.grid.dto.GridMsgWithId;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.apache.commons.lang3.mutable.MutableObject;

public abstract class BaseBlockingWorkerHelper<TResp extends GridMsgWithId> {
	protected final GridWorkerWebSocket workerWebSocket;

	private AtomicLong nextId = new AtomicLong();
	private HashMap<Long, Consumer<TResp>> requests = new HashMap<>();

	public BaseBlockingWorkerHelper(GridWorkerWebSocket workerWebSocket) {
		this.workerWebSocket = workerWebSocket;
	}

	/**
	 * Blocks the caller until handleResponse delivers a message with the same id. There is no
	 * timeout: if no response arrives, the thread waits until interrupted.
	 */
	protected TResp sendAndWaitForResponse(
		GridMessageType msgType,
		GridMsgWithId msg
	) throws BlockingRequestInterrupted {
		long requestId = nextId.getAndIncrement();
		// Ids come from a per-helper counter, so responses are matched only within this helper.
		msg.id = requestId;

		Object mutex = new Object();
		MutableObject<TResp> response = new MutableObject<>();


		// The mutex is held while registering and sending, so a response arriving early blocks in
		// the callback until wait() releases the mutex and cannot notify too soon.
		synchronized(mutex) {
			synchronized (requests) {
				requests.put(requestId, resp -> {
					synchronized(mutex) {
						response.setValue(resp);

						// Unblock the thread waiting to receive a response
						mutex.notifyAll();
					}
				});
			}

			// Send the request and wait for a response
			workerWebSocket.sendJson(msgType, msg);

			do {
				try {
					mutex.wait();
				} catch (InterruptedException ex) {
					// On interrupt the callback stays in requests; a late response is still
					// consumed and dropped.
					throw new BlockingRequestInterrupted(requestId);
				}

				// Keep waiting until the response is set (guards against spurious wakeups)
			} while(response.getValue() == null);
		}

		// Return the response
		return response.getValue();
	}

	/** Handles a response coming from the peer */
	public void handleResponse(TResp msg) {
		Consumer<TResp> callback;
		synchronized(requests) {
			// remove makes each response deliverable once; duplicate or unknown ids are ignored.
			callback = requests.remove(msg.id);
		}

		if(callback != null) {
			callback.accept(msg);
		}
	}

	/** Thrown when waiting for a response is interrupted */
	protected static class BlockingRequestInterrupted extends Exception {
		private static final long serialVersionUID = 1L;
		private long requestId;

		protected BlockingRequestInterrupted(long requestId) {
			this.requestId = requestId;
		}

		public long getRequestId() {
			return requestId;
		}
	}
}
