/*
 * Holds an X509 certificate list together with its private key.
 */
package com.albenex.pss.manager.logic.certificates;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

public class CertificateChainWithKey {

   public List<X509Certificate> certificates;
   public PrivateKey privateKey;

}
