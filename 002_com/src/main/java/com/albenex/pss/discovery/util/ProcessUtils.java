/*
 * Starts external processes described by ProcessCommand and supervises them until they exit.
 * startProcess configures a ProcessBuilder and starts it under a shared lock; consumeOutput then
 * starts two daemon Consumer threads that copy stdout and stderr to System.out and System.err,
 * through OsToLog and any filter streams. The returned Context wraps the Process, and its waitFor
 * can bound the wait with a JoinThread and then joins the consumers, so output is fully copied
 * before the status is returned. execBackground hands back the Context at once, while
 * execForeground waits on it. The other static helpers record or collect the output of an existing
 * Process, or wait for one with a helper thread that is interrupted after a timeout.
 */
package com.albenex.pss.discovery.util;

import com.albenex.pss.discovery.Log;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;

public class ProcessUtils {

  private final static Logger LOG = Log.makeLog();
  /**
   * Lets only one builder.start call run at a time across all threads using this class.
   */
  private final static Object PROCESS_START_MUTEX = new Object();

  public static abstract class BackgroundProcess extends Process {
    abstract public boolean isRunning();
  }

  /**
   * Delegates the streams, exitValue and destroy to the wrapped process. It keeps the consumer
   * threads so that waitFor can join them, and creates the join thread lazily.
   */
  private static class Context extends BackgroundProcess {

    private ProcessCommand command;
    private String threadPrefix;
    private Process process;
    private Consumer stdoutConsumer;
    private Consumer stderrConsumer;
    private JoinThread joinThread;

    public Context(ProcessCommand command, String threadPrefix, Process process, Consumer stdoutConsumer, Consumer stderrConsumer) {
      this.command = command;
      this.threadPrefix = threadPrefix;
      this.process = process;
      this.stdoutConsumer = stdoutConsumer;
      this.stderrConsumer = stderrConsumer;
    }

    @Override
    public InputStream getInputStream() {
      return process.getInputStream();
    }

    @Override
    public OutputStream getOutputStream() {
      return process.getOutputStream();
    }

    @Override
    public InputStream getErrorStream() {
      return process.getErrorStream();
    }

    /**
     * Synchronized so that concurrent callers share a single JoinThread. With start false, it only
     * reads the field and may return null.
     */
    private synchronized JoinThread getJoinThread(boolean start) {
      if (joinThread == null && start) {
        joinThread = new JoinThread(threadPrefix, process);
        joinThread.start();
      }
      return joinThread;
    }

    @Override
    public boolean isRunning() {
      // The first call starts the join thread; the thread stays alive until process.waitFor
      // returns.
      return getJoinThread(true).isAlive();
    }

    /**
     * With a join timeout greater than zero, waits through the JoinThread; otherwise it blocks on
     * process.waitFor. For example, with a timeout of 5000 ms, terminateOnJoinTimeout set and a
     * process that runs 10 s, the process is destroyed after about 5 s and the destroyed process's
     * status is returned.
     */
    public int waitFor(boolean waitStdout, boolean waitStderr) throws InterruptedException {
      int status;
      try {
        long timeout = command.getJoinTimeoutMs();
        JoinThread jt = getJoinThread(timeout > 0);
        if (jt == null) {
          status = process.waitFor();
        } else {
          status = jt.getExitValue(timeout);
        }
      } catch (TimeoutException e) {
        if (command.getTerminateOnJoinTimeout()) {
          LOG.error("Timeout waiting for " + command.getDescription() + " - terminating", e);
          process.destroy();
          status = process.waitFor();
        } else {
          throw new RuntimeException("Timeout waiting for " + command.getDescription(), e);
        }
      } catch (InterruptedException e) {
        if (command.getTerminateOnInterruptedException()) {
          LOG.error("Interrupted waiting for " + command.getDescription() + " - terminating", e);
          process.destroy();
          process.waitFor();
        }
        // The interruption is rethrown whether or not the process was destroyed.
        throw e;
      }
      // Each join returns only after the consumer has reached the end of its stream, so all output
      // has been copied before the status is returned.
      if (waitStdout) {
        stdoutConsumer.join();
      }
      if (waitStderr) {
        stderrConsumer.join();
      }
      return status;
    }

    public int waitFor() throws InterruptedException {
      return waitFor(true, true);
    }

    public int exitValue() {
      return process.exitValue();
    }

    public void destroy() {
      process.destroy();
    }

  }

  /**
   * Runs process.waitFor on its own thread, so a caller can bound the wait with
   * Thread.join(timeout).
   */
  private static class JoinThread extends Thread {

    private Process process;
    /**
     * Stays null until waitFor returns, which is how a timeout is told apart from an exit.
     */
    private Integer exitValue;

    public JoinThread(String threadPrefix, Process process) {
      super(threadPrefix + "-join");
      this.process = process;
    }

    public void run() {
      try {
        exitValue = process.waitFor();
      } catch (InterruptedException e) {}
    }

    /**
     * Joins for at most timeout ms. If the process is still running, the thread is interrupted and
     * joined, which ends run with exitValue still null and leads to TimeoutException. Thread.join
     * makes the value written in run visible here.
     */
    public int getExitValue(long timeout) throws TimeoutException, InterruptedException {
      join(timeout);
      if (isAlive()) {
        interrupt();
        join();
      }
      if (exitValue == null) {
        throw new TimeoutException();
      }
      return exitValue.intValue();
    }

  }

  /**
   * Returns as soon as the process starts; waiting for it and destroying it are left to the
   * caller.
   */
  public static BackgroundProcess execBackground(ProcessCommand command, FilterFactory stdoutFilterFactories[], FilterFactory stderrFilterFactories[]) throws IOException {
    return startProcess(command, stdoutFilterFactories, stderrFilterFactories);
  }

  /**
   * Passing false for waitStdout or waitStderr skips joining that stream's consumer, so its output
   * may still be arriving when the status is returned.
   */
  public static int execForeground(ProcessCommand command, FilterFactory stdoutFilterFactories[], FilterFactory stderrFilterFactories[],
                                   boolean waitStdout, boolean waitStderr) throws InterruptedException, IOException {
    return startProcess(command, stdoutFilterFactories, stderrFilterFactories).waitFor(waitStdout, waitStderr);
  }

  public static int execForeground(ProcessCommand command) throws InterruptedException, IOException {
    return execForeground(command, null, null, true, true);
  }

  /**
   * Threads are named after the description, or else after the executable's base name. Extra
   * variables are added on top of the inherited environment, and a variable the map refuses is
   * logged and skipped rather than aborting the start.
   */
  private static Context startProcess(ProcessCommand command, FilterFactory stdoutFilterFactory[], FilterFactory stderrFilterFactory[]) throws IOException {
    Process process;
    String commandLine[] = command.toStringArray();
    String threadPrefix = command.getDescription();
    if (threadPrefix == null) {
      threadPrefix = threadPrefix(commandLine[0]);
    }
    ProcessBuilder builder = new ProcessBuilder(commandLine);
    builder.directory(command.getWorkingDir());
    Map<String, String> environmentVariables = command.getEnvironmentVariables();
    if (!environmentVariables.isEmpty()) {
      Map<String, String> environment = builder.environment();
      for (Map.Entry<String, String> entry : environmentVariables.entrySet()) {
        String name = entry.getKey();
        String value = entry.getValue();
        try {
          environment.put(name, value);
        } catch (Exception e) {
          LOG.error("Unable to set environment variable " + name + "=" + value + " for command " + command, e);
        }
      }
    }
    synchronized (PROCESS_START_MUTEX) {
      process = builder.start();
    }

    return consumeOutput(command, threadPrefix, process, stdoutFilterFactory, stderrFilterFactory);
  }

  private static Context consumeOutput(ProcessCommand command, String threadPrefix, Process process,
                                       FilterFactory stdoutFilterFactories[], FilterFactory stderrFilterFactories[]) {
    // Thread names are the prefix plus "-out" or "-err", for example "ls-out" and "ls-err".
    Consumer stdoutConsumer = new Consumer(threadPrefix + "-out", process.getInputStream(), System.out, stdoutFilterFactories);
    Consumer stderrConsumer = new Consumer(threadPrefix + "-err", process.getErrorStream(), System.err, stderrFilterFactories);
    stdoutConsumer.start();
    stderrConsumer.start();
    return new Context(command, threadPrefix, process, stdoutConsumer, stderrConsumer);
  }

  /**
   * Sends both streams to the same OutputStream without OsToLog wrapping or filters. The threads
   * are not kept, so a caller cannot join them.
   */
  public static Process recordOutput(String threadPrefix, Process process, OutputStream recordTo) {
    new Consumer(threadPrefix + "-out", process.getInputStream(), recordTo, new FilterFactory[] {}, false).start();
    new Consumer(threadPrefix + "-err", process.getErrorStream(), recordTo, new FilterFactory[] {}, false).start();
    return process;
  }

  /**
   * Blocks until the error stream reaches its end. Errors that only mean the stream has closed are
   * not logged, and the bytes are decoded with the default charset.
   */
  public static String getErrorOutput(Process process) {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    try {
      IoUtil.copyInputStreamToOutputStream(process.getErrorStream(), os, 1024);
    } catch (IOException e) {
      if (!isEndOfOutputException(e)) {
        LOG.error("Error getting error output for process "+process, e);
      }
    }

    return os.toString();
  }

  /**
   * Strips everything up to the last '/' or '\\', whichever comes later. For example,
   * "/usr/bin/ls" gives "ls", "a/b\\c" gives "c", and a name without separators is returned
   * unchanged.
   */
  public static String threadPrefix(String command) {
    int lastSlash = command.lastIndexOf('/');
    int lastBackSlash = command.lastIndexOf('\\');
    if (lastSlash != -1 && lastSlash > lastBackSlash) {
      return command.substring(lastSlash + 1);
    }
    if (lastBackSlash != -1) {
      return command.substring(lastBackSlash + 1);
    }
    return command;
  }

  /**
   * A daemon thread, so it never keeps the JVM running.
   */
  private static class Consumer extends Thread {

    private InputStream is;
    private OutputStream os;
    private FilterFactory[] filterFactories;
    private boolean wrapOsToLog = true;

    public Consumer(String name, InputStream is, OutputStream os, FilterFactory[] filterFactories) {
      this(name, is, os, filterFactories, true);
    }

    public Consumer(String name, InputStream is, OutputStream os, FilterFactory[] filterFactories, boolean wrapOsToLog) {
      super(name);
      this.is = is;
      this.os = os;
      this.filterFactories = filterFactories;
      this.wrapOsToLog = wrapOsToLog;
      setDaemon(true);
    }

    /**
     * OsToLog wraps the target first, then each filter wraps the stream built so far, so the last
     * factory is outermost and sees the data first. Copies in 128-byte chunks until end of stream,
     * then flushes so the filters pass on any buffered bytes.
     */
    public void run() {
      try {
        if (wrapOsToLog) {
          os = OsToLog.wrap(os);
        }
        if (filterFactories != null) {
          for (FilterFactory filterFactory : filterFactories) {
            os = filterFactory.createFilter(os);
          }
        }
        IoUtil.copyInputStreamToOutputStream(is, os, 128);
        os.flush();
      } catch (IOException e) {
        if (!isEndOfOutputException(e)) {
          LOG.error("Error consuming input", e);
        }
      }
    }

  }

  /**
   * Treats these two messages, compared ignoring case, as a stream that has closed rather than as
   * an error worth logging.
   */
  private static boolean isEndOfOutputException(IOException e) {
    return StringUtil.equalsOneOfIgnoreCase(e.getMessage(), "Bad file descriptor", "Stream Closed");
  }

  /**
   * Waits on a helper thread: it joins for timeoutMillis, then interrupts the helper, which makes
   * process.waitFor throw and ends the helper. The method therefore returns after about
   * timeoutMillis even if the process is still running, and the caller cannot tell which happened.
   * A timeout of 0 makes join wait with no limit.
   */
  public static void waitFor(final Process process, final String description, long timeoutMillis) throws InterruptedException {
    Thread waitThread = new Thread(new Runnable() {

      @Override
      public void run() {
        try {
          process.waitFor();
        } catch (InterruptedException e) {
          LOG.error("Interrupted while waiting for "+description+ " to exit", e);
        }
      }

    }, description + " shutdown");
    waitThread.start();
    while (waitThread.isAlive()) {
      waitThread.join(timeoutMillis);
      waitThread.interrupt();
    }
  }

  /**
   * Receives the stream built so far and returns a filter that wraps it; see Consumer.run for the
   * wrapping order.
   */
  public static interface FilterFactory {
    FilterOutputStream createFilter(OutputStream out) throws IOException;
  }

}
