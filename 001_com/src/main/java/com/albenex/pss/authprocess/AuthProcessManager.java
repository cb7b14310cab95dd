/*
 * Runs the pss_auth helper as a child process and forwards authentication requests to it one at a
 * time over a loopback socket. getProcessSocket creates the connection lazily: it listens on a
 * free loopback port, launches the helper with that port and a random token, waits for it to
 * connect and checks the token in its hello. getWindowsIdentity sends a request and reads the
 * reply. Any IOException tears down both socket and process and rejects further requests for
 * RETRY_MS. shutdown kills the helper and stops it from being relaunched.
 */
package com.albenex.pss.authprocess;

import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.util.Hostname;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;

import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class AuthProcessManager {
	private static final Log LOG = Log.makeLog();
	private static final int MAX_STARTUP_TIME_MS = 30 * 1000;
	private static final long RETRY_MS = 1000;

	private boolean shutdown;
	private AuthProcessSocket socket;
	private ProcessUtils.BackgroundProcess process;
	/**
	 * Starts just outside the retry window, so the first request is not rejected: now -
	 * lastFailTime - RETRY_MS is about 1, which is not below 0.
	 */
	private long lastFailTime = System.currentTimeMillis() - RETRY_MS - 1;
	/**
	 * Set from seconds in the settings and applied as the read timeout on the connected socket; a
	 * value of 0 means reads never time out.
	 */
	private int readTimeoutMs;

	public AuthProcessManager(InitSettings initSettings) {
		this.readTimeoutMs = (initSettings.getAuthProcessReadTimeoutSecs() * 1000);
	}

	/**
	 * Launches and connects the helper ahead of the first request where Waffle is supported. A
	 * failure is only logged and leaves the socket null, so the next getWindowsIdentity tries
	 * again.
	 */
	public void preConnect() {
		if (OsUtil.isWaffleAuthSupported()) {
			try {
				getProcessSocket();
			}
			catch (IOException e) {
				LOG.error("pss_auth socket preconnect failed");
			}
		}
	}

	/**
	 * Headers are added to httpResponse before the FQN check, so they are added even when the
	 * method then throws 401. A null reply also throws 401.
	 */
	public void updateAuthCredentialsResponse(AuthProcessResponseDto response, HttpServletResponse httpResponse) {
		if (response != null) {
			if (response.responseHeaders != null) {
				response.responseHeaders.entrySet().forEach(e -> e.getValue().forEach(v -> httpResponse.addHeader(e.getKey(), v)));
			}
			if (response.fqn != null) {
				return;
			}
		}
		throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).build());
	}

	/**
	 * Passes one request at a time to pss_auth. After a failure, requests are rejected for RETRY_MS.
	 */
	public synchronized AuthProcessResponseDto getWindowsIdentity(AuthProcessRequestDto request) {
		long now = System.currentTimeMillis();
		// Example: a failure at 10,000 ms and a request at 10,500 gives 500 - 1000 < 0 and 500 >=
		// 0, so it is rejected. At 11,000 the first test gives 0, so the request proceeds. If the
		// clock has gone back past lastFailTime, the second test skips the window.
		if (now - lastFailTime - RETRY_MS < 0 && now - lastFailTime >= 0) {
			// Still within the retry disable window.
			throw new WebApplicationException(Response.Status.UNAUTHORIZED);
		}
		try {
			AuthProcessSocket s = getProcessSocket();
			if (s == null) {
				// Only happens while shutting down.
				throw new WebApplicationException(Response.Status.UNAUTHORIZED);
			}
			s.sendMessage(request);
			AuthProcessResponseDto result = s.readMessage(AuthProcessResponseDto.class);
			// A null reply means the helper closed mid-frame. It becomes an IOException so that
			// the teardown below runs.
			if (result == null)
				throw new IOException("pss_auth unexpected socket close");
			return (result);
		}
		catch (IOException e) {
			// The teardown leaves the socket null, so the first request after the window launches
			// a new helper. lastFailTime is taken after the teardown, so the window starts when
			// the teardown ends.
			closeSocketAndKillProcess(true);
			LOG.error(e, "pss_auth socket closed - login failed");
			lastFailTime = System.currentTimeMillis();
			throw new WebApplicationException(Response.Status.UNAUTHORIZED);
		}
	}

	private AuthProcessSocket getProcessSocket() throws IOException {
		if (socket == null && !shutdown) {
			if (!OsUtil.isWaffleAuthSupported())
				throw new IOException("Passthrough authentication not supported on this platform");
			// Port 0 picks a free port on the loopback address with a backlog of 1. The server
			// socket closes when the block ends and only the accepted connection is kept.
			try (ServerSocket ss = new ServerSocket(0, 1, Hostname.LOCALHOST_ADDRESS)) {
				// The helper must echo this token in its hello. A connection from any other local
				// process that lacks it is rejected below.
				String expectedAuth = StringUtil.generateSignature(8);
				int acceptTimeout = 100; // milliseconds
				// A short accept timeout lets the loop check every 100 ms whether the child has
				// died, instead of blocking for the whole startup time.
				ss.setSoTimeout(acceptTimeout);

				int listenPort = ss.getLocalPort();
				String app = OsUtil.getExternalAppPath("pss_auth");
				File cwd = new File(app).getAbsoluteFile().getParentFile();
				LOG.info("Start %s in %s with port %s", app, cwd, listenPort);
				ProcessCommand command = ProcessCommand.withArgs(app, "127.0.0.1", "" + listenPort, expectedAuth).setDescription("pss_auth");

				command.setWorkingDir(cwd);
				process = ProcessUtils.execBackground(command, null, null);
				Socket s = null;
				// MAX_STARTUP_TIME_MS / acceptTimeout = 30000 / 100 = 300 accept attempts, about
				// 30 s in all.
				for (int i = 0; s == null && i < MAX_STARTUP_TIME_MS / acceptTimeout; ++i) {
					try {
						s = ss.accept();
					}
					catch (SocketTimeoutException e) {
						if (!process.isAlive())
							throw new IOException("Process exited before connecting");
					}
				}

				if (s == null) {
					throw new IOException("pss_auth failed to connect within " + MAX_STARTUP_TIME_MS + "ms");
				}

				// Applies to the hello read below and to every later request read.
				s.setSoTimeout(readTimeoutMs);
				socket = new AuthProcessSocket(s);
				LOG.info("Socket connected");
				AuthProcessHelloDto hello = socket.readMessage(AuthProcessHelloDto.class);
				if (hello == null) {
					throw new IOException("pss_auth closed socket before auth received");
				}
				if (!StringUtil.areEqual(hello.authToken, expectedAuth)) {
					throw new IOException("Bad auth from pss_auth");
				}
				LOG.info("Connected to pss_auth");
			}
			catch (IOException e) {
				// Any failure, including a bad token, kills the child and leaves the socket null
				// before the exception is rethrown.
				closeSocketAndKillProcess(true);
				throw e;
			}
		}
		return (socket);
	}

	/**
	 * Clears the field before closing so the next getProcessSocket starts over. When requested,
	 * waits 100 ms before the forcible kill, keeping the thread's interrupt status if that sleep
	 * is interrupted.
	 */
	private void closeSocketAndKillProcess(boolean allowTimeForExceptionLogging) {
		AuthProcessSocket socket = this.socket;
		if (socket != null) {
			this.socket = null; // Indicates to caller that he must retry
			socket.close();
		}
		if (process != null) {
			if (allowTimeForExceptionLogging) {
				try {
					Thread.sleep(100L);
				}
				catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			process.destroyForcibly();
			process = null;
		}
	}

	/**
	 * Sets the flag first so getProcessSocket never relaunches the helper. Because both methods
	 * are synchronized, a getWindowsIdentity call already in progress finishes before teardown.
	 */
	public synchronized void shutdown() {
		shutdown = true;
		closeSocketAndKillProcess(false);
	}
}
