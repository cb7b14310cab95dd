/*
 * Pairs a switch for using the secure protocol with the policy to apply.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.SecureProtocolPolicy;

public class SecureProtocolConfigAdto {
    public boolean useSecureProtocol;
    public SecureProtocolPolicy secureProtocolPolicy;
}
