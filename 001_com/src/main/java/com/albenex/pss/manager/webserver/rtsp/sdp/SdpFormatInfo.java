/*
 * Holds one RTP payload format of a media section: its number, rtpmap profile name, clock rate,
 * optional channel count and fmtp parameters. The fmtp parameters are kept as an ordered list of
 * key/value attributes. setAttributes fills the list from text and getAttributes rebuilds the text
 * from it, so a parsed format writes its parameters back in the same order. toH264ExtraData reads
 * one of those parameters to build H.264 parameter sets.
 */
package com.albenex.pss.manager.webserver.rtsp.sdp;

import com.albenex.pss.manager.webserver.rtsp.RtpFormatInfo;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.h264.H264ExtraData;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.stream.Collectors;

public class SdpFormatInfo {
    public int formatId;
    public String dynProfileName;
    public final ArrayList<SdpAttribute> attributes = new ArrayList<>();
    public int clock;
    public Integer audioChannelCount;
    
    public SdpFormatInfo(int formatId) {
        this.formatId = formatId;
    }
    
    public SdpFormatInfo(RtpFormatInfo fi) {
        formatId = fi.formatId;
        dynProfileName = fi.dynProfileName;
        clock = fi.clock;
        audioChannelCount = fi.audioChannels;

        setAttributes(fi.formatAttribute);
    }
    
    /**
     * Replaces every existing parameter. The text is split at ';' and each piece at its first '=',
     * so '=' signs later in a value stay in it: 'k=AB==;m=1' gives k with AB== and m with 1.
     * Pieces that have no '=' are dropped.
     */
    public void setAttributes(String attributeString) {
        attributes.clear();
        if (attributeString != null) {
            String[] bits = attributeString.split(";");
            for (String bit : bits) {
                int equalsIndex = bit.indexOf('=');
                if (equalsIndex != -1) {
                    attributes.add(new SdpAttribute(
                            bit.substring(0, equalsIndex).trim(),
                            bit.substring(equalsIndex + 1).trim()));
                }
            }
        }
    }
    
    public boolean hasAttributes() {
        return !attributes.isEmpty();
    }
    
    /**
     * Rejoins the parameters as key=value pairs separated by ';' with no spaces, or returns null
     * when there are none.
     */
    public String getAttributes() {
        if (attributes.isEmpty()) {
            return null;
        }
        return attributes.stream().map(a -> a.key + "=" + a.value).
                collect(Collectors.joining(";"));
    }
    
    public String getAttribute(String attributeName) {
        return attributes.stream().filter(a -> StringUtil.areEqual(attributeName, a.key))
                .map(a -> a.value).findFirst().orElse(null);
    }
    
    public H264ExtraData toH264ExtraData() {
        String paramSets = getAttribute("sprop-parameter-sets");
        if (paramSets == null) {
            return null;
        }
        
        ArrayList<ByteBuffer> nals = new ArrayList<>();
        // Padding '=' signs are stripped before decoding, which the basic decoder accepts. Each
        // comma-separated entry becomes one NAL unit buffer, in the order given.
        for (String nalStr: paramSets.replace("=", "").split(",")) {
            byte[] nalBytes = Base64.getDecoder().decode(nalStr);
            nals.add(ByteBuffer.wrap(nalBytes));
        }
        
        return H264ExtraData.fromNals(nals);
    }
}
