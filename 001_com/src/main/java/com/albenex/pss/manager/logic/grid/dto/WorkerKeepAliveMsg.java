package com.albenex.pss.manager.logic.grid.dto;

import com.albenex.pss.manager.model.ReplicatableVersionNumber;
import com.albenex.pss.manager.webserver.api.dto.LiveStatsWorkerReportAdto;

/**
 * KeepAlive message to track worker's up or down status
 * and pass in any notable worker stat changes.
 */
public class WorkerKeepAliveMsg {

	/**
	 * Used for smart overflow of RV numbers to other grid workers.
	 */
	public ReplicatableVersionNumber.WorkerAllocationStatus rvalloc;

	/**
	 * Live stats reported on each keep-alive; set by the public constructor only.
	 */
	public LiveStatsWorkerReportAdto liveStats;

	/**
	 * No-argument constructor for deserialisation; leaves rvalloc and liveStats null.
	 */
	protected WorkerKeepAliveMsg() {}

	public WorkerKeepAliveMsg(LiveStatsWorkerReportAdto liveStats) {
		this.liveStats = liveStats;
		// Allocation status is captured when the message is built, not when it is sent.
		rvalloc = ReplicatableVersionNumber.getStatusForCore();
	}

	@Override
	public String toString() {
		// Prints only the class name so frequent keep-alives keep log lines short.
		return WorkerKeepAliveMsg.class.getSimpleName();
	}
}
