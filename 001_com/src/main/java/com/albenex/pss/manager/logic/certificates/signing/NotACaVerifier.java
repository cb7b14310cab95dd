/*
 * Rejects a certificate signing request unless it carries a BasicConstraints extension whose CA
 * flag is false. A request with no extensions at all, or without that extension, fails just as a
 * CA request does.
 */
package com.albenex.pss.manager.logic.certificates.signing;

import com.albenex.pss.manager.logic.certificates.CertificateLogic.CertificateSigningException;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.util.Log;

import java.security.GeneralSecurityException;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class NotACaVerifier implements CsrVerifier {
	
	private static final Log LOG = Log.makeLog();
	
	@Override
	public void verify(PKCS10CertificationRequest request) throws CertificateSigningException {
		try {
			Extensions extensions = CertificateUtil.getExtensionsFromCsr(request);
			if ( extensions == null ) {
				throw new CertificateSigningException("No extensions found in CSR");
			}
			Extension extension = extensions.getExtension(Extension.basicConstraints);
			if ( extension == null ) {
				throw new CertificateSigningException("CSR is missing BasicConstraints extension");
			}
			// The parsed extension value is decoded into BasicConstraints. isCA() is false when
			// the CA flag is absent, so an end-entity request with an empty BasicConstraints
			// sequence passes.
			BasicConstraints basicConstraints = BasicConstraints.getInstance(extension.getParsedValue());
			if ( basicConstraints.isCA() ) {
				throw new CertificateSigningException("CSR BasicConstraints extension is for a CA");
			}
		} catch (GeneralSecurityException e) {
			// The security exception is only logged. The thrown signing exception carries no
			// cause, so the details appear only in the log.
			LOG.error(e, "Failed to extract extensions from CSR");
			throw new CertificateSigningException("Failed to read extensions from CSR");
		}
	}

}
