/*
 * Builds the X.509 extensions for a device key as an immutable map from extension OID string to
 * the hex of its DER encoding, marking the key as not a certificate authority.
 */
package com.albenex.pss.manager.logic.certificates.csrgeneration;

import java.io.IOException;
import java.util.Map;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.util.encoders.Hex;

public class DeviceKeyExtensionsGenerator implements KeyExtensionsGenerator {

	@Override
	public Map<String, String> generate() throws KeySpecGenerationException {
		try {
			// Key usage allows digital signatures only, and Map.of returns a map that cannot be
			// modified afterwards.
			return Map.of(
					Extension.basicConstraints.getId(), Hex.toHexString(new BasicConstraints(false).getEncoded("DER")),
					Extension.keyUsage.getId(), Hex.toHexString(new KeyUsage(KeyUsage.digitalSignature).getEncoded("DER")));
		} catch (IOException e) {
			throw new KeySpecGenerationException("Failed to generate device key extensions map", e);
		}
	}

}
