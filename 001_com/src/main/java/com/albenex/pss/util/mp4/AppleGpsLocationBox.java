/*
 * Reads and writes the non-standard ©xyz MP4 box, which holds a 4-byte value followed by a signed
 * location string, and pulls latitude and longitude out of it. Parsing is lazy. Each getter, and
 * toString, calls parseDetails on first use. _parseDetails fills every field, and getContent
 * writes the preamble and string back out.
 */
package com.albenex.pss.util.mp4;

import com.coremedia.iso.IsoTypeReader;
import com.googlecode.mp4parser.AbstractBox;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * AppleGpsLocationBox is the ©xyz box inside MP4 video files which gives
 * the location of a clip as a signed latitude/longitude/altitude string.
 * It is a non-standard box inserted by Apple.
 */
public class AppleGpsLocationBox extends AbstractBox {
    public static final String TYPE = "©xyz";

    /**
     * The string must start with two sign-prefixed numbers, then another sign, then anything. For
     * example "+12.34-056.78+010.000/" gives lat 12.34 and lng -56.78, and the altitude part is
     * not captured.
     */
    private static final Pattern REGEXP = Pattern.compile(
            "(?<lat>[+-][0-9.]+)(?<lng>[+-][0-9.]+)[+-].*");

    /**
     * Kept only so that getContent can write the first 4 bytes back unchanged.
     */
    private int preamble;
    private String gpsString;
    private boolean haveLocation;
    private double lat, lng;

    public AppleGpsLocationBox() {
        super(TYPE);
    }

    public boolean isLocationValid() {
        if (!isParsed()) {
            parseDetails();
        }
        return haveLocation;
    }

    public double getLat() {
        if (!isParsed()) {
            parseDetails();
        }
        return lat;
    }

    public double getLng() {
        if (!isParsed()) {
            parseDetails();
        }
        return lng;
    }

    @Override
    protected long getContentSize() {
        // Counts one byte per character, which matches the US-ASCII encoding used in getContent.
        return 4 + gpsString.length();
    }

    @Override
    protected void getContent(ByteBuffer byteBuffer) {
        byteBuffer.putInt(preamble);
        byteBuffer.put(gpsString.getBytes(StandardCharsets.US_ASCII));
    }

    @Override
    protected void _parseDetails(ByteBuffer data) {
        preamble = data.getInt();
        gpsString = IsoTypeReader.readString(data, data.remaining());
        Matcher matcher = REGEXP.matcher(gpsString);
        if (matcher.matches()) {
            try {
                String latString = matcher.group("lat");
                // [0-9.]+ also accepts text such as "+1.2.3", and parseDouble throws on it. In
                // that case haveLocation stays false, though lat may already be set.
                lat = Double.parseDouble(latString);
                String lngString = matcher.group("lng");
                lng = Double.parseDouble(lngString);
                haveLocation = true;
            } catch (Throwable ignored) {
                // Unparsable coordinates leave the location marked as invalid
            }
        }
    }


    @Override
    public String toString() {
        if (!isParsed()) {
            parseDetails();
        }
        if (haveLocation) {
            return "AppleGpsLocationBox[lat=" + getLat() + ";lng=" + getLng() + "]";
        } else {
            // With no usable location, the raw string is shown instead.
            return "AppleGpsLocationBox[?" + gpsString + "]";
        }
    }
}
