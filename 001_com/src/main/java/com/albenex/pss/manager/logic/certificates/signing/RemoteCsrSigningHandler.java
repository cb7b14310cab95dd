/*
 * Gets a CSR signed by a remote service through VdsClient and stores the returned certificate
 * chain in the database. sign builds the request DTO, checks each stage of the response, and
 * decodes every returned certificate string. It then hands the list to saveCertificateChain, which
 * persists the first certificate and imports the rest of the chain in one database context. All
 * transport, interruption and certificate errors leave sign as a CertificateSigningException.
 */
package com.albenex.pss.manager.logic.certificates.signing;

import com.albenex.pss.manager.db.PssDatabaseProvider;
import com.albenex.pss.manager.logic.certificates.CertificateChainImporter;
import com.albenex.pss.manager.logic.certificates.CertificateLogic.CertificateSigningException;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;
import com.albenex.pss.manager.logic.vds.VdsClient;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.webserver.api.dto.VdsSiteCsrAdto;
import com.albenex.pss.manager.webserver.api.dto.VdsSiteCsrPurpose;
import com.albenex.pss.manager.webserver.api.dto.X509CertificateAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.json.Transport.TransportException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class RemoteCsrSigningHandler {
	
	private static final Log LOG = Log.makeLog();

	private final VdsClient vdsClient;
	private final PssDatabaseProvider databaseProvider;
	private final CertificateChainImporter chainImporter;
	
	public RemoteCsrSigningHandler(VdsClient vdsClient, PssDatabaseProvider databaseProvider, CertificateChainImporter chainImporter) {
		this.vdsClient = vdsClient;
		this.databaseProvider = databaseProvider;
		this.chainImporter = chainImporter;
	}
	
	/**
	 * The type only decides how the result is stored. The remote request always uses the same
	 * purpose, whatever type is passed.
	 */
	public StoredCertificateChain sign(StoredCertificateType type, String csrPem) throws CertificateSigningException {
		VdsSiteCsrAdto adto = new VdsSiteCsrAdto();
		adto.csr = csrPem;
		adto.purpose = VdsSiteCsrPurpose.DEVICE_VMA_CLIENT;
		VdsResponse vdsResponse;
		try {
			vdsResponse = vdsClient.sendCsr(adto);
			if ( !vdsResponse.isOk() ) {
				throw new CertificateSigningException("Request to CVM for certificate signing has failed");
			}
			X509CertificateAdto certAdto = vdsResponse.getPayload(X509CertificateAdto.class);
			if ( certAdto == null ) {
				throw new CertificateSigningException("Certificate signing response from CVM is missing a certificate ADTO");
			}
			// The response must hold at least one certificate. Without this check,
			// certChain.get(0) in saveCertificateChain would fail on an empty list.
			if ( certAdto.certificates == null || certAdto.certificates.isEmpty() ) {
				throw new CertificateSigningException("Certificate signing response from CVM is missing certificates");
			}
			List<X509Certificate> certChain = new ArrayList<>();
			for (String c : certAdto.certificates) {
				// Each entry is passed to decodeCert as its UTF-8 bytes. List order is kept, so
				// the first entry becomes the stored certificate.
				certChain.add(CertificateUtil.decodeCert(c.getBytes(StandardCharsets.UTF_8)));
			}
			return saveCertificateChain(type, certChain);
		} catch (InterruptedException | TransportException | GeneralSecurityException e) {
			LOG.error(e, "Failed issuing certificate via CVM");
			throw new CertificateSigningException("Failed to issue certificate from CVM", e);
		}
	}
	
	private StoredCertificateChain saveCertificateChain(StoredCertificateType type, List<X509Certificate> certChain) throws GeneralSecurityException {
		// Only the first certificate of the chain is stored as the entity. The whole list,
		// including that first entry, goes to the chain importer.
		StoredCertificate sc = new StoredCertificate(type, null, certChain.get(0), null, null);
		// Synchronizing on this handler means saves made through the same instance never overlap.
		// Other instances and other writers are not covered by this lock.
		synchronized (this) {
			try (PssHibernateThreadContext ctxt = databaseProvider.getContext()) {
				ctxt.db.certificates.save(sc);
				chainImporter.importChain(ctxt, sc, certChain);
				// Commit runs only if save and importChain both return without throwing. The
				// try-with-resources block closes the context on every path.
				ctxt.commit();
			}
		}
		return StoredCertificateChain.from(sc);
	}

}
