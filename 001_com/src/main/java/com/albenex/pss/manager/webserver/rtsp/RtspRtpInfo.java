/*
 * Builds, parses and prints the RTSP RTP-Info header, a comma-separated list of per-stream entries
 * with url, seq and rtptime. fromStreams builds one from live streams when playback starts, and
 * fromHeader parses a received header. findEntry looks up one stream by the last path segment of
 * its URL, and toRtpHeader turns the entries back into header text. A single presentation URL is
 * shared by every entry, and each entry stores only its stream id.
 */
package com.albenex.pss.manager.webserver.rtsp;

import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;

// rtpInfo = "RTP-Info" ":" 1#urlsvalue
// urlsvalue = url *parameter
// parameter = ";" "url" "=" url | ";" "seq" "=" 1*DIGIT | ";" "rtptime" "=" 1*DIGIT | ";" par-useronly | ";" parameter-ext
public class RtspRtpInfo {

    /**
     * seqNo and timestamp are null when the header left them out; values above Integer.MAX_VALUE
     * are held wrapped as negative ints.
     */
    public static class Entry {
        public final String streamId;
        public final Integer seqNo;
        public final Integer timestamp;

        public Entry(String streamId, Integer seqNo, Integer timestamp) {
            this.streamId = streamId;
            this.seqNo = seqNo;
            this.timestamp = timestamp;
        }

    }

    private String presentationUrl;
    private final ArrayList<Entry> entries = new ArrayList<>();

    public Entry findEntry(String streamId) {
        int lastSlash = streamId.lastIndexOf('/');
        if (lastSlash != -1) {
            streamId = streamId.substring(lastSlash + 1);
        }
        final String fStreamId = streamId;
        return entries.stream().filter(e -> StringUtil.areEqual(fStreamId, e.streamId)).findFirst().orElse(null);
    }

    /**
     * Each entry is written as presentationUrl + "/" + streamId. seq and rtptime are written only
     * when set, and entries are joined with commas and no spaces.
     */
    public String toRtpHeader() {
        StringBuilder rtpInfo = new StringBuilder();
        for (Entry e : entries) {
            if (rtpInfo.length() > 0) {
                rtpInfo.append(',');
            }
            rtpInfo.append("url=").append(presentationUrl).append("/").append(e.streamId);
            if (e.seqNo != null) {
                // Masking with 0xffffffffL prints the int as unsigned, so a stored -1 is written
                // as 4294967295.
                rtpInfo.append(";seq=").append((long) e.seqNo & 0xffffffffL);
            }
            if (e.timestamp != null) {
                rtpInfo.append(";rtptime=").append((long) e.timestamp & 0xffffffffL);
            }
        }
        return rtpInfo.toString();
    }

    @Override
    public String toString() {
        return this.toRtpHeader();
    }

    /**
     * A null header gives an empty info whose presentationUrl is null. A seq or rtptime value that
     * Long.parseLong rejects throws NumberFormatException.
     */
    public static RtspRtpInfo fromHeader(String hdr) {
        RtspRtpInfo info = new RtspRtpInfo();
        if (hdr == null) {
            return info;
        }
        // Splitting on ',' and then ';' assumes that no url contains those characters.
        for (String bit : hdr.split(",")) {
            String streamId = null;
            Integer seqNo = null;
            Integer timestamp = null;
            for (String streamBit : bit.split(";")) {
                int ei = streamBit.indexOf('=');
                if (ei != -1) {
                    String value = streamBit.substring(ei + 1);
                    // Only the key is trimmed; keys other than url, seq and rtptime, and parts
                    // without '=', are skipped.
                    switch (streamBit.substring(0, ei).trim()) {
                    case "url":
                        int lastSlash = value.lastIndexOf('/');
                        if (lastSlash != -1) {
                            // The presentation URL is taken from the first url that contains a
                            // slash; later entries add only their last segment.
                            if (info.presentationUrl == null) {
                                info.presentationUrl = value.substring(0, lastSlash);
                            }
                            streamId = value.substring(lastSlash + 1);
                        }
                        break;
                    case "seq":
                        // Parsing as long and then casting keeps 32-bit unsigned values:
                        // "rtptime=4294967295" is stored as -1 and printed back unchanged by
                        // toRtpHeader.
                        seqNo = (int) Long.parseLong(value);
                        break;
                    case "rtptime":
                        timestamp = (int) Long.parseLong(value);
                        break;
                    }
                }
            }
            // An entry whose url is missing or has no '/' is dropped together with its seq and
            // rtptime.
            if (streamId != null) {
                info.entries.add(new Entry(streamId, seqNo, timestamp));
            }
        }
        return info;
    }

    /**
     * Takes each stream's current sequence number and base timestamp, so the header describes
     * where the next RTP packets will start.
     */
    public static RtspRtpInfo fromStreams(String presentationUrl, Iterable<? extends RtspStream> streams) {
        RtspRtpInfo info = new RtspRtpInfo();
        // One trailing slash is removed so that toRtpHeader's "/" separator does not give
        // "pres//track1".
        if (presentationUrl.endsWith("/")) {
            presentationUrl = presentationUrl.substring(0, presentationUrl.length() - 1);
        }
        info.presentationUrl = presentationUrl;
        for (RtspStream s : streams) {
            // The sequence number is masked to 16 bits, the size of the RTP field; for example, an
            // internal count of 65537 becomes 1. The base timestamp is narrowed to int.
            info.entries.add(new Entry(s.streamId, s.seqNo.get() & 0xffff, (int) s.baseTimestamp));
        }
        return info;
    }
}
