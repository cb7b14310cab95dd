/*
 * Builds the text commands sent to a TWN4 reader and interprets the text it returns. Request holds
 * fixed commands as constants, plus factory methods that insert hex-formatted arguments after a
 * command prefix; every message ends with a carriage return. Response wraps a reply and offers
 * views that strip a fixed-length header. decodeMode1Or2Tag turns the first eight hex digits of a
 * tag into a facility and badge number string.
 */
package com.albenex.pss.manager.rfid.twn4;

import com.albenex.pss.manager.rfid.RfidMifareClassicKeyType;
import com.albenex.pss.manager.rfid.RfidMode;
import com.albenex.pss.util.StringUtil;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Hex;

public class TWN4Util {
    /**
     * Request sent to a TWN4 RFID reader as a hex command string terminated with CR.
     */
    public static final class Request {
        public static final Request RESET = new Request("0001");
        public static final Request GET_VERSION = new Request("0004FF");
        public static final Request READ_TAG = new Request("050020");
        public static final Request GET_TAG_TYPES = new Request("0503");
        public static final Request GET_SUPPORTED_TAG_TYPES = new Request("0504");
        public static final Request MODE1_READ_BLOCK = new Request("0B0114");
        public static final Request BEEP_HIGH = new Request("040764600956005600");
        public static final Request BEEP_HIGH_LONG = new Request("0407646009E803E803");
        public static final Request BEEP_LOW = new Request("040764090856005600");
        public static final Request INITIALIZE_LEDS = new Request("0400070000");
        public static final Request LEDS_OFF = new Request("040307");
        public static final Request LED_GREEN_ON = new Request("040202");
        public static final Request LED_RED_ON = new Request("040201");
        public static final Request LEDS_BLINK = new Request("040503F401F401");
        public static final Request LED_GREEN_BLINK = new Request("040502F401F401");
        public static final Request LED_RED_BLINK = new Request("040501F401F401");
        public static final Request GET_STATUS_AFTER_KEY = new Request("1205");
        public static final Request GET_ANSWER_TO_SELECT = new Request("120020");

        private String message;

        // the CR terminator is appended here
        private Request(String message) {
            this.message = message + "\r";
        }

        /**
         * Used by the MIFARE Classic factories, which set message directly and so must append the
         * carriage return themselves.
         */
        private Request() {}

        public static Request setTagTypes(String lowFrequencyMask, String highFrequencyMask) {
            return new Request(String.format("0502%s%s", lowFrequencyMask, highFrequencyMask));
        }

        private static String mifareClassicKeyTypeToHexString(RfidMifareClassicKeyType keyType) {
            switch (keyType) {
                case KEY_A:
                    return "00";
                case KEY_B:
                    return "01";
                default:
                    // Any key type other than KEY_A or KEY_B throws an error instead of producing
                    // a command.
                    throw new IncompatibleClassChangeError();
            }
        }

        private static String mifareClassicSectorToHexString(int sector) {
            // Produces lowercase hex padded to two digits: 5 gives 05 and 16 gives 10. Values
            // above 255 give three digits and make the command longer.
            return String.format("%02x", sector);
        }

        private static String mifareClassicBlockToHexString(int block) {
            return String.format("%02x", block);
        }

        public static Request mode1LoginRequest(String key) {
            return mifareClassicLogin(RfidMifareClassicKeyType.KEY_A, key, 5);
        }

        public static Request mifareClassicLogin(RfidMifareClassicKeyType keyType, String key, int sector) {
            Request loginRequest = new Request();
            // The key is inserted as given, followed by the key type and the sector; for example,
            // KEY_B with sector 5 ends the command with 0105.
            loginRequest.message = "0B00" + key + mifareClassicKeyTypeToHexString(keyType) + mifareClassicSectorToHexString(sector) + "\r";

            return loginRequest;
        }

        public static Request mifareClassicReadBlock(int block) {
            Request readBlockRequest = new Request();
            readBlockRequest.message = "0B01" + mifareClassicBlockToHexString(block) + "\r";

            return readBlockRequest;
        }

        public static Request desfireSelectApplication(String id) {
            return new Request(String.format("0F0300%s", StringUtil.byteOrderReverse(id)));
        }

        public static Request desfireAuthenticate(String keyIndex, String key, String keyType, String mode) {
            // The length byte is half the key's character count, written as two hex digits; for
            // example, a 32-character key gives 10.
            return new Request(String.format("0F0400%s%02x%s%s%s", keyIndex, key.length() / 2, key, keyType, mode));
        }

        public static Request desfireReadData(String fileIndex, String offset, String length, String mode) {
            return new Request(String.format("0F0800%s%s%s%s", fileIndex, offset, length, mode));
        }

        public static Request desfireGetFileIDs() {
            return new Request("0F0600FF");
        }

        public static Request desfireGetCardUID() {
            return new Request("0F1600FF");
        }

        @Override
        public String toString() {
            return message;
        }
    }

    public static class Response {
        public static final Response TAG_NOT_FOUND = new Response("0000");

        private String message;

        public Response(String message) {
            this.message = message;
        }

        public boolean isSuccess() {
            // Any 00 prefix counts, so TAG_NOT_FOUND passes this test; most card logic checks look
            // for 0001 instead.
            return message.startsWith("00");
        }

        public String raw() {
            return message;
        }

        public String asTag() {
            // Removes a 10-character header; a message of 10 characters or fewer returns null.
            return message.length() > 10 ? message.substring(10) : null;
        }

        public String asBlock() {
            // Needs at least 36 characters and removes the first 4, so a 36-character reply yields
            // 32 characters of block data.
            return message.length() >= 36 ? message.substring(4) : null;
        }

        public String asVersion() {
            try {
                // Decodes the hex after the first 4 characters as ASCII text. An odd length, a
                // non-hex character or a message shorter than 4 characters all return unknown.
                return new String(Hex.decodeHex(message.substring(4).toCharArray()), StandardCharsets.US_ASCII);
            } catch (Throwable t) {
                return "unknown";
            }
        }

        @Override
        public String toString() {
            return message;
        }

        @Override
        public int hashCode() {
            return message.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            // instanceof also rejects null and lets a subclass instance compare equal.
            if (!(o instanceof Response)) return false;
            Response that = (Response) o;
            return message.equals(that.message);
        }
    }

    // decodes facility code and badge number from the first 32 bits of the tag
    public static final String decodeMode1Or2Tag(RfidMode mode, String response) {
        // The response needs at least eight characters. For example, a tag starting 00000008 gives
        // v = 8; clearing the top bit and shifting right by 3 gives 1, so the facility is 0 + 4537
        // and the badge number is 1.
        long v = Long.valueOf(response.substring(0, 8), 16);
        v = (v & 0x7FFFFFFF) >> 3;
        long facility = ((v >> 16)) + 4537;
        long badgeNum = v & 0xffff;
        // mode1 joins the two numbers without padding, giving 45371 for that example; any other
        // mode pads the badge number to four digits, giving 45370001.
        return String.format(mode == RfidMode.mode1 ? "%d%d" : "%d%04d", facility, badgeNum);
    }
}
