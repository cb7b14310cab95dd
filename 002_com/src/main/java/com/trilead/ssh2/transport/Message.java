/*
 * Exposes a message's encoded payload as a byte array.
 */
package com.trilead.ssh2.transport;

public interface Message {
    byte[] getPayload();
}
