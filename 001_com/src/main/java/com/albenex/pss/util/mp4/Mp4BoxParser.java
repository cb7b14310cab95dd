package com.albenex.pss.util.mp4;

import com.coremedia.iso.BoxParser;
import com.coremedia.iso.Hex;
import com.coremedia.iso.PropertyBoxParserImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * The box parser for reading MP4 files: mp4parser's default mapping, with the project's own box
 * classes for the boxes it reads in its own way (media data, AVC and global headers, sample
 * dependencies, channel layout, Apple GPS location, QuickTime text entries, and the PSS
 * time zone and timecode user boxes).
 */
public class Mp4BoxParser {

    /**
     * Volatile so double-checked locking publishes a fully built parser to other threads.
     */
    private static volatile BoxParser instance;

    /** The shared parser (mp4parser's parsers keep their per-parse state in thread locals). */
    public static BoxParser get() {
        // Read once into a local, so the usual path reads the volatile field a single time.
        BoxParser p = instance;
        if (p == null) {
            synchronized (Mp4BoxParser.class) {
                // Checked again under the lock, so threads that raced past the first check build
                // only one parser.
                if (instance == null) {
                    instance = new PropertyBoxParserImpl(createMapping());
                }
                p = instance;
            }
        }
        return p;
    }

    private static Properties createMapping() {
        Properties mapping = new Properties();
        // An absolute path, loaded through mp4parser's own class, so the defaults come from its
        // jar.
        try (InputStream in = PropertyBoxParserImpl.class.getResourceAsStream("/isoparser-default.properties")) {
            mapping.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot load mp4parser's box mapping", e);
        }
        // Set after load, so these entries replace mp4parser's defaults for the same types.
        mapping.setProperty(PssMediaDataBox.TYPE, PssMediaDataBox.class.getName());
        mapping.setProperty("avcC", MyAvccBox.class.getName());
        mapping.setProperty("glbl", MyGlblBox.class.getName());
        mapping.setProperty(MySampleDependencyTypeBox.TYPE, MySampleDependencyTypeBox.class.getName());
        mapping.setProperty(AudioChannelLayoutBox.TYPE, AudioChannelLayoutBox.class.getName());
        mapping.setProperty(AppleGpsLocationBox.TYPE, AppleGpsLocationBox.class.getName());
        mapping.setProperty("stsd-text", QuicktimeTextSampleEntry.class.getName());
        // A uuid box is keyed by its 16-byte user type in hex; an instance is made only to get
        // that type.
        mapping.setProperty("uuid[" + Hex.encodeHex(new PssTimeZoneBox().getUserType()) + "]", PssTimeZoneBox.class.getName());
        mapping.setProperty("uuid[" + Hex.encodeHex(new PssTimecodeTrackBox().getUserType()) + "]", PssTimecodeTrackBox.class.getName());
        return mapping;
    }
}
