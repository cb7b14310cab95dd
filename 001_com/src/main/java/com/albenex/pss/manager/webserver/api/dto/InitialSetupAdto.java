/*
 * Plain values sent for initial setup: licence agreement, admin credentials, file space
 * encryption, storage location, SSL certificate and protocol policy.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.SecureProtocolPolicy;

public class InitialSetupAdto {
    public boolean agreedToLicense;

    public String username;
    public String password;

    public boolean encryptFileSpaces;
    public String storageLocation;

    public boolean useSsl;
    public SSLDetailAdto certificate;

    public SecureProtocolPolicy secureProtocolPolicy;
}
