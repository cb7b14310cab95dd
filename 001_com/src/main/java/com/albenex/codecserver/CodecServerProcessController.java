package com.albenex.codecserver;

import java.io.IOException;

/*
    This interface allows the client app to launch and kill each codecServer process.
 */
public interface CodecServerProcessController {

    /**
     * Args are the loopback address, the port to connect back to, and optionally "--log-level"
     * with a level.
     */
    public void startProcess(final String name, final String[] args) throws IOException;

    // Get a string we can use to identify the process in logs
    public String getPidDescription();

    // Is my child process still running?
    public boolean isProcessRunning();

    // Kill the process if it's still running. Next call to isProcessRunning
    // must return false
    public void killProcess();

    // Only called if isProcessRunning returns false. Return the exit
    // code of the process.
    public int getExitCode();
}
