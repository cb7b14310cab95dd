/*
 * Checked exception signalling that an encrypted transfer stream failed its validation check.
 */
package com.albenex.pss.service.tfaencryption;

public class EncryptingUserException extends Exception {
    private static final long serialVersionUID = 1852929915298371417L;

    public EncryptingUserException(String msg)  {
        super(msg);
    }
}
