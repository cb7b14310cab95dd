/*
 * Checks that DigestController computes MD5 and SHA-256 digests written by Digest.toString as type
 * name, colon and hex. It also checks that parseDigestType reads back every type name toString
 * writes, accepts looser spellings and rejects unknown ones.
 */
package com.albenex.pss.manager.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;

import com.albenex.pss.manager.model.filesystem.DigestController;

import org.junit.jupiter.api.Test;

class DigestTest {

    @Test
    void digestsAreComputedAndTheirWrittenTypeIsReadBack() throws Exception {
        byte[] abc = "abc".getBytes(StandardCharsets.UTF_8);
        assertEquals("MD5:900150983cd24fb0d6963f7d28e17f72", DigestController.createDigestData(abc, Digest.DigestType.MD5).toString());
        assertEquals("SHA-256:ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                DigestController.createDigestData(abc, Digest.DigestType.SHA_256).toString());
        // metadata and device log files name the type as toString writes it
        for (Digest.DigestType type : Digest.DigestType.values()) {
            String written = new Digest(type, new byte[] { 1 }).toString();
            // The type name is the text before the first colon, for example "SHA-256" for a
            // SHA-256 digest.
            assertEquals(type, DigestController.parseDigestType(written.substring(0, written.indexOf(':'))), written);
        }
        // Parsing ignores case, surrounding spaces and the hyphen, so "sha256" and " sha-1 " both
        // resolve. An unknown name such as MD4 throws an Error rather than an exception.
        assertEquals(Digest.DigestType.SHA_256, DigestController.parseDigestType("sha256"));
        assertEquals(Digest.DigestType.SHA_1, DigestController.parseDigestType(" sha-1 "));
        assertThrows(Error.class, () -> DigestController.parseDigestType("MD4"));
    }
}
