/*
 * A geographic fix with the time it was taken added.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import java.util.Date;

public class ExternalAgentGeoFixWithTimestampAdto extends ExternalAgentGeoFixAdto
{
	public Date timestamp;
}
