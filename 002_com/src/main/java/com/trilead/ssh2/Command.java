/*
 * Supplies the command text that PacketSessionExecCommand sends.
 */
package com.trilead.ssh2;

public interface Command {
    String getCommand();
}
