/*
 * Carries VDS notifications through the ServiceEvent interface, as either a status update or a
 * shutdown. The private constructor leaves status and failWarning unset, so only events built by
 * statusUpdated carry them; a shutdown event returns null from both getters.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.manager.clientserver.ServiceEvent;
import com.albenex.pss.manager.model.monitor.VdsFailWarning;

public class VdsServiceEvent implements ServiceEvent {

	private static final long serialVersionUID = 9156169261780387399L;
	public final VdsServiceEventType type;
	private VdsStatus status;
	private VdsFailWarning failWarning;

	public enum VdsServiceEventType {
		VDS_STATUS_UPDATED,
		VDS_SHUTDOWN;
	}

	private VdsServiceEvent(VdsServiceEventType type) {
		this.type = type;
	}

	@Override
	public String getType() {
		return "VdsServiceEvent/" + type;
	}

	/**
	 * The answer is false for every existing event, whatever its type, and the spacing below is
	 * zero.
	 */
	@Override
	public boolean canReplace(ServiceEvent existingEvent) {
		return false;
	}

	@Override
	public int minimumSpacingMillis() {
		return 0;
	}

	@Override
	public String toString() {
		return "VdsServiceEvent[" + type + "]";
	}

	/**
	 * Either argument may be null, because it is stored without checks.
	 */
	public static VdsServiceEvent statusUpdated(VdsStatus newStatus, VdsFailWarning failWarning) {
		VdsServiceEvent event = new VdsServiceEvent(VdsServiceEventType.VDS_STATUS_UPDATED);
		event.status = newStatus;
		event.failWarning = failWarning;
		return event;
	}

	public static VdsServiceEvent shutdown() {
		return new VdsServiceEvent(VdsServiceEventType.VDS_SHUTDOWN);
	}

	public VdsStatus getStatus() {
		return status;
	}

	public VdsFailWarning getFailWarning() {
		return failWarning;
	}
}
