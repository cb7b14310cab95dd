/*
 * Builds, signs, encodes and parses the X.509 material the manager works with: elliptic-curve key
 * pairs, certificates, CRLs, CSRs, PEM text and PKCS12 stores. Every certificate factory method
 * funnels into createCertificate, which draws a serial from the shared previousSerial counter and
 * picks the signature algorithm through getSignatureAlgorithmForKey from the issuer key's
 * algorithm. CRL and CSR builders use that same mapping, and the PEM writers and readers convert
 * between these objects and text. The X500Name helpers move distinguished names to and from the
 * API's VmCertificateDistinguishedNameAdto. All state is static, so callers need no instance and
 * no particular call order.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.util.SecurityUtil;
import com.albenex.pss.manager.webserver.api.dto.VmCertificateDistinguishedNameAdto;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.codec.binary.Hex;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;

public class CertificateUtil {

	/**
	 * Used by createKeyPair only; CRL, certificate and CSR signing instead follow the algorithm of
	 * the key they are given.
	 */
	private static final String KEY_ALGORITHM = "EC";
	/**
	 * Bouncy Castle provider name, used for key generation, PKCS8 key parsing, CRL signing and
	 * conversion of built certificates and CRLs to JCA objects.
	 */
	private static final String PROVIDER = "BC";

	static {
		// Runs once when the class is initialised, so it has happened before any static method
		// here executes.
		SecurityUtil.setupProviders();
	}

	/**
	 * Last serial handed out by getNextSerial; it starts at 0 and is shared by every thread that
	 * creates certificates in this process.
	 */
	private static final AtomicLong previousSerial = new AtomicLong();

	public static KeyPair createKeyPair()
			throws GeneralSecurityException {
		// A fresh SecureRandom per call seeds the generator for the named P-256 curve given by
		// prime256v1.
		SecureRandom random = new SecureRandom();
		ECGenParameterSpec ecGenSpec = new ECGenParameterSpec("prime256v1");
		
		KeyPairGenerator keypairGen = KeyPairGenerator.getInstance(KEY_ALGORITHM, PROVIDER);
		keypairGen.initialize(ecGenSpec, random);
		return keypairGen.generateKeyPair();
	}

	/**
	 * Self signed CA cert; the subject is also the issuer.
	 * The purpose is ignored, the cert allows both server and client auth.
	 */
	public static X509Certificate createSelfSignedCaCertificate(X500Name subject, KeyPurposeId purpose,
			KeyPair keyPair, Instant startDate, Instant endDate)
			throws GeneralSecurityException {
		// Passing null as the purpose is what makes createCertificate mark the certificate as a CA
		// and grant both server and client auth.
		return createCertificate(subject, null, null, keyPair.getPublic(), subject, keyPair.getPrivate(), startDate, endDate, null);
	}

	/**
	 * Self signed cert; the subject is also the issuer.
	 * A null purpose makes it a CA cert allowing both server and client auth.
	 */
	public static X509Certificate createSelfSignedCaCertificate(X500Name subject, KeyPurposeId purpose, DERSequence subjectAlternativeNames,
			KeyPair keyPair, Instant startDate, Instant endDate)
			throws GeneralSecurityException {
		// Unlike the overload above, the purpose is forwarded, so a non-null purpose yields an
		// end-entity certificate signed by its own key.
		return createCertificate(subject, purpose, subjectAlternativeNames, keyPair.getPublic(), subject, keyPair.getPrivate(), startDate, endDate, null);
	}

	/**
	 * Intermediate CA cert signed by the given issuer.
	 * The purpose is ignored, the cert allows both server and client auth.
	 */
	public static X509Certificate createIntermediateCertificate(X500Name subject, KeyPurposeId purpose,
			PublicKey subjectPublicKey, X500Name issuer, PrivateKey issuerPrivateKey,
			Instant startDate, Instant endDate)
			throws GeneralSecurityException {
		// Null purpose again selects the CA branch in createCertificate, so the result can sign
		// further certificates.
		return createCertificate(subject, null, null, subjectPublicKey, issuer, issuerPrivateKey, startDate, endDate, null);
	}

	public static X509Certificate createSigningCertificate(X500Name subject, PublicKey subjectPublicKey,
			X500Name issuer, PrivateKey issuerPrivateKey, Instant startDate, Instant endDate)
			throws GeneralSecurityException {
		// A non-null purpose makes createCertificate set BasicConstraints to non-CA with the code
		// signing usage only.
		return createCertificate(subject, KeyPurposeId.id_kp_codeSigning, null, subjectPublicKey, issuer, issuerPrivateKey, startDate, endDate, null);
	}

	public static X509Certificate createServerCertificate(X500Name subject, DERSequence subjectAlternativeNames, PublicKey subjectPublicKey,
			X500Name issuer, PrivateKey issuerPrivateKey,
			Instant startDate, Instant endDate)
			throws GeneralSecurityException {
		// The SAN sequence, typically built with mkSan, is what clients match against the host
		// name; no CRL distribution point is added.
		return createCertificate(subject, KeyPurposeId.id_kp_serverAuth, subjectAlternativeNames, subjectPublicKey, issuer, issuerPrivateKey, startDate, endDate, null);
	}

	public static X509Certificate createClientCertificate(X500Name subject, PublicKey subjectPublicKey, X500Name issuer,
	        PrivateKey issuerPrivateKey, Instant startDate, Instant endDate)
	        throws GeneralSecurityException {
		return createCertificate(subject, KeyPurposeId.id_kp_clientAuth, null, subjectPublicKey, issuer, issuerPrivateKey, startDate, endDate, null);
	}

	public static X509Certificate createClientCertificate(X500Name subject, DERSequence subjectAlternativeNames, PublicKey subjectPublicKey, X500Name issuer,
	        PrivateKey issuerPrivateKey, Instant startDate, Instant endDate, String[] crlUri)
	        throws GeneralSecurityException {
		// Only this factory passes CRL URIs, which createCertificate turns into a
		// cRLDistributionPoints extension through createDistributionPointExtension.
		return createCertificate(subject, KeyPurposeId.id_kp_clientAuth, subjectAlternativeNames, subjectPublicKey, issuer, issuerPrivateKey, startDate, endDate, crlUri);
	}

	public static X509CRL createEmptyCrl(PrivateKey caPrivateKey, X509Certificate caCert, 
	        DERSequence subjectAlternativeNames, Instant startDate, Instant endDate) throws OperatorCreationException, InvalidKeyException, CertificateEncodingException, CRLException, CertIOException, NoSuchAlgorithmException {
                
		// Create a new CRL builder and set the issuer and next update date
		X509v2CRLBuilder crlGen = new JcaX509v2CRLBuilder(caCert.getSubjectX500Principal(), Date.from(startDate));
		// The nextUpdate field tells relying parties when to fetch a fresh list; thisUpdate was
		// set from startDate in the constructor above.
		crlGen.setNextUpdate(Date.from(endDate));

		if (subjectAlternativeNames != null) {
			// Added as a non-critical CRL extension only when a sequence is supplied.
			crlGen.addExtension(Extension.subjectAlternativeName, false, subjectAlternativeNames);
		}
		
		// Identify the CA key that signs the CRL
		JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();
		// The identifier is derived from caCert, so caPrivateKey must be the key belonging to that
		// certificate for verifiers to link the two.
		crlGen.addExtension(Extension.authorityKeyIdentifier, false, extUtils.createAuthorityKeyIdentifier(caCert));

		// Sign the CRL using the CA private key
		String signatureAlgorithm = getSignatureAlgorithmForKey(caPrivateKey.getAlgorithm());
		ContentSigner signer = new JcaContentSignerBuilder(signatureAlgorithm).setProvider(PROVIDER).build(caPrivateKey);
		JcaX509CRLConverter converter = new JcaX509CRLConverter().setProvider(PROVIDER);
		// The built CRL holds no revocation entries; addRevocationToCRL adds them later by using
		// this CRL as its template.
		return converter.getCRL(crlGen.build(signer));
        
	}
	
	/**
	 * Produces a new signed CRL instead of changing the given one; callers must store and publish
	 * the returned object.
	 */
	public static X509CRL addRevocationToCRL(PrivateKey caKey, X509CRL crl, X509Certificate certToRevoke, Instant endDate) throws GeneralSecurityException, OperatorCreationException, IOException {
        // Create a new X509v2CRLBuilder based on the existing CRL
        X509v2CRLBuilder crlGen = new JcaX509v2CRLBuilder(crl);
        
        // Only nextUpdate is replaced; the issuer and earlier entries come from the template CRL.
        crlGen.setNextUpdate(Date.from(endDate));
        
        // Revoke the client cert
        ExtensionsGenerator extGen = new ExtensionsGenerator();        
        // Every entry added here carries the privilegeWithdrawn reason; no other reason code can
        // be chosen through this method.
        CRLReason crlReason = CRLReason.lookup(CRLReason.privilegeWithdrawn);
        extGen.addExtension(Extension.reasonCode, false, crlReason);

        // The entry is keyed by the certificate's serial number and dated with the current clock,
        // not with endDate.
        crlGen.addCRLEntry(certToRevoke.getSerialNumber(), new java.util.Date(), extGen.generate());
        
        // Sign the updated CRL using the CA private key
        String signatureAlgorithm = getSignatureAlgorithmForKey(caKey.getAlgorithm());
        // The caller must pass the same CA key that signed the template, otherwise the result will
        // not verify against the CA certificate.
        ContentSigner signer = new JcaContentSignerBuilder(signatureAlgorithm).setProvider(PROVIDER).build(caKey);
        JcaX509CRLConverter converter = new JcaX509CRLConverter().setProvider(PROVIDER);
        
        return converter.getCRL(crlGen.build(signer));
	}

	/**
	 * All URIs go into a single distribution point as alternative names, so a verifier may use any
	 * of them; for example two URIs give one point holding two URI general names.
	 */
	public static Extension createDistributionPointExtension(String[] crlUris) throws IOException {
		GeneralName[] generalNames = new GeneralName[crlUris.length];

		for (int i = 0; i < crlUris.length; i++) {
			// Each string is stored as a uniformResourceIdentifier general name.
			GeneralName generalName = new GeneralName(GeneralName.uniformResourceIdentifier, crlUris[i]);
	        generalNames[i] = generalName;
		}
		
		// Create a DistributionPointName object using the general names array
		DistributionPointName pointName = new DistributionPointName(new GeneralNames(generalNames));

		// Create a DistributionPoint object using the name
		DistributionPoint[] points = { new DistributionPoint(pointName, null, null) };

		// Wrap the distribution point in a CRL distribution points extension
		return new Extension(Extension.cRLDistributionPoints, false, new CRLDistPoint(points).getEncoded());
	}
    
	/**
	 * Wraps general names into the sequence form that the certificate factories and createEmptyCrl
	 * expect for the subjectAlternativeName extension.
	 */
	public static DERSequence mkSan(GeneralName... names) {
		return new DERSequence(names);
	}
    
    public static String createThumbprint(byte[] certificate) {
    	// Hashes the raw bytes passed in with the digest named by Digest.DigestType.SHA_1 and
    	// renders the result as upper-case hex, because the false argument turns off lower case.
    	return Hex.encodeHexString(createDigester(Digest.DigestType.SHA_1).digest(certificate), false);
    }

    /**
     * Turns the checked NoSuchAlgorithmException into an unchecked UnsupportedOperationException
     * so that callers such as createThumbprint need no throws clause.
     */
    static MessageDigest createDigester(Digest.DigestType digestType) {
        try {
            return MessageDigest.getInstance(digestType.getDefaultName());
        } catch (NoSuchAlgorithmException x) {
            throw new UnsupportedOperationException("DigestType not supported: " + digestType.getDefaultName());
        }
    }

    /**
     * Serials follow the certificate start time in epoch milliseconds but never repeat or go
     * backwards within one process, because the update runs atomically on the shared counter.
     */
    public static long getNextSerial(Instant startDate) {
		long serialNumberTime = startDate.toEpochMilli();
		// Worked case from a counter of 0: a start of 1000 ms returns 1000, the same start again
		// returns 1001, and a later call with start 900 returns 1002, since each result must
		// exceed the previous one.
		return previousSerial.updateAndGet(x -> serialNumberTime > x ? serialNumberTime : x + 1);
	}
    
	private static X509Certificate createCertificate(X500Name subject, KeyPurposeId purpose, DERSequence subjectAlternativeNames,
			PublicKey certPublicKey, X500Name issuer, PrivateKey issuerSigningKey,
			Instant startDate, Instant endDate, String[] crlUri)
			throws GeneralSecurityException {

		// Prepare cert builder
		long serial = getNextSerial(startDate);
		// The serial is always positive in practice because it is at least the epoch-millisecond
		// start or one more than a prior serial.
		BigInteger certSerialNumber = BigInteger.valueOf(serial);
		JcaX509v3CertificateBuilder certBuilder
				= new JcaX509v3CertificateBuilder(issuer, certSerialNumber, Date.from(startDate), Date.from(endDate), subject, certPublicKey);

		// Add basic extensions (only essential for our purposes)
		try {

			// These fields are common
			boolean isCa = purpose == null;
			// The null purpose doubles as the CA flag, and the extension is marked critical so
			// that verifiers cannot ignore it.
			BasicConstraints basicConstraints = new BasicConstraints(isCa);
			certBuilder.addExtension(Extension.basicConstraints, true, basicConstraints);

			// Example: createServerCertificate passes serverAuth, so this takes the else branch
			// and the certificate gets BasicConstraints false with serverAuth as its only extended
			// usage.
			if (purpose == null) {
				// CA cert, allowed for both server and client auth
				certBuilder.addExtension(Extension.extendedKeyUsage, false,
						new ExtendedKeyUsage(new KeyPurposeId[]{KeyPurposeId.id_kp_serverAuth, KeyPurposeId.id_kp_clientAuth}));
			} else {
				// A single usage is written, so a server certificate built here cannot be used for
				// client authentication.
				certBuilder.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(purpose));
			}
			
			if (subjectAlternativeNames != null) {
				// Non-critical, and added only when the caller supplied names.
				certBuilder.addExtension(Extension.subjectAlternativeName, false, subjectAlternativeNames);
			}
			
			if (crlUri != null) {
				// The extension comes pre-built, carrying its own OID and non-critical flag.
				certBuilder.addExtension(createDistributionPointExtension(crlUri));
			}
		} catch (CertIOException x) {
			// CertIOException extends IOException, so this catch must stay before the general
			// IOException one or it would never be reached.
			throw new GeneralSecurityException(x);
		} catch (IOException e) {
			// Reached only through createDistributionPointExtension, whose encoding failure is
			// rethrown unchecked rather than as a GeneralSecurityException.
			throw new RuntimeException(e);
		}

		try {
			// The issuer key decides the algorithm, so an RSA CA signs an EC subject key with
			// SHA256withRSA.
			String signatureAlgorithm = getSignatureAlgorithmForKey(issuerSigningKey.getAlgorithm());
			ContentSigner contentSigner
					= new JcaContentSignerBuilder(signatureAlgorithm).build(issuerSigningKey);
			// Conversion through the BC provider turns the built holder into a standard
			// X509Certificate object.
			return new JcaX509CertificateConverter().setProvider(PROVIDER)
					.getCertificate(certBuilder.build(contentSigner));
		} catch (OperatorCreationException x) {
			throw new GeneralSecurityException(x);
		}
	}

	public static X509Certificate decodeCert(byte[] certBytes)
			throws GeneralSecurityException {
		CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
		// The platform factory reads the encoded bytes; the cast assumes the input is an X.509
		// certificate, which the X.509 factory guarantees.
		return (X509Certificate) certFactory.generateCertificate(new ByteArrayInputStream(certBytes));
	}

	public static List<X509Certificate> decodeCerts(byte[] certBytes)
			throws GeneralSecurityException {
		CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
		// Reads every certificate in the stream, for example a concatenated chain; the list
		// returned by toList cannot be modified.
		return certFactory.generateCertificates(new ByteArrayInputStream(certBytes)).stream().map(c -> (X509Certificate) c).toList();
	}

	public static PrivateKey decodePrivateKey(byte[] keyBytes, String algorithm)
			throws GeneralSecurityException {
		// The algorithm string, for example EC, must match the key inside the PKCS8 bytes.
		KeyFactory kf = KeyFactory.getInstance(algorithm, PROVIDER);
		// Accepts the PKCS8 encoding that keyToPem writes and decodePem recovers.
		PKCS8EncodedKeySpec ks = new PKCS8EncodedKeySpec(keyBytes);
		return kf.generatePrivate(ks);
	}

	public static String certToPem(X509Certificate cert) {
		try {
			return certToPem(cert.getEncoded());
		} catch (CertificateEncodingException e) {
			// Rethrown as an Error, so callers see no checked exception for an encoding failure.
			throw new Error(e);
		}
	}

	public static String certToPem(byte[] cert) {
		StringWriter sw = new StringWriter();
		try (PemWriter pw = new PemWriter(sw)) {
			// The label becomes the BEGIN and END lines of the block; the writer base64-encodes
			// the bytes and is closed by try-with-resources, which flushes it into sw before it is
			// read below.
			pw.writeObject(new PemObject("CERTIFICATE", cert));
		} catch (IOException e) {
			throw new Error(e);
		}
		return sw.toString();
	}

	public static String crlToPem(byte[] crl) {
		StringWriter sw = new StringWriter();
		try (PemWriter pw = new PemWriter(sw)) {
			// Same layout as certToPem but with the CRL label, for the bytes of an encoded CRL.
			pw.writeObject(new PemObject("X509 CRL", crl));
		} catch (IOException e) {
			throw new Error(e);
		}
		return sw.toString();
	}

	public static String csrToPem(byte[] csr) {
		StringWriter sw = new StringWriter();
		try (PemWriter pw = new PemWriter(sw)) {
			// Same layout with the certificate request label, which decodeCsr can read back.
			pw.writeObject(new PemObject("CERTIFICATE REQUEST", csr));
		} catch (IOException e) {
			throw new Error(e);
		}
		return sw.toString();
	}	

	public static String keyToPem(PrivateKey key) {
		// Relies on getEncoded giving the PKCS8 form, which matches the unencrypted PRIVATE KEY
		// label written below.
		return keyToPem(key.getEncoded());
	}

	public static String keyToPem(byte[] key) {
		StringWriter sw = new StringWriter();
		try (PemWriter pw = new PemWriter(sw)) {
			// Writes the key unencrypted; anyone holding the resulting text holds the key.
			pw.writeObject(new PemObject("PRIVATE KEY", key));
		} catch (IOException e) {
			throw new Error(e);
		}
		return sw.toString();
	}

	/**
	 * Returns null if there is no PEM object or a problem parsing it.
	 */
	public static byte[] decodePem(String pem) {
		// Only the first PEM block is read; any following blocks are ignored, so chains need
		// decodePemList.
		try (PemReader pr = new PemReader(new StringReader(pem))) {
			PemObject po = pr.readPemObject();
			// Text without a BEGIN line yields no object and therefore null.
			return po == null ? null : po.getContent();
		} catch (IOException x) {
			return null;
		}
	}

	/**
	 * Returns the objects read so far if there is a problem parsing.
	 */
	public static List<byte[]> decodePemList(String pem) {
		// Blocks are kept in the order they appear in the text.
		List<byte[]> results = new ArrayList<>();
		try (PemReader pr = new PemReader(new StringReader(pem))) {
			while (true) {
				PemObject po = pr.readPemObject();
				// A null object means the end of the text was reached, which ends the loop
				// normally.
				if (po == null) {
					break;
				}
				results.add(po.getContent());
			}
		} catch (IOException x) {
			// Keep what was read before the error
		}
		// Empty text gives an empty list, never null.
		return results;
	}

	public static X509Certificate parseCaCertificate(String caCertificate)
			throws GeneralSecurityException {
		// Takes the first PEM block of the text and decodes it as one certificate; further blocks
		// are ignored.
		return decodeCert(decodePem(caCertificate));
	}

	public static PKCS10CertificationRequest decodeCsr(final String pemCsr) throws IOException {
		try (StringReader stringReader = new StringReader(pemCsr);
				PemReader pemReader = new PemReader(stringReader)) {

			// Only the first PEM block is used, whatever its label.
			PemObject pemObject = pemReader.readPemObject();
			if (pemObject == null) {
				// The whole input is copied into the exception message, so callers logging it will
				// log the submitted CSR text.
				throw new IOException("Failed to parse PEM CSR from input: " + pemCsr);
			}

			// The request's signature is not checked here; callers needing that must verify it
			// themselves.
			return new PKCS10CertificationRequest(pemObject.getContent());
		}
	}

	public static String getX500NameString(X500Name name, ASN1ObjectIdentifier field) {
		ASN1Encodable asn1 = getX500NameASN1(name, field);
		// Returns the ASN.1 value's own string form with no escaping, and an empty string when the
		// attribute is absent.
		return asn1 == null ? "" : asn1.toString();
	}

	public static String getX500NameIetfFormattedString(X500Name name, ASN1ObjectIdentifier field) {
		ASN1Encodable asn1 = getX500NameASN1(name, field);
		// IETF formatting escapes special characters, so an organisation value Acme, Inc comes
		// back as Acme\, Inc.
		return asn1 == null ? "" : IETFUtils.valueToString(asn1);
	}

	/**
	 * Only the first RDN carrying the attribute and the first value inside it are used; repeated
	 * OU entries, for example, yield just the first.
	 */
	private static ASN1Encodable getX500NameASN1(X500Name name, ASN1ObjectIdentifier field) {
		RDN[] entries = name.getRDNs(field);
		if (entries == null || entries.length == 0) {
			return null;
		}
		AttributeTypeAndValue first = entries[0].getFirst();
		if (first == null) {
			return null;
		}
		return first.getValue();
	}

	public static Extensions getExtensionsFromCsr(PKCS10CertificationRequest csr) throws GeneralSecurityException {
		// Looks for the PKCS9 extension request attribute, which is where createCsr stores
		// requested extensions.
		Attribute[] attributes = csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest);

		if (attributes.length == 0) {
			// A CSR without requested extensions gives null, not an empty Extensions object.
			return null;
		}

		Attribute attribute = attributes[0];
		ASN1Set attributeValues = attribute.getAttrValues();
		// Only the first value of the first matching attribute is read.
		ASN1Encodable value = attributeValues.getObjectAt(0);

		try {
			return Extensions.getInstance(value);
		} catch (IllegalArgumentException x) {
			// Malformed extension data surfaces as a checked security error instead of an
			// IllegalArgumentException.
			throw new GeneralSecurityException(x);
		}
	}

	/**
	 * Lets callers tell apart input that is not a PKCS12 file at all from a structurally plausible
	 * file that could not be opened.
	 */
	public static class DecodeP12Exception extends GeneralSecurityException {

		private static final long serialVersionUID = 1859227662558184793L;
		/**
		 * False when the first-byte check rejected the data, true when loading failed after that
		 * check.
		 */
		private final boolean validP12;

		public DecodeP12Exception(String message, boolean validP12) {
			super(message);
			this.validP12 = validP12;
		}

		public DecodeP12Exception(String message, Throwable cause, boolean validP12) {
			super(message, cause);
			this.validP12 = validP12;
		}

		public boolean isValidP12() {
			return validP12;
		}

	}

	/**
	 * Decodes a PKCS12 file that must contain exactly one key, returning the key
	 * and its certificate chain.
	 */
	public static CertificateChainWithKey decodeP12(byte[] bytes, char[] password)
			throws GeneralSecurityException {

		// Easy check for valid P12 (it's an ASN1 thing)
		if (bytes[0] != 0x30) {
			// 0x30 is the DER tag of an ASN.1 SEQUENCE, which a PKCS12 file starts with; anything
			// else is rejected before the keystore is touched.
			throw new DecodeP12Exception("File is not a valid P12 file", false);
		}

		// The BC provider is requested by its literal name, matching PROVIDER.
		KeyStore p12 = KeyStore.getInstance("PKCS12", "BC");
		try {
			// The password is used both to check integrity here and to unwrap the key below.
			p12.load(new ByteArrayInputStream(bytes), password);
		} catch (IOException x) {
			// Invalid password
			throw new DecodeP12Exception("Incorrect password for PKCS12 file", x, true);
		}

		// Files with no key or with several keys are both rejected, because findKeyAlias returns
		// null in either case.
		String alias = findKeyAlias(p12);
		if (alias == null) {
			throw new GeneralSecurityException("PKCS12 file must have exactly one key");
		}

		// The same password protects the store and the key entry; a differing key password would
		// fail here.
		PrivateKey key = (PrivateKey) p12.getKey(alias, password);
		// The chain comes back with the key's own certificate first, followed by any issuing
		// certificates in the file.
		Certificate[] certificateChain = p12.getCertificateChain(alias);

		CertificateChainWithKey certificateChainWithKey = new CertificateChainWithKey();
		certificateChainWithKey.privateKey = key;
		certificateChainWithKey.certificates = new ArrayList<>();

		// A key with no stored chain yields an empty certificate list rather than null.
		if (certificateChain != null) {
			for (Certificate cert : certificateChain) {
				certificateChainWithKey.certificates.add((X509Certificate) cert);
			}
		}

		return certificateChainWithKey;
	}

	/**
	 * Returns the alias of the only key entry, or null if there is none or more than one.
	 */
	public static String findKeyAlias(KeyStore keyStore) throws KeyStoreException {
		// Example: aliases a as a key, b as a certificate and c as a key return null as soon as c
		// is seen, without reading further aliases.
		String keyAlias = null;
		for (Enumeration<String> it = keyStore.aliases(); it.hasMoreElements();) {
			String alias = it.nextElement();
			if (keyStore.isKeyEntry(alias)) {
				if (keyAlias != null) {
					return null;
				}
				keyAlias = alias;
			}
		}
		return keyAlias;
	}

	/**
	 * Returns the alias of the only certificate entry, or null if there is none or more than one.
	 */
	public static String findCertAlias(KeyStore keyStore) throws KeyStoreException {
		// Trusted certificate entries count here; certificates that only belong to a key entry's
		// chain do not, because isCertificateEntry is false for key entries.
		String certAlias = null;
		for (Enumeration<String> it = keyStore.aliases(); it.hasMoreElements();) {
			String alias = it.nextElement();
			if (keyStore.isCertificateEntry(alias)) {
				if (certAlias != null) {
					return null;
				}
				certAlias = alias;
			}
		}
		return certAlias;
	}

	public static VmCertificateDistinguishedNameAdto convertX500NameToSubjectAdto(X500Name name) {
		VmCertificateDistinguishedNameAdto subject = new VmCertificateDistinguishedNameAdto();
		// The raw field keeps the whole name, including attributes that have no dedicated field.
		subject.raw = name.toString();
		// Absent attributes arrive from getX500NameIetfFormattedString as empty strings before
		// being passed through StringUtil.trimToNull.
		subject.commonName = StringUtil.trimToNull(getX500NameIetfFormattedString(name, BCStyle.CN));
		subject.org = StringUtil.trimToNull(getX500NameIetfFormattedString(name, BCStyle.O));
		subject.orgUnit = StringUtil.trimToNull(getX500NameIetfFormattedString(name, BCStyle.OU));
		subject.email = StringUtil.trimToNull(getX500NameIetfFormattedString(name, BCStyle.E));
		subject.locality = StringUtil.trimToNull(getX500NameIetfFormattedString(name, BCStyle.L));
		subject.state = StringUtil.trimToNull(getX500NameIetfFormattedString(name, BCStyle.ST));
		subject.country = StringUtil.trimToNull(getX500NameIetfFormattedString(name, BCStyle.C));
		return subject;
	}

	public static X500Name convertSubjectAdtoToX500Name(VmCertificateDistinguishedNameAdto subject) {
		// Null fields are skipped, and the rest are added in a fixed order of CN, O, OU, E, L, ST,
		// C, whatever order the source name had.
		X500NameBuilder builder = new X500NameBuilder();
		if (subject.commonName != null) {
			builder.addRDN(BCStyle.CN, subject.commonName);
		}
		if (subject.org != null) {
			builder.addRDN(BCStyle.O, subject.org);
		}
		if (subject.orgUnit != null) {
			builder.addRDN(BCStyle.OU, subject.orgUnit);
		}
		if (subject.email != null) {
			builder.addRDN(BCStyle.E, subject.email);
		}
		if (subject.locality != null) {
			builder.addRDN(BCStyle.L, subject.locality);
		}
		if (subject.state != null) {
			builder.addRDN(BCStyle.ST, subject.state);
		}
		if (subject.country != null) {
			builder.addRDN(BCStyle.C, subject.country);
		}
		return builder.build();
	}

	public static X500Name convertX500PrincipalToX500Name(X500Principal principal) {
		// The principal's string form is reparsed with Bouncy Castle's default X500 style.
		X500Name principalName = new X500Name(principal.getName());
		X500NameBuilder builder = new X500NameBuilder();
		// Only the first value of six attributes, CN, O, OU, E, L and ST, is copied in that order;
		// every other attribute of the principal is dropped.
		String value = getFirstRDNValue(principalName, BCStyle.CN);
		if (value != null) {
			builder.addRDN(BCStyle.CN, value);
		}
		value = getFirstRDNValue(principalName, BCStyle.O);
		if (value != null) {
			builder.addRDN(BCStyle.O, value);
		}
		value = getFirstRDNValue(principalName, BCStyle.OU);
		if (value != null) {
			builder.addRDN(BCStyle.OU, value);
		}
		value = getFirstRDNValue(principalName, BCStyle.E);
		if (value != null) {
			builder.addRDN(BCStyle.E, value);
		}
		value = getFirstRDNValue(principalName, BCStyle.L);
		if (value != null) {
			builder.addRDN(BCStyle.L, value);
		}
		value = getFirstRDNValue(principalName, BCStyle.ST);
		if (value != null) {
			builder.addRDN(BCStyle.ST, value);
		}
		return builder.build();
	}

	public static Set<TrustAnchor> findMatchingTrustAnchorsFromDefaultTrustStore(X509Certificate certificate)
			throws GeneralSecurityException {
		TrustManagerFactory tmf
				= TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null keystore makes the factory load the JVM's default trust store.
		tmf.init((KeyStore) null);
		Set<TrustAnchor> matches = new HashSet<>();
		for (TrustManager tm : tmf.getTrustManagers()) {
			if (tm instanceof X509TrustManager trustManager) {
				for (X509Certificate cert : trustManager.getAcceptedIssuers()) {
					// Matching compares names only, the candidate's subject against the
					// certificate's issuer; the issuer's signature on the certificate is not
					// verified.
					if (ObjectUtil.areEqual(cert.getSubjectX500Principal(), certificate.getIssuerX500Principal())) {
						// Name constraints are passed as null, so the anchor places no name limits
						// on validation.
						matches.add(new TrustAnchor(cert, null));
					}
				}
			}
		}
		// An empty set means no trusted root in the default store carries the issuer's name.
		return matches;
	}
	
	/**
	 * All three supported key types sign with SHA-256; any other algorithm name, such as Ed25519,
	 * is rejected with InvalidKeyException.
	 */
	public static String getSignatureAlgorithmForKey(final String keyAlgorithm) throws InvalidKeyException {
	    final String signatureAlgorithm;
	    switch (keyAlgorithm) {
	        case "EC" -> signatureAlgorithm = "SHA256withECDSA";
	        case "RSA" -> signatureAlgorithm = "SHA256withRSA";
	        case "DSA" -> signatureAlgorithm = "SHA256withDSA";
	        default -> throw new InvalidKeyException("Unsupported key algorithm for certificate signing: " + keyAlgorithm);
	    }
	    return signatureAlgorithm;
	}		

	public static PKCS10CertificationRequest createCsr(Map<String, String> x500Names, Map<String, String> extensions, KeyPair keyPair)
		    throws GeneralSecurityException, OperatorCreationException {
    	// Keys are attribute names resolved through BCStyle, such as CN or O, and entries that
    	// resolve to no OID are skipped.
    	X500NameBuilder principalBuilder = new X500NameBuilder();
    	// RDNs are added in the map's iteration order, so an ordered map is needed to control the
    	// order of the subject name.
    	for (Map.Entry<String, String> entry : x500Names.entrySet()) {
    		ASN1ObjectIdentifier oid = BCStyle.INSTANCE.attrNameToOID(entry.getKey());
    		if (oid != null) {
	    		principalBuilder.addRDN(oid, entry.getValue());
    		}
    	}
    	JcaPKCS10CertificationRequestBuilder p10builder = new JcaPKCS10CertificationRequestBuilder(principalBuilder.build(), keyPair.getPublic());

    	if (extensions != null && !extensions.isEmpty()) {
			ExtensionsGenerator extensionsGenerator = new ExtensionsGenerator();
			for (Map.Entry<String, String> entry : extensions.entrySet()) {
				// Extension keys must be dotted OID strings; anything else makes the
				// ASN1ObjectIdentifier constructor throw.
				ASN1ObjectIdentifier keyIdentifier = new ASN1ObjectIdentifier(entry.getKey());
	    		// Each value is the hex form of the extension's encoded value, and every extension
	    		// is marked critical.
	    		extensionsGenerator.addExtension(keyIdentifier, true, org.bouncycastle.util.encoders.Hex.decode(entry.getValue()));
	    	}
	    	// Stored under the PKCS9 extension request attribute, which getExtensionsFromCsr reads
	    	// back.
	    	p10builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensionsGenerator.generate());
    	}
    	
        JcaContentSignerBuilder signerBuilder = new JcaContentSignerBuilder(getSignatureAlgorithmForKey(keyPair.getPrivate().getAlgorithm()));    
        // The CSR is signed with the pair's own private key, which proves possession of the key
        // being certified.
        ContentSigner signer = signerBuilder.build(keyPair.getPrivate());
        return p10builder.build(signer);
	}

	public static String getFirstRDNValue(X500Name x500Name, ASN1ObjectIdentifier id) {
		// Behaves like getX500NameString but returns null instead of an empty string when the
		// attribute or its value is absent.
		RDN[] values = x500Name.getRDNs(id);
		if (values != null && values.length > 0) {
			if (values[0].getFirst() != null) {
				ASN1Encodable value = values[0].getFirst().getValue();
				if (value != null) {
					return value.toString();
				}
			}
		}
		return null;
	}
}
