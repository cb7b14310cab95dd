/*
 * JSON reply shape for a public key: the key text plus metadata holding a date, a version, a hash
 * and a force flag.
 */
package com.albenex.pss.manager.logic.usbtransfer.http.api;

public class EcmPublicKeyAdto {

	public String publicKey;
	public EcmPublicKeyMetadataAdto metadata;

	public static class EcmPublicKeyMetadataAdto {
		String date;
		Integer version;
		byte[] hash;
		Boolean force;
	}

}
