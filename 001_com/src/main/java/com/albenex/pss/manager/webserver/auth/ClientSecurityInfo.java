package com.albenex.pss.manager.webserver.auth;

import com.albenex.pss.manager.webserver.auth.clientcertificate.ClientCertificateValidateResult;

/**
 * Security info that should be accessible to all REST endpoints relating to the current client.
 */
public record ClientSecurityInfo(boolean priv, ClientCertificateValidateResult certificateValidateResult) {

}
