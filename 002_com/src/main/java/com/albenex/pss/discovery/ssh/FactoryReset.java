/*
 * Runs the device's factory-reset command over the given SSH connection. run executes it and then
 * calls check with an empty message prefix.
 */
package com.albenex.pss.discovery.ssh;

import com.trilead.ssh2.Connection;

import java.io.IOException;

public class FactoryReset extends RemoteDeviceCommand {
	private static final String CMD = "/sbin/pss-reset factory-reset";

	public FactoryReset(Connection connection) {
		super(connection, CMD);
	}

	@Override
	public FactoryReset run() throws IOException, InterruptedException {
		super.run();
		check("");
		return this;
	}
}
