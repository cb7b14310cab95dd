/*
 * Builds the extensions for a site CA key: only basic constraints with the CA flag set,
 * hex-encoded from DER and keyed by the extension's OID string.
 */
package com.albenex.pss.manager.logic.certificates.csrgeneration;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.util.encoders.Hex;

public class SiteCaKeyExtensionsGenerator implements KeyExtensionsGenerator {

	@Override
	public Map<String, String> generate() throws KeySpecGenerationException {
		try {
			// A mutable HashMap, unlike the Map.of results of the other generators, so a caller
			// may add entries to it.
			var extensions = new HashMap<String, String>();
			extensions.put(Extension.basicConstraints.getId(), Hex.toHexString(new BasicConstraints(true).getEncoded("DER")));
			return extensions;
		} catch (IOException e) {
			throw new KeySpecGenerationException("Failed to generate device key extensions map", e);
		}
	}

}
