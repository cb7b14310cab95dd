/*
 * Turns an agent's certificate signing request into a signed client certificate and packages it
 * for storage. getCertificate passes the agent id, CSR template and PEM request to VmaCertLogic
 * through createCertificate. It then reads the CN from the subject and returns the PEM text,
 * serial number, CN and expiry instant. Signing and PEM encoding are protected methods, so a
 * subclass can replace either of them.
 */
package com.albenex.pss.manager.logic.usbtransfer.transferagent;

import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.VmaCertLogic;
import com.albenex.pss.manager.model.usbtransfer.UsbTransferAgentCertificate;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.UUID;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

public class TransferAgentCertificateProvider {

	private final VmaCertLogic vmaCertLogic;

	public TransferAgentCertificateProvider(final VmaCertLogic vmaCertLogic) {
		super();
		this.vmaCertLogic = vmaCertLogic;
	}

	/**
	 * Any failure from signing, subject parsing or encoding is wrapped in a
	 * TransferAgentException, with the original exception kept as the cause.
	 */
	public UsbTransferAgentCertificate getCertificate(final UUID agentId, final Map<String, String> csrTemplate, final String csrPem) throws TransferAgentException {
		try {
			X509Certificate certificate = createCertificate(agentId, csrTemplate, csrPem);

			String subject = certificate.getSubjectX500Principal().getName();
			// getName() gives the subject in RFC 2253 form; it is parsed back into an X500Name so
			// CertificateUtil.getFirstRDNValue can pick out the CN value.
			String cn = CertificateUtil.getFirstRDNValue(new X500Name(subject), BCStyle.CN);

			// The expiry is taken from notAfter and converted from Date to Instant.
			return new UsbTransferAgentCertificate(certToPem(certificate), certificate.getSerialNumber(), cn, certificate.getNotAfter().toInstant());
		} catch (Exception e) {
			throw new TransferAgentException("Failed to obtain USB Transfer Agent certificate", e);
		}
	}

	protected X509Certificate createCertificate(final UUID agentId, final Map<String, String> csrTemplate, final String csrPem) throws KeyInvalidException, GeneralSecurityException, DecryptionFailureException, IOException, EncryptionKeyException, CertificateLogic.CertificateSigningException {
		// The agent id is passed to VmaCertLogic in its UUID text form.
		return this.vmaCertLogic.createAppClientCertificate(agentId.toString(), csrTemplate, csrPem);
	}

	protected String certToPem(final X509Certificate certificate) {
		return CertificateUtil.certToPem(certificate);
	}

}
