/*
 * Assembles the command-line argument array that launches the FIPS proxy jar in a child JVM. A
 * builder is created with args and given zero or more inbound mappings through withMapping. It can
 * also get a random outbound listen port through withOutboundListenPort. build then turns the
 * collected state into JVM options followed by jar options, with the heap limit and the
 * -properties values taken from the InitSettings given at creation. After that,
 * portForReceivingOutboundTrafficIfSet reports the chosen outbound port so the caller can send
 * HTTP traffic to it.
 */
package com.albenex.pss.manager.logic.fips;

import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

public class FIPSArgs
{
    /**
     * These are the bounds of the dynamic port range, and every random port chosen below comes
     * from inside it.
     */
    private static int RFC_6335_DYNAMIC_PORT_RANGE_MIN = 49152;
    private static int RFC_6335_DYNAMIC_PORT_RANGE_MAX = 65535;
    /**
     * The top 1000 ports of the range are set aside for the debug agent. ThreadLocalRandom.nextInt
     * excludes its upper bound, so debug ports fall in 64535 to 65534.
     */
    private static final int DEBUG_FIPS_PORT_LOWER_BOUNDS = RFC_6335_DYNAMIC_PORT_RANGE_MAX - 1000;
    private static final int DEBUG_FIPS_PORT_UPPER_BOUNDS = RFC_6335_DYNAMIC_PORT_RANGE_MAX;

    private static final int OUTBOUND_PROXY_PORT_START_RANGE = RFC_6335_DYNAMIC_PORT_RANGE_MIN;
    /**
     * The outbound range ends just below the debug band, so an outbound port never matches a debug
     * port. With the exclusive bound, outbound ports fall in 49152 to 64533.
     */
    private static final int OUTBOUND_PROXY_PORT_END_RANGE = DEBUG_FIPS_PORT_LOWER_BOUNDS - 1;

    private final String jar;
    /**
     * These three lists are parallel: entry i of each list forms one mapping. withMapping appends
     * to all three, so they stay the same length and their comma-joined forms line up by position.
     */
    private List<Integer> inboundHttpsListenPort = new LinkedList<>();
    private List<String> inboundHttpsListenHost = new LinkedList<>();
    private List<String> targetToDirectInboundHttpsTrafficTo = new LinkedList<>();
    /**
     * A value of -1 means no outbound port has been chosen. Any other value makes build emit
     * -listenPort.
     */
    private int httpOutboundListenPort = -1;
    private InitSettings initSettings;
    private String javaMemoryWithUnit;

    private FIPSArgs(String jar, InitSettings initSettings)
    {
        this.jar = jar;
        this.initSettings = initSettings;
        // Sets the default heap limit from settings; a later withMemory call replaces it.
        withMemory(initSettings.getFipsJavaMemoryWithUnit());
    }

    static FIPSArgs args(final String jar, InitSettings initSettings)
    {
        return new FIPSArgs(jar, initSettings);
    }

    FIPSArgs withMapping(String proxyListenHost, int proxyListenPort, String videomanagerListenTarget)
    {
        inboundHttpsListenHost.add(proxyListenHost);
        inboundHttpsListenPort.add(proxyListenPort);
        targetToDirectInboundHttpsTrafficTo.add(videomanagerListenTarget);
        return this;
    }

    FIPSArgs withOutboundListenPort()
    {
        // Each call draws a new random port and overwrites any earlier choice.
        httpOutboundListenPort = randomFreePort();
        return this;
    }

    FIPSArgs withMemory(String javaMemoryWithUnit)
    {
        // For example, "512m" becomes "-Xmx512m".
        this.javaMemoryWithUnit = "-Xmx" + javaMemoryWithUnit;
        return this;
    }

    String[] build()
    {
        // Order matters here: JVM options must come before -jar, and every token after the jar
        // name goes to the proxy's own main. Example: memory "512m", one mapping ("", 8443,
        // "localhost:8080") and outbound port 50000 give -Xmx512m, -jar, jar, -secureListenPort
        // 8443, -inboundProxyTarget localhost:8080, -listenPort 50000, then -properties:... There
        // is no -secureListenHost because the only host is blank.
        LinkedList<String> basis = new LinkedList<>();
        insertJavaRuntimeArg(basis);
        insertInboundConfigParams(basis);
        insertOutboundConfigParams(basis);
        insertServerProperties(basis);
        return basis.toArray(new String[basis.size()]);
    }

    private void insertJavaRuntimeArg(LinkedList<String> basis)
    {
        if (OsUtil.RUNNING_IN_DEBUGGER)
        {
            // The child gets a JDWP agent only when this JVM runs under a debugger. The agent
            // listens on all interfaces at a random port from the debug band and does not suspend
            // at start.
            int debugPort = ThreadLocalRandom
                                    .current()
                                        .nextInt(DEBUG_FIPS_PORT_LOWER_BOUNDS, DEBUG_FIPS_PORT_UPPER_BOUNDS);

            basis.add(
                    "-agentlib:jdwp="
                        + "transport=dt_socket,server=y,"
                        + "suspend=n,address=*:" + debugPort);

            Log.makeLog().info("Debug logging for FIPS proxy enabled on port: " + debugPort);
        }

        basis.add(javaMemoryWithUnit);
        basis.addAll(List.of("-jar", jar));
    }

    private void insertInboundConfigParams(LinkedList<String> basis)
    {
        // Hosts are emitted only when inbound forwarding is also configured, so a host list never
        // appears without ports and targets.
        if (listeningOnSpecificHostname())
            basis.addAll(List.of("-secureListenHost", String.join(",", inboundHttpsListenHost)));

        if (proxyIsForwardingInboundHttpsTrafficOntoVideoManagerHttpPort())
        {
            // Ports and targets are joined in list order, so "8443,9443" pairs with "a:80,b:81" by
            // position.
            basis.addAll(
                List.of("-secureListenPort"
                        , inboundHttpsListenPort
                            .stream()
                            .map(Object::toString)
                            .collect(Collectors.joining(","))
                    , "-inboundProxyTarget"
                    , String.join(",", targetToDirectInboundHttpsTrafficTo)));
        }
    }

    private void insertOutboundConfigParams(LinkedList<String> basis)
    {
        if (proxyIsTakingOutboundHttpTrafficAndSettingAsHttps())
            basis.addAll(List.of("-listenPort", Integer.toString(httpOutboundListenPort)));
    }

    private void insertServerProperties(LinkedList<String> basis)
    {
        // Each entry is a key=value pair, and all of them are comma-joined into a single
        // -properties: token.
        List<String> propertyKeyPairSet = getPropertyKeyPairSet();
        if (!propertyKeyPairSet.isEmpty())
            basis.add("-properties:"+propertyKeyPairSet.stream().collect(Collectors.joining(",")));
    }

    private boolean proxyIsTakingOutboundHttpTrafficAndSettingAsHttps()
    {
        return httpOutboundListenPort != -1;
    }

    private boolean listeningOnSpecificHostname()
    {
        // allMatch on an empty stream is true, so an empty list, or one holding only nulls and
        // blank strings, gives false. Hosts ["", "box"] give true when forwarding is set.
        return !inboundHttpsListenHost.stream()
                                            .filter(Objects::nonNull)
                                            .allMatch(String::isBlank)
                    && proxyIsForwardingInboundHttpsTrafficOntoVideoManagerHttpPort();
    }

    private boolean proxyIsForwardingInboundHttpsTrafficOntoVideoManagerHttpPort()
    {
        // Both ports and targets must be present; since withMapping fills them together, this
        // becomes true once any mapping has been added.
        return !inboundHttpsListenPort.isEmpty()
                && !targetToDirectInboundHttpsTrafficTo.isEmpty();
    }

    private int randomFreePort()
    {
        // Draws uniformly from 49152 up to, but excluding, 64534.
        return ThreadLocalRandom
                .current()
                    .nextInt(OUTBOUND_PROXY_PORT_START_RANGE
                            , OUTBOUND_PROXY_PORT_END_RANGE);
    }

    public Optional<Integer> portForReceivingOutboundTrafficIfSet()
    {
        // Returns empty when withOutboundListenPort was never called.
        return proxyIsTakingOutboundHttpTrafficAndSettingAsHttps()
             ? Optional.of(httpOutboundListenPort)
             : Optional.empty();
    }

    private List<String> getPropertyKeyPairSet()
    {
        // Builds ten entries, read from initSettings when build runs rather than at construction.
        List<String> propertyKeyPairSet = new LinkedList<>();
        propertyKeyPairSet.add("threadpoolSize="+initSettings.getFipsThreadPoolSize());
        propertyKeyPairSet.add("wsIdleTimeoutMs="+initSettings.getFipsWebSocketIdleTimeoutMs());
        propertyKeyPairSet.add("wsStartStopTimeoutMs="+initSettings.getFipsWebSocketStartStopTimeoutMs());
        propertyKeyPairSet.add("wsMaxTextMessageSize="+initSettings.getFipsMaxTextMessageSize());
        propertyKeyPairSet.add("wsMaxBinaryMessageSize="+initSettings.getFipsMaxBinaryMessageSize());
        propertyKeyPairSet.add("httpTimeoutMs="+initSettings.getFipsHttpTimeoutMs());
        propertyKeyPairSet.add("httpConnectorIdleTimeoutMs="+initSettings.getFipsHttpConnectorIdleTimeoutMs());
        propertyKeyPairSet.add("httpIdleTimeoutMs="+initSettings.getFipsIdleHttpTimeoutMs());
        propertyKeyPairSet.add("inboundMaxConnections="+initSettings.getFipsInboundMaxConnections());
        propertyKeyPairSet.add("outboundMaxConnections="+initSettings.getFipsOutboundMaxConnections());
        return propertyKeyPairSet;
    }
}
