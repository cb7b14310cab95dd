package com.albenex.pss.manager.logic.device;

import java.util.Locale;

/**
 * Utility methods for converting between device serial numbers and MAC address DIDs.
 * <p>
 * Each range maps a block of serial numbers, written in hexadecimal or decimal,
 * onto a contiguous block of MAC addresses.
 */
public class SerialNumberUtil {

    private static class SerialNumberRange {
        /** Specifies the number system of the ranges. */
        public final int radix;
        /** The first serial number in this block. */
        public final int start;
        /** The last serial number in this block. */
        public final int end;
        /** The MAC address of the first serial number in this block. */
        public final long startMac;
        /** The MAC address of the last serial number in this block. */
        public final long endMac;

        /**
         * Creates a new serial number range.
         * @param bcd true if serial numbers in this block use hexadecimal (BCD) digits, false if serial numbers use denary digits.
         * @param start the first serial number in this block.
         * @param end the last serial number in this block.
         * @param startMac the MAC address of the first serial number in this block.
         * @param endMac the MAC address of the last serial number in this block.
         */
        public SerialNumberRange(String start, String end, long startMac, long endMac, boolean bcd) {
            radix = bcd ? 16 : 10;
            this.start = Integer.parseInt(start, radix);
            this.end = Integer.parseInt(end, radix);
            // The MAC block must be exactly as long as the serial block; only checked when
            // assertions are enabled.
            assert endMac == startMac + (this.end - this.start);
            this.startMac = startMac;
            this.endMac = endMac;
        }

        /** Converts a serial number to a did, if it falls in the range. */
        public String serialNumberToDid(int serialNumberDecimal, int serialNumberHex) {
            // The caller passes both readings of the serial string, and the range picks the one
            // matching its radix; −1 means the string was not valid in decimal.
            int serialNumber = radix == 16 ? serialNumberHex : serialNumberDecimal;
            if (serialNumber != -1 && serialNumber >= start && serialNumber <= end) {
                // Offsets within the block map one-to-one, e.g. hex serial 100005 maps to
                // 828191539200 + 5.
                return longToMacStr(startMac + (serialNumber - start));
            } else {
                return null;
            }
        }

        /** Converts a MAC address to an Albenex serial number if the MAC address falls within this range. */
        public String didToSerialNumber(long macDid) {
            if (macDid >= startMac && macDid <= endMac) {
                // The inverse of serialNumberToDid().
                return Integer.toString(start + (int)(macDid - startMac), radix);
            } else {
                return null;
            }
        }
    }

    /**
     * Ranges are searched in order and the first match wins; hex and decimal blocks may overlap in
     * serial number text, so order decides which reading is used.
     */
    private static final SerialNumberRange[] ranges = {
        new SerialNumberRange("100000", "51ffff", 828191539200L, 828195864575L, true),
        new SerialNumberRange("61a000", "61bfff", 828196888576L, 828196896767L, true),
        new SerialNumberRange("520000", "599999", 828202024960L, 828202104959L, false),
        new SerialNumberRange("700000", "999999", 828202104960L, 828202404959L, false),
        new SerialNumberRange("1000000", "1599999", 828202404960L, 828203004959L, false),
    };

    /** Derives an Albenex serial number from a MAC address DID. */
    @Deprecated
    public static String getAlbenexSerialNumberFromDid(String did) {
        if (did == null || did.length() != 17) return null;
        did = did.toLowerCase(Locale.ENGLISH);
        // A DID must be six two-digit groups separated by colons, 17 characters in all.
        if (did.charAt(2) != ':' || did.charAt(5) != ':' || did.charAt(8) != ':' || did.charAt(11) != ':' || did.charAt(14) != ':') return null;
        did = did.replaceAll(":", "");
        // Guards against colons inside a group, which would leave fewer than 12 digits.
        if (did.length() != 12) return null;
        try {
            long mac = Long.parseLong(did, 16);
            for (SerialNumberRange range : ranges) {
                String serial = range.didToSerialNumber(mac);
                if (serial != null) return serial;
            }
            return null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Extracts the serial number from a DID: the part after a dash, or the serial number derived from a MAC address.
     * Otherwise returns the argument unchanged.
     */
    @Deprecated
    public static String getSerialNumberFromDid(String did) {
        // A dash-separated DID is never parsed as a MAC; everything after the first dash is
        // returned.
        int dashIndex = did == null ? -1 : did.indexOf('-');
        if (dashIndex != -1) {
            return did.substring(dashIndex + 1);
        }
        String serialNumber = getAlbenexSerialNumberFromDid(did);
        if (serialNumber != null) {
            return serialNumber;
        } else {
            return did;
        }
    }

    /** Derives a MAC address DID from a serial number. */
    @Deprecated
    public static String getAlbenexDidFromSerialNumber(String serialNumber) {
        // Serials with a leading zero are rejected, since the reverse conversion never produces
        // one and the round trip would not match.
        if (serialNumber.startsWith("0")) return null;
        int serialDec = -1;
        try {
            // Every serial must parse as hex; digits only are valid in both radices, and each
            // range then chooses which value to use.
            int serialHex = Integer.parseInt(serialNumber, 16);
            try {
                serialDec = Integer.parseInt(serialNumber);
            } catch (NumberFormatException e) {
                // Not a decimal serial number.
            }
            for (SerialNumberRange range : ranges) {
                String did = range.serialNumberToDid(serialDec, serialHex);
                if (did != null) return did;
            }
            return null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Converts a long to a mac address of the form '3a:2b:1c:0d:5e:6f'. */
    private static String longToMacStr(long n) {
        // Only the low 48 bits are written, most significant byte first.
        return String.format("%02x:%02x:%02x:%02x:%02x:%02x", (n >> 40) & 0xff, (n >> 32) & 0xff, (n >> 24) & 0xff, (n >> 16) & 0xff, (n >> 8) & 0xff, (n >> 0) & 0xff);
    }

}
