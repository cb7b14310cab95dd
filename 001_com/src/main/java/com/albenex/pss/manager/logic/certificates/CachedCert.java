/*
 * Pairs a stored certificate chain with a BouncyCastle holder decoded from its leaf certificate.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.util.Log;

import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

public class CachedCert {

   private static final Log LOG = Log.makeLog();

   public final JcaX509CertificateHolder x509;
   public final StoredCertificateChain chain;

   public CachedCert(StoredCertificateChain chain) {
      this.chain = chain;
      JcaX509CertificateHolder holder = null;
      // x509 stays null when there is no chain or the leaf cannot be decoded. Decoding errors are
      // logged with the leaf thumbprint, not rethrown.
      if (this.chain != null) {
         try {
            holder = new JcaX509CertificateHolder(CertificateUtil.decodeCert(chain.getLeafCert().getCertificate()));
         } catch (Throwable t) {
            LOG.error(t, "Failed to decode cached certificate %s", chain.getLeafCert().getThumbprint());
         }
      }
      this.x509 = holder;
   }

}
