/*
 * Opens keystore bytes with a passphrase, picks an alias and turns the certificate under it into
 * an SSLDetailAdto holding subject, issuer and validity dates; it also lists the protocols and
 * cipher suites a started Jetty server SSL context offers, and builds an audit text comparing an
 * old and a new certificate. loadCertificate and unlockCertificate both go through getAlias, which
 * checks the passphrase charset, opens the keystore through VdsKeyStore and chooses the alias.
 * Checked failures on these certificate paths are logged and returned as null rather than thrown;
 * getSslInfo instead wraps its failure in an IOException.
 */
package com.albenex.pss.manager.util;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.model.vds.VdsCertificate;
import com.albenex.pss.manager.model.vds.VdsKeyStore;
import com.albenex.pss.manager.webserver.api.dto.SSLDetailAdto;
import com.albenex.pss.manager.webserver.api.dto.SSLEntityAdto;
import com.albenex.pss.util.ArrayUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLEngine;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class SSLUtil {

	private static final Log LOG = Log.makeLog();


	private SSLUtil() {
	}

	/**
	 * Copies the supported and enabled protocol and cipher-suite lists from one engine, so callers
	 * can see which of the available ones are switched on.
	 */
	public static class SslInfo {

		public String[] availableProtocols;
		public String[] enabledProtocols;
		public String[] availableCiphers;
		public String[] enabledCiphers;

		public SslInfo(SSLEngine engine) {
			availableProtocols = engine.getSupportedProtocols();
			enabledProtocols = engine.getEnabledProtocols();
			availableCiphers = engine.getSupportedCipherSuites();
			enabledCiphers = engine.getEnabledCipherSuites();
		}
	}

	public static SslInfo getSslInfo() throws IOException {
		SslContextFactory sslContextFactory = new SslContextFactory.Server();
		try {
			// need to start the SslInfo context factory to get some of these details
			sslContextFactory.start();
			SSLEngine engine = sslContextFactory.newSSLEngine();
			return new SslInfo(engine);
		} catch (Exception e) {
			LOG.error(e, "Failed to start SslContextFactory");
			throw new IOException(e);
		} finally {
			try {
				// Stopped in finally so the factory is released even when creating the engine
				// fails; a stop failure is only logged so it cannot replace the result or the
				// original exception.
				sslContextFactory.stop();
			} catch (Exception e) {
				LOG.error(e, "Failed to stop SslContextFactory");
			}
		}
	}

	public static SSLDetailAdto loadCertificate(byte[] bytes, char[] passphrase) {
		return loadCertificate(bytes, passphrase, false);
	}

	public static SSLDetailAdto loadCertificate(byte[] bytes, char[] passphrase, boolean allowCertAlias) {
		String alias = getAlias(bytes, passphrase, allowCertAlias);
		if (alias == null) {
			return null;
		}
		// The keystore is opened a second time here; getAlias has already checked that it opens
		// and found the alias in it.
		return getCertificateDetails(alias, createKeyStore(bytes, passphrase));
	}

	public static SSLDetailAdto getCertificateDetails(VdsCertificate cert) {
		if (cert == null) {
			return null;
		}
		// The stored passphrase bytes are decoded as ISO-8859-1, the same charset
		// unlockCertificate used to encode them.
		KeyStore keyStore = createKeyStore(cert.getCertificate(), ArrayUtil.toCharArray(cert.getPassphrase(), StandardCharsets.ISO_8859_1));
		return getCertificateDetails(cert.getAlias(), keyStore);
	}

	public static VdsCertificate unlockCertificate(byte[] bytes, char[] passphrase) {
		return unlockCertificate(bytes, passphrase, false);
	}

	public static VdsCertificate unlockCertificate(byte[] bytes, char[] passphrase, boolean allowCertAlias) {
		String alias = getAlias(bytes, passphrase, allowCertAlias);
		if (alias == null) {
			return null;
		}
		// Encoding as ISO-8859-1 loses nothing because getAlias has already rejected passphrases
		// with characters outside that set.
		VdsCertificate vdsCertificate = new VdsCertificate(bytes, ArrayUtil.toByteArray(passphrase, StandardCharsets.ISO_8859_1), "");
		vdsCertificate.setAlias(alias);
		return vdsCertificate;
	}

	private static String getAlias(byte[] bytes, char[] passphrase, boolean allowCertAlias) {
		// Rejects passphrases that cannot be stored as ISO-8859-1 bytes, which is how
		// VdsCertificate keeps them.
		if (!StringUtil.isISO8859(new String(passphrase))) {
			return null;
		}
		KeyStore keyStore = createKeyStore(bytes, passphrase);
		if (keyStore == null) {
			return null;
		}
		try {
			String alias = CertificateUtil.findKeyAlias(keyStore);
			// A key entry's alias is preferred; a certificate-only alias is accepted just when the
			// caller allows it, otherwise a keystore with no key entry gives null.
			if (alias == null && allowCertAlias) {
				alias = CertificateUtil.findCertAlias(keyStore);
			}
			return alias;
		} catch (KeyStoreException e) {
			LOG.error("Problem while finding certificate alias", e);
		}
		return null;
	}

	private static SSLDetailAdto getCertificateDetails(String alias, KeyStore keyStore) {
		try {
			X509Certificate certificate = getX509Certificate(alias, keyStore);
			// Null when the alias has no certificate in the keystore.
			if (certificate == null) {
				return null;
			}
			return getCertificateDetails(certificate);
		} catch (KeyStoreException e) {
			LOG.error(e, "error unlocking certificate");
		}
		return null;
	}

	public static SSLDetailAdto getCertificateDetails(X509Certificate certificate) {
		SSLDetailAdto adto = new SSLDetailAdto();
		try {
			// JcaX509CertificateHolder exposes subject and issuer as BouncyCastle X500Name values,
			// from which single attributes are read by their BCStyle identifiers.
			X500Name subjectContainer = new JcaX509CertificateHolder(certificate).getSubject();
			SSLEntityAdto subject = x500nameToAdto(subjectContainer);
			X500Name issuerContainer = new JcaX509CertificateHolder(certificate).getIssuer();
			SSLEntityAdto issuer = x500nameToAdto(issuerContainer);
			adto.validFrom = certificate.getNotBefore();
			adto.validTo = certificate.getNotAfter();
			adto.subject = subject;
			adto.issuer = issuer;
			return adto;
		} catch (CertificateEncodingException e) {
			LOG.error(e, "invalid certificate encoding");
		}
		return null;
	}

	public static SSLEntityAdto x500nameToAdto(X500Name x500name) {
		SSLEntityAdto issuer = new SSLEntityAdto();
		issuer.email = CertificateUtil.getX500NameIetfFormattedString(x500name, BCStyle.EmailAddress);
		issuer.uid = CertificateUtil.getX500NameIetfFormattedString(x500name, BCStyle.UID);
		issuer.commonName = CertificateUtil.getX500NameIetfFormattedString(x500name, BCStyle.CN);
		issuer.orgUnit = CertificateUtil.getX500NameIetfFormattedString(x500name, BCStyle.OU);
		issuer.org = CertificateUtil.getX500NameIetfFormattedString(x500name, BCStyle.O);
		issuer.locality = CertificateUtil.getX500NameIetfFormattedString(x500name, BCStyle.L);
		issuer.state = CertificateUtil.getX500NameIetfFormattedString(x500name, BCStyle.ST);
		issuer.country = CertificateUtil.getX500NameIetfFormattedString(x500name, BCStyle.C);
		return issuer;
	}

	private static X509Certificate getX509Certificate(String alias, KeyStore keyStore) throws KeyStoreException {
		return ((X509Certificate) keyStore.getCertificate(alias));
	}

	private static KeyStore createKeyStore(byte[] bytes, char[] passphrase) {
		KeyStore keyStore = null;
		try {
			keyStore = VdsKeyStore.createKeyStore(bytes, passphrase);
		} catch (IOException e) {
			// Every checked failure here is logged and leaves keyStore null, which getAlias turns
			// into a null alias; an IOException is logged at info level with no passphrase and as
			// an error with one.
			if (passphrase == null || passphrase.length == 0) {
				LOG.info("IOException loading keystore - passphrase required? " + e.getMessage());
			} else {
				LOG.error("IOException loading keystore - incorrect passphrase? " + e.getMessage());
			}
		} catch (KeyStoreException e) {
			LOG.error("PKCS#12 format not supported: %s", e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			LOG.error(e, "Unknown algorithm used to check keystore integrity: %s", e.getMessage());
		} catch (CertificateException e) {
			LOG.error(e, "Unable to load all certificates: %s", e.getMessage());
		}
		return keyStore;
	}

	/**
	 * Example: with no previous certificate the text is "DN= <subject>, expiry= <date>"; with the
	 * same subject it becomes "DN= <subject>, new expiry= <new>, old expiry= <old>"; with a
	 * different subject it starts "new DN= <new subject>, old DN= <old subject>, ". newX509 must
	 * not be null.
	 */
	public static String createAuditMessageFromCertificateUpdates(UiBundle.Accessor uiBundle, X509Certificate previousX509, X509Certificate newX509) {
		StringBuilder stringBuilder = new StringBuilder();
		boolean changedDn = false;

		if (previousX509 != null && !ObjectUtil.areEqual(newX509.getSubjectX500Principal(), previousX509.getSubjectX500Principal())) {
			stringBuilder.append("new ");
			changedDn = true;
		}
		stringBuilder.append("DN= ").append(newX509.getSubjectX500Principal());
		if (changedDn) {
			stringBuilder.append(", old DN= ").append(previousX509.getSubjectX500Principal());
		}
		stringBuilder.append(", ");

		if (previousX509 != null) {
			stringBuilder.append("new ");
		}
		stringBuilder.append("expiry= ").append(uiBundle.formatLongDateTimeSecs(newX509.getNotAfter()));
		if (previousX509 != null) {
			stringBuilder.append(", old expiry= ").append(uiBundle.formatLongDateTimeSecs(previousX509.getNotAfter()));
		}

		return stringBuilder.toString();
	}
}
