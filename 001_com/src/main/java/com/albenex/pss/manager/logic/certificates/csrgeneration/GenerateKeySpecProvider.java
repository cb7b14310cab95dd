/*
 * Assembles a key-generation request from a fixed EC prime256v1 algorithm plus the subject-name
 * map and extensions map from the two injected generators, which callers choose to fit the kind of
 * key.
 */
package com.albenex.pss.manager.logic.certificates.csrgeneration;

import com.albenex.pss.manager.webserver.api.external_agent.dto.GenerateKeySpecAdto;

/**
 * Does not require a database connection/transaction.
 */
public class GenerateKeySpecProvider {

	private final X500NameGenerator nameGenerator;
	private final KeyExtensionsGenerator extensionsGenerator;

	public GenerateKeySpecProvider(X500NameGenerator nameGenerator, KeyExtensionsGenerator extensionsGenerator) {
		this.nameGenerator = nameGenerator;
		this.extensionsGenerator = extensionsGenerator;
	}

	public GenerateKeySpecAdto generate() throws KeySpecGenerationException {
		var keySpec = new GenerateKeySpecAdto();
		keySpec.algorithm = GenerateKeySpecAdto.KeyAlgorithm.EC_prime256v1;
		// The name map is built before the extensions map, and if either generator throws, no
		// partly filled spec is returned.
		keySpec.x500NameMap = nameGenerator.generate();
		keySpec.extensionsMap = extensionsGenerator.generate();
		return keySpec;
	}

}
