/*
 * Checks a CSR subject name against a fixed map of attribute names to exact values. The first pass
 * looks up each expected attribute, requires its value to match, and records its OID. The second
 * pass rejects any subject attribute whose type was not recorded. With expectedName {CN=dev1}, the
 * subject CN=dev1 passes, CN=dev2 fails as invalid, and CN=dev1,OU=x fails on the OU type. With an
 * empty map, only an empty subject passes.
 */
package com.albenex.pss.manager.logic.certificates.signing;

import com.albenex.pss.manager.logic.certificates.CertificateLogic.CertificateSigningException;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.util.StringUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class X500NameVerifier implements CsrVerifier {


	/**
	 * Keys are attribute names resolved through BCStyle, such as CN. Values must match exactly.
	 */
	private final Map<String,String> expectedName;
	
	public X500NameVerifier(Map<String,String> expectedName) {
		this.expectedName = expectedName;
	}
	
	@Override
	public void verify(PKCS10CertificationRequest request) throws CertificateSigningException {
		X500Name x500Name = request.getSubject();
		// Filled only by successful calls to verifyX500NameElement, so the second loop must run
		// after the first.
		HashSet<ASN1ObjectIdentifier> expectedIds = new HashSet<>();
		for ( Entry<String,String> entry : expectedName.entrySet() ) {
			verifyX500NameElement(entry, x500Name, expectedIds);
		}
		for ( RDN rdn : x500Name.getRDNs() ) {
			// Every attribute of each RDN is checked, including all types of a multi-valued RDN.
			for ( AttributeTypeAndValue typeAndValue : rdn.getTypesAndValues() ) {
				ASN1ObjectIdentifier type = typeAndValue.getType();
				// Only the type is checked here. A repeated attribute of an expected type is not
				// rejected by this loop.
				if ( !expectedIds.contains(type) ) {
					throw new CertificateSigningException("Certificate signing request contains unexpected RDN of type " + type.getId() + " [ " + x500Name + " ]");
				}
			}
		}
	}

	/**
	 * Adds the entry's OID to expectedIds only after its value is found and matches. A failing
	 * entry throws before anything is recorded.
	 */
	private static void verifyX500NameElement(Entry<String,String> entry, X500Name x500Name, HashSet<ASN1ObjectIdentifier> expectedIds) throws CertificateSigningException {
		try {
			ASN1ObjectIdentifier identifier = BCStyle.INSTANCE.attrNameToOID(entry.getKey());
			String value = CertificateUtil.getX500NameString(x500Name, identifier);
			// Values that StringUtil.isEmpty accepts are reported as missing before the equality
			// test runs.
			if ( StringUtil.isEmpty(value) ) {
				throw new CertificateSigningException("Value for " + entry.getKey() + " in certificate request subject name is missing. Expected '" + entry.getValue() + "'");
			}
			if ( !StringUtil.areEqual(entry.getValue(), value) ) {
				throw new CertificateSigningException("Value for " + entry.getKey() + " in certificate request subject name is invalid. Expected '" + entry.getValue() + "' but got '" + value +"'");
			}
			expectedIds.add(identifier);
		} catch (IllegalArgumentException e) {
			throw new CertificateSigningException("Unexpected identifier in subject name: " + entry.getKey(),e);
		}
	}

}
