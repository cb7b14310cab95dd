/*
 * Holds the session-level part of an SDP description: origin, session name, description and
 * session attributes. It is filled by the setters when building an outgoing description, or line
 * by line through the SdpSection callbacks when parsing. Its write output always comes before
 * every media section.
 */
package com.albenex.pss.manager.webserver.rtsp.sdp;

import java.net.InetAddress;
import java.util.ArrayList;

public class SdpMain implements SdpSection {
    public String originUserName = "-";
    public String sessionId;
    public SdpIpAddr originIpAddress;
    public String sessionName;
    public String sessionDescription;
    public final ArrayList<SdpAttribute> attributes = new ArrayList<>();
    
    public void setOrigin(String sessionId, InetAddress originIpAddress) {
        this.sessionId = sessionId;
        this.originIpAddress = new SdpIpAddr(originIpAddress);
    }
    
    public void setSessionInfo(String sessionName, String sessionDescription) {
        this.sessionName = sessionName;
        this.sessionDescription = sessionDescription;
    }
    
    @Override
    public void parseLine(char type, String value) {
        switch (type) {
        case 'i':
            sessionDescription = value;
            break;
        case 's':
            sessionName = value;
            break;
        case 'o': {
            String[] bits = value.split(" ");
            if (bits.length >= 1) {
                originUserName = bits[0];
            }
            if (bits.length >= 2) {
                sessionId = bits[1];
            }
            if (bits.length >= 6) {
                originIpAddress = SdpIpAddr.parse(bits[4], bits[5]);
            }
            break; }
        }
    }
    
    public void setAttribute(String key, String value) {
        attributes.add(new SdpAttribute(key, value));
    }
    
    /**
     * The x-qt-text attributes are skipped because write always regenerates them from sessionName
     * and sessionDescription. Without this, a parsed and rewritten description would list them
     * twice.
     */
    @Override
    public void parseAttribute(String key, String value) {
        switch (key) {
        case "x-qt-text-inf":
        case "x-qt-text-nam":
            // ignore
            break;
        default:
            attributes.add(new SdpAttribute(key, value));
            break;
        }
    }

    @Override
    public void write(SdpWriter sdpWriter) {
        // Lines are written in the fixed order v, o, s, i, t, then attributes. The origin version
        // is always written as 1 and the timing as 0 0.
        sdpWriter.addLine('v', "0");
        sdpWriter.addLine('o', "%s %s 1 IN %s", originUserName, sessionId, originIpAddress);
        sdpWriter.addLine('s', sessionName);
        sdpWriter.addLine('i', sessionDescription);
        sdpWriter.addLine('t', "0 0");
        
        for (SdpAttribute attr : attributes) {
            sdpWriter.addAttribute(attr.key, attr.value);
        }
        sdpWriter.addAttribute("x-qt-text-nam", sessionName);
        sdpWriter.addAttribute("x-qt-text-inf", sessionDescription);
    }

}
