/*
 * Parses SDP text into one session section plus an ordered list of media sections, and builds and
 * prints such descriptions. Building calls setOrigin first, then startMedia for each stream,
 * followed by addFormat, setRateKbps and setDirection. Those calls act on the most recently
 * started media section. toString writes the session section first, then each media section in
 * order.
 */
package com.albenex.pss.manager.webserver.rtsp.sdp;

import com.albenex.pss.manager.webserver.rtsp.MediaDirection;
import com.albenex.pss.manager.webserver.rtsp.RtpFormatInfo;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.util.ArrayList;

public class SessionDescription {
    private static final Log LOG = Log.makeLog();

    private SdpMain main = new SdpMain();
    private ArrayList<SdpMedia> media = new ArrayList<>();

    public static SessionDescription fromString(String sdstr) {
        SessionDescription sd = new SessionDescription();

        // Declared outside the try so the catch can log the line being parsed when it failed.
        String line = "";
        try {
            SdpSection currentSection = sd.main;
            BufferedReader rdr = new BufferedReader(new StringReader(sdstr));
            line = rdr.readLine();
            while (line != null) {
                // Lines not of the form x=... are skipped.
                if (line.length() >= 2 && line.charAt(1) == '=') {
                    char type = line.charAt(0);
                    String value = line.substring(2);

                    // An m= line opens a new media section, and every later line belongs to it
                    // until the next m= line. Lines before the first m= line go to the session
                    // section.
                    if (type == 'm') {
                        SdpMedia media = new SdpMedia();
                        sd.media.add(media);
                        currentSection = media;
                    }

                    if (type != 'a') {
                        currentSection.parseLine(type, value);
                    } else {
                        // Splits at the first colon: 'rtpmap:96 H264/90000' gives key rtpmap and
                        // value '96 H264/90000'. Flag attributes with no colon, such as sendonly,
                        // are passed on only to media sections, with an empty value.
                        int colon = value.indexOf(':');
                        if (colon != -1) {
                            currentSection.parseAttribute(value.substring(0, colon),
                                    value.substring(colon + 1));
                        } else if (currentSection instanceof SdpMedia) {
                            currentSection.parseAttribute(value, "");
                        }
                    }
                }
                
                line = rdr.readLine();
            }
        } catch (IOException e) {
            throw new Error(e);
        } catch (Throwable t) {
            LOG.error(t, "Error parsing SDP line %s", line);
        }

        return sd;
    }

    @Override
    public String toString() {
        SdpWriter writer = new SdpWriter();
        main.write(writer);
        for (SdpMedia media : this.media) {
            media.write(writer);
        }
        return writer.toString();
    }

    public void setOrigin(String sessionId, InetAddress ipAddress) {
        main.setOrigin(sessionId, ipAddress);
    }

    public void setSessionInfo(String sessionName, String sessionDescription) {
        main.setSessionInfo(sessionName, sessionDescription);
    }

    public void setAttribute(String attribute, String value) {
        main.setAttribute(attribute, value);
    }

    public void startMedia(String type, String controlName) {
        SdpMedia media = new SdpMedia();
        this.media.add(media);

        // The media address is copied from the origin, so setOrigin must be called before this.
        media.setup(type, controlName, main.originIpAddress);
    }

    public void addFormat(RtpFormatInfo format) {
        addFormat(new SdpFormatInfo(format));
    }

    public void addFormat(SdpFormatInfo format) {
        // Needs a prior startMedia call. With no media section the index is -1 and get throws.
        media.get(media.size() - 1).addFormat(format);
    }

    public void setRateKbps(int kbps) {
        media.get(media.size() - 1).setRateKbps(kbps);
    }

    /**
     * Returns the first media section whose type matches, or null.
     */
    public SdpMedia getMedia(String mediaType) {
        return media.stream().filter(m -> StringUtil.areEqual(m.type, mediaType)).
                findFirst().orElse(null);
    }

    public void setDirection(MediaDirection direction) {
        media.get(media.size() - 1).direction = direction;
    }
}
