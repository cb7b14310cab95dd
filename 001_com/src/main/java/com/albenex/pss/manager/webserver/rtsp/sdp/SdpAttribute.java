/*
 * Immutable key and value of one SDP attribute, as in a=key:value.
 */
package com.albenex.pss.manager.webserver.rtsp.sdp;

public class SdpAttribute {
    public final String key;
    public final String value;
    
    public SdpAttribute(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
