/*
 * Holds one media section of an SDP description: media type, control name, connection address,
 * payload formats, bandwidth, track name and direction. When parsing, the m= line creates one
 * SdpFormatInfo per listed payload number, and later rtpmap and fmtp attributes fill in those
 * entries by number. When writing, the same fields come out as m=, c=, b= and a= lines. The stream
 * metadata methods pass each format to RtspCodecStore and keep the first result.
 */
package com.albenex.pss.manager.webserver.rtsp.sdp;

import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.manager.webserver.rtsp.MediaDirection;
import com.albenex.pss.manager.webserver.rtsp.codec.RtspCodecStore;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;

import java.util.ArrayList;
import java.util.stream.Collectors;

public class SdpMedia implements SdpSection {
    public String type;
    public String controlName;
    public SdpIpAddr ipAddr;
    public final ArrayList<SdpFormatInfo> formats = new ArrayList<>();
    public Integer kbps;
    public String onvifTrack;
    public MediaDirection direction;
    
    public void setup(String type, String controlName, SdpIpAddr ipAddr) {
        this.type = type;
        this.controlName = controlName;
        this.ipAddr = ipAddr;
    }
    
    public void addFormat(SdpFormatInfo format) {
        formats.add(format);
    }
    
    public void setRateKbps(int kbps) {
        this.kbps = kbps;
    }

    @Override
    public void write(SdpWriter sdpWriter) {
        // The port is always written as 0 and the formats follow list order, e.g. 'video 0 RTP/AVP
        // 96 97'.
        sdpWriter.addLine('m', "%s 0 RTP/AVP %s", type, 
                formats.stream().map(f -> "" + f.formatId).
                collect(Collectors.joining(" ")));
        // Sendonly sections get neither the c= line nor fmtp lines. A null direction still gets
        // both.
        if (direction != MediaDirection.SENDONLY) {
            sdpWriter.addLine('c', "IN %s", ipAddr);
        }
        if (kbps != null) {
            sdpWriter.addLine('b', "AS:%s", kbps);
        }
        
        for (SdpFormatInfo format : formats) {
            // Formats without a profile name get no rtpmap line. Examples: '96 H264/90000', or '97
            // L16/44100/2' when a channel count is set.
            if (format.dynProfileName != null) {
                sdpWriter.addAttribute("rtpmap", "%s %s/%s%s", format.formatId, 
                        format.dynProfileName, format.clock, 
                        format.audioChannelCount == null ? "" : "/" + format.audioChannelCount);
            }
            if (format.hasAttributes() && direction != MediaDirection.SENDONLY) {
                sdpWriter.addAttribute("fmtp", "%s %s", format.formatId, 
                        format.getAttributes());
            }
        }
        sdpWriter.addAttribute("control", controlName);
        if (onvifTrack != null) {
            sdpWriter.addAttribute("x-onvif-track", onvifTrack);
        }
        // The direction is written as a bare flag attribute, with no colon or value.
        if (direction != null) {
            sdpWriter.addAttribute(direction.getValue());
        }
    }

    @Override
    public void parseLine(char type, String value) {
        switch (type) {
        // Tokens after the type, port and protocol are payload numbers. A non-numeric token throws
        // NumberFormatException.
        case 'm': {
            String[] bits = value.split(" ");
            if (bits.length > 0) {
                this.type = bits[0];
            }
            for (int i = 3; i < bits.length; i++) {
                int formatId = Integer.parseInt(bits[i]);
                SdpFormatInfo fi = new SdpFormatInfo(formatId);
                formats.add(fi);
            }
            break; }
        // Only the address type and address, tokens 1 and 2, are kept.
        case 'c': {
            String[] bits = value.split(" ");
            if (bits.length >= 3) {
                ipAddr = SdpIpAddr.parse(bits[1], bits[2]);
            }
            break; }
        }
    }

    @Override
    public void parseAttribute(String key, String value) {
        // Keys not listed here, such as sendrecv, are ignored, so direction stays as it was.
        switch (key) {
        // Splits on a space or a slash: '96 H264/90000' gives number, name and clock, and a fourth
        // token is the channel count. Numbers not listed on the m= line are ignored.
        case "rtpmap": {
            String[] bits = value.split(" |/");
            if (bits.length >= 3) {
                int formatId = Integer.parseInt(bits[0]);
                SdpFormatInfo fi = formats.stream().
                        filter(cfi -> (cfi.formatId == formatId)).findFirst().orElse(null);
                if (fi != null) {
                    fi.dynProfileName = bits[1];
                    fi.clock = Integer.parseInt(bits[2]);
                    if (bits.length > 3) {
                        fi.audioChannelCount = Integer.parseInt(bits[3]);
                    }
                }
            }
            break; }
        // The value must hold a space after the payload number, as in '96 packetization-mode=1'.
        // The text after that space replaces the format's parameters.
        case "fmtp": {
            int spaceIndex = value.indexOf(' ');
            int formatId = Integer.parseInt(value.substring(0, spaceIndex));
            SdpFormatInfo fi = formats.stream().
                    filter(cfi -> (cfi.formatId == formatId)).findFirst().orElse(null);
            if (fi != null) {
                fi.setAttributes(value.substring(spaceIndex + 1));
            }
            break; }
        case "control":
            controlName = value;
            break;
        case "x-onvif-track":
            onvifTrack = value;
            break;
        case "sendonly":
            direction = MediaDirection.SENDONLY;
            break;
        case "recvonly":
            direction = MediaDirection.RECVONLY;
            break;
        }
    }
    
    /**
     * Returns metadata for the first format, in m= order, for which RtspCodecStore returns a
     * result, or null when none does.
     */
    public RtspVideoStreamMetadata toVideoStreamMetadata(VideoDar dar) {
        for (SdpFormatInfo fi : formats) {
            RtspVideoStreamMetadata result = RtspCodecStore.getVideoStreamMetadata(fi, dar);
            if (result != null) {
                return result;
            }
        }
        return null;
    }
    
    /**
     * Same first-match search as the video case, for audio.
     */
    public RtspAudioStreamMetadata toAudioStreamMetadata() {
        for (SdpFormatInfo fi : formats) {
            RtspAudioStreamMetadata result = RtspCodecStore.getAudioStreamMetadata(fi);
            if (result != null) {
                return result;
            }
        }
        return null;
    }
}
