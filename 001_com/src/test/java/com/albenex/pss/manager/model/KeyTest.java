/*
 * Checks a Key built from a PEM private key: its fingerprint, the DTO made from it, rebuilding it
 * from its stored key text, updates, and refusal of text that is not a key. newPem makes a fresh
 * RSA key pair on each call and writes only the private key as PEM with Bouncy Castle's
 * JcaPEMWriter.
 */
package com.albenex.pss.manager.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.albenex.pss.manager.webserver.api.dto.KeyAdto;

import java.io.CharArrayWriter;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.junit.jupiter.api.Test;

class KeyTest {

    private static char[] newPem() throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(1024);
        KeyPair pair = g.generateKeyPair();
        CharArrayWriter w = new CharArrayWriter();
        // Closing the writer flushes the PEM text into the CharArrayWriter before it is read.
        try (JcaPEMWriter pem = new JcaPEMWriter(w)) {
            pem.writeObject(pair.getPrivate());
        }
        return w.toCharArray();
    }

    @Test
    void theFingerprintIsThatOfThePublicKeyDevicesAreGiven() throws Exception {
        Key key = new Key("door", newPem(), true);
        KeyAdto adto = Key.toKeyAdto(key, false);
        // With false, the DTO leaves out the key text but still carries the fingerprint.
        assertNull(adto.keyText);
        assertEquals(key.getFingerprint(), adto.fingerprint);
        // The MD5 of the OpenSSH public key, in hex
        assertEquals(32, key.getFingerprint().length());
        // A key rebuilt from getKeyText has the same fingerprint, so the stored text holds the
        // same key.
        assertEquals(key.getFingerprint(), new Key("again", key.getKeyText().toCharArray(), true).getFingerprint());
    }

    @Test
    void newKeyTextGivesANewFingerprintAndBadTextIsRefused() throws Exception {
        Key key = new Key("door", newPem(), true);
        String before = key.getFingerprint();
        // A null key text keeps the existing key and fingerprint, while new PEM text replaces
        // both.
        key.update("door 2", null);
        assertEquals(before, key.getFingerprint());
        key.update("door 2", newPem());
        assertNotEquals(before, key.getFingerprint());
        assertThrows(InvalidKeyException.class, () -> new Key("bad", "not a key".toCharArray(), true));
    }
}
