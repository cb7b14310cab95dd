/*
 * Executes one command over an SSH session and captures the result. run() opens a session, starts
 * the command and feeds optional input from a buffer or file to stdin. It then reads stdout and
 * stderr into strings, waits for the exit status, and finally closes the streams and the session.
 * Subclasses change this by overriding the protected steps provideInput, readOutput, handleExit
 * and closeStreams. They call check() afterwards to turn a non-zero exit or stderr text into an
 * IOException.
 */
package com.albenex.pss.discovery.ssh;

import com.albenex.pss.discovery.util.ByteBufferInputStream;
import com.albenex.pss.discovery.util.FileInputStream;
import com.albenex.pss.discovery.util.IoUtil;
import com.albenex.pss.discovery.util.Progress;
import com.trilead.ssh2.ChannelCondition;
import com.trilead.ssh2.Command;
import com.trilead.ssh2.Connection;
import com.trilead.ssh2.Session;
import com.trilead.ssh2.SimpleCommand;
import com.trilead.ssh2.StreamGobbler;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Wrapper around a concrete Command implementation to supply friendly helpers for 
 *  - waiting for completion
 *  - stream IO.
 */
public class RemoteCommand {
    /**
     * Zero passed to waitForCondition means no time limit.
     */
    public static long DEFAULT_TIMEOUT_MS = 0;
    /**
     * ISO-8859-1 maps every byte to one character, so any output decodes without error or loss of
     * bytes.
     */
    public static String DEFAULT_CHARSET = "ISO-8859-1";

    protected Connection connection;
    protected Command command;

    protected ByteBuffer input;
    protected File inputFile;
    protected Progress progress;

    protected long timeoutMs = DEFAULT_TIMEOUT_MS;
    protected String charSet = DEFAULT_CHARSET;

    public String out;
    public String err;

    /**
     * Remote exit code, or 256 and above when the command ended by signal or without a status; see
     * handleExit.
     */
    public int exitStatus;

    public RemoteCommand(Connection connection, String command) {
        this(connection, command, (ByteBuffer) null);
    }

    public RemoteCommand(Connection connection, Command command, ByteBuffer input) {
        this.connection = connection;
        this.command = command;
        this.input = input;
    }

    public RemoteCommand(Connection connection, String command, ByteBuffer input) {
        this.connection = connection;
        this.command = new SimpleCommand(command);
        this.input = input;
    }

    public RemoteCommand(Connection connection, String command, File inputFile) {
        this.connection = connection;
        this.command = new SimpleCommand(command);
        this.inputFile = inputFile;
    }

    public void setConnection(SshConnection connection) {
        this.connection = connection;
    }

    public void setProgress(Progress progress) {
        this.progress = progress;
    }

    protected static class Streams {
        public OutputStream stdin;
        public InputStream stdout;
        public InputStream stderr;
        public InputStream is;

        /**
         * Stdout and stderr are wrapped in StreamGobblers, which buffer them on their own threads,
         * so a command filling one stream does not stall while the other is read.
         */
        public Streams (Session session, boolean gobbleOut, boolean gobbleErr) {
            stdin = session.getStdin();
            stdout = session.getStdout();
            stderr = session.getStderr();
            if (gobbleOut) gobbleStdOut();
            if (gobbleErr) gobbleStdErr();
        }

        public void gobbleStdOut() {
            stdout = new StreamGobbler(stdout, 8*1024);
        }

        public void gobbleStdErr() {
            stderr = new StreamGobbler(stderr, 8*1024);
        }

        public void close() {
            // Also closes the local input source is when one was opened.
            IoUtil.close(stderr, stdout, stdin, is);
        }
    }

    public RemoteCommand run() throws IOException, InterruptedException {
        assert connection != null;
        Session session = null;
        Streams streams = null;
        try {
            session = connection.openSession();
            streams = new Streams(session, true, true);
            session.execCommand(command);
            // Input is sent after the command starts, and stdin is closed before output is read,
            // so a command that reads to end of input can finish.
            provideInput(streams);
            readOutput(streams);
            handleExit(session);
        } catch (IllegalStateException e) {
            throw new IOException("SSH connection lost during " + getClass().getSimpleName() + " command", e);
        } finally {
            // Streams are closed before the session, on success and failure alike.
            if (streams != null) { closeStreams(streams); }
            if (session != null) { session.close(); }
        }
        return this;
    }

    protected void handleExit(Session session) throws InterruptedException, IOException {
        int cond;
        // waitForCondition returns the condition bits it saw; the TIMEOUT bit means no exit status
        // arrived within timeoutMs.
        if (((cond = session.waitForCondition(ChannelCondition.EXIT_STATUS, timeoutMs)) & ChannelCondition.TIMEOUT) != 0) {
            throw new IOException("Timeout in remote command: " + command);
        }
        Integer exitStatus = session.getExitStatus();
        String exitSignal = session.getExitSignal();
        // Without an exit status, the condition bits are offset by 0x100 for a signal or 0x200
        // otherwise. This keeps the value non-zero and apart from ordinary codes 0 to 255.
        if (exitStatus != null) {
            this.exitStatus = exitStatus;
        } else if (exitSignal != null) {
            this.exitStatus = 0x100 + cond;
        } else {
            this.exitStatus = 0x200 + cond;
        }
    }

    protected void provideInput(Streams streams) throws FileNotFoundException, IOException {
        if (input != null) streams.is = new ByteBufferInputStream(input);
        else if (inputFile != null) streams.is = new BufferedInputStream(new FileInputStream(inputFile));
        
        if (streams.is != null) {
            // The copy buffer is the input's remaining size but at least 4096 bytes. 100 bytes of
            // input use 4096 and 10000 use 10000, so a buffer is copied in one piece; file input
            // always uses 4096.
            int bufLen = input == null ? 4096 : Math.max(input.remaining(), 4096);
            IoUtil.copyInputStreamToOutputStream(streams.is, streams.stdin, bufLen, progress);
            // Closing stdin gives the remote command end of input; setting it to null keeps the
            // later close of the streams from touching it again.
            IoUtil.close(streams.stdin);
            streams.stdin = null;
        }
    }

    protected void readOutput(Streams streams) throws IOException {
        // Stdout is read fully before stderr, while the gobbler buffers stderr in the meantime.
        readStdout(streams);
        readStderr(streams);
    }

    protected void readStderr(Streams streams) throws UnsupportedEncodingException, IOException {
        err = new String(IoUtil.readInputStream(streams.stderr), charSet);
    }

    protected void readStdout(Streams streams) throws UnsupportedEncodingException, IOException {
        out = new String(IoUtil.readInputStream(streams.stdout), charSet);
    }

    protected void closeStreams(Streams streams) {
        streams.close();
    }

    public void check(String errMsgPrefix, boolean errOnStderr) throws IOException {
        // Example with a non-zero exit and stderr: prefix Error removing x: , status 1 and stderr
        // rm: x: No such file or directory give Error removing x: returned 1: rm: x: No such file
        // or directory. A zero exit throws only when errOnStderr is set and stderr is non-empty.
        if (exitStatus != 0 && err.length() != 0) {
            throw new IOException(errMsgPrefix + "returned " + exitStatus + ": " + err.trim());
        }
        else if (exitStatus != 0) {
            throw new IOException(errMsgPrefix + "returned " + exitStatus);
        } else if (errOnStderr && err != null && err.length() != 0) {
            throw new IOException(errMsgPrefix + err.trim());
        }
    }

    public void check(String errMsgPrefix) throws IOException {
        check(errMsgPrefix, true);
    }

    public static String addQuotes(String str) {
        // Wraps the string in double quotes and backslash-escapes inner double quotes: say "hi"
        // becomes "say \"hi\"".
        return '"' + str.replace("\"", "\\\"") + '"';
    }

    @Override
    public String toString() {
        // Shows the class, the command and its input, e.g. a 10-byte buffer adds (+10 bytes of
        // input).
        StringBuilder sb = new StringBuilder(getClass().getName()).append(": ").append(command);
        if (input != null) { sb.append(String.format(" (+%d bytes of input)", input.remaining())); }
        else if (inputFile != null) { sb.append(" (+input from ").append(inputFile.getAbsolutePath()).append(")"); }
        return sb.toString();
    }
}
