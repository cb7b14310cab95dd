/*
 * Parse and write callbacks shared by the session and media sections.
 */
package com.albenex.pss.manager.webserver.rtsp.sdp;

public interface SdpSection {
    void parseLine(char type, String value);
    void parseAttribute(String key, String value);
    void write(SdpWriter sdpWriter);
}
