/*
 * Static helper that turns a VDS response from CVM into a list of X509 certificates.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.webserver.api.dto.X509CertificateAdto;
import com.albenex.pss.util.json.Transport;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

class CertificateAuthorityLogicHelper {

   private CertificateAuthorityLogicHelper() {
   }

   /**
    * Decodes each certificate string as UTF-8 bytes, keeping the order given in the payload. A
    * missing or empty payload throws an unchecked Error rather than one of the declared
    * exceptions.
    */
   static List<X509Certificate> extractX509ChainFromCvmCertificateAdto(VdsResponse cvmVdsResponse) throws Transport.TransportException, GeneralSecurityException {
      X509CertificateAdto certAdto = cvmVdsResponse.getPayload(X509CertificateAdto.class);
      if (certAdto == null) {
         throw new Error("No cert ADTO received from CVM");
      }
      if (certAdto.certificates == null || certAdto.certificates.isEmpty()) {
         throw new Error("Empty cert ADTO received from CVM");
      }
      List<X509Certificate> certChain = new ArrayList<>();
      for (String c : certAdto.certificates) {
         certChain.add(CertificateUtil.decodeCert(c.getBytes(StandardCharsets.UTF_8)));
      }
      return certChain;
   }

}
