/*
 * Copies a file on the remote device with dd, quoting both paths through addQuotes. run calls
 * check only when the exit status is nonzero.
 */
package com.albenex.pss.discovery.ssh;

import com.trilead.ssh2.Connection;

import java.io.IOException;

public class CopyFile extends RemoteDeviceCommand {
	private static final String CMD = "dd if=%s of=%s";
	
	public CopyFile(Connection connection, String copyFrom, String copyTo) {
		super(connection, String.format(CMD, addQuotes(copyFrom), addQuotes(copyTo)));
	}
	
	@Override
	public CopyFile run() throws IOException, InterruptedException {
		super.run();
		if(exitStatus!=0) {
			check("");
		}
		return this;
	}
}
