/*
 * Supplies the X.509 certificates presented with an HTTP request, as a list for the validator to
 * check.
 */
package com.albenex.pss.manager.webserver.auth.clientcertificate;

import jakarta.servlet.http.HttpServletRequest;

import java.security.cert.X509Certificate;
import java.util.List;

public interface ClientCertificateProvider {

	List<X509Certificate> getCertificates(HttpServletRequest httpRequest);
}
