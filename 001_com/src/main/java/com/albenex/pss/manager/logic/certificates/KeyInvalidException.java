/*
 * Checked exception for unusable key data; KeyEncryptor decryption throws it when decrypted key
 * data has an unknown length.
 */
package com.albenex.pss.manager.logic.certificates;

public class KeyInvalidException extends Exception {

   private static final long serialVersionUID = -933614771963522050L;

   public KeyInvalidException(String message, Throwable cause) {
      super(message, cause);
   }

   public KeyInvalidException(String message) {
      super(message);
   }
}
