package com.albenex.pss.util.mp4;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;

public class Mp4ParseUtil {
    /**
     * Setup runs once per class load; the outcome is cached and rechecked on every call.
     */
    static boolean setup = false;
    static boolean areAssertionsDisabled;

    // N.B. Must be called before any MP4 parsing takes place. Ensures that MP4 parser assertions
    // are disabled, and if they are not, throws an error.
    public static void setupAndCheckAssertions() {
        // Assertion status only affects classes not yet loaded, so this must run before the parser
        // classes load.
        if (!setup) {
            tryDisableMp4ParserAssertions();
            areAssertionsDisabled = areMp4ParserAssertionsDisabled();
            setup = true;
        }

        if (!areAssertionsDisabled) {
            throw new Error("MP4 parser is not properly initialised: assertions are enabled");
        }
    }

    private static void tryDisableMp4ParserAssertions() {
        Mp4ParseUtil.class.getClassLoader().setPackageAssertionStatus("com.coremedia.iso", false);
        Mp4ParseUtil.class.getClassLoader().setPackageAssertionStatus("com.googlecode.mp4parser", false);
        Mp4ParseUtil.class.getClassLoader().setPackageAssertionStatus("com.mp4parser", false);
    }

    /**
     * Parses a small 'esds' box and forces its contents to be read; any throwable counts as
     * assertions still being on.
     */
    private static boolean areMp4ParserAssertionsDisabled() {
        // Parse test data and ensure that no failures occur, rather than relying on the assertion
        // status having been applied to the parser's packages.
        byte[] esdsBytes = { 0, 0, 0, 41, // box len
                0x65, 0x73, 0x64, 0x73, // esds
                0x00, 0x00, 0x00, 0x00, // version/flags
                0x03, // elementary stream descriptor tag
                0x1B, // tag len
                0x00, 0x02, // es id
                0x00, // flags
                0x04, // decoder config descriptor tag
                0x13, // tag len
                0x40, // object id
                0x15, // decoder config flags
                0x00, 0x00, 0x00, // buffer size
                0x00, 0x00, (byte) 0xfa, 0x00, // max bitrate
                0x00, 0x00, (byte) 0xf9, (byte) 0xff, // avg bitrate
                0x05, // decoder spec info tag
                0x04, // specific info len
                0x2b, 0x11, (byte) 0x88, 0x00, // decoder specific info
                0x06, // sl config descriptor tag
                0x01, // tag len
                0x02, // never changes
        };

        // The sample is parsed in memory with the same box parser used elsewhere.
        try (IsoFile isoFile = new IsoFile(new MyMemoryDataSourceImpl(esdsBytes),
                Mp4BoxParser.get())) {
            for (Box box : isoFile.getBoxes()) {
                // Force the box contents to be processed
                box.toString();
            }
            return true;
        } catch (Throwable t) {
            // MP4 parser assertions (or failures) are likely not disabled if we get here.
            return false;
        }
    }
}
