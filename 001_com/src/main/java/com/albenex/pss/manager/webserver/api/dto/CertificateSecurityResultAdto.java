/*
 * Holds a device security evaluation's client and server verification results and errors, plus a
 * footage flag, with value-based equality.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.device.security.DeviceSecurityStatusEvaluation;

import java.util.Objects;

public class CertificateSecurityResultAdto {
	
	/**
	 * Boolean wrappers allow null, which equals treats as its own value, distinct from true and
	 * false.
	 */
	public Boolean clientVerified;
	public ErrorAdto clientVerificationError;
	public Boolean serverVerified;
	public ErrorAdto serverVerificationError;
	
	public Boolean hasFootage;
	
	public CertificateSecurityResultAdto(DeviceSecurityStatusEvaluation securityEvaluator, Boolean hasFootage) {
		this.clientVerified = securityEvaluator.isClientVerified();
		this.clientVerificationError = securityEvaluator.getClientToServerError();
		this.serverVerified = securityEvaluator.isServerVerified();
		this.serverVerificationError = securityEvaluator.getServerToClientError();
		this.hasFootage = hasFootage;
	}

	/**
	 * Compares all five fields in a null-safe way; null or any other type is not equal.
	 */
	@Override
	public boolean equals(Object other) {
		if (other instanceof CertificateSecurityResultAdto) {
			CertificateSecurityResultAdto otherCert = (CertificateSecurityResultAdto) other;
			return Objects.equals(clientVerified, otherCert.clientVerified) 
					&& Objects.equals(clientVerificationError, otherCert.clientVerificationError)
					&& Objects.equals(serverVerified, otherCert.serverVerified)
					&& Objects.equals(serverVerificationError, otherCert.serverVerificationError)
					&& Objects.equals(hasFootage, otherCert.hasFootage);
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		// hasFootage is left out of the hash. Equal objects still hash alike, but results that
		// differ only in hasFootage share a hash code.
		return Objects.hash(clientVerified, clientVerificationError, serverVerified, serverVerificationError);
	}

}
