/*
 * Runs reboot on the device; check throws if the command exits non-zero or writes anything to
 * stderr.
 */
package com.albenex.pss.discovery.ssh;

import com.trilead.ssh2.Connection;

import java.io.IOException;

public class Reboot extends RemoteDeviceCommand {
    private static final String CMD = "reboot";

    public Reboot(Connection connection) {
        super(connection, Reboot.CMD);
    }

    public Reboot run() throws IOException, InterruptedException {
        super.run();
        check("");
        return this;
    }
}
