/*
 * Groups a list of BasEventAdto entries under one agentId and one did.
 */
package com.albenex.pss.manager.webserver.api.dto;

import java.util.List;

public class BasEventsAdto {

	public String agentId;
	public String did;
	public List<BasEventAdto> events;

}
