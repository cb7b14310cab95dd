/*
 * Passes a key to the device's reset tool on stdin as three newline-terminated lines: the
 * description, the public key text and the fingerprint.
 */
package com.albenex.pss.discovery.ssh;

import com.albenex.pss.discovery.external_agent.dto.KeyAdto;
import com.albenex.pss.discovery.util.StringUtil;
import com.trilead.ssh2.Connection;

import java.io.IOException;
import java.util.Arrays;

public class SetShareableKey extends RemoteDeviceCommand {
    private static final String CMD = "/sbin/pss-reset set-shareable-key";

    public SetShareableKey(Connection connection, KeyAdto key) {
        super(connection, SetShareableKey.CMD, input(key));
    }

    /**
     * Builds newline-terminated lines: the description as UTF-8 (cut to at most 40 bytes),
     * then publicKeyText and fingerprint as ASCII.
     */
    private static byte[] input(KeyAdto key) {
        byte[] descBytes = StringUtil.toUtf8(key.description);
        // Only the description is capped; a 50-byte description is cut to its first 40 bytes.
        if (descBytes.length > 40) descBytes = Arrays.copyOf(descBytes, 40);

        byte[] keyBytes = StringUtil.toAscii(key.publicKeyText);
        byte[] fingerprintBytes = StringUtil.toAscii(key.fingerprint);

        // One extra byte per field holds its newline: a 40-byte description, a 300-byte key and a
        // 47-byte fingerprint need 390 bytes.
        byte[] bytes = new byte[descBytes.length + 1 + keyBytes.length + 1 + fingerprintBytes.length + 1];

        int i = 0;
        System.arraycopy(descBytes, 0, bytes, i, descBytes.length); i += descBytes.length;
        bytes[i++] = '\n';
        System.arraycopy(keyBytes, 0, bytes, i, keyBytes.length); i += keyBytes.length;
        bytes[i++] = '\n';
        System.arraycopy(fingerprintBytes, 0, bytes, i, fingerprintBytes.length); i += fingerprintBytes.length;
        bytes[i++] = '\n';
        assert i == bytes.length;

        return bytes;
    }

    public SetShareableKey run() throws IOException, InterruptedException {
        super.run();
        // Fails on a non-zero exit or on any stderr output.
        check("");
        return this;
    }
}
