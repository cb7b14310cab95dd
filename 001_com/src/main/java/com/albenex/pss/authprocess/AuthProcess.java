package com.albenex.pss.authprocess;

import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Child process that performs Waffle passthrough authentication on behalf of the manager.
 * It connects back to the manager, sends the auth token and then answers authentication requests.
 */
public class AuthProcess {
	private static final Log LOG = Log.makeLog();
	private InetSocketAddress address;
	private String authToken;

	/**
	 * Expects three arguments: host, port and the token the manager generated. Any failure,
	 * including missing arguments, is logged and the process exits.
	 */
	public static void main(String[] args) {
		try {
			if (!OsUtil.isWaffleAuthSupported())
				throw new IOException("Waffle auth not supported on this platform");
			String address = args[0];
			int port = Integer.parseInt(args[1]);
			String authToken = args[2];
			AuthProcess child = new AuthProcess(new InetSocketAddress(address, port), authToken);
			child.run();
		}
		catch (Throwable t) {
			LOG.error(t, "Waffle child process exiting");
		}
	}

	private AuthProcessHandler handler = new AuthProcessHandler();

	public AuthProcess(InetSocketAddress address, String authToken) {
		this.address = address;
		this.authToken = authToken;
	}

	public void run() throws Exception {
		LOG.info("Connecting to %s", address);
		// Connects back to the manager, which listens and waits for this child.
		try (AuthProcessSocket s = new AuthProcessSocket(new Socket(address.getAddress(), address.getPort()))) {
			LOG.info("Connected - sending hello");
			// The hello must be the first message, as the manager checks the token before sending
			// requests.
			s.sendMessage(new AuthProcessHelloDto(authToken));
			// Strictly one response per request, in order, since the manager reads one reply after
			// each send.
			for (;;) {
				AuthProcessRequestDto request = s.readMessage(AuthProcessRequestDto.class);
				if (request == null) {
					// Server closed the socket - exit cleanly.
					LOG.info("Connection closed");
					return;
				}
				AuthProcessResponseDto response = handler.handleRequest(request);
				s.sendMessage(response);
			}
		}
	}
}
