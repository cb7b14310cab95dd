/*
 * Reads the certificate's subject name and fills a CertificateFields record with the first value
 * of each of four attributes, using the shared certificate helper.
 */
package com.albenex.pss.manager.webserver.auth.clientcertificate;

import com.albenex.pss.manager.logic.certificates.CertificateUtil;

import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

public class ClientCertificateParserImpl implements ClientCertificateParser {

	@Override
	public CertificateFields parseFields(X509Certificate certificate) {
		X500Principal principal = certificate.getSubjectX500Principal();
		// The principal's name string is parsed again into a Bouncy Castle name, so that
		// attributes can be looked up by style identifier.
		X500Name x500Name = new X500Name(principal.getName());
		return new CertificateFields(CertificateUtil.getFirstRDNValue(x500Name, BCStyle.O),
				CertificateUtil.getFirstRDNValue(x500Name, BCStyle.OU),
				CertificateUtil.getFirstRDNValue(x500Name, BCStyle.SERIALNUMBER),
				CertificateUtil.getFirstRDNValue(x500Name, BCStyle.CN));
	}

}
