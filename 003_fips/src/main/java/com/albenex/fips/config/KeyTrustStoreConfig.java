/*
 * Carries raw PKCS12 keystore bytes and their password, which SSLConfigHelper loads into the TLS
 * context; valid() rejects an empty byte array or an empty password.
 */
package com.albenex.fips.config;

public class KeyTrustStoreConfig implements Config {

    public final byte[] keystore;
    public final String keystorePassword;

    public KeyTrustStoreConfig(final byte[] keystore, final String keystorePassword) {
        this.keystore = keystore;
        this.keystorePassword = keystorePassword;
    }

    @Override
    public boolean valid() {
        return keystore.length > 0 && !("" + keystorePassword).isEmpty();
    }
}
