/*
 * Wraps one external codec server process and its connection, and tracks how many codec sessions
 * and how much cost are charged to it. The constructor optionally sets up a sandbox, then creates
 * the connection with a logger bridge. It starts the connection with a process controller that
 * launches the executable, wrapped by the sandbox when there is one. allocCodecSession adds a
 * session's static and dynamic cost to the totals, and CodecSession later reports changes through
 * updateDynamicCost and removeCodecSession. After enough instance ids have been issued, the holder
 * stops accepting allocations and closes its connection when its last session is removed.
 */
package com.albenex.pss.mediaserver.codec;

import com.albenex.codecserver.CodecServerConnection;
import com.albenex.codecserver.CodecServerLogger;
import com.albenex.codecserver.CodecServerProcessController;
import com.albenex.codecserver.CodecServerRequest;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.Sandbox;
import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;

import java.io.Closeable;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class CodecServerHolder implements Closeable {

	private static final Log LOG = Log.makeLog();

	/**
	 * Instance ids start at 1, so after ids 1 to 199 are issued the index is 200 and
	 * acceptingNewCodecAllocations turns false.
	 */
	private final static int MAX_INSTANCES_TO_RETIREMENT = 200;

	/**
	 * Passed to the pool as caps: once an idle list grows past its cap, the pool frees every entry
	 * of that list on the next allocation of that kind.
	 */
	private final static int MAX_IDLE_SHARED_RESOURCES = 32;
	private final static int MAX_IDLE_REUSABLE_RESOURCES = 32;
	
	/**
	 * Static, so every holder in the process gets a distinct id, starting from 1.
	 */
	private final static AtomicInteger nextWorkerId = new AtomicInteger();

	private final int serverId;

	private final String fontDir;

	private final CodecWorkerResourcePool resourcePool;

	private final CodecServerConnection server;

	/**
	 * These counters are changed only under this object's lock.
	 */
	private int codecSessionCount;

	private int staticAllocationCost;

	private int dynamicAllocationCost;

	private int nextCodecInstanceIndex = 1;

	/**
	 * Stays null when sandboxing is disabled or its setup threw; the process then runs unwrapped
	 * and no cleanup callback is given to the connection.
	 */
	private Sandbox sandbox;

	public CodecServerHolder(String codecServerExe, String fontDir, boolean verbose) {
		serverId = nextWorkerId.incrementAndGet();
		this.fontDir = fontDir;
		resourcePool = new CodecWorkerResourcePool(this, MAX_IDLE_SHARED_RESOURCES, MAX_IDLE_REUSABLE_RESOURCES);

		if (Sandbox.isSandboxingEnabled()) {
			try {
				// A failure is only logged, so the holder still starts, just without a sandbox.
				sandbox = Sandbox.boxCodecServer(fontDir, false, false);
			} catch (Throwable e) {
				LOG.error(e, "Problem setting up sandbox");
			}
		}
		
		// The connection id is the numeric serverId as text; verbose selects 32 for the third
		// argument, and the sandbox's clean method is passed only when a sandbox exists.
		server = new CodecServerConnection(""+serverId, new CodecServerLogger() {

			@Override
			public void info(String format, Object... args) {
				LOG.info(format, args);
			}

			@Override
			public void info(String message) {
				LOG.info(message);
			}

			@Override
			public void error(String format, Object... args) {
				LOG.error(format, args);
			}

			@Override
			public void error(Throwable t, String format, Object... args) {
				LOG.error(t, format, args);
			}

		}, verbose ? 32 : null, sandbox != null ? sandbox::clean : null);

		// The controller keeps the launched background process, and each query checks for null
		// because it can be asked before the process starts.
		server.start(new CodecServerProcessController() {

			private ProcessUtils.BackgroundProcess process;

			@Override
			public void startProcess(String serverId, String[] args) throws IOException {
				List<String> arguments = Arrays.asList(args);
				ProcessCommand p = ProcessCommand.withArgs(codecServerExe, arguments.toArray(new String[0]))
						.setDescription("CodecWorker" + serverId);
				ProcessCommand securedCommand;
				if (sandbox != null) {
					securedCommand = sandbox.secureCommand(p, "CodecWorker" + serverId);
				} else {
					securedCommand = p;
				}

				process = ProcessUtils.execBackground(securedCommand, null, null);
			}

			@Override
			public String getPidDescription() {
				try {
					// "?" means no process yet; "??" means the platform cannot report a pid.
					return process != null ? "pid" + process.pid() : "?";
				} catch (UnsupportedOperationException e) {
					return "??";
				}
			}

			@Override
			public boolean isProcessRunning() {
				return process != null && process.isRunning();
			}

			@Override
			public void killProcess() {
				if (process != null) {
					process.destroy();
				}
			}

			@Override
			public int getExitCode() {
				// Returns -1 when no process has been started.
				return process != null ? process.exitValue() : -1;
			}
		});
	}

	@Override
	public String toString() {
		return "CodecServer " + serverId;
	}

	@Override
	public void close() {
		server.close("Codec has been terminated");
	}

	/**
	 * False once the connection is closed or the instance index has reached the retirement limit.
	 */
	public synchronized boolean acceptingNewCodecAllocations() {
		return !server.isClosed() && nextCodecInstanceIndex < MAX_INSTANCES_TO_RETIREMENT;
	}

	public CodecWorkerResourcePool getResourcePool() {
		return resourcePool;
	}

	/**
	 * Post-increment hands out the current index and advances it, so the first id is 1.
	 */
	public synchronized int createCodecInstanceId() {
		return nextCodecInstanceIndex++;
	}

	public boolean isReady() {
		return server.isReady();
	}

	public synchronized boolean isRetired() {
		return server.isClosed();
	}

	public int getStaticAllocationCost() {
		return staticAllocationCost;
	}

	public int getDynamicAllocationCost() {
		return dynamicAllocationCost;
	}

	/**
	 * Totals are updated under the lock, but the session object is built outside it.
	 */
	public CodecSession allocCodecSession(int staticCost, int initialDynamicCost) {
		synchronized (this) {
			codecSessionCount++;
			this.staticAllocationCost += staticCost;
			this.dynamicAllocationCost += initialDynamicCost;
		}
		return new CodecSession(this, staticCost, initialDynamicCost);
	}

	public void sendRequest(CodecServerRequest request, boolean highPriority) {
		server.sendRequest(request, highPriority);
	}

	synchronized void updateDynamicCost(int delta) {
		dynamicAllocationCost += delta;
	}

	/**
	 * Reached once per session through CodecSession.close. The connection closes only when no
	 * sessions remain and allocations have stopped; for example, the last session closing after id
	 * 199 was issued retires the server.
	 */
	synchronized void removeCodecSession(int staticCost, int dynamicCost) {
		codecSessionCount--;
		staticAllocationCost -= staticCost;
		dynamicAllocationCost -= dynamicCost;

		if (codecSessionCount == 0 && !acceptingNewCodecAllocations()) {
			server.close("Codec has been retired");
		}
	}

	public void awaitShutdown() {
		server.closeAndWaitForShutdown();
	}

	public String getFontDir() {
		return fontDir;
	}
}
