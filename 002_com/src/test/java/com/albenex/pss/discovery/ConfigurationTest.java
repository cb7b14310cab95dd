/*
 * Round-trips a dock configuration through the same encoding used for the file, and checks which
 * configurations ConfigurationValidator accepts. The first test writes the valid JSON through
 * XorOutputStream keyed by one serial, and expects no plain secret in the bytes and all fields
 * back after reading with the same serial. It also expects different bytes when read with another
 * serial. The second test changes one field of the valid JSON at a time and expects the validator
 * to reject it.
 */
package com.albenex.pss.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.albenex.pss.discovery.util.streams.RandomInputStream;
import com.albenex.pss.discovery.util.streams.XorInputStream;
import com.albenex.pss.discovery.util.streams.XorOutputStream;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * The configuration file as IntelligentChargerBase writes and reads it: JSON through
 * XorOutputStream keyed by the serial, read back through XorInputStream, checked by
 * ConfigurationValidator.
 */
class ConfigurationTest {

    /**
     * Holds every field the validator needs: short id, API settings, static network options and
     * WPA2-PEAP credentials; each case in the second test breaks exactly one of them.
     */
    private static final String VALID = "{\"shortId\":\"dock-7\",\"agentConfiguration\":{\"apiHost\":\"127.0.0.1\","
            + "\"apiPort\":9080,\"apiSsl\":false,\"apiKey\":\"key\",\"apiSecret\":\"secret\"},"
            + "\"staticNetworkOptions\":{\"ip\":\"192.168.77.2\",\"netmask\":\"255.255.255.0\",\"gateway\":\"192.168.77.1\"},"
            + "\"networkAuth\":{\"security\":\"wpa2_peap_mschapv2\",\"identity\":\"dock\",\"keyText\":\"pw\"}}";

    private final Gson gson = new Gson();

    /**
     * The writer and the reader each build their own key stream from the same serial, so a
     * matching serial gives matching key bytes and the XOR cancels out.
     */
    private static RandomInputStream key(String serial) {
        return new RandomInputStream(serial + "entropy", RandomInputStream.STREAM_OFFSET);
    }

    @Test
    void writtenConfigurationReadsBackThroughXorInputStream() throws IOException {
        DockControllerConfiguration written = gson.fromJson(VALID, DockControllerConfiguration.class);
        assertTrue(ConfigurationValidator.isValid(written));

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Closing the stream in try-with-resources ends the write before the bytes are inspected.
        try (OutputStream out = new XorOutputStream(file, key("DC001001"))) {
            out.write(gson.toJson(written).getBytes(StandardCharsets.UTF_8));
        }
        // ISO-8859-1 maps each byte to one char, so this checks the raw encoded bytes for the
        // plain word.
        assertFalse(file.toString(StandardCharsets.ISO_8859_1).contains("secret"));

        DockControllerConfiguration read = gson.fromJson(new InputStreamReader(
                new XorInputStream(new ByteArrayInputStream(file.toByteArray()), key("DC001001"))),
                DockControllerConfiguration.class);
        assertTrue(ConfigurationValidator.isValid(read));
        assertEquals("dock-7", read.getShortId());
        assertEquals("secret", read.getAgentConfiguration().getApiSecret());
        assertEquals("192.168.77.2", read.getStaticNetworkOptions().getIp());
        // No network type is written in the JSON, so the value read comes from the configuration
        // class, with static options present.
        assertEquals("STATIC", read.getNetworkType());

        // Another serial gives a different key stream, so the same bytes decode to something other
        // than the original JSON.
        byte[] otherKey = new XorInputStream(new ByteArrayInputStream(file.toByteArray()), key("DC001002")).readAllBytes();
        assertNotEquals(gson.toJson(written), new String(otherKey, StandardCharsets.UTF_8));
    }

    @Test
    void invalidConfigurationsAreRefused() {
        assertFalse(ConfigurationValidator.isValid(null));
        // The refused cases in order: an empty short id, a port of 70000 (above 65535), a missing
        // apiSsl, and a static setup without a netmask.
        assertFalse(ConfigurationValidator.isValid(parse(VALID.replace("\"dock-7\"", "\"\""))));
        assertFalse(ConfigurationValidator.isValid(parse(VALID.replace("9080", "70000"))));
        assertFalse(ConfigurationValidator.isValid(parse(VALID.replace("\"apiSsl\":false,", ""))));
        assertFalse(ConfigurationValidator.isValid(parse(VALID.replace("\"netmask\":\"255.255.255.0\",", ""))));
        // A non-ASCII identity is refused under WPA2-PEAP, but with security "open" the same
        // identity passes, so this check depends on the security mode.
        assertFalse(ConfigurationValidator.isValid(parse(VALID.replace("\"dock\"", "\"d\u00f6ck\""))));
        assertTrue(ConfigurationValidator.isValid(parse(VALID.replace("wpa2_peap_mschapv2", "open").replace("\"dock\"", "\"d\u00f6ck\""))));
    }

    private DockControllerConfiguration parse(String json) {
        return gson.fromJson(json, DockControllerConfiguration.class);
    }
}
