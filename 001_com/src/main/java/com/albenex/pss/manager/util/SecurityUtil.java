package com.albenex.pss.manager.util;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SecurityUtil {

	static {
		// Runs once, on the first use of this class.
		Security.addProvider(new BouncyCastleProvider());
	}
	
	
	
	public static void setupProviders() {
		// calling this from another class loads this class, running the static
		// initialiser above and thus ensuring the provider is registered
	}

}
