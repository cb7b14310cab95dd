/*
 * Supplies extension OID strings mapped to hex DER-encoded values for a key request.
 */
package com.albenex.pss.manager.logic.certificates.csrgeneration;

import java.util.Map;

public interface KeyExtensionsGenerator {

	public Map<String, String> generate() throws KeySpecGenerationException;

}
