/*
 * Parses the proxy's command-line options with Apache Commons CLI into a ServerTrafficConfig
 * holding an optional outbound config and a list of inbound configs. from wraps each option value
 * in an Optional and passes them to the private constructor, which builds both parts at once. The
 * inbound options are comma-separated lists matched by index. For each inbound entry, a Base64
 * keystore and password are read from environment variables, where a variable for that host and
 * port overrides a shared one. Mismatched list lengths or missing variables make construction
 * throw.
 */
package com.albenex.fips;

import com.albenex.fips.config.InboundProxyConfig;
import com.albenex.fips.config.KeyTrustStoreConfig;
import com.albenex.fips.config.OutboundProxyConfig;
import com.albenex.fips.config.ProxyConfigHelper;
import com.albenex.fips.config.ServerTrafficConfig;

import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedList;
import java.util.Optional;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;

public class CliArgs {

    /**
     * A negative split limit keeps trailing empty strings, so "a,b," yields three elements, not
     * two, and list lengths match by position.
     */
    private static final int INCLUDING_BLANKS = -1;

    /**
     * Package-private, read directly by App.
     */
    final ServerTrafficConfig serverTrafficConfig;

    private CliArgs(final Optional<String> listenPort,
                    final Optional<String> secureListenHost, final Optional<String> secureListenPort,
                    final Optional<String> inboundTrafficTarget) {
        // An absent or blank listenPort yields no outbound config. The value is passed whole, not
        // split.
        Optional<OutboundProxyConfig> outbound = getOutboundConfigSet(listenPort);
        LinkedList<InboundProxyConfig> inbound = getInboundConfigSet(secureListenHost, secureListenPort, inboundTrafficTarget);
        this.serverTrafficConfig = new ServerTrafficConfig(inbound, outbound);
    }

    private Optional<OutboundProxyConfig> getOutboundConfigSet(Optional<String> listenPort) {
        if (present(listenPort) && !listenPort.get().isBlank()) {
            return Optional.of(ProxyConfigHelper.outboundSslConfig(listenPort.get()));
        } else {
            return Optional.empty();
        }
    }

    private LinkedList<InboundProxyConfig> getInboundConfigSet(Optional<String> secureListenHost, Optional<String> secureListenPort, Optional<String> inboundTrafficTarget) {
        LinkedList<InboundProxyConfig> inbound = new LinkedList<>();
        // Inbound entries need both a port list and a target list. If either is absent or blank,
        // the result is an empty list, with no error even when the other is given.
        if (present(secureListenPort, inboundTrafficTarget)) {
            String[] portList = secureListenPort.get().split(",", INCLUDING_BLANKS);
            String[] targetList = inboundTrafficTarget.get().split(",", INCLUDING_BLANKS);
            // Without hosts, an array of nulls of the port count keeps the length check passing.
            // For example, ports "8443,9443" give [null, null], and each null becomes an empty
            // Optional.
            String[] hostList = present(secureListenHost) ? secureListenHost.get().split(",", INCLUDING_BLANKS) : new String[portList.length];
            // For example, ports "8443,9443" with target "a:80" give lengths 2 and 1, so
            // construction throws.
            if (portList.length != targetList.length || targetList.length != hostList.length) {
                throw new IllegalArgumentException(
                        "Supplied mismatched set of inbound config arguments:\nFROM sets " + secureListenHost.orElse("") + " / " + secureListenPort.get() + "\nTO: " + inboundTrafficTarget.get()
                );
            }
            for (int i = 0; i < portList.length; i++) {
                // Only host entries are turned into Optionals; blank port or target entries are
                // passed on unchanged.
                inbound.add(getInbound(toOptionalWithBlankAsEmpty(hostList[i]), portList[i], targetList[i]));
            }
        }
        return inbound;
    }

    /*
        Treats null or blank entries (e.g. empty strings passed for missing arguments) as absent
     */
    private Optional<String> toOptionalWithBlankAsEmpty(String entry) {
        return (entry == null || entry.isBlank() ? Optional.empty() : Optional.of(entry));
    }

    private InboundProxyConfig getInbound(Optional<String> secureListenHost, String secureListenPort, String inboundTrafficTarget) {
        // A missing host becomes "", so the variable name starts with a dash. Host "h" with port
        // "8443" looks up "h-8443-fips-keystore", and no host looks up "-8443-fips-keystore".
        KeyTrustStoreConfig keyTrustStoreConfig = fetchKeystoreInfoFromEnvForPort(secureListenHost.orElse(""), secureListenPort);
        return ProxyConfigHelper.inboundSslConfig(secureListenHost, secureListenPort, inboundTrafficTarget, keyTrustStoreConfig);
    }

    /*
     * Aim: Allow a single keystore / password for all hosts:ports, but also env var keystore / password overrides
     */
    private KeyTrustStoreConfig fetchKeystoreInfoFromEnvForPort(String targetAddress, String targetPort) {
        // Both values are looked up by the same rule: the specific name first, then the shared
        // "fips-keystore" or "fips-password" name.
        String encodedKeystore = fromEnvWithFallback(
                String.join("-", targetAddress, targetPort, "fips-keystore"),
                "fips-keystore");
        String encodedPassword = fromEnvWithFallback(
                String.join("-", targetAddress, targetPort, "fips-password"),
                "fips-password"
        );
        if (encodedPassword == null || encodedKeystore == null) {
            throw new IllegalStateException("Unable to retrieve non-null keystore and/or password for use with target port " + targetPort);
        } else {
            // Keystore bytes are kept raw after decoding. The decoded password bytes become a
            // String using the platform default charset.
            return new KeyTrustStoreConfig(Base64.getDecoder().decode(encodedKeystore), new String(Base64.getDecoder().decode(encodedPassword)));
        }
    }

    @SafeVarargs
    private static boolean present(Optional<String>... vars) {
        // True only if every given Optional holds a non-blank value.
        return Arrays.stream(vars)
                .allMatch(var -> var.isPresent() && !var.get().isBlank());
    }


    /**
     * Each call parses again and reads the environment again. The parser throws for options it
     * does not know or for a missing option value.
     */
    public static CliArgs from(String[] args) throws Exception {
        CommandLine cli = handleCliArgs(args);
        return new CliArgs(
                Optional.ofNullable(cli.getOptionValue("listenPort")),
                Optional.ofNullable(cli.getOptionValue("secureListenHost")),
                Optional.ofNullable(cli.getOptionValue("secureListenPort")),
                Optional.ofNullable(cli.getOptionValue("inboundProxyTarget")));
    }

    /**
     * A specific variable wins whenever it is set. The shared one is read only when the specific
     * one is unset, and a RuntimeException naming both is thrown when neither exists.
     */
    private static String fromEnvWithFallback(String key, String fallback) {
        String initial = System.getenv(key);
        if (initial != null) {
            return initial;
        }
        return Optional.ofNullable(System.getenv(fallback))
                .orElseThrow(() -> new RuntimeException("Unable to load env property " + key + " or " + fallback));
    }

    /**
     * Each option has a short and a long form, for example -p or --listenPort, and each takes
     * exactly one value.
     */
    static CommandLine handleCliArgs(String[] args) throws Exception {
        Options options = new Options();
        addSslOutboundOptions(options);
        addSslInboundOptions(options);
        final CommandLineParser parser = new DefaultParser();
        return parser.parse(options, args);
    }

    private static void addSslOutboundOptions(Options options) {
        // Only a port is taken for outbound traffic; there is no host option for it.
        options.addOption(
                "p", "listenPort", true,
                "Port(s) for receiving outgoing http traffic (assumed localhost)");
    }

    private static void addSslInboundOptions(Options options) {
        options.addOption(
                "sh", "secureListenHost", true,
                "Hostname for receiving https/wss connections; CSV list - must have length/indexes corresponding to other argument values");
        options.addOption(
                "sp", "secureListenPort", true,
                "Port for receiving https/wss connections; CSV list - must have length/indexes corresponding to other argument values");
        options.addOption(
                "it", "inboundProxyTarget", true,
                "The Http/Ws Host:port that will receive inbound SSL traffic; CSV list - must have length/indexes corresponding to other argument values");
    }

}
