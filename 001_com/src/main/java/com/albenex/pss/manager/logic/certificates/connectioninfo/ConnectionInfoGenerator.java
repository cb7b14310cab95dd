/*
 * Builds signed connection info for a URL. It first checks with the VMA certificate logic, then
 * maps the server trust roots to trust-anchor objects and signs the result in place. Signing
 * decodes the live signing chain and decrypts the leaf's private key. It then packs the key and
 * the chain into a JWK for JwsUtil. Decode, decrypt and JWK failures all surface as
 * ConnectionInfoGenerationException.
 */
package com.albenex.pss.manager.logic.certificates.connectioninfo;

import com.albenex.pss.manager.logic.certificates.CertificateLogic;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;
import com.albenex.pss.manager.logic.certificates.common.StoredCertificateUtil;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.webserver.api.dto.X509TrustAnchorAdto;
import com.albenex.pss.util.jose.JwsUtil;
import com.google.gson.Gson;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import org.jose4j.jwk.PublicJsonWebKey;
import org.jose4j.lang.JoseException;

public class ConnectionInfoGenerator {

	private static final Gson GSON = MetadataGsonBuilder.createSimpleGson();

	private final CertificateLogic certificateLogic;

	public ConnectionInfoGenerator(CertificateLogic certificateLogic) {
		this.certificateLogic = certificateLogic;
	}

	// Returns null if the connection info can't be signed right now.
	public ConnectionInfo generate(String url) throws ConnectionInfoGenerationException {
		// Checked before any lookup, so nothing is decoded or decrypted when signing isn't
		// possible.
		if (!certificateLogic.vmaCertLogic().canSignConnectionInfoRightNow()) {
			return null;
		}
		// Stream.toList gives an unmodifiable list, in the order the trust roots were returned.
		List<X509TrustAnchorAdto> trustRoots = getServerTrustRoots()
				.stream()
				.map(certificateLogic::mkTrustAnchorAdto)
				.toList();
		var connectionInfo = new ConnectionInfo(url, trustRoots);
		signConnectionInfo(connectionInfo);
		return connectionInfo;
	}

	private List<StoredCertificate> getServerTrustRoots() {
		return certificateLogic.vmaCertLogic().getServerTrustRoots();
	}

	/**
	 * Sign {@code connectionInfo} in-place, using the live signing certificate chain.
	 */
	private void signConnectionInfo(ConnectionInfo connectionInfo) throws ConnectionInfoGenerationException {
		// The private key comes from this chain's leaf record, while makeJwsSigningKey takes the
		// public key from the first decoded certificate. Both must belong to the same key pair.
		StoredCertificateChain signingCert = certificateLogic.vmaCertLogic().findLiveSigningCert();
		List<X509Certificate> x509Chain;
		try {
			x509Chain = StoredCertificateUtil.convertStoredCertificateChainToX509(signingCert);
		} catch (GeneralSecurityException e) {
			throw new ConnectionInfoGenerationException("Failed to decode signing certificate chain", e);
		}
		var signingKey = getVmaSigningKey(signingCert.getLeafCert());
		var jwsSigningKey = makeJwsSigningKey(x509Chain, signingKey);
		// The payload is connectionInfo's JSON taken just before signing, so it holds the url and
		// trust roots set above.
		JwsUtil.sign(GSON.toJson(connectionInfo), List.of(jwsSigningKey), connectionInfo);
	}

	private PrivateKey getVmaSigningKey(StoredCertificate signingCert) throws ConnectionInfoGenerationException {
		KeyEncryptor encryptor = certificateLogic.getEncryptor();
		// All four checked failure types become one exception that keeps the cause. The
		// IllegalArgumentException for a record without a private key is not caught here.
		try {
			return StoredCertificateUtil.getPrivateKeyFromStoredCertificate(encryptor, signingCert);
		} catch (KeyInvalidException | ScrambleKeyMissingException | GeneralSecurityException
				| DecryptionFailureException e) {
			throw new ConnectionInfoGenerationException("Failed to decrypt signing key", e);
		}
	}

	// Builds a JWK from the leaf certificate's public key, carrying the private key and the certificate chain.
	private PublicJsonWebKey makeJwsSigningKey(List<X509Certificate> x509Chain, PrivateKey signingKey) throws ConnectionInfoGenerationException {
		try {
			var jwsSigningKey = PublicJsonWebKey.Factory.newPublicJwk(x509Chain.get(0).getPublicKey());
			jwsSigningKey.setPrivateKey(signingKey);
			jwsSigningKey.setCertificateChain(x509Chain);
			return jwsSigningKey;
		} catch (JoseException e) {
			throw new ConnectionInfoGenerationException("Failed to create JWS signing key", e);
		}
	}
}
