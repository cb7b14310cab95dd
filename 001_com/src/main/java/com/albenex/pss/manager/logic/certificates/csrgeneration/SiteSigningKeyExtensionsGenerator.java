/*
 * Builds the extensions for a site signing key: basic constraints without the CA flag, and key
 * usage limited to digital signatures. Each is the hex of its DER encoding keyed by OID string,
 * which gives the same content as the device extensions.
 */
package com.albenex.pss.manager.logic.certificates.csrgeneration;

import java.io.IOException;
import java.util.Map;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.util.encoders.Hex;

public class SiteSigningKeyExtensionsGenerator implements KeyExtensionsGenerator {

	@Override
	public Map<String, String> generate() throws KeySpecGenerationException {
		try {
			return Map.of(
					Extension.basicConstraints.getId(), Hex.toHexString(new BasicConstraints(false).getEncoded("DER")),
					Extension.keyUsage.getId(), Hex.toHexString(new KeyUsage(KeyUsage.digitalSignature).getEncoded("DER")));
		} catch (IOException e) {
			throw new KeySpecGenerationException("Failed to generate site signing key extensions map", e);
		}
	}

}
