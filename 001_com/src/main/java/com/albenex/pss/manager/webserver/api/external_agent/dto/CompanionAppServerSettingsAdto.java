/*
 * Holds companion-app server settings: enable and certificate-checking flags, permissions text,
 * and nested opaque, security, ssl and config objects.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.webserver.api.dto.CompanionAppSecurityConfigAdto;

public class CompanionAppServerSettingsAdto {
	public boolean enable;
	public String permissions;
	public boolean iframesOnly;
	public boolean verifyClientCertificates;
	public CompanionAppVideoOpaque opaque;
	public CompanionAppSecurityConfigAdto security;
	public CompanionAppSslConfigAdto ssl;
	public CompanionAppConfigOpaqueAdto configOpaque;

	/**
	 * A bare instance has enable false and every object field null, which is what stands for the
	 * disabled state.
	 */
	public static CompanionAppServerSettingsAdto disabled() {
		return new CompanionAppServerSettingsAdto();
	}
}
