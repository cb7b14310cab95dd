/*
 * Declares a lookup for the current active VMA client certificate.
 */
package com.albenex.pss.manager.logic.certificates.vmaclient;

import com.albenex.pss.manager.model.security.StoredCertificate;

public interface VmaClientCertificateRepository {	
	public StoredCertificate getActive();
}
