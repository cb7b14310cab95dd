package com.albenex.pss.manager.webserver.api.external_agent.dto;

import java.util.Date;

/**
 * ADTO for transferring RATF create command
 */
public class RatfCreateCommandAdto {

	/**
	 * Both bounds are nullable Date values, and no ordering between start and end is enforced
	 * here.
	 */
	public Date start;
	public Date end;
}
