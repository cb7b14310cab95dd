/*
 * A file signature in JWS JSON form. The constructor passes 1 to the JwsJson base.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.util.jose.JwsJson;

public class ExternalAgentFileSignatureJws extends JwsJson
{
	public ExternalAgentFileSignatureJws() { super(1); }
}
