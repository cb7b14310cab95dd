/*
 * Outcomes of checking a signature, from not yet checked through success to specific failures.
 */
package com.albenex.pss.manager.model;

public enum SignatureVerificationResultType {
	
	NOT_VERIFIED, NO_SIGNATURE, SIGNATURE_FETCH_ERROR, SUCCESS, FAIL_MALFORMED, 
	FAIL_BAD_CERTS, FAIL_UNTRUSTED, FAIL_BAD_MANIFEST, FAIL_BAD_DIGEST, FAIL_BAD_SIZE, FAIL_BAD_NAME, 
	FAIL_DID_CERT_MISMATCH, FAIL_DID_AGENT_MISMATCH, VERIFICATION_ERROR;
	
	public boolean hasSignature() {
		// Only the first three constants return false; every failure and VERIFICATION_ERROR return
		// true.
		switch (this) {
		case NOT_VERIFIED:
		case NO_SIGNATURE:
		case SIGNATURE_FETCH_ERROR:
			return false;
		default:
			return true;
		}
	}

}
