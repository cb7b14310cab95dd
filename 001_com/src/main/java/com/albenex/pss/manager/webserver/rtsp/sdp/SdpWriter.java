/*
 * Accumulates SDP text line by line, ending each line with CRLF. toString returns everything added
 * so far.
 */
package com.albenex.pss.manager.webserver.rtsp.sdp;

public class SdpWriter {
    private StringBuffer sb = new StringBuffer();

    public void addLine(char type, String value) {
        sb.append(type);
        sb.append('=');
        sb.append(value);
        sb.append("\r\n");
    }

    public void addAttribute(String key, String value) {
        sb.append("a=");
        sb.append(key);
        sb.append(':');
        sb.append(value);
        sb.append("\r\n");
    }
    
    public void addAttribute(String key) {
        sb.append("a=");
        sb.append(key);
        sb.append("\r\n");
    }

    /**
     * The varargs forms run String.format, so a value with a literal '%' must use the plain
     * two-argument overloads instead.
     */
    public void addLine(char type, String format, Object... args) {
        addLine(type, String.format(format, args));
    }

    public void addAttribute(String key, String format, Object... args) {
        addAttribute(key, String.format(format, args));
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
