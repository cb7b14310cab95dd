/*
 * Callback that supplies a CA certificate chain on demand and may fail with key or security
 * errors.
 */
package com.albenex.pss.manager.logic.certificates;

import java.security.GeneralSecurityException;

public interface GetCaFunc {
   public StoredCertificateChain getCa() throws GeneralSecurityException, ScrambleKeyMissingException,
         EncryptionKeyException;
}
