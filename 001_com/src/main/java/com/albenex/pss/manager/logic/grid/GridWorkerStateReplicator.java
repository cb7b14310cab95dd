/*
 * A keep-alive task that also listens for service status changes and sends each frozen or unfrozen
 * state to the peer as a WORKER_STATUS message.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.logic.grid.dto.WorkerStatusMsg;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.Log;

public class GridWorkerStateReplicator extends GridKeepAliveTask implements PssServerListener.ServiceStatusListener {
	private static final int STANDBY_KEEP_ALIVE_INTERVAL_MS = 30000;
	private static final Log LOG = Log.makeLog();

	private final GridWorkerWebSocket webSocket;
	
	public GridWorkerStateReplicator(Logic logic, GridWorkerWebSocket webSocket) {
		// The keep-alive interval starts at 2000 ms.
		super(webSocket, 2 * 1000);
		assert logic != null;
		logic.addServerListener(this);
		this.webSocket = webSocket;
	}

	void setInactive() {
		// Stretches the keep-alive interval to 30000 ms; nothing here shortens it again.
		keepAliveInterval = STANDBY_KEEP_ALIVE_INTERVAL_MS;
	}

	@Override
	public void serviceStatusUpdated(boolean serviceFrozen) {
		LOG.info("Replicating service frozen state %s", serviceFrozen);
		webSocket.sendJson(GridMessageType.WORKER_STATUS, new WorkerStatusMsg(serviceFrozen));
	}

}
