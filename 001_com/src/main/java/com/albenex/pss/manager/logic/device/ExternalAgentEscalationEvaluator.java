package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentEventAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentEventType;

import java.util.List;

/** Determines when the server has returned an escalation response */
public class ExternalAgentEscalationEvaluator {

	private boolean escalated;

	/** Returns true if the new list of events made the device escalated or de-escalated */
	public boolean updatedEventList(List<ExternalAgentEventAdto> events) {
		// Escalated means at least one escalation event is in the latest list. An empty list
		// de-escalates.
		boolean nowEscalated = events.stream().anyMatch(e -> e.type == ExternalAgentEventType.escalation);
		// Reports only changes, so repeated identical lists return false.
		boolean updated = (nowEscalated != escalated);
		escalated = nowEscalated;
		return updated;
	}

	public boolean isEscalated() {
		return escalated;

	}
}
