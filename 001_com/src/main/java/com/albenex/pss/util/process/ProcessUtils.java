/*
 * Starts external processes from a ProcessCommand and drains their stdout and stderr on two daemon
 * Consumer threads. Each Consumer passes the bytes through a chain of filter streams built from
 * FilterFactory arrays, optionally wrapped by OsToLog. startProcess builds and starts the process,
 * then consumeOutput starts the consumers and returns a Context that forwards Process calls and
 * adds a waitFor with a timeout and consumer joins. Background callers get the Context at once,
 * while foreground callers block in its waitFor. The other static helpers wait for a process,
 * record its output, read leftover stderr and create named pipes.
 */
package com.albenex.pss.util.process;

import com.albenex.pss.manager.util.OsToLog;
import com.albenex.pss.manager.util.TeeOutputStream;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.Sandbox;
import com.albenex.pss.util.StringUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.commons.io.output.NullOutputStream;

public class ProcessUtils
{

	private static final Log LOG = Log.makeLog();

	/**
	 * Every startProcess call in this class loader runs builder.start() while holding this lock,
	 * so only one process start runs at a time.
	 */
	private static final Object PROCESS_START_MUTEX = new Object();

	/**
	 * Consumer calls this once per thread, in array order, and each result becomes the next stream
	 * to wrap. Writes therefore reach the last factory's filter first and pass inward to the
	 * earlier ones.
	 */
	public interface FilterFactory
	{

		FilterOutputStream createFilter(OutputStream os);

	}

	/**
	 * This is not a subtype of FilterFactory. Consumer calls setup only on objects that implement
	 * both interfaces, passing the thread prefix without its "-out"/"-err" suffix and the process,
	 * just before createFilter.
	 */
	public interface ExtendedFilterFactory
	{

		void setup(String consumerName, Process process);

	}

	/**
	 * Keeps a copy of every byte written through its filter while passing the bytes on. One
	 * instance placed in both the stdout and stderr arrays would mix both streams in the same
	 * buffer.
	 */
	public static class CaptureFilterFactory implements ProcessUtils.FilterFactory
	{

		private final ByteArrayOutputStream baos = new ByteArrayOutputStream();

		/**
		 * Wraps this factory in a one-element array, the form that the stdout and stderr filter
		 * parameters take.
		 */
		public FilterFactory[] singleton()
		{
			return new FilterFactory[]{this};
		}

		public FilterOutputStream createFilter(OutputStream os)
		{
			return new TeeOutputStream(os, baos, false, false);
		}

		/**
		 * Returns only what the consumer thread has copied so far; the content is complete once
		 * that consumer has been joined, for example through waitFor with the matching flag set to
		 * true.
		 */
		public byte[] bytes()
		{
			return baos.toByteArray();
		}

		public String utf8()
		{
			return baos.toString(StandardCharsets.UTF_8);
		}

	}

	/**
	 * Base class that abstracts over a <Process> object with internal thread(s)
	 * handling the output of the process.
	 */
	public static abstract class BackgroundProcess extends Process
	{

		public abstract boolean isRunning();

	}

	/**
	 * Wraps the started process together with its two consumer threads; joinThread is created only
	 * when a timed wait or isRunning needs it.
	 */
	private static class Context extends BackgroundProcess
	{

		private final String threadPrefix;
		private final Process process;
		private final ProcessUtils.Consumer stdoutConsumer;
		private final ProcessUtils.Consumer stderrConsumer;
		private ProcessUtils.JoinThread joinThread;
		private final ProcessCommand command;

		public Context(ProcessCommand command, String threadPrefix, Process process, ProcessUtils.Consumer stdoutConsumer, ProcessUtils.Consumer stderrConsumer)
		{
			this.command = command;
			this.threadPrefix = threadPrefix;
			this.process = process;
			this.stdoutConsumer = stdoutConsumer;
			this.stderrConsumer = stderrConsumer;
		}

		public InputStream getInputStream()
		{
			return process.getInputStream();
		}

		public OutputStream getOutputStream()
		{
			return process.getOutputStream();
		}

		public InputStream getErrorStream()
		{
			return process.getErrorStream();
		}

		public long pid()
		{
			return process.pid();
		}

		/**
		 * Synchronized so that concurrent isRunning and waitFor calls share one JoinThread. With
		 * start false and no thread created yet it returns null, and waitFor then falls back to
		 * process.waitFor().
		 */
		private synchronized ProcessUtils.JoinThread getJoinThread(boolean start)
		{
			if ( joinThread == null && start ) {
				joinThread = new ProcessUtils.JoinThread(threadPrefix, process);
				joinThread.start();
			}
			return joinThread;
		}

		public boolean isRunning()
		{
			// The first call starts the JoinThread, so this stays true until process.waitFor()
			// returns inside that thread.
			return getJoinThread(true).isAlive();
		}

		/**
		 * Blocks on the process, then on its output consumer threads as requested.
		 */
		public int waitFor(boolean waitStdout, boolean waitStderr) throws InterruptedException
		{
			int status;
			try {
				// A timeout of zero or less does not start a JoinThread here. If isRunning already
				// created one, that thread is still used, and a timeout of 0 makes join wait
				// without limit.
				long timeout = command.getJoinTimeoutMs();
				JoinThread jt = getJoinThread(timeout > 0);
				if ( jt == null ) {
					status = process.waitFor();
				} else {
					status = jt.getExitValue(timeout);
				}
			} catch ( TimeoutException e ) {
				// Without terminate-on-timeout, the timeout surfaces as an unchecked exception,
				// and the consumer threads are not joined.
				if ( !command.getTerminateOnJoinTimeout() ) {
					throw new RuntimeException("Timeout waiting for " + command.getDescription(), e);
				}
				ProcessUtils.LOG.error(e, "Timeout waiting for %s - terminating", command.getDescription());
				// destroy() followed by waitFor() makes the returned status the exit value of the
				// killed process.
				process.destroy();
				status = process.waitFor();
			} catch ( InterruptedException e ) {
				// process may still be running
				if ( command.getTerminateOnInterruptedException() ) {
					ProcessUtils.LOG.error(e, "Interrupted waiting for %s - terminating", command.getDescription());
					process.destroy();
					process.waitFor();
				}
				// The interrupt is rethrown whether or not the process was killed, and the
				// consumers are not joined on this path.
				throw e;
			}

			// Consumers finish only when their input reaches end of stream, so joining them makes
			// sure the filters have received all output before the status is returned.
			if ( waitStdout ) {
				stdoutConsumer.join();
			}
			if ( waitStderr ) {
				stderrConsumer.join();
			}
			return status;
		}

		public int waitFor() throws InterruptedException
		{
			return waitFor(true, true);
		}

		public int exitValue()
		{
			return process.exitValue();
		}

		public void destroy()
		{
			process.destroy();
		}

	}

	/**
	 * Runs process.waitFor() once. The exitValue written by this thread is read only after join(),
	 * which makes the write visible to the caller.
	 */
	private static class JoinThread extends Thread
	{

		private final Process process;
		private Integer exitValue;

		public JoinThread(String threadPrefix, Process process)
		{
			super(threadPrefix + "-join");
			this.process = process;
		}

		public void run()
		{
			try {
				exitValue = process.waitFor();
			} catch ( InterruptedException e ) {
				// Restores the interrupt flag. exitValue stays null, so getExitValue reports a
				// TimeoutException even though the thread has ended.
				Thread.currentThread().interrupt();
			}
		}

		/**
		 * On timeout the thread is left waiting on the process, so it can be used again; a null
		 * exit value means the wait was cut short.
		 */
		public int getExitValue(long timeout) throws TimeoutException, InterruptedException
		{
			// For example, with a timeout of 5000 the join returns within 5 s; if the process is
			// still running, a TimeoutException follows, and a later call can join the same thread
			// again.
			join(timeout);
			if ( isAlive() || exitValue == null ) {
				throw new TimeoutException();
			}
			return exitValue;
		}

	}

	// *****************************************************
	// BACKGROUND PROCESS APIs
	// *****************************************************

	public static ProcessUtils.BackgroundProcess execBackground(ProcessCommand command) throws IOException
	{
		// Runs with no filters and no sandbox, with wrapOsToLog set to true.
		return startProcess(command, null, null, true, null);
	}

	public static ProcessUtils.BackgroundProcess execBackground(ProcessCommand command, ProcessUtils.FilterFactory[] stdoutFilterFactories, ProcessUtils.FilterFactory[] stderrFilterFactories, Sandbox sandbox) throws IOException
	{
		return execBackground(command, stdoutFilterFactories, stderrFilterFactories, true, sandbox);
	}

	public static ProcessUtils.BackgroundProcess execBackground(ProcessCommand command, ProcessUtils.FilterFactory[] stdoutFilterFactories, ProcessUtils.FilterFactory[] stderrFilterFactories) throws IOException
	{
		return execBackground(command, stdoutFilterFactories, stderrFilterFactories, true, null);
	}

	public static ProcessUtils.BackgroundProcess execBackground(ProcessCommand command, ProcessUtils.FilterFactory[] stdoutFilterFactories, ProcessUtils.FilterFactory[] stderrFilterFactories, boolean wrapOsToLog) throws IOException
	{
		return execBackground(command, stdoutFilterFactories, stderrFilterFactories, wrapOsToLog, null);
	}

	public static ProcessUtils.BackgroundProcess execBackground(ProcessCommand command, ProcessUtils.FilterFactory[] stdoutFilterFactories, ProcessUtils.FilterFactory[] stderrFilterFactories, boolean wrapOsToLog, Sandbox sandbox) throws IOException
	{
		return startProcess(command, stdoutFilterFactories, stderrFilterFactories, wrapOsToLog, sandbox);
	}

	// *****************************************************
	// SYNCHRONOUS PROCESS APIs
	// *****************************************************

	public static int execForeground(ProcessCommand command, ProcessUtils.FilterFactory[] stdoutFilterFactories, ProcessUtils.FilterFactory[] stderrFilterFactories, boolean waitStdout, boolean waitStderr, boolean wrapOsToLog) throws InterruptedException, IOException
	{
		return execForeground(command, stdoutFilterFactories, stderrFilterFactories, waitStdout, waitStderr, wrapOsToLog, null);
	}

	public static int execForeground(ProcessCommand command, ProcessUtils.FilterFactory[] stdoutFilterFactories, ProcessUtils.FilterFactory[] stderrFilterFactories, boolean waitStdout, boolean waitStderr, boolean wrapOsToLog, Sandbox sandbox) throws InterruptedException, IOException
	{
		// Starts the process, then blocks in Context.waitFor, so the call returns the exit status
		// rather than the process.
		return startProcess(command, stdoutFilterFactories, stderrFilterFactories, wrapOsToLog, sandbox).waitFor(waitStdout, waitStderr);
	}

	public static int execForeground(ProcessCommand command) throws InterruptedException, IOException
	{
		// Waits for both consumers, with OsToLog wrapping on and no filters.
		return execForeground(command, null, null, true, true, true, null);
	}

	// *****************************************************
	// API Implementation
	// *****************************************************

	private static Context startProcess(ProcessCommand command, ProcessUtils.FilterFactory[] stdoutFilterFactory, ProcessUtils.FilterFactory[] stderrFilterFactory, boolean wrapOsToLog, Sandbox sandbox) throws IOException
	{

		// Expects a non-empty command line, because element 0 names the threads when no
		// description is given.
		String[] commandLine = command.toStringArray();

		String threadPrefix = command.getDescription();
		if ( threadPrefix == null ) {
			// For example, "/opt/tools/run.sh" gives the thread prefix "run.sh".
			threadPrefix = threadPrefix(commandLine[0]);
		}

		ProcessBuilder builder = new ProcessBuilder(commandLine);
		builder.directory(command.getWorkingDir());

		Map<String, String> environmentVariables = command.getEnvironmentVariables();
		// Entries are added on top of the environment the child inherits. An entry the map rejects
		// is logged and skipped, so the process still starts without it.
		if ( !environmentVariables.isEmpty() ) {
			Map<String, String> environment = builder.environment();
			for ( Map.Entry<String, String> entry : environmentVariables.entrySet() ) {
				String name = entry.getKey();
				String value = entry.getValue();
				try {
					environment.put(name, value);
				} catch ( Exception e ) {
					LOG.error(e, "Unable to set environment variable %s for command %s", name, command);
				}
			}
		}

		Process process;
		synchronized ( PROCESS_START_MUTEX ) {
			process = builder.start();
		}

		return consumeOutput(command, threadPrefix, process, stdoutFilterFactory, stderrFilterFactory, wrapOsToLog, sandbox);
	}

	private static Context consumeOutput(ProcessCommand command, String threadPrefix, Process process, ProcessUtils.FilterFactory[] stdoutFilterFactories, ProcessUtils.FilterFactory[] stderrFilterFactories, boolean wrapOsToLog, Sandbox sandbox) throws FileNotFoundException
	{
		// When the sandbox provides named pipes, the consumers read those pipes in place of the
		// process's own stdout or stderr.
		InputStream stdout = sandbox != null && sandbox.hasNamedOutputPipe() ? sandbox.getOutputPipeStream() : process.getInputStream();
		InputStream stderr = sandbox != null && sandbox.hasNamedErrorPipe() ? sandbox.getErrorPipeStream() : process.getErrorStream();

		// This throws Error rather than IOException, so callers that catch only IOException do not
		// see it.
		if ( stdout == null || stderr == null ) {
			LOG.error("One or more streams were null - stdout : %s    stderr : %s", stdout == null, stderr == null);
			throw new Error("Failed to open output for process");
		}

		// NullOutputStream is the innermost sink, so output goes only where the OsToLog wrapper
		// and the filters send it.
		ProcessUtils.Consumer stdoutConsumer = new ProcessUtils.Consumer(threadPrefix, "-out", process, stdout, NullOutputStream.INSTANCE, stdoutFilterFactories, wrapOsToLog);
		ProcessUtils.Consumer stderrConsumer = new ProcessUtils.Consumer(threadPrefix, "-err", process, stderr, NullOutputStream.INSTANCE, stderrFilterFactories, wrapOsToLog);
		stdoutConsumer.start();
		stderrConsumer.start();

		return new ProcessUtils.Context(command, threadPrefix, process, stdoutConsumer, stderrConsumer);
	}

	public static Process recordOutput(String threadPrefix, Process process, OutputStream recordTo)
	{
		// Both threads write into the same recordTo stream, without filters or OsToLog, and the
		// method returns without waiting for them.
		new ProcessUtils.Consumer(threadPrefix, "-out", process, process.getInputStream(), recordTo, new FilterFactory[]{}, false).start();
		new ProcessUtils.Consumer(threadPrefix, "-err", process, process.getErrorStream(), recordTo, new FilterFactory[]{}, false).start();
		return process;
	}

	/**
	 * This should be used only in situations where the process is expected to
	 * have exited and its I/O streams closed, as it reads the error stream
	 * until it ends.
	 */
	public static String getErrorOutput(Process process)
	{
		// os.toString() decodes the bytes with the platform default charset.
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			IoUtil.copyInputStreamToOutputStream(process.getErrorStream(), os, 1024);
		} catch ( IOException e ) {
			// End-of-output errors are ignored, and whatever was read before the error is
			// returned.
			if ( !isEndOfOutputException(e) ) {
				LOG.error(e, "Error getting error output for process %s", process);
			}
		}
		return os.toString();
	}

	/**
	 * Returns a command excluding the path.
	 */
	public static String threadPrefix(String command)
	{
		// For example, "C:\\tools\\a.exe" gives "a.exe". For "a/b\\c", lastSlash is 1 and
		// lastBackSlash is 3, so the backslash branch returns "c". A trailing separator yields "".
		int lastSlash = command.lastIndexOf('/');
		int lastBackSlash = command.lastIndexOf('\\');
		if ( lastSlash != -1 && lastSlash > lastBackSlash ) {
			return command.substring(lastSlash + 1);
		} else if ( lastBackSlash != -1 ) {
			return command.substring(lastBackSlash + 1);
		} else {
			return command;
		}
	}

	/**
	 * A daemon thread, so it does not keep the JVM alive. os is replaced in run() as each wrapper
	 * is added.
	 */
	private static class Consumer extends Thread
	{

		private final String consumerName;

		private final Process process;
		private final InputStream is;
		private OutputStream os;
		private final ProcessUtils.FilterFactory[] filterFactories;
		private boolean wrapOsToLog = true;

		public Consumer(String name, String suffix, Process process, InputStream is, OutputStream os, ProcessUtils.FilterFactory[] filterFactories, boolean wrapOsToLog)
		{
			super(name + suffix);
			this.consumerName = name;
			this.process = process;
			this.is = is;
			this.os = os;
			this.filterFactories = filterFactories;
			this.wrapOsToLog = wrapOsToLog;
			setDaemon(true);
		}

		public void run()
		{
			try {
				// OsToLog wraps first, closest to the sink, and the filters wrap around it, so the
				// filters see the bytes before OsToLog does.
				if ( wrapOsToLog ) {
					os = OsToLog.wrap(os);
				}
				if ( filterFactories != null ) {
					for ( ProcessUtils.FilterFactory filterFactory : filterFactories ) {
						if ( filterFactory != null ) {
							if ( filterFactory instanceof ProcessUtils.ExtendedFilterFactory ) {
								((ExtendedFilterFactory) filterFactory).setup(consumerName, process);
							}
							os = filterFactory.createFilter(os);
						}
					}
				}
				// Copies in 128-byte chunks until end of stream. The flush then pushes any
				// buffered bytes through the whole chain, and neither stream is closed here.
				IoUtil.copyInputStreamToOutputStream(is, os, 128);
				os.flush();
			} catch ( IOException e ) {
				// Closed output while the process is running is not reported as an error
				if ( !isEndOfOutputException(e) ) {
					LOG.error(e, "Error consuming input");
				}
			}
		}

	}

	private static boolean isEndOfOutputException(IOException e)
	{
		// Matches on the exception message text, ignoring case, not on the exception type.
		return StringUtil.equalsOneOfIgnoreCase(e.getMessage(), "Bad file descriptor", "Stream Closed");
	}

	/**
	 * Waits for the process on a separate thread, interrupting that thread
	 * if it is still waiting after the timeout, until it has finished.
	 */
	public static void waitFor(final Process process, final String description, final long timeoutMillis) throws InterruptedException
	{

		// Each round joins for up to timeoutMillis and then interrupts the waiter. The interrupt
		// makes process.waitFor throw, so the waiter logs, exits and ends the loop. With 5000 ms
		// and an exit after 2 s, the join returns early and the interrupt hits a dead thread.
		// Without an exit, the method returns after about 5 s while the process may still be
		// running.
		Thread waitThread = new Thread(new Runnable() {
			public void run()
			{
				try {
					process.waitFor();
				} catch ( InterruptedException e ) {
					LOG.error(e, "Interrupted while waiting for %s to exit", description);
					Thread.currentThread().interrupt();
				}
			}
		}, description + " shutdown");
		waitThread.start();
		while ( waitThread.isAlive() ) {
			waitThread.join(timeoutMillis);
			// stop the waiter if it is still blocked after the timeout
			waitThread.interrupt();
		}

	}

	/**
	 * Waits for the process on a separate thread and runs the callback once
	 * the process has exited.
	 */
	public static void waitForAsync(final Process process, final String description, final Runnable callback)
	{
		// The stack size 0 requests the default size. The callback runs on this thread and only
		// after a normal exit, never after an interrupt.
		new Thread(null, () -> {
			try {
				int result = process.waitFor();
				LOG.info("%s process exited %s", description, result);
				callback.run();
			} catch ( InterruptedException e ) {
				LOG.error(e, "interrupted waiting for %s process to exit", description);
				Thread.currentThread().interrupt();
			}
		}, String.format("wait-for-%s", description), 0).start();
	}

	/**
	 * Any existing file at the path is reused as it is. For a new pipe, the exit code of mkfifo is
	 * not checked; success is judged only by the file existing once the wait of up to 5000 ms
	 * ends.
	 */
	public static File createNamedPipe(Path baseDir, String path) throws IOException, InterruptedException
	{
		File file = new File(baseDir.toFile(), path);
		if ( !file.exists() ) {
			Process process = Runtime.getRuntime().exec(new String[]{"mkfifo", file.getAbsolutePath()});
			waitFor(process, "mkfifo", 5000);
			if ( !file.exists() ) {
				throw new IOException("Failed to created named pipe : " + path);
			}
		} else {
			LOG.info("Reusing existing named pipe  : %s", path);
		}
		return file;
	}

}
