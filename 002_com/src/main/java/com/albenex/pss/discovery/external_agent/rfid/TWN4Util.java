/*
 * Holds the fixed text commands for the TWN4 reader and a wrapper for its text replies. The
 * wrapper judges success, pulls out a tag or a version string, and compares replies by their raw
 * text.
 */
package com.albenex.pss.discovery.external_agent.rfid;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Hex;

class TWN4Util
{
    public static class Request
    {
        static final Request RESET = new Request("0001");
        static final Request GET_VERSION = new Request("0004FF");

        static final Request READ_TAG = new Request("050020");

        static final Request BEEP_HIGH = new Request("040764600956005600");
        static final Request BEEP_HIGH_LONG = new Request("0407646009E803E803");
        static final Request BEEP_LOW = new Request("040764090856005600");

        static final Request INITIALIZE_LEDS = new Request("0400070000");
        static final Request LEDS_OFF = new Request("040307");

        static final Request LED_GREEN_ON = new Request("040202");
        static final Request LED_RED_ON = new Request("040201");

        static final Request LEDS_BLINK = new Request("040503F401F401");
        static final Request LED_GREEN_BLINK = new Request("040502F401F401");
        static final Request LED_RED_BLINK = new Request("040501F401F401");

        private String message;
        public Request(String message)
        {
            // Each request ends with a carriage return (character 13), so toString returns the
            // exact text to write to the channel.
            this.message = message + (char)13;
        }

        public String toString()
        {
            return message;
        }
    }

    static class Response
    {
        static final Response TAG_NOT_FOUND = new Response("0000");

        private String message;
        public Response(String message)
        {
            this.message = message;
        }

        public boolean isSuccess()
        {
            // Success is judged only by the first two characters being "00". TAG_NOT_FOUND
            // ("0000") also passes this check, which is why the scan handler tests for it
            // separately.
            return "00".equals(message.substring(0,2));
        }

        public String asTag()
        {
            // The tag is everything after the tenth character. A 14-character reply gives its last
            // 4 characters, and a reply of 10 characters or fewer gives null.
            return message.length() > 10 ? message.substring(10) : null;
        }

        public String asVersion()
        {
            String version = "unknown";

            try
            {
                // Skips the first four characters and decodes the rest as hex pairs into ASCII
                // text. Any failure, such as odd length or non-hex characters, leaves the result
                // as "unknown".
                version = new String(Hex.decodeHex(message.substring(4).toCharArray()), StandardCharsets.US_ASCII);
            }
            catch (Throwable e) {}

            return version;
        }

        public String toString()
        {
            return message;
        }

        @Override
        public int hashCode()
        {
            return message.hashCode();
        }

        @Override
        public boolean equals(Object o)
        {
            if (!(o instanceof Response))
            {
                return false;
            }

            Response that = (Response) o;
            // Only the raw text is compared, so a received reply equals TAG_NOT_FOUND exactly when
            // its text is "0000".
            return this.message.equals(that.message);
        }
    }
}
