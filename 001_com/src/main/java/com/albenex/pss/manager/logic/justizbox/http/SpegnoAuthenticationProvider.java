/*
 * Produces SPNEGO Authorization headers from a Kerberos keytab login made through kerb4j. init
 * checks that the krb5.conf and keytab paths exist, sets JVM-wide Kerberos system properties,
 * forces a configuration refresh and then logs in. getNegotiateHeader asks the logged-in client
 * for a new header on each request. No negotiation context is created, so each request carries a
 * standalone token.
 */
package com.albenex.pss.manager.logic.justizbox.http;

import com.albenex.pss.manager.model.ExportProfileJustizboxConfig;
import com.kerb4j.client.SpnegoClient;
import com.sun.security.auth.module.Krb5LoginModule;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class SpegnoAuthenticationProvider implements AuthenticationProvider {

    private final ExportProfileJustizboxConfig config;
    private final boolean debugKrb5;
    /**
     * Set only by a successful init, which must run before getNegotiateHeader.
     */
    private SpnegoClient client;

    public SpegnoAuthenticationProvider(ExportProfileJustizboxConfig config, boolean debugKrb5) {
        this.config = config;
        this.debugKrb5 = debugKrb5;
    }

    @Override
    public void init() throws IOException {
        if (!Files.exists(Paths.get(config.uploadKerberosPathToKrb5Conf))) {
            throw new IOException("Kerberos configuration file not found: " + config.uploadKerberosPathToKrb5Conf);
        }
        if (!Files.exists(Paths.get(config.uploadKerberosPathToKeyTab))) {
            throw new IOException("Kerberos keytab file not found: " + config.uploadKerberosPathToKeyTab);
        }
        try {
            // These system properties are JVM-wide and apply to every Kerberos user in the
            // process.
            System.setProperty("java.security.krb5.conf", config.uploadKerberosPathToKrb5Conf);
            System.setProperty("sun.security.krb5.debug", debugKrb5 ? "true" : "false");

            // If any of the above properties are set *after* kerberos subsystem initialization,
            // you must call kerberos config refresh to make them take effect:
            try {
                // A login with refreshKrb5Config makes the JDK reread krb5.conf. Any exception
                // from this login is ignored, since only the refresh is needed.
                Krb5LoginModule module = new Krb5LoginModule();
                Map <String, String> options = new HashMap<>();
                options.put("refreshKrb5Config", "true");
                module.initialize(null, null, null, options);
                module.login();
                module.logout();
            } catch (Exception e) {
                // ignore
            }

            // Any failure from the keytab login, like the property setup above, is rethrown
            // wrapped in an IOException.
            client = SpnegoClient.loginWithKeyTab(config.uploadKerberosClientPrincipal, config.uploadKerberosPathToKeyTab);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public NegotiationContext createNegotiationContext() {
        // With null, the HTTP client has no context in which to store a server token on a 401.
        return null;
    }

    @Override
    public String getNegotiateHeader(NegotiationContext context) throws IOException {
        try {
            // Builds a new header for the configured service principal on every call. The context
            // argument is not used.
            return client.createAuthroizationHeaderForSPN(config.uploadKerberosSPN);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    @Override
    public void close() throws IOException {

    }
}
