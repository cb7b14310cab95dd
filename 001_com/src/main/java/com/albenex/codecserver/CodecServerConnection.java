/*
 * Runs one codec server child process and carries requests to it over a loopback socket. start()
 * launches a writer thread. The writer listens on a free local port, starts the process with that
 * address, accepts its connection and then starts a reader thread. It then takes requests from the
 * high-priority queue before the low one, gives each the next correlator, adds it to inFlight and
 * sends it. The reader takes requests from inFlight in the same order and matches each response by
 * correlator, so the process must answer in send order. close() stops everything. The writer's
 * finally block then tears down the socket, the process and the reader, and fails every request
 * still pending.
 */
package com.albenex.codecserver;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Queue;

/*
    Each instance represents one instance of the codecServer process.
 */
public class CodecServerConnection {
    public static final boolean DEBUG_CODEC_SERVER = false;
    /**
     * Accept timeout in ms for the listening socket: if the process has not connected within 10 s,
     * accept throws, which closes the connection with an IO error.
     */
    private static final int MAX_STARTUP_TIME_MS = 10000;
    /**
     * SO_TIMEOUT in ms on the accepted socket.
     */
    private static final int MAX_REQUEST_TIME_MS = 10000;

    /**
     * The state only moves forward (NEW, STARTING, ACTIVE, CLOSED), and close() can jump to CLOSED
     * from any of them.
     */
    private enum State {
        NEW,          // initial state
        STARTING,     // process is starting up (writer thread active)
        ACTIVE,       // writer+reader threads are active
        CLOSED;       // no-new requests accepted. Process and writer+reader threads are shutting down
    }

    private final String serverId;
    private final CodecServerLogger log;
    private final Integer serverLogLevel;
    private State state = State.NEW;
    /**
     * Set only by the first close(); every request failed after that gets this text as its reason.
     */
    private String closeMessage;
    private CodecServerSocket connection;
    /**
     * Both write queues are guarded by this object's monitor; the writer drains writeQueueHi
     * before it takes anything from writeQueueLo.
     */
    private Queue<CodecServerRequest> writeQueueHi = new ArrayDeque<>();
    private Queue<CodecServerRequest> writeQueueLo = new ArrayDeque<>();
    /**
     * Holds requests that were sent but not yet answered, oldest first; it is guarded by its own
     * monitor so the reader can wait on it without holding this object.
     */
    private Queue<CodecServerRequest> inFlight = new ArrayDeque<>();
    private Thread writerThread;
    /**
     * Not null only between open and accept, so close() can close it and end a pending accept.
     */
    private ServerSocketChannel serverSocket;
    private Runnable onCleanup;

    public CodecServerConnection(
        String serverId,
        CodecServerLogger log,
        Integer serverLogLevel,
        Runnable onCleanup
    ) {
        this.serverId = serverId;
        this.log = log;
        this.serverLogLevel = serverLogLevel;
        this.onCleanup = onCleanup;
    }

    /**
     * Must be called once, on a NEW connection; it only starts the writer thread, and isReady()
     * becomes true later, once the process has connected.
     */
    public void start(CodecServerProcessController processController) {
        assert state == State.NEW;
        state = State.STARTING;

        writerThread = new Thread(
            new Runnable() {
                @Override
                public void run() {
                    writerThreadProc(processController);
                }
            },
            "CodecWriter-" + serverId
        );
        writerThread.start();
    }

    public boolean isClosed() {
        return state == State.CLOSED;
    }

    public boolean isReady() {
        return state == State.ACTIVE;
    }

    /**
     * On a closed connection the request is failed at once with closeMessage, outside the lock;
     * otherwise notifyAll wakes the writer if it is waiting on empty queues.
     */
    public void sendRequest(CodecServerRequest request, boolean highPriority) {
        boolean added = false;

        synchronized(this) {
            if (state != State.CLOSED) {
                (highPriority ? writeQueueHi : writeQueueLo).add(request);
                added = true;
                notifyAll();
            }
        }

        if (!added) {
            request.failed(closeMessage);
        }
    }

    /**
     * Only the first call has any effect. Closing the listening socket ends a blocked accept, and
     * the interrupt ends the writer's wait(); the writer then runs its cleanup.
     */
    public synchronized void close(String message) {
        if (state != State.CLOSED) {
            state = State.CLOSED;
            closeMessage = message;
            log.info("CodecServer %s: shutting down %s", serverId, message);

            try {
                ServerSocketChannel ss = serverSocket;
                if (serverSocket != null) {
                    ss.close();
                }
            } catch (Exception e) {}

            if (writerThread != null) {
                writerThread.interrupt();
            }
        }
    }

    /**
     * The join happens outside the lock because the writer's error paths call the synchronized
     * close(). Setting writerThread to null means a second call does not join again. On return,
     * the process has been dealt with, the reader has ended and every pending request has been
     * failed.
     */
    public void closeAndWaitForShutdown() {
        Thread t;

        synchronized (this) {
            if (state != State.CLOSED) {
                log.error("CodecServer %s: Unexpected completeShutdown() in state %s", serverId, state);
                close("complete-shutdown");
            }
            t = writerThread;
            writerThread = null;
        }

        if (t != null) {
            try {
                t.join();
            }
            catch (InterruptedException e) {
                log.error("CodecServer %s:interrupted joining writer thread", serverId);
            }
        }
    }

    private void writerThreadProc(CodecServerProcessController processController) {
        Thread readerThread = null;
        boolean launchedProcess = false;

        try {
            synchronized(this) {
                // Assigned under the lock so that a concurrent close() sees the socket and can
                // close it.
                serverSocket = ServerSocketChannel.open();
            }
            serverSocket.bind(new InetSocketAddress(Inet4Address.getByAddress(new byte[] {127,0,0,1}), 0));
            serverSocket.socket().setSoTimeout(MAX_STARTUP_TIME_MS);
            int port = serverSocket.socket().getLocalPort();

            log.info("CodecServer %s: starting process on port %s", serverId, port);
            ArrayList<String> args = new ArrayList<String>();
            args.add("127.0.0.1");
            args.add("" + port);

            if (serverLogLevel != null) {
                args.add("--log-level");
                args.add("" + serverLogLevel);
            }

            processController.startProcess(
                serverId,
                args.toArray(new String[args.size()])
            );
            // Lets the finally block kill or report the process only if startProcess returned
            // normally.
            launchedProcess = true;

            SocketChannel socket = serverSocket.socket().accept().getChannel();
            int correlator = 0;

            synchronized(this) {
                log.info("CodecServer %s: process connected", serverId);

                // the listening socket is no longer needed; if configuring the accepted
                // socket fails, close it before rethrowing.
                try {
                    try {
                        serverSocket.close();
                    } catch(Throwable t) {
                        // ignore
                    }

                    // Once the field is null, a later close() leaves the already closed listening
                    // socket alone.
                    serverSocket = null;
                    socket.socket().setSendBufferSize(100000);
                    socket.socket().setReceiveBufferSize(100000);
                    socket.socket().setSoTimeout(MAX_REQUEST_TIME_MS);
                }
                catch(Throwable t) {
                    try {
                        socket.close();
                    } catch(Throwable e) {
                        // ignore
                    }
                    throw t;
                }

                // The CodecServerSocket takes ownership of the accepted socket.
                connection = new CodecServerSocket(socket);

                // The reader is started and the state set to ACTIVE while the lock is still held,
                // so sendRequest and close see a consistent connection.
                readerThread = new Thread(
                    new Runnable() {
                        @Override
                        public void run() {
                            readerThreadProc();
                        }
                    },
                    "CodecReader" + serverId
                );
                readerThread.start();
                state = State.ACTIVE;
            }

            // The loop normally ends through close(): its interrupt makes wait() throw
            // InterruptedException.
            while (state != State.CLOSED) {
                CodecServerRequest request;

                synchronized(this) {
                    while ((request = writeQueueHi.poll()) == null
                        && (request = writeQueueLo.poll()) == null) {
                        wait();
                    }

                    // The correlator is assigned and the request added to inFlight before the
                    // send, so inFlight order matches the order of correlators on the wire.
                    request.dto.correlator = correlator++;
                    synchronized(inFlight) {
                        inFlight.add(request);
                        inFlight.notify();
                    }
                }

                request.logSend();

                // Sent outside this object's lock, so sendRequest and close are not blocked by a
                // slow write; data is cleared afterwards so the payload is no longer referenced.
                connection.send(request.dto, request.data);
                request.data = null;
            }
        } catch (IOException e){
            log.error("CodecServer %s: %s %s", serverId, e.getClass().getSimpleName(), e.getMessage());
            close("IOError writing to codec: " + e.getMessage());
        } catch (InterruptedException e) {
            log.info("CodecServer %s: interrupted", serverId);
            close("Codec write thread interrupted");
        } catch (Throwable t) {
            log.error(t, "CodecServer %s: unexpected error on write thread", serverId);
            close("Unexpected exception writing to codec");
        } finally {
            // The socket is closed first so a read blocked in the reader fails, and the reader is
            // joined before the queues are drained. A request the reader already took from
            // inFlight is failed by the reader itself.
            if (connection != null) {
                connection.close();
            }

            if (launchedProcess) {
                 if (processController.isProcessRunning()) {
                    log.info("CodecServer %s: destroying process %s", serverId, processController.getPidDescription());
                    processController.killProcess();
                 } else {
                    log.info("CodecServer %s: process %s exited with code %s",
                        serverId,
                        processController.getPidDescription(),
                        processController.getExitCode()
                    );
                 }
            }

            if (readerThread != null) {
                try {
                    readerThread.interrupt();
                    readerThread.join();
                }
                catch (InterruptedException e) {
                    // fall thru
                }
            }

            log.info("CodecServer %s: killing %s+%s+%s in-flight requests",
                serverId,
                inFlight.size(),
                writeQueueHi.size(),
                writeQueueLo.size()
            );
            // The state is CLOSED here, so sendRequest adds nothing more; inFlight is failed
            // first, then the high queue, then the low queue, all with closeMessage.
            CodecServerRequest request = null;
            while ((request = inFlight.poll()) != null) {
                request.failed(closeMessage);
            }
            while ((request = writeQueueHi.poll()) != null) {
                request.failed(closeMessage);
            }
            while ((request = writeQueueLo.poll()) != null) {
                request.failed(closeMessage);
            }

            // Runs last, after every pending request has been failed.
            if (onCleanup != null)
                onCleanup.run();
        }
    }

    private void readerThreadProc() {
        log.info("CodecServer %s: started reader thread", serverId);

        CodecServerRequest request = null;

        try {
            while (true) {
                // wait until the writer thread has sent a request
                // and take it from the inFlight queue
                synchronized(inFlight) {
                    // Blocks until the writer adds a request; the writer's interrupt ends this
                    // wait through the InterruptedException branch.
                    while ((request = inFlight.poll()) == null)
                        inFlight.wait();
                }

                // One request can take several responses, so reading goes on until the request is
                // completed or failed.
                do {
                    CodecResponseDto response = connection.read();

                    if (response == null) {
                        // A null response, or a correlator other than the oldest in-flight one,
                        // counts as a protocol error; the IOException closes the whole connection.
                        throw new IOException("NULL response when expecting #" + request.dto.correlator);
                    }
                    if (!request.dto.correlator.equals(response.correlator)) {
                        throw new IOException(
                            "Unexpected response #" + response.correlator + " when expecting #" + request.dto.correlator
                        );
                    }

                    // An OK response with a positive packetDataLength is followed by that many raw
                    // bytes. A missing sync counts as false. For a multi-packet command, responses
                    // OK+5000 bytes, OK+4000 bytes and then OK with no data give two handleFrame
                    // calls and then complete().
                    if (
                        response.status == Status.CODEC_SERVER_OK && response.packetDataLength != null
                        && response.packetDataLength > 0
                    ) {
                        ByteBuffer frameData = connection.readBytes(response.packetDataLength);

                        request.handleFrame(
                            frameData,
                            response.frameDisplaySeq,
                            response.sync != null && response.sync
                        );

                        // if the command returns multiple data packets, loop again and
                        // read more outputs until we get a response without data.
                        if (!request.dto.command.returnsMultipleDataPackets()) {
                            request.complete();
                            request = null;
                        }
                    } else if (
                        response.status == Status.CODEC_SERVER_OK
                        || response.status == Status.CODEC_SERVER_ENCODER_NO_FRAME
                    ) {
                        request.complete();
                        request = null;
                    } else {
                        // any other status fails the request
                        request.failed("Codec returned response " + response.status);
                        request = null;
                    }
                } while (request != null);
            }
        } catch (InterruptedException e) {
            log.info("CodecServer %s: Reader thread interrupted", serverId);
        } catch (Throwable e) {
            // If the connection is not yet closed, this closes it, which interrupts the writer and
            // starts the full teardown. Afterwards the request the reader held is failed, using
            // the message set by whichever close() came first.
            synchronized(this) {
                if (state != State.CLOSED) {
                    log.error(e, "CodecServer %s: error on reader thread%s: %s",
                        serverId,
                        request == null ? "" : "" + request.dto.correlator,
                        e.toString()
                    );
                    close("IOError reading from codec: " + e.getMessage());
                }
            }

            if (request != null) {
                request.failed(closeMessage);
            }
        }
    }
}
