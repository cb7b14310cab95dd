/*
 * Reads server tuning values passed on the command line as one "-properties:key=value,key=value"
 * argument. from collects the pairs into a Properties set without parsing them; each getter parses
 * its key on every call and falls back to a built-in default when the key is absent. A present but
 * non-numeric value therefore fails only when its getter runs, with NumberFormatException.
 */
package com.albenex.fips.config;

import static com.albenex.fips.config.ProxyMode.HTTP_TO_HTTPS;
import static java.lang.Integer.parseInt;
import static java.lang.Long.parseLong;
import static java.time.temporal.ChronoUnit.SECONDS;
import static java.util.Arrays.stream;

import java.time.Duration;
import java.util.Optional;
import java.util.Properties;

public class ServerStartupConfig {

    private static final String PROPERTY_THREADPOOL_SIZE = "threadpoolSize";
    private static final String PROPERTY_HTTP_TIMEOUT = "httpTimeoutMs";
    private static final String PROPERTY_HTTP_IDLE_TIMEOUT = "httpIdleTimeoutMs";
    private static final String PROPERTY_HTTP_CONNECTOR_IDLE_TIMEOUT = "httpConnectorIdleTimeoutMs";
    private static final String PROPERTY_INBOUND_MAX_CONNECTIONS = "inboundMaxConnections";
    private static final String PROPERTY_OUTBOUND_MAX_CONNECTIONS = "outboundMaxConnections";

    private static final String PROPERTY_MAX_WS_TEXT_SIZE = "wsMaxTextMessageSize";
    private static final String PROPERTY_MAX_BINARY_MESSAGE_SIZE = "wsMaxBinaryMessageSize";
    private static final String PROPERTY_WS_START_STOP_TIMEOUT = "wsStartStopTimeoutMs";
    private static final String PROPERTY_WS_IDLE_TIMEOUT = "wsIdleTimeoutMs";

    private static final int DEFAULT_THREADPOOL_SIZE = 200;
    private static final int DEFAULT_INBOUND_MAX_CONNECTIONS = 2000;
    private static final int DEFAULT_OUTBOUND_MAX_CONNECTIONS = 10;
    private static final int DEFAULT_MAX_TEXT_MESSAGE_SIZE = 10000000; //10M
    private static final int DEFAULT_MAX_BINARY_MESSAGE_SIZE = 8000000; //8M

    private static final long INFINITE_TIMEOUT_PERIOD = 0;
    private static final long DEFAULT_HTTP_TIMEOUT = INFINITE_TIMEOUT_PERIOD;
    /**
     * 90 seconds, i.e. 90000 ms; all timeout properties are read as milliseconds.
     */
    private static final long DEFAULT_HTTP_IDLE_TIMEOUT = Duration.of(90, SECONDS).toMillis();
    private static final long DEFAULT_HTTP_CONNECTOR_IDLE_TIMEOUT = Duration.of(90, SECONDS).toMillis();

    private static final long DEFAULT_WS_START_STOP_TIMEOUT = Duration.of(10, SECONDS).toMillis();
    private static final long DEFAULT_WS_IDLE_TIMEOUT = Duration.of(90, SECONDS).toMillis();

    private final Properties startup;

    /**
     * Returns an empty configuration, so every getter gives its default, when no -properties:
     * argument is given.
     */
    public static ServerStartupConfig from(final String[] args) {
        final Properties propertySet = new Properties();

        // Only one -properties: argument is used; with several, findAny may pick any of them, and
        // other arguments are ignored.
        final Optional<String> props = stream(args).filter(s -> s.startsWith("-properties:")).findAny();

        if (props.isPresent()) {
            // For "-properties:threadpoolSize=50,wsIdleTimeoutMs=30000" this yields the entries
            // "threadpoolSize=50" and "wsIdleTimeoutMs=30000".
            final String[] propsCsv = props.get().replaceFirst("-properties:", "").split(",");
            stream(propsCsv).forEach(entry -> insertIntoProps(propertySet, entry));
        }

        return new ServerStartupConfig(propertySet);
    }

    private static void insertIntoProps(final Properties propertySet, final String entry) {
        // Entries without "=" are skipped; keys and values are not trimmed, so spaces around ","
        // or "=" become part of them, and a repeated key keeps its last value.
        if (entry.contains("=")) {
            final String[] pair = entry.split("=");
            propertySet.setProperty(pair[0], pair[1]);
        }
    }


    private ServerStartupConfig(final Properties startup) {
        this.startup = startup;
    }

    /**
     * Values are not range-checked; zero or negative numbers are returned as given.
     */
    public int getThreadpoolSize() {
        return getOrDefault(PROPERTY_THREADPOOL_SIZE, DEFAULT_THREADPOOL_SIZE);
    }

    public int getMaxWsBinaryMessageSize() {
        return getOrDefault(PROPERTY_MAX_BINARY_MESSAGE_SIZE, DEFAULT_MAX_BINARY_MESSAGE_SIZE);
    }

    public int getMaxWsTextMessageSize() {
        return getOrDefault(PROPERTY_MAX_WS_TEXT_SIZE, DEFAULT_MAX_TEXT_MESSAGE_SIZE);
    }

    public long getWsStartStopTimeout() {
        return getOrDefault(PROPERTY_WS_START_STOP_TIMEOUT, DEFAULT_WS_START_STOP_TIMEOUT);
    }

    public long getWsIdleTimeout() {
        return getOrDefault(PROPERTY_WS_IDLE_TIMEOUT, DEFAULT_WS_IDLE_TIMEOUT);
    }
    public long getHttpTimeout() {
        return getOrDefault(PROPERTY_HTTP_TIMEOUT, DEFAULT_HTTP_TIMEOUT);
    }

    public long getHttpIdleTimeout() {
        return getOrDefault(PROPERTY_HTTP_IDLE_TIMEOUT, DEFAULT_HTTP_IDLE_TIMEOUT);
    }

    public long getHttpConnectorIdleTimeout() {
        return getOrDefault(PROPERTY_HTTP_CONNECTOR_IDLE_TIMEOUT, DEFAULT_HTTP_CONNECTOR_IDLE_TIMEOUT);
    }

    /**
     * HTTP_TO_HTTPS uses the outbound limit (default 10); the other mode uses the inbound limit
     * (default 2000).
     */
    public int getMaxConnections(final ProxyMode proxyMode) {
        return proxyMode.equals(HTTP_TO_HTTPS) ? getOutboundMaxConnections() : getInboundMaxConnections();
    }

    private int getInboundMaxConnections() {
        return getOrDefault(PROPERTY_INBOUND_MAX_CONNECTIONS, DEFAULT_INBOUND_MAX_CONNECTIONS);
    }

    private int getOutboundMaxConnections() {
        return getOrDefault(PROPERTY_OUTBOUND_MAX_CONNECTIONS, DEFAULT_OUTBOUND_MAX_CONNECTIONS);
    }

    /**
     * Chosen when the default is a long; for example wsIdleTimeoutMs=30000 returns 30000, while an
     * absent key returns 90000.
     */
    private long getOrDefault(final String propName, final long defaultValue) {
        return startup.containsKey(propName) ? parseLong(startup.getProperty(propName)) : defaultValue;
    }

    /**
     * Chosen for int defaults; a value beyond int range, such as 3000000000, throws
     * NumberFormatException even though the long overload would accept it.
     */
    private int getOrDefault(final String propName, final int defaultValue) {
        return startup.containsKey(propName) ? parseInt(startup.getProperty(propName)) : defaultValue;
    }

}
