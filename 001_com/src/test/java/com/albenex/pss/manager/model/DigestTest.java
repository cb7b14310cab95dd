package com.albenex.pss.manager.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.junit.jupiter.api.Test;

class DigestTest {

    private static Digest compute(Digest.DigestType type, String text) throws Exception {
        return new Digest(type, MessageDigest.getInstance(type.getDefaultName()).digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void hashTypesComputeTheStandardDigests() throws Exception {
        assertEquals("MD5:900150983cd24fb0d6963f7d28e17f72", compute(Digest.DigestType.MD5, "abc").toString());
        assertEquals("SHA-1:a9993e364706816aba3e25717850c26c9cd0d89d", compute(Digest.DigestType.SHA_1, "abc").toString());
        assertEquals("SHA-256:ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                compute(Digest.DigestType.SHA_256, "abc").toString());
    }

    @Test
    void digestsCompareByTypeAndBytes() throws Exception {
        assertEquals(compute(Digest.DigestType.SHA_256, "abc"), compute(Digest.DigestType.SHA_256, "abc"));
        assertEquals(compute(Digest.DigestType.SHA_256, "abc").hashCode(), compute(Digest.DigestType.SHA_256, "abc").hashCode());
        assertNotEquals(compute(Digest.DigestType.SHA_256, "abc"), compute(Digest.DigestType.SHA_256, "abd"));
        byte[] bytes = compute(Digest.DigestType.MD5, "abc").digest;
        assertNotEquals(new Digest(Digest.DigestType.MD5, bytes), new Digest(Digest.DigestType.CRC32, bytes));
    }

    @Test
    void theWrittenTypeNameIsReadBackAsTheSameType() throws Exception {
        for (Digest.DigestType type : Digest.DigestType.values()) {
            String written = new Digest(type, new byte[] { 1 }).toString();
            String name = written.substring(0, written.indexOf(':'));
            // DigestController.parseDigestType takes the first type that matches
            Digest.DigestType parsed = null;
            for (Digest.DigestType t : Digest.DigestType.values()) {
                if (t.matches(name)) {
                    parsed = t;
                    break;
                }
            }
            assertEquals(type, parsed, written);
        }
        // and in their usual spellings only
        assertTrue(Digest.DigestType.SHA_256.matches("sha256"));
        assertTrue(Digest.DigestType.SHA_256.matches("SHA_256"));
        assertTrue(Digest.DigestType.SHA_1.matches(" sha-1 "));
        assertFalse(Digest.DigestType.SHA_256.matches("SHA-1"));
        assertFalse(Digest.DigestType.MD5.matches("MD4"));
        assertFalse(Digest.DigestType.MD5.matches(null));
    }
}
