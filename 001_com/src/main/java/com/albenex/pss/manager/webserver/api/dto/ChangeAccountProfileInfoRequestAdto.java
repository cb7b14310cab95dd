/*
 * Request body carrying a new display name and an analytics enrolment state.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.pendoanalytics.AnalyticsEnrolmentState;

public class ChangeAccountProfileInfoRequestAdto {
	
	public String displayName;
	public AnalyticsEnrolmentState analyticsUserEnrolmentState;
	
	protected ChangeAccountProfileInfoRequestAdto() {
	}

}
