/*
 * Builds text commands for the TWN4 RFID reader and wraps its replies. Requests are hex strings
 * ending in a carriage return, either fixed constants or built by factory methods from
 * caller-supplied hex fields. Response holds a reply string and pulls parts out at fixed character
 * offsets, treating a leading "00" as success.
 */
package com.albenex.pss.manager.logic.rfid;

import com.albenex.pss.util.StringUtil;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Hex;

/* Small helper class for the TWN4 reader. */
class TWN4Util {
    public static class Request {
        private String message;
        /**
         * Appends the carriage return terminator, so callers pass the bare hex command; the no-arg
         * form leaves message null until a factory sets it.
         */
        private Request(String message) { this.message = message + "\r"; }
        private Request() {}
        static final Request RESET = new Request("0001");
        static final Request GET_VERSION = new Request("0004FF");
        static final Request READ_TAG = new Request("050020");
        static final Request GET_TAG_TYPES = new Request("0503");
        static final Request GET_SUPPORTED_TAG_TYPES = new Request("0504");
        static final Request MODE1_READ_BLOCK = new Request("0B0114");
        static final Request BEEP_HIGH = new Request("040764600956005600");
        static final Request BEEP_HIGH_LONG = new Request("0407646009E803E803");
        static final Request BEEP_LOW = new Request("040764090856005600");
        static final Request INITIALIZE_LEDS = new Request("0400070000");
        static final Request LEDS_OFF = new Request("040307");
        static final Request LED_GREEN_ON = new Request("040202");
        static final Request LED_RED_ON = new Request("040201");
        static final Request LED_GREEN_BLINK = new Request("040502F401F401");
        static final Request LED_RED_BLINK = new Request("040501F401F401");
        /* Set tag types enabled for reading, given the low and high frequency hex masks. */
        public static Request SetTagTypes(String lowFrequencyMask, String highFrequencyMask) {
            return new Request(String.format("0502%s%s", lowFrequencyMask, highFrequencyMask));
        }
        /* Builds a request to log into Mode 1 with the given key.
         */
        public static Request Mode1LoginRequest(String key) {
            Request r = new Request();
            // Sets the terminated text directly, giving the same message the string constructor
            // would build from "0B00" + key + "0005".
            r.message = "0B00" + key + "0005\r";
            return r;
        }

        /* Mode 1 DESFire */
        /* applicationId is byte order reversed here, as the reader needs.  */
        public static Request desfireSelectApplication(String applicationId) {
            String s = String.format("0F0300%s", StringUtil.byteOrderReverse(applicationId));
            return new Request(s);
        }
        /* key is in hex; its byte length is sent before it. */
        public static Request desfireAuthenticate(String keyIndex, String key, String keyType, String mode) {
            // The length byte is the key's hex character count halved, written as two lowercase
            // hex digits: a 32-character key yields "10". The other fields are inserted as given,
            // with no length or format checks.
            String s = String.format("0F0400%s%02x%s%s%s", keyIndex, key.length()/2, key, keyType, mode);
            return new Request(s);
        }
        public static Request desfireReadData(String fileIndex, String offset, String length, String mode) {
            String s = String.format("0F0800%s%s%s%s", fileIndex, offset, length, mode);
            return new Request(s);
        }
        public static Request desfireGetFileIDs() {
            String s = "0F0600FF";
            return new Request(s);
        }
        public static Request desfireGetCardUID() {
            String s = "0F1600FF";
            return new Request(s);
        }
        @Override
        public String toString() {
            return message;
        }
    }

    static class Response {
        private String message;
        public Response(String message) { this.message = message; }
        static final Response TAG_NOT_FOUND = new Response("0000");
        /**
         * TAG_NOT_FOUND also starts with "00", so it counts as a success here and can only be told
         * apart by equality with that constant.
         */
        public boolean isSuccess() { return message.startsWith("00"); }
        public String raw() { return message; }
        /**
         * Returns the text after the first ten characters, or null when the reply has ten or
         * fewer; a fourteen-character reply yields its last four.
         */
        public String asTag() { return message.length()>10 ? message.substring(10) : null; }
        /**
         * Requires at least 36 characters and drops the first four, so a returned block is always
         * 32 characters or longer.
         */
        public String asBlock() { return message.length() >= 36 ? message.substring(4) : null; }
        public String asVersion() {
            String version = "unknown";
            try {
                // Decodes the hex after the first four characters as ASCII; a too-short reply, odd
                // length or non-hex text leaves "unknown".
                version = new String(Hex.decodeHex(message.substring(4).toCharArray()), StandardCharsets.US_ASCII);
            }
            catch(Throwable e) { }
            return version;
        }
        @Override
        public String toString() { return message; }
        @Override
        public int hashCode() { return message.hashCode(); }
        /**
         * Equality and hashCode both use the reply text alone, so any reply reading "0000" equals
         * TAG_NOT_FOUND.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof Response)) {
                return false;
            }
            Response that = (Response) o;
            return this.message.equals(that.message);
        }
    }
}
