/*
 * Failure codes that a validation result can carry to say why checking failed.
 */
package com.albenex.pss.manager.webserver.auth.clientcertificate;

public enum ClientCertificateValidateError {

	CERTIFICATE_EXPIRED, CERTIFICATE_NOT_YET_VALID, CERTIFICATE_INVALID, CERTIFICATE_CHAIN_INVALID,
}
