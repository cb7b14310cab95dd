/*
 * Plays the worker side of the grid handshake for a test harness. On connect it sends the supplied
 * WORKER_HELLO. When the core answers with WORKER_ACCEPT, it logs the accept and replies with a
 * WORKER_READY. Any other message type is only logged, with its body decoded as UTF-8 text.
 */
package com.albenex.pss.manager.logic.grid.dto;

import com.albenex.pss.manager.logic.grid.GridConnectToCoreSocket;
import com.albenex.pss.manager.logic.grid.GridLogic;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.Log;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.jetty.websocket.api.Session;

/**
 * Only used when we are using test-harness.
 */
public class GridWorkerTestWebSocket extends GridConnectToCoreSocket {

	private static final Log LOG = Log.makeLog();
	private final WorkerHelloMsg helloMsg;

	public GridWorkerTestWebSocket(Logic logic, GridLogic gridLogic, ClosedCallback closeCallback, String wsAddress, WorkerHelloMsg helloMsg) {
		super(logic, gridLogic, closeCallback, wsAddress);
		this.helloMsg = helloMsg;
	}

	@Override
	public void onWebSocketConnect(Session sess) {
		LOG.info("Unit Test WebSocket connect");

		// The hello is sent only after the base class has handled the connect.
		super.onWebSocketConnect(sess);
		sendJson(GridMessageType.WORKER_HELLO, helloMsg);
	}

	@Override
	protected void handleMessage(GridMessageType ty, ByteArrayInputStream bais) {
		switch(ty) {
		case WORKER_ACCEPT:
			WorkerAcceptMsg acceptMsg = decodeJson(WorkerAcceptMsg.class, bais);
			workerAccepted(acceptMsg);
			break;

		default:
			LOG.info("Unexpected message %s: %s", ty, new String(bais.readAllBytes(), StandardCharsets.UTF_8));
			break;
		}
	}

	private void workerAccepted(WorkerAcceptMsg acceptMsg) {
		LOG.info("accepted: %s", acceptMsg);
		// A default WorkerReadyMsg is sent, so no hardware acceleration fields are filled in.
		sendJson(GridMessageType.WORKER_READY, new WorkerReadyMsg());
	}
}
