/*
 * Collects the trust anchors at which a client chain may end: the stored VMA root certificate, if
 * present and decodable, plus the client trust roots held by the certificate logic. A new set is
 * built on each call.
 */
package com.albenex.pss.manager.webserver.auth.clientcertificate;

import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.util.Log;

import java.security.GeneralSecurityException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

public class ClientTrustRootProvider {

	private static final Log LOG = Log.makeLog();

	// Fields

	private final Logic logic;

	// Constructors

	public ClientTrustRootProvider(Logic logic) {
		this.logic = logic;
	}

	// Public methods

	public Set<TrustAnchor> getTrustRootsForChain() throws GeneralSecurityException {
		HashSet<TrustAnchor> trustRootsForChain = new HashSet<TrustAnchor>();

		// Add VMA root
		X509Certificate vmaRoot = getVmaRoot();
		if (vmaRoot != null) {
			// No name constraints are attached to this anchor.
			trustRootsForChain.add(new TrustAnchor(vmaRoot, null));
		}

		// Add client trust anchors
		Set<TrustAnchor> clientTrustAnchors = logic.certificateLogic().vmaCertLogic().getClientTrustRoots();
		trustRootsForChain.addAll(clientTrustAnchors);

		return trustRootsForChain;
	}

	// Private methods

	private X509Certificate getVmaRoot() {
		try {
			// A missing stored root is not an error; the chain is then checked against the client
			// trust roots alone.
			StoredCertificate vmaRoot = logic.certificateLogic().vmaCertLogic().getVmaRootStoredCertificate();
			if (vmaRoot == null) {
				return null;
			}
			return CertificateUtil.decodeCert(vmaRoot.getCertificate());
		} catch (GeneralSecurityException e) {
			// A root that fails to decode is logged and left out rather than failing the whole
			// lookup.
			LOG.error("Failed to get VMA root certificate", e);
		}
		return null;
	}
}
