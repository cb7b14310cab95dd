/*
 * Holds up to three certificates, for signing, client authentication and the VMA root, and can
 * overlay the non-null ones from another instance.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.webserver.api.dto.X509CertificateAdto;

import io.swagger.v3.oas.annotations.media.Schema;

public class CertificatesAdto {
	@Schema(description = "Certificate used for signing footage")
	public X509CertificateAdto signing;

	@Schema(description = "Certificate used for client authentication")
	public X509CertificateAdto client;

	@Schema(description = "Root certificate for VMA")
	public X509CertificateAdto vmaRoot;

	/**
	 * A null field in the argument never clears a value; e.g. merging {client=X} into {signing=S,
	 * client=Y} gives {signing=S, client=X}. The argument itself must not be null, and references
	 * are assigned, not copied.
	 */
	public void merge(final CertificatesAdto certificates) {
		if (certificates.signing != null) {
			signing = certificates.signing;
		}
		if (certificates.client != null) {
			client = certificates.client;
		}
		if (certificates.vmaRoot != null) {
			vmaRoot = certificates.vmaRoot;
		}
	}
}
