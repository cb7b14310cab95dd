/*
 * Wraps the certificate used as the ssl signing key.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.webserver.api.dto.X509CertificateAdto;

public class CompanionAppSslConfigAdto {
	public X509CertificateAdto sslSigningKey;
}
