/*
 * Checks a presented certificate chain and reports the outcome as a single result record.
 */
package com.albenex.pss.manager.webserver.auth.clientcertificate;

import java.security.cert.X509Certificate;
import java.util.List;

public interface ClientCertificateValidator {

	ClientCertificateValidateResult validate(List<X509Certificate> chain);
}
