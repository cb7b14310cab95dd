/*
 * Collects shared string and length constants for device file naming.
 */
package com.albenex.pss.manager.model;

public class DeviceConsts {

    public final static String PSS_FILE_PREFIX = "PSS-";

    /**
     * Output files use the same prefix as the other PSS files.
     */
    public final static String PSS_OUTPUT_FILE_PREFIX = PSS_FILE_PREFIX;

    // Prefix for re-contained output files
    public final static String PSS_RECONTAIN_OUTPUT_FILE_PREFIX = "PSSR-";

    /**
     * The dots are escaped, so these suffixes are meant for regular expressions, not for literal
     * endsWith checks.
     */
    public final static String PSS_OUTPUT_FILE_SUFFIX_REGEX = "\\.pss";
    public final static String MP4_OUTPUT_FILE_SUFFIX_REGEX = "\\.mp4";

    public final static String THIRD_PARTY_GENERIC_HW_REVISION = "generic_agent";

    /**
     * Maximum allowable length of a device shortid.
     */
    public final static int MAX_SHORTID_LENGTH = 40;

}
