/*
 * Wraps a list of media property templates for companion-app videos.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import java.util.List;

public class CompanionAppVideoOpaque {
	public List<CompanionAppMediaPropertyTemplate> properties;
}
