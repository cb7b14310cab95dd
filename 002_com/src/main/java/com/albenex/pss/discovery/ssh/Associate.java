/*
 * Sends a device association request over the SSH connection by running /sbin/pss-associate,
 * adding the "associate" argument when explicit is set. The command's input is built from host,
 * user, public key text and fingerprint, each followed by a newline. run executes it through the
 * inherited run and then calls check.
 */
package com.albenex.pss.discovery.ssh;

import com.albenex.pss.discovery.external_agent.dto.KeyAdto;
import com.albenex.pss.discovery.util.StringUtil;
import com.trilead.ssh2.Connection;

import java.io.IOException;
import java.util.Arrays;

public class Associate extends RemoteDeviceCommand {
	private static final String CMD = "/sbin/pss-associate";
	private static final String EXPLICIT_CMD = "/sbin/pss-associate associate";

	public Associate(Connection connection, boolean explicit, KeyAdto key, String host, String user) {
		super(connection, explicit? EXPLICIT_CMD : CMD, input(key, host, user));
	}

	private static byte[] input(KeyAdto key, String host, String user) {
		// UTF-8 bytes, truncated to 40 bytes
		byte[] hostBytes = StringUtil.toUtf8(host);
		// The limit is 40 bytes, not 40 characters: a 45-byte host keeps only its first 40 bytes.
		if (hostBytes.length > 40)
			hostBytes = Arrays.copyOf(hostBytes, 40);

		byte[] userBytes = StringUtil.toUtf8(user);
		if (userBytes.length > 40)
			userBytes = Arrays.copyOf(userBytes, 40);

		// know key is all plain ASCII
		byte[] keyBytes = StringUtil.toAscii(key.publicKeyText);
		byte[] fingerprintBytes = StringUtil.toAscii(key.fingerprint);

		// +1s are for delim newline
		byte[] bytes = new byte[hostBytes.length+1+userBytes.length+1+keyBytes.length+1+fingerprintBytes.length + 1];
		int i = 0;
		System.arraycopy(hostBytes, 0, bytes, i, hostBytes.length);
		i += hostBytes.length;
		bytes[i++] = '\n';
		System.arraycopy(userBytes, 0, bytes, i, userBytes.length);
		i += userBytes.length;
		bytes[i++] = '\n';
		System.arraycopy(keyBytes, 0, bytes, i, keyBytes.length);
		i += keyBytes.length;
		bytes[i++] = '\n';
		System.arraycopy(fingerprintBytes, 0, bytes, i, fingerprintBytes.length);
		i += fingerprintBytes.length;
		bytes[i++] = '\n';

		// Each copy and its newline advance i, so i must end exactly at the array length.
		assert i == bytes.length;

		return bytes;
	}


	@Override
	public Associate run() throws IOException, InterruptedException {
		super.run();
		check("");
		return this;
	}
}
