/*
 * Record holding a key pair together with its X.509 certificate.
 */
package com.albenex.pss.manager.logic.certificates.common;

import java.security.KeyPair;
import java.security.cert.X509Certificate;

public record KeyPairWithCertificate(KeyPair keyPair, X509Certificate certificate) { }
