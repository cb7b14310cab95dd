/*
 * Carries the passphrase for unlocking a certificate. certId defaults to the text unchanged when
 * it is not supplied.
 */
package com.albenex.pss.manager.webserver.api.dto;

public class SSLUnlockAdto {
    public String certId = "unchanged";
    public String passphrase;
}
