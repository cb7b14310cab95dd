/*
 * Models one RTP transport entry of an RTSP Transport header and converts it in both directions.
 * parse walks the text left to right with a moving index: a fixed profile, an optional lower
 * transport, a required semicolon, then semicolon-separated flags and key=value pairs, each routed
 * to the chained setters. An exception from any value rejects the whole entry. toString rebuilds
 * header text from the non-null fields in a fixed order, leaving out the lower transport when it
 * is udp.
 */
package com.albenex.pss.manager.webserver.rtsp.transport;

import com.albenex.pss.util.Log;

import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.rtsp.RtspHeaderValues;
import io.netty.handler.codec.rtsp.RtspMethods;
import io.netty.util.AsciiString;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.function.Consumer;

import static com.albenex.pss.util.StringUtil.areEqual;

public class RtspTransportScheme {
    private static final Log LOG = Log.makeLog();

    /**
     * Each constant carries its header token; toString returns it, and parse matches input against
     * that text.
     */
    public static enum LowerTransport {
        tcp (RtspHeaderValues.TCP),
        udp (RtspHeaderValues.UDP);

        private AsciiString value;

        LowerTransport(AsciiString value) {
            this.value = value;
        }

        public String toString() {
            return value.toString();
        }
    }

    /**
     * Same pattern as LowerTransport: the token text is both the parse key and the output.
     */
    public static enum RoutingScheme {
        unicast (RtspHeaderValues.UNICAST),
        multicast (RtspHeaderValues.MULTICAST);

        private AsciiString value;

        RoutingScheme(AsciiString value) {
            this.value = value;
        }

        public String toString() {
            return value.toString();
        }
    }

    /**
     * Every entry must start with this profile; parse compares exactly seven characters against
     * it, and toString always writes it first.
     */
    private static final String DEFAULT_PROTOCOL_PROFILE = RtspHeaderValues.RTP + "/" + RtspHeaderValues.AVP;

    /**
     * Defaults to udp when the text names no lower transport; toString omits udp, so an explicit
     * udp and an absent one print the same.
     */
    private LowerTransport lowerTransport = LowerTransport.udp;

    /**
     * Defaults to unicast; unlike the lower transport, toString always writes it.
     */
    private RoutingScheme routingScheme = RoutingScheme.unicast;
    private String destination;

    /**
     * Wrapper types rather than ints: null means the parameter was absent, and toString skips
     * every null field. The second value of each pair stays null when a range had no end and the
     * key has no plus-one default.
     */
    private Integer interleavedRtpChannel;
    private Integer interleavedRtcpChannel;

    /**
     * Null when absent and true once append() has run; nothing sets false, and toString writes the
     * flag for any non-null value.
     */
    private Boolean append;
    private Integer ttl;
    private Integer layers;

    private Integer multicastRtpPort;
    private Integer multicastRtcpPort;

    private Integer clientRtpPort;
    private Integer clientRtcpPort;

    private Integer serverRtpPort;
    private Integer serverRtcpPort;

    private String ssrc;
    private String source;

    /**
     * Filled through mode(), it holds at most PLAY and RECORD, and being a set, repeats collapse.
     */
    private Set<HttpMethod> mode = new HashSet<>();

    /**
     * Modifiers
     */

    public RtspTransportScheme lowerTransport(LowerTransport lowerTransport) {
        this.lowerTransport = lowerTransport;
        return this;
    }

    public RtspTransportScheme routingScheme(RoutingScheme routingScheme) {
        this.routingScheme = routingScheme;
        return this;
    }

    public RtspTransportScheme destination(String destination) {
        this.destination = destination;
        return this;
    }

    public RtspTransportScheme interleavedRtpChannel(int channel) {
        this.interleavedRtpChannel = channel;
        return this;
    }

    public RtspTransportScheme interleavedRtcpChannel(int channel) {
        this.interleavedRtcpChannel = channel;
        return this;
    }

    public RtspTransportScheme append() {
        this.append = true;
        return this;
    }

    public RtspTransportScheme ttl(Integer ttl) {
        this.ttl = ttl;
        return this;
    }

    public RtspTransportScheme layers(Integer layers) {
        this.layers = layers;
        return this;
    }

    public RtspTransportScheme multicastRtpPort(int rtpPort) {
        this.multicastRtpPort = rtpPort;
        return this;
    }

    public RtspTransportScheme multicastRtcpPort(int rtcpPort) {
        this.multicastRtcpPort = rtcpPort;
        return this;
    }

    public RtspTransportScheme clientRtpPort(int rtpPort) {
        this.clientRtpPort = rtpPort;
        return this;
    }

    public RtspTransportScheme clientRtcpPort(int rtcpPort) {
        this.clientRtcpPort = rtcpPort;
        return this;
    }

    public RtspTransportScheme serverRtpPort(int rtpPort) {
        this.serverRtpPort = rtpPort;
        return this;
    }

    public RtspTransportScheme serverRtcpPort(int rtcpPort) {
        this.serverRtcpPort = rtcpPort;
        return this;
    }

    public RtspTransportScheme ssrc(String ssrc) {
        this.ssrc = ssrc;
        return this;
    }

    public RtspTransportScheme source(String source) {
        this.source = source;
        return this;
    }

    /**
     * Compares by reference against the RtspMethods constants, so only those exact instances are
     * stored and any other method is ignored without error. parseMode passes the constants
     * themselves, which meets this.
     */
    public RtspTransportScheme mode(HttpMethod method) {
        if (method == RtspMethods.PLAY || method == RtspMethods.RECORD) {
            mode.add(method);
        }
        return this;
    }

    /**
     * Getters
     */

    public LowerTransport getLowerTransport() {
        return lowerTransport;
    }

    public RoutingScheme getRoutingScheme() {
        return routingScheme;
    }

    public String getDestination() {
        return destination;
    }

    public Boolean getAppend() {
        return append;
    }

    public Integer getTtl() {
        return ttl;
    }

    public Integer getLayers() {
        return layers;
    }

    public Integer getClientRtpPort() {
        return clientRtpPort;
    }

    public Integer getClientRtcpPort() {
        return clientRtcpPort;
    }

    public Integer getServerRtpPort() {
        return serverRtpPort;
    }

    public Integer getServerRtcpPort() {
        return serverRtcpPort;
    }

    public Integer getRtpInterleaveChannel() {
        return interleavedRtpChannel;
    }

    public Integer getRtcpInterleaveChannel() {
        return interleavedRtcpChannel;
    }

    public String getSsrc() {
        return ssrc;
    }

    public String getSource() {
        return source;
    }

    /**
     * Returns the live set rather than a copy, so callers can change it and bypass the filter in
     * mode().
     */
    public Set<HttpMethod> getMode() {
        return mode;
    }

    /**
     * Parse
     */

    private static void parseIntegerParam(String s, Consumer<Integer> single) {
        // A NumberFormatException from a non-numeric value propagates to parse, which then rejects
        // the whole entry.
        single.accept(Integer.parseInt(s));
    }

    private static void parseIntegerParam(String s, Consumer<Integer> startRange, Consumer<Integer> endRange, boolean defaultIsPlusOne) {
        // A value such as 5000-5001 gives start 5000 and end 5001. For a bare 5000 the end is 5001
        // when defaultIsPlusOne is set; otherwise the end consumer is never called. With three or
        // more dash-separated parts only the start is read, plus the plus-one end if enabled.
        String[] x = s.split( "-") ;
        startRange.accept(Integer.parseInt(x[0]));
        if (x.length == 2) {
            endRange.accept(Integer.parseInt(x[1]));
        } else if (defaultIsPlusOne) {
            endRange.accept(Integer.parseInt(x[0]) + 1);
        }
    }

    private static void parseMode(String s, Consumer<HttpMethod> addMode) {
        // Quotes are stripped first, so a quoted and an unquoted value give the same result; each
        // token is matched against the method names, and unknown tokens are dropped silently.
        String[] modes = s.replace("\"", "").split(",");
        for (String mode: modes) {
            if (areEqual(mode, RtspMethods.PLAY.name())) {
                addMode.accept(RtspMethods.PLAY);
            } else {
                if (areEqual(mode, RtspMethods.RECORD.name())) {
                    addMode.accept(RtspMethods.RECORD);
                }
            }
        }
    }

    public static RtspTransportScheme parse(String scheme) {
        // Null input yields null; RtspTransport.parse skips null results, so a malformed entry
        // drops out of the list.
        if (scheme == null) {
            return null;
        }
        int index = 0;
        RtspTransportScheme s = new RtspTransportScheme();

        // Decode the profile and the optional lower transport

        if (scheme.length() < 7) {
            return null;
        }
        String profile = DEFAULT_PROTOCOL_PROFILE;
        // index is advanced inside the substring call, so after this comparison it is 7 and points
        // just past the profile. The length check above keeps substring from throwing on short
        // input.
        if (!areEqual(profile, scheme.substring(index, index += 7))) {
            return null;
        }
        // A bare profile returns the defaults, udp and unicast.
        if (index >= scheme.length()) {
            return s;
        }
        // The lower transport is optional. Traced with a slash: index goes from 7 to 8, characters
        // 8 to 10 are read, and index ends at 11, where the semicolon must follow. Exactly three
        // characters are read, so a longer token fails the semicolon test below.
        if (scheme.charAt(index) == '/') {
            ++index;
            int lowerStart = index;
            if (lowerStart + 3 > scheme.length()) {
                return null;
            }
            String lower = scheme.substring(lowerStart, index += 3);
            if (areEqual(LowerTransport.tcp.toString(), lower)) {
                s.lowerTransport(LowerTransport.tcp);
            } else if (areEqual(LowerTransport.udp.toString(), lower)) {
                s.lowerTransport(LowerTransport.udp);
            } else {
                return null;
            }
        }
        // A profile, with or without a lower transport, and nothing else is complete; otherwise a
        // semicolon must come next.
        if (index >= scheme.length()) {
            return s;
        }
        if (scheme.charAt(index++) != ';') {
            return null;
        }
        // A trailing semicolon with no parameters is accepted.
        if (index >= scheme.length()) {
            return s;
        }
        // Parameters are handled in order, so a key given twice keeps its last value. Routing
        // flags and append stand alone; everything else must be key=value.
        for (String param: scheme.substring(index).split(";")) {
            try {
                if (areEqual(RoutingScheme.multicast.toString(), param)) {
                    s.routingScheme(RoutingScheme.multicast);
                } else if (areEqual(RoutingScheme.unicast.toString(), param)) {
                    s.routingScheme(RoutingScheme.unicast);
                } else if (areEqual(RtspHeaderValues.APPEND.toString(), param)) {
                    s.append();
                } else {
                    // Only exactly two parts are used. A token without '=' that is not a known
                    // flag, an empty value such as key=, or a value containing another '=' is
                    // skipped silently without a log.
                    String[] pair = param.split("=");
                    if (pair.length == 2) {
                        if (areEqual(RtspHeaderValues.DESTINATION.toString(), pair[0])) {
                            // Assigns the field directly, with the same effect as destination().
                            s.destination = pair[1];
                        } else if (areEqual(RtspHeaderValues.INTERLEAVED.toString(), pair[0])) {
                            // Interleaved channels get no plus-one default: a bare 0 sets only the
                            // RTP channel, while 0-1 sets both.
                            parseIntegerParam(pair[1], s::interleavedRtpChannel, s::interleavedRtcpChannel, false);
                        } else if (areEqual(RtspHeaderValues.TTL.toString(), pair[0])) {
                            parseIntegerParam(pair[1], s::ttl);
                        } else if (areEqual(RtspHeaderValues.LAYERS.toString(), pair[0])) {
                            parseIntegerParam(pair[1], s::layers);
                        } else if (areEqual(RtspHeaderValues.PORT.toString(), pair[0])) {
                            // For the port keys a single value implies the next one, so 5000
                            // yields RTP 5000 and RTCP 5001.
                            parseIntegerParam(pair[1], s::multicastRtpPort, s::multicastRtcpPort, true);
                        } else if (areEqual(RtspHeaderValues.CLIENT_PORT.toString(), pair[0])) {
                            parseIntegerParam(pair[1], s::clientRtpPort, s::clientRtcpPort, true);
                        } else if (areEqual(RtspHeaderValues.SERVER_PORT.toString(), pair[0])) {
                            parseIntegerParam(pair[1], s::serverRtpPort, s::serverRtcpPort, true);
                        } else if (areEqual(RtspHeaderValues.SSRC.toString(), pair[0])) {
                            s.ssrc(pair[1]);
                        } else if (areEqual("source", pair[0])) {
                            s.source(pair[1]);
                        } else if (areEqual(RtspHeaderValues.MODE.toString(), pair[0])) {
                            parseMode(pair[1], s::mode);
                        } else {
                            // Unknown keys are logged but do not reject the entry.
                            LOG.warn("Unknown field %s=%s", pair[0], pair[1]);
                        }
                    }
                }
            } catch (Throwable t) {
                // Any failure, typically a bad number, discards the partly filled scheme and
                // rejects the whole entry, not just this parameter.
                LOG.info("Invalid param %s in transport header", param);
                return null;
            }
        }
        return s;
    }

    /**
     * toString
     */

    private void addParam(StringBuilder s, AsciiString key, Integer value) {
        // Precondition: value is non-null; every caller checks before calling.
        addParam(s, key, value.toString());
    }

    private void addParam(StringBuilder s, AsciiString key, String value) {
        s.append(";").append(key).append("=").append(value);
    }

    /**
     * value1 goes through the Integer overload and must be non-null. value2 is optional and
     * appended after a dash, so a lone channel or port prints without a range.
     */
    private void addParam(StringBuilder s, AsciiString key, Integer value1, Integer value2) {
        addParam(s, key, value1);
        if (value2 != null) {
            s.append("-");
            s.append(value2);
        }
    }

    public String toString() {
        StringBuilder s = new StringBuilder(DEFAULT_PROTOCOL_PROFILE);
        // udp is the default and is left implicit; only tcp adds a suffix.
        if (lowerTransport != LowerTransport.udp) {
            s.append("/").append(lowerTransport);
        }
        // Routing is always written, even when it is the default unicast.
        s.append(";").append(routingScheme);
        // Parameters come out in this fixed order whatever the input order was, so toString after
        // parse need not reproduce the original text.
        if (destination != null) {
            addParam(s, RtspHeaderValues.DESTINATION, destination);
        }
        if (interleavedRtpChannel != null) {
            addParam(s, RtspHeaderValues.INTERLEAVED, interleavedRtpChannel, interleavedRtcpChannel);
        }
        if (append != null) {
            s.append(";").append(RtspHeaderValues.APPEND);
        }
        if (ttl != null) {
            addParam(s, RtspHeaderValues.TTL, ttl);
        }
        if (layers != null) {
            addParam(s, RtspHeaderValues.LAYERS, layers);
        }
        if (multicastRtpPort != null) {
            addParam(s, RtspHeaderValues.PORT, multicastRtpPort, multicastRtcpPort);
        }
        if (clientRtpPort != null) {
            addParam(s, RtspHeaderValues.CLIENT_PORT, clientRtpPort, clientRtcpPort);
        }
        if (serverRtpPort != null) {
            addParam(s, RtspHeaderValues.SERVER_PORT, serverRtpPort, serverRtcpPort);
        }
        if (ssrc != null) {
            addParam(s, RtspHeaderValues.SSRC, ssrc);
        }
        // Writes at most two methods, matching what mode() admits. HashSet iteration order is
        // unspecified, so PLAY and RECORD may come out in either order.
        if (!mode.isEmpty()) {
            s.append(";").append(RtspHeaderValues.MODE).append("=\"");
            Iterator<HttpMethod> iterator = mode.iterator();
            s.append(iterator.next().name());
            if (iterator.hasNext()) {
                s.append(",").append(iterator.next().name());
            }
            s.append("\"");
        }
        return s.toString();
    }
}
