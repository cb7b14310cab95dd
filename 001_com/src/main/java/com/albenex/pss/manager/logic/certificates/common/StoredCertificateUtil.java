/*
 * Static helpers that turn stored certificate records into Java security objects. One decrypts and
 * decodes a record's private key. The other decodes every certificate of a stored chain, keeping
 * the chain's order.
 */
package com.albenex.pss.manager.logic.certificates.common;

import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.KeyEncryptor;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.certificates.StoredCertificateChain;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredPrivateKey;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class StoredCertificateUtil {

	/**
	 * A record without a private key causes an unchecked IllegalArgumentException. Otherwise the
	 * scrambled bytes are first decrypted by encryptor, then decoded using the algorithm stored
	 * with the key.
	 */
	public static PrivateKey getPrivateKeyFromStoredCertificate(KeyEncryptor encryptor, StoredCertificate certificate) throws KeyInvalidException, ScrambleKeyMissingException, DecryptionFailureException, GeneralSecurityException { 
		if (certificate.getPrivateKey() == null) {
			throw new IllegalArgumentException("Invalid attempt to decode private key from stored certificate without an associated private key");
		}
		StoredPrivateKey storedKey = certificate.getPrivateKey();
		return CertificateUtil.decodePrivateKey(encryptor.decryptBytes(storedKey.getScrambledPrivateKey()), storedKey.getPrivateKeyAlgorithm());
	}

	public static List<X509Certificate> convertStoredCertificateChainToX509(StoredCertificateChain chain) throws GeneralSecurityException {
		var result = new ArrayList<X509Certificate>();
		// The first certificate that fails to decode aborts the loop and its exception propagates,
		// so no partial list is returned. An empty chain gives an empty list.
		for (StoredCertificate storedCert : chain.certs) {
			result.add(CertificateUtil.decodeCert(storedCert.getCertificate()));
		}
		return result;
	}
}
