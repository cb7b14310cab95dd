/*
 * Checks how many h264_nvenc encoder contexts a codec server process can open. It starts the
 * process, sandboxed when sandboxing is enabled, and sends sessionTarget requests to create
 * 1920x1080 YUV420P encoder contexts. It then waits up to five seconds for every request to either
 * succeed or fail. Each result is counted in requestComplete; the last one fills in the
 * capabilities and wakes the waiting thread. The server's stderr lines are kept and attached as
 * the error log.
 */
package com.albenex.pss.mediaserver.codec;

import com.albenex.codecserver.CodecContextValues;
import com.albenex.codecserver.CodecRequestDto;
import com.albenex.codecserver.CodecServerCommand;
import com.albenex.codecserver.CodecServerConnection;
import com.albenex.codecserver.CodecServerLogger;
import com.albenex.codecserver.CodecServerProcessController;
import com.albenex.codecserver.CodecServerRequest;
import com.albenex.codecserver.PixelFormat;
import com.albenex.pss.manager.util.LineParser;
import com.albenex.pss.mediaserver.CodecHardwareCapabilities;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.Sandbox;
import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CodecServerHardwareCapabilitiesChecker {

	/**
	 * Milliseconds to wait for all requests to finish before returning whatever has been recorded.
	 */
	private static final int TIMEOUT = 5000;

	private static final Log LOG = Log.makeLog();

	private final int sessionTarget;

	private final Object completeMutex = new Object();
	private final CodecHardwareCapabilities codecHardwareCapabilities = new CodecHardwareCapabilities();
	private final String codecServerExe;
	private final String fontDir;

	/**
	 * Counted by the requests' complete and failed callbacks; compared against sessionTarget to
	 * detect the last result.
	 */
	private int successes;
	private int finishedTasks;
	private boolean done;
	private Sandbox sandbox;
	private int nextRequestId=0;

	/**
	 * Filled line by line from the server process's stderr by the parser from createErrorParser.
	 */
	private final ArrayList<String> errorLog = new ArrayList<>();

	CodecServerHardwareCapabilitiesChecker(String codecServerExe, String fontDir, int nvencSessionTarget) {
		this.codecServerExe = codecServerExe;
		this.fontDir = fontDir;
		this.sessionTarget = nvencSessionTarget;
	}

	private static CodecServerLogger createLogger() {
		return
			new CodecServerLogger() {
				@Override
				public void info(String msg) {
					LOG.info("%s", msg);
				}
				@Override
				public void info(String format, Object... arguments) {
					LOG.info("%s", String.format(format, arguments));
				}
				@Override
				public void error(String format, Object... arguments) {
					LOG.error("%s", String.format(format, arguments));
				}
				@Override
				public void error(Throwable t, String format, Object... arguments) {
					LOG.error(t, "%s", String.format(format, arguments));
				}
			}
		;
	}

	private CodecServerProcessController createProcessController() {
		return
			new CodecServerProcessController() {
				private ProcessUtils.BackgroundProcess process;
				@Override
				public void startProcess(String serverId, String[] args) throws IOException {
					List<String> arguments = new ArrayList<>(Arrays.asList(args));
					// If the sandbox setup fails, the error is logged and the process starts
					// without the sandbox.
					if (Sandbox.isSandboxingEnabled()) {
						try {
							sandbox = Sandbox.boxCodecServer(fontDir, false, true);
							sandbox.insertPipeArgs(arguments);
						}catch (Throwable e) {
							LOG.error(e, "Problem setting up sandbox");
						}
					}
					ProcessCommand command = ProcessCommand.withArgs(codecServerExe, arguments.toArray(new String[0])).setDescription("Codec server hardware capabilities analyser");
					if (sandbox != null) {
						command = sandbox.secureCommand(command, "CodecWorker" + serverId);
					}
					// stderr goes through the line parser into errorLog.
					process = ProcessUtils.execBackground(command, null, createErrorParser(), sandbox);
				}
				@Override
				public boolean isProcessRunning() {
					return process != null && process.isRunning();
				}
				@Override
				public String getPidDescription() {
					try {
						// Returns "??" where the platform cannot report a pid, and "?" before the
						// process exists.
						return process != null ? "pid" + process.pid() : "?";
					}catch (UnsupportedOperationException e) {
						return "??";
					}
				}
				@Override
				public void killProcess() {
					if (process != null) {
						process.destroy();
					}
				}
				@Override
				public int getExitCode() {
					// -1 means no process was ever started.
					return process != null ? process.exitValue() : -1;	
				}
			}
		;
	}

	private ProcessUtils.FilterFactory[] createErrorParser() {
		return
			new ProcessUtils.FilterFactory[] {
				downStream -> new LineParser(downStream) {
					@Override
					protected void parseLine(String line) {
						errorLog.add(line);
					}
				}
			}
		;
	}

	public CodecHardwareCapabilities computeHardwareCaps() {
		CodecServerConnection codecServer = new CodecServerConnection("Hardware capabilities checker"
			, createLogger()
			, null
			, sandbox == null ? null : sandbox::clean
		);
		codecServer.start(createProcessController());
		try {
			// Every request is sent before waiting, so the server tries to hold sessionTarget
			// encoder contexts at once.
			for (int i=0; i < sessionTarget; i++) {
				CodecServerRequest request = getNvencCodecRequest();
				codecServer.sendRequest(request, true);
			}
			synchronized(completeMutex) {
				try {
					Instant timeout = Instant.now().plus(TIMEOUT, ChronoUnit.MILLIS);
					// Loops until done or the deadline, so a spurious or early wake-up does not
					// end the wait. If the deadline passes first, the capabilities are returned
					// unfilled.
					while (!done && timeout.isAfter(Instant.now())) {
						completeMutex.wait(TIMEOUT);
					}
				}catch (InterruptedException e) {
					LOG.error("Interrupted while waiting for codec server hardware check");
				}
			}
		}finally {
			// The server is closed even if sending fails or the wait is interrupted.
			codecServer.close("completed checking for hardware capabilities");
		}
		return codecHardwareCapabilities;
	}

	private CodecServerRequest getNvencCodecRequest() {
		CodecRequestDto request = new CodecRequestDto();
		// Each request gets its own handle number, starting from 0.
		request.handle = nextRequestId++;
		request.command = CodecServerCommand.CREATE_ENCODER_CONTEXT;
		CodecContextValues codecContextValues = new CodecContextValues();
		codecContextValues.encoderName = "h264_nvenc";
		codecContextValues.pixFmt = PixelFormat.YUV420P;
		codecContextValues.width = 1920;
		codecContextValues.height = 1080;
		request.codecContextValues = codecContextValues;
		return new HardwareCapabilitiesCheckSetupContextRequest(request);
	}

	private synchronized void requestComplete() {
		synchronized(completeMutex) {
			// Only the result that brings the count up to sessionTarget writes the capabilities
			// and sets done.
			if (++finishedTasks == sessionTarget) {
				codecHardwareCapabilities.nvencEnabled = successes > 0;
				// A limit is recorded only when some requests failed. For example, with a target
				// of 4 and 3 successes, nvenc is enabled with a limit of 3; with 4 successes the
				// limit is null; with 0, nvenc is disabled.
				codecHardwareCapabilities.nvencEncodeLimit = successes == sessionTarget ? null : successes;
				// The error log is attached only if the server wrote something to stderr.
				if (!errorLog.isEmpty()) {
					codecHardwareCapabilities.errorLog = errorLog;
				}
				done = true;
				completeMutex.notifyAll();
			}
		}
	}

	private class HardwareCapabilitiesCheckSetupContextRequest extends CodecServerRequest {
		private HardwareCapabilitiesCheckSetupContextRequest(CodecRequestDto dto) {
			super(dto, null);
		}

		@Override
		public void handleFrame(ByteBuffer frameData, int frameDisplaySeq, boolean videoSyncPoint) {
		}

		@Override
		public void failed(String error) {
			// A failure still counts toward finishedTasks, so the wait ends once every request has
			// a result.
			requestComplete();
		}

		@Override
		public void complete() {
			// A created context counts as one usable nvenc session.
			successes++;
			requestComplete();
		}

		@Override
		public void logSend() {
		}
	}
}
