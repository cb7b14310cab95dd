/*
 * Lists three connector choices: HTTP only, HTTP and HTTPS, or HTTPS only.
 */
package com.albenex.pss.manager.webserver.api.dto;

public enum AcsConnectorPolicy {
	HTTP_ONLY,
	HTTP_AND_HTTPS,
	HTTPS_ONLY;
}
