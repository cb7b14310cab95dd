package com.albenex.pss.util.process;

import com.albenex.pss.util.Log;

import java.io.IOException;

public abstract class DaemonProcess {
  private Log LOG = Log.makeLog();

  private final String name;

  /**
   * Does process quit when its stdin closes, or do we need to attempt a kill
   * or use another way of terminating it?
   */
  private final boolean quitsOnStdinClose;

  private Thread thread;
  private boolean shutdown;
  private boolean processWanted;
  private boolean mustStopProcess;
  private boolean interruptToKick;

  private Process process;
  private boolean processDiedUnexpectedly;


  /**
   * Create process helper
   *
   * @param name                    name of process (only used in logging)
   * @param quitsOnStdinClose       does the process exit when stdin is closed,
   *                                or needs to be explicitly terminated?
   */
  public DaemonProcess(String name, boolean quitsOnStdinClose) {
    this.name = name;
    this.quitsOnStdinClose = quitsOnStdinClose;
  }

  protected boolean isShutdown() {
    return shutdown;
  }


  /**
   * Start the sub process. If the process dies unexpectedly (i.e. it wasn't
   * stopped - just exited by itself), it will be started again. Multiple
   * calls to {@link #startDaemon} have no extra effect.
   */
  protected synchronized void startDaemon() {
    if (!shutdown) {
      processWanted = true;
      kickThread();
    }
  }


  /**
   * Stops the process <i>if</i> one is running.
   *
   * Subsequent calls to start/stopDaemon() can restart the process.
   *
   */
  protected synchronized void stopDaemon() {
    if (!shutdown) {
      processWanted = false;
      mustStopProcess = true;
      kickThread();
    }
  }


  /**
   * Shutdown controller
   *
   * There is no way to restart it afterwards - don't do it! If required,
   * create a new controller
   */
  public void shutdown() {
    // The thread is joined outside the lock, since the control thread needs the lock to see the
    // shutdown flags and exit.
    Thread waitFor = null;

    synchronized (this) {
      mustStopProcess = true;
      processWanted = false;
      shutdown = true;
      if (thread != null) {
        waitFor = thread;
        kickThread();
      }
    }

    if (waitFor != null) {
      try {
        // Bounded join: a thread stuck in a kill wait can take about 15s, longer than this 5s
        // limit, so shutdown can return with it still alive.
        waitFor.join(5000);
        if (waitFor.isAlive()) {
          LOG.info("Failed to shutdown %s thread", name);
        }
      } catch (InterruptedException e) {
        LOG.error(e, "Interrupted waiting for %s thread shutdown", name);
      }
    }
  }


  protected abstract ProcessCommand getStartCommand() throws Throwable;


  /**
   * Caller must hold the lock. Creates the control thread only when none exists and the process is
   * wanted; otherwise wakes the existing one by interrupt or notify depending on what it is
   * blocked on.
   */
  private void kickThread() {
    if (thread == null && processWanted) {
      // at this point nobody knows about thread object except this code
      // path creating it, so garanteed thread is not currently running
      // (or starting)

      thread = new Thread(this::threadProc, name + "-control");
      thread.setDaemon(true);
      thread.start();
    } else {
      // thread is running
      if (interruptToKick) {
        thread.interrupt();
      } else {
        // should only notify for some change in state
        notifyAll();
      }
    }
  }




  enum ThreadAction {
    START_PROCESS, WAIT_FOR_PROCESS_EXIT, KILL_PROCESS, EXIT_THREAD
  }




  /**
   * Body of the control thread: loops on computeNextAction and acts outside the monitor, so a long
   * waitFor never blocks start/stop callers.
   */
  private void threadProc() {
    LOG.info("Started %s control thread", name);

    try {
      while (true) {
        ThreadAction action = computeNextAction();

        try {
          switch (action) {
          case START_PROCESS:
            startProcess();
            break;
          case WAIT_FOR_PROCESS_EXIT:
            // Blocks without the lock; kickThread interrupts this wait because interruptToKick was
            // set, and the catch below goes round to re-read the flags.
            int exitCode = process.waitFor();
            LOG.info("Process %s exited unexpectedly with exit code %s", name,
                exitCode);
            process = null;
            // Makes the next computeNextAction pause 10s before restarting, so a process that
            // keeps crashing is not respawned in a tight loop.
            processDiedUnexpectedly = true;
            processExited();
            break;
          case KILL_PROCESS:
            killProcess();
            break;
          case EXIT_THREAD:
            return;
          }
        } catch (InterruptedException e) {
          // go round and pick up any new commands
        }
      }
    } catch (Throwable t) {
      LOG.error(t, "Fatal error on %s control thread", name);
      try {
        Thread.sleep(10000);
      } catch (InterruptedException e) {
      }
      synchronized (this) {
        if (thread != null && thread == Thread.currentThread()) {
          // last thread died - create a replacement
          thread = null;
          kickThread();
        }
      }
    }
  }


  /**
   * Decides what the control thread should do next, pausing first when the
   * process died unexpectedly and must be restarted.
   */
  private synchronized ThreadAction computeNextAction()
      throws InterruptedException {
    while (true) {
      interruptToKick = false;
      Thread.interrupted(); // clear the interrupt if one set

      // A stop request, or no longer wanting the process, cancels any pending restart pause; the
      // running process is killed before the thread may exit.
      if (mustStopProcess || !processWanted) {
        processDiedUnexpectedly = false;

        if (process != null) {
          return ThreadAction.KILL_PROCESS;
        }
        // The stop request is cleared only once no process remains, so it survives the
        // KILL_PROCESS round trip.
        mustStopProcess = false;
      }

      if (!processWanted) {
        // thread is simply not required
        thread = null;
        LOG.info("Stopped %s control thread", name);
        return ThreadAction.EXIT_THREAD;
      }

      if (process == null) {
        if (processDiedUnexpectedly) {
          processDiedUnexpectedly = false;
          // pause before restarting process because it died unexpectedly
          wait(10000);
        } else {
          return ThreadAction.START_PROCESS;
        }
      } else {
        // While waiting on process exit the thread is not in wait(), so kicks must interrupt it
        // instead of notifying.
        interruptToKick = true;
        return ThreadAction.WAIT_FOR_PROCESS_EXIT;
      }
    }
  }



  /**
   * A failed start leaves process null and no restart pause, so the next round tries to start
   * again immediately.
   */
  private void startProcess() {
    ProcessCommand cmd = null;
    try {
      cmd = getStartCommand();
      process = ProcessUtils.execBackground(cmd, null, null);

      LOG.info("Started %s: %s", name, cmd.toCommand());
    } catch (Throwable t) {
      LOG.info("Error starting %s: %s", name, cmd == null ? "" : cmd.toCommand());
      processDiedUnexpectedly = false;
    }
  }

  /**
   * Hook called when process exits - either unexpectedly, or in response
   * to a kill request
   */
  protected void processExited() {

  }



  /**
   * Tries a graceful exit by closing stdin (up to 5s) when the process supports it, then always
   * calls destroy and waits up to 10s; process is cleared and the hook run even if that wait is
   * interrupted.
   */
  private void killProcess() throws InterruptedException {
    LOG.info("Terminating process %s", name);

    if (quitsOnStdinClose) {
      // request exit by closing stdin
      try {
        process.getOutputStream().close();
        ProcessUtils.waitFor(process, name, 5000);
      } catch (IOException e) {
        LOG.error(e, "Failed to close stdin of %s", name);
      } catch (InterruptedException e) {
        LOG.error(e, "Interrupted while waiting for %s to exit", name);
      }
    }

    process.destroy();

    try {
      ProcessUtils.waitFor(process, name, 10000);
    } finally {
      process = null;
      processExited();
    }
  }
}
