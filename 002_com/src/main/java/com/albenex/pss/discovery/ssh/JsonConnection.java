/*
 * Runs a command on the device that reaches the JSON server's local socket over SSH, then
 * exchanges JSON messages with it. open() runs the superclass command on a pool thread. There
 * provideInput builds the message writer on the remote stdin, and readOutput loops reading and
 * dispatching messages from stdout. Meanwhile open() waits on a latch, which the first
 * interfaceVersion message or the end of the command releases. The stored interface version then
 * gates each public feature request, and every write goes through the synchronized writeMessage.
 * close() marks the connection closed so reader-side errors stop being logged, closes the writer
 * and cancels the reader task.
 */
package com.albenex.pss.discovery.ssh;

import com.albenex.pss.discovery.Log;
import com.albenex.pss.discovery.ssh.json.ClockSync;
import com.albenex.pss.discovery.ssh.json.DeviceCapabilityConfiguration;
import com.albenex.pss.discovery.ssh.json.InterfaceVersion;
import com.albenex.pss.discovery.ssh.json.JsonHandler;
import com.albenex.pss.discovery.ssh.json.JsonStreamer;
import com.albenex.pss.discovery.ssh.json.Message;
import com.albenex.pss.discovery.ssh.json.ReassignConfiguration;
import com.albenex.pss.discovery.ssh.json.TouchAssignEnable;
import com.albenex.pss.discovery.util.ThreadUtil;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;

/**
 * Runs a command on the machine to swap the StdIn/StdOut socket with the json connect server socket.
 * Then provides interface for exchanging messages.
 */
public class JsonConnection extends RemoteDeviceCommand implements Closeable {
    private static final Logger LOG = Log.makeLog();
    /**
     * Command run on the device to reach the JSON server's socket; the session's stdin and stdout
     * become the message stream.
     */
    private static final String ASSOCIATED_CMD = "/usr/bin/nc local:/tmp/pss-json";

    /**
     * The longest time open() waits for the interface version, 15 000 ms.
     */
    public static final int SSH_READ_TIMEOUT_MS = 15 * 1000;

    /**
     * One static cached-thread executor serves every JsonConnection, so each connection's
     * reader loop runs on its own thread and a second open() does not queue behind a live one.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();
    private String threadSuffix;
    private Future<?> readOutputTask;
    /**
     * Released once, by the interfaceVersion handler or by the reader task ending, whichever comes
     * first; countDown on a latch already at zero does nothing, so both paths can run.
     */
    private CountDownLatch latch = new CountDownLatch(1);
    /**
     * Failure that open() rethrows by type after the wait; a JsonParseException is only logged and
     * discarded.
     */
    private Throwable ex;

    /**
     * Version announced by the device, written on the reader thread and read by callers, hence
     * atomic; null until the message arrives, and set to an empty version by open() when none
     * came.
     */
    private AtomicReference<InterfaceVersion> interfaceVersion = new AtomicReference<InterfaceVersion>();

    /**
     * Writer over the remote stdin: created in provideInput, set to null by closeStdin, and only
     * touched while holding this object's monitor.
     */
    private JsonStreamer.MessageWriter w;
    /**
     * Reader over the remote stdout, created in readOutput and closed by closeStdout, both on the
     * reader task.
     */
    private JsonStreamer.MessageReader r;

    /**
     * Type adapters are registered on this in the constructor, before provideInput and readOutput
     * build the writer and reader from it.
     */
    protected GsonBuilder builder = new GsonBuilder();

    private JsonHandler handler;

    /**
     * Set by close(); afterwards errors from the reader thread and from closing the writer are not
     * logged, as they are expected once the streams are torn down.
     */
    private AtomicBoolean closed = new AtomicBoolean(false);

    public JsonConnection(String threadSuffix, SshConnection connection, JsonHandler jsonHandler) {
        super(connection, ASSOCIATED_CMD);
        this.threadSuffix = threadSuffix;
        this.handler = jsonHandler;
        Message.registerTypeAdapters(builder);
    }

    public JsonConnection(String threadSuffix, SshConnection connection) {
        // Uses a default JsonHandler for the device messages not handled in this class.
        this(threadSuffix, connection, new JsonHandler());
    }

    /**
     * Asyncronously starts the command, then waits for the interfaceVersion response.
     * @return true if the interfaceVersion response was received
     */
    public boolean open() throws InterruptedException, IOException {
        // The command runs on a pool thread because readOutput blocks until the remote stream
        // ends; the calling thread only waits for the handshake.
        readOutputTask = executor.submit(new ThreadUtil.NamedRunnable(new Runnable() {
            @Override
            public void run() {
                try {
                    JsonConnection.super.run();
                    LOG.info("Connection terminated");
                } catch (Throwable e) {
                    // Failures after close() come from the torn-down streams and are dropped
                    // without logging.
                    if (!closed.get()) { LOG.error(e.getMessage() + " " + e); }
                } finally {
                    // Counting down here lets open() return early when the command fails or ends
                    // before any interfaceVersion message, instead of waiting the full timeout.
                    latch.countDown();
                }
            }
        } , "json-" + threadSuffix, true));
        // A timeout is only logged; the missing version is handled below by closing the
        // connection.
        if (!latch.await(SSH_READ_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            LOG.error("Timeout establishing JSON connection");
        }

        // A malformed message is logged and not rethrown, so open() falls through to the version
        // check.
        if (ex instanceof JsonParseException) {
            LOG.error(ex.getMessage(), ex); ex = null;
        }

        // Other stored failures are rethrown by type; a checked throwable that is not an
        // IOException is wrapped in Error, since open() declares only IOException and
        // InterruptedException.
        if (ex instanceof IOException) throw (IOException) ex;
        else if (ex instanceof RuntimeException) throw (RuntimeException) ex;
        else if (ex instanceof Error) throw (Error)ex;
        else if (ex != null) throw new Error(ex);

        InterfaceVersion ifVer = interfaceVersion.get();
        boolean okay = ifVer != null;
        // Without a version the connection is unusable. An empty version is stored so the feature
        // checks see a non-null value, and the reader task is stopped. Anything check() reports
        // from the exit status or stderr is logged as a warning rather than thrown.
        if (!okay) {
            interfaceVersion.set(InterfaceVersion.empty());
            close();
            try {
                check("Error establishing JSON connection: ");
            } catch (IOException e) {
                LOG.warn(e.getMessage());
            }
        }
        // True only when a version had been stored by the time the wait ended.
        return okay;
    }

    @Override
    protected synchronized void provideInput(Streams streams) throws FileNotFoundException, IOException {
        w = new JsonStreamer.MessageWriter(new BufferedOutputStream(streams.stdin), builder);
    }

    /**
     * Synchronized with provideInput and closeStdin, so callers and the reader thread never write
     * through a writer that is being closed; EOFException means the writer is not yet created or
     * already closed.
     */
    public synchronized void writeMessage(Message m) throws IOException {
        if (w == null) { throw new EOFException(); }
        w.writeMessage(m, true);
    }

    /**
     * Closes and drops the writer at most once; later calls here and later writeMessage calls see
     * null.
     */
    protected synchronized void closeStdin() {
        try {
            if (w != null) {
                w.close();
                w = null;
            }
        } catch (IOException e) {
            if (!closed.get()) { LOG.error("Error closing message writer", e); }
        }
    }

    @Override
    protected void readOutput(Streams streams) throws IOException {
        r = new JsonStreamer.MessageReader(streams.stdout, builder);
        Message m;
        try {
            while ((m = r.readMessage(Message.class)) != null) {
                handleMessage(m);
            }
        } finally {
            // Closing stdin first ends the outgoing stream, then stderr is collected into err so
            // check() can report it.
            closeStdin();
            readStderr(streams);
        }
    }

    private void closeStdout() {
        try  {
            if (r != null) {
                r.close();
                r = null;
            }
        } catch (IOException e) {
            LOG.error("Error closing message reader", e);
        }
    }

    /**
     * Called from RemoteCommand.run's finally block; closes the JSON writer and reader before the
     * raw streams underneath them.
     */
    protected void closeStreams(Streams streams) {
        closeStdin();
        closeStdout();
        super.closeStreams(streams);
    }
    
    /**
     * Routes each message by type: interfaceVersion and clockSync are handled here, the other
     * known types go to the JsonHandler, and unrecognised types are only logged.
     */
    private void handleMessage(Message m) {
        switch(m.getType()) {
        case interfaceVersion:
            handleMessage(m.asInterfaceVersion());
            break;
        case deviceCapabilities:
            handler.handleMessage(m.asDeviceCapabilities());
            break;
        case capsConfiguration:
            handler.handleMessage(m.asCapsConfiguration());
            break;
        case batteryStatus:
            handler.handleMessage(m.asBatteryStatus());
            break;
        case reassignStatus:
            handler.handleMessage(m.asReassignStatus());
            break;
        case reassignConfigureResponse:
            handler.handleMessage(m.asReassignConfigurationResponse());
            break;
        case clockSync:
            handleMessage(m.asClockSync());
            break;
        case clockSyncStatus:
            handler.handleMessage(m.asClockSyncStatus());
            break;
        case unknown:
            LOG.warn("Unrecognised message type: " + m.getUnknownType());
            break;
        default:
            LOG.error("Unexpected message type: " + m.getType());
        }
    }

    /**
     * Stores the version before releasing the latch, so open() never wakes to find the latch open
     * but the version unset.
     */
    private void handleMessage(InterfaceVersion interfaceVersion) {
        LOG.info(interfaceVersion);
        this.interfaceVersion.set(interfaceVersion);
        latch.countDown();
    }

    /**
     * Echoes the received clockSync payload back as a clockSync message; it runs on the reader
     * thread, and a write failure is logged without ending the read loop.
     */
    private void handleMessage(ClockSync clockSync) {
        try {
            writeMessage(new Message(Message.Type.clockSync, clockSync));
        } catch (IOException e) {
            LOG.error("Error sending clockSync reply", e);
        }
    }

    /**
     * Each check method reads the current version once and answers false while no version has been
     * stored.
     */
    private boolean checkUpgrade() {
        InterfaceVersion interfaceVersion = this.interfaceVersion.get();
        return interfaceVersion != null && interfaceVersion.isUpgradeSupported();
    }

    /**
     * Requests the device capabilities, if the remote interface supports upgrade.
     * @return true if the message was sent
     */
    public boolean requestDeviceCapabilities() throws IOException {
        // The request is written only when the version reports upgrade support; otherwise nothing
        // is sent and false is returned.
        if (checkUpgrade()) {
            writeMessage(new Message(Message.Type.requestDeviceCapabilities, null));
            return true;
        }
        return false;
    }

    private boolean checkCapsConfiguration() {
        InterfaceVersion interfaceVersion = this.interfaceVersion.get();
        return interfaceVersion != null && interfaceVersion.isCapsConfigurationSupported();
    }

    /**
     * Requests the device's caps configuration.
     * @return true if the message was sent
     */
    public boolean requestCapsConfiguration() throws IOException {
        if (checkCapsConfiguration()) {
            writeMessage(new Message(Message.Type.requestCapsConfiguration, null));
            return true;
        }
        return false;
    }

    /**
     * Sends caps configuration to the device.
     */
    public void capsConfigure(DeviceCapabilityConfiguration[] caps) throws IOException {
        // On an unsupported version the configuration is dropped with no return value to tell the
        // caller.
        if (checkCapsConfiguration()) {
            writeMessage(new Message(Message.Type.capsConfigure, caps));
        }
    }

    private boolean checkBatteryStatus() {
        InterfaceVersion interfaceVersion = this.interfaceVersion.get();
        return interfaceVersion != null && interfaceVersion.isBatteryStatusSupported();
    }

    public boolean batteryStatusEnable() throws IOException {
        // Battery status reports that arrive later go to the JsonHandler.
        if (checkBatteryStatus()) {
            writeMessage(new Message(Message.Type.batteryStatusEnable, null));
            return true;
        }
        return false;
    }

    /**
     * Checks if the remote interface supports reassign.
     */
    public boolean checkReassign() {
        InterfaceVersion interfaceVersion = this.interfaceVersion.get();
        return interfaceVersion != null && interfaceVersion.isReAssignSupported();
    }

    /**
     * Asks the remote interface for it's current defaults and status. Response will come via async channel.
     */
    public boolean reassignRequestStatus() throws IOException {
        // Returns whether the request was sent; the reassignStatus reply arrives on the reader
        // thread and goes to the JsonHandler.
        if (checkReassign()) {
            writeMessage(new Message(Message.Type.reassignRequestStatus, null));
            return true;
        }
        return false;
    }

    /**
     * Configures the remote reassign functionality
     * @param reassignConfiguration
     */
    public void reassignConfigure(ReassignConfiguration reassignConfiguration) throws IOException {
        if (checkReassign()) {
            writeMessage(new Message(Message.Type.reassignConfigure, reassignConfiguration));
        }
    }

    /**
     * Clears reassign history and configuration on the remote interface. 
     */
    public void reassignClear() throws IOException {
        if (checkReassign()) {
            writeMessage(new Message(Message.Type.reassignClear, null));
        }
    }

    /**
     * Configures the timezone on the reassign functionality
     * @param timezone
     */
    public void reassignUpdateTimeZone(String timezone) throws IOException {
        if (checkReassign()) {
            // The time zone string is sent as the message payload exactly as given.
            writeMessage(new Message(Message.Type.reassignUpdateTimeZone, timezone));
        }
    }

    private boolean checkClockSync() {
        InterfaceVersion interfaceVersion = this.interfaceVersion.get();
        return interfaceVersion != null && interfaceVersion.isClockSyncSupported();
    }

    /**
     * Enables the clock sync mechanism, if we've detected a remote interface which supports the feature.
     */
    public boolean clockSyncEnable() throws IOException {
        // Replies to the device's clockSync messages are sent by handleMessage(ClockSync) whether
        // or not this is called.
        if (checkClockSync()) {
            writeMessage(new Message(Message.Type.clockSyncEnable, null));
            return true;
        }
        return false;
    }

    private boolean checkTouchAssign() {
        InterfaceVersion interfaceVersion = this.interfaceVersion.get();
        return interfaceVersion != null && interfaceVersion.isTouchAssignSupported();
    }

    public void touchAssignEnable(TouchAssignEnable tae) throws IOException {
        // Sent only if touch assign is supported; otherwise the call does nothing.
        if (checkTouchAssign()) {
            writeMessage(new Message(Message.Type.touchAssignEnable, tae));
        }
    }

    public void close() {
        // closed is set first so errors raised by closing the writer and cancelling the task are
        // not logged; cancel(true) interrupts the reader thread. Needs open() to have run, since
        // it sets readOutputTask.
        closed.set(true);
        closeStdin();
        readOutputTask.cancel(true);
    }
}
