package com.albenex.pss.manager.model;

import com.albenex.pss.manager.util.RSAKeyFactory;

/**
 * Facade to hide encryption internals of PSS Manager
 */
public class VideoEncryption {

    public static void initialise() {
        RSAKeyFactory.intialise();
    }

    /**
     * Callers must handle interruption while blocked waiting for a key pair.
     */
    public static RSAKeyFactory.RsaKeyPair generateNewKey() throws InterruptedException {
        // may wait until a key pair is available
        return RSAKeyFactory.getKeyPair();
    }

    public static void shutdown() {
        RSAKeyFactory.shutdown();
    }
}
