/*
 * Carries a single footage classification string through the web API.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class FootageClassificationAdto {
	public String footageClassification;
}
