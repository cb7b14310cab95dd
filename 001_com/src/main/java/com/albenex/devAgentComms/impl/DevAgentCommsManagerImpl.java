/*
 * Carries a device agent's HTTP requests and tunnelled TCP sockets over one message stream to a
 * dock controller. When a transport arrives, the code creates a MessageStream, sends a hello and
 * waits for a hello ack. The ack's credentials, server URI and http capability bits drive start,
 * stop and update events to the listener. In setAgentConfig they also pick between the embedded
 * HTTP client and an external client reached through a loopback relay. Requests and sockets are
 * registered in id-keyed maps under one mutex, and incoming stream events reach them only while
 * they come from the current stream. Closing or replacing the stream fails everything registered.
 */
package com.albenex.devAgentComms.impl;

import com.albenex.devAgent.DevAgentAttachmentListener;
import com.albenex.devAgent.DevAgentConfig;
import com.albenex.devAgent.DevAgentDevice;
import com.albenex.devAgent.DevAgentFile;
import com.albenex.devAgent.DevAgentHttpClient;
import com.albenex.devAgent.DevAgentLogger;
import com.albenex.devAgent.InputStreamWithLength;
import com.albenex.devAgent.impl.BrokenInputStreamWithLength;
import com.albenex.devAgent.impl.Util;
import com.albenex.devAgentComms.DevAgentCommsManager;
import com.albenex.devAgentComms.DevAgentCommsManagerListener;
import com.albenex.devAgentComms.DevAgentCommsMessageStream;
import com.albenex.devAgentComms.DevAgentExternalHttpClientMode;
import com.albenex.devAgentComms.impl.dto.AttachMsg;
import com.albenex.devAgentComms.impl.dto.HelloAckMsg;
import com.albenex.devAgentComms.impl.dto.HelloMsg;
import com.albenex.devAgentComms.impl.dto.HttpResponseMsg;
import com.albenex.devAgentComms.impl.dto.NewHttpRequestMsg;
import com.albenex.devAgentComms.impl.dto.SocketErrMsg;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Listens to the message stream, passes itself to the TCP relay it creates, and is handed to
 * external clients as their attachment listener.
 */
public class DevAgentCommsManagerImpl implements DevAgentCommsManager, MessageStreamListener, TunnelledSocketFactory,
        DevAgentAttachmentListener {
    /**
     * Shared by requests and tunnelled sockets, so request ids and socket ids come from one
     * counter and are distinct across both kinds.
     */
    private static final AtomicInteger ID_ALLOCATOR = new AtomicInteger();
    /**
     * Cap on upload bytes sent but not yet acknowledged for one PUT; it also feeds the low-water
     * mark and the delayed-ack size advertised in the hello.
     */
    private static final int MAX_BYTES_IN_TRANSIT = 64 * 1024;
    private static final int HELLO_TIMEOUT_SECS = 6;
    /**
     * Used as the grace period after a hello ack with an unparsable server URI, and, in
     * milliseconds, as the response timeout after uploads.
     */
    private static final int BAD_AGENT_TIMEOUT_SECS = 60;
    /**
     * When true the hello advertises a delayed-ack amount from computeMaxDelayAck; when false it
     * advertises zero.
     */
    private static final boolean DELAY_ACK = true;
    /**
     * Tunnel window used until a hello ack supplies one, and again when an ack carries a hello
     * sequence but no window.
     */
    private static final int DEFAULT_TUNNEL_MAX_WINDOW = 64 * 1024;

    /**
     * Embedded HTTP client given to the agent when the dock controller connection carries HTTP
     * itself; every request becomes a RequestImpl sent over the current message stream.
     */
    private class HttpClientImpl implements DevAgentHttpClient {
        @Override
        public DevAgentHttpClient.HttpRequest createRequest(URI uri, int timeoutMs, HttpRequestListener listener) {
            return new RequestImpl(uri, timeoutMs, listener);
        }

        /**
         * The embedded client never goes through a proxy, so this does nothing.
         */
        @Override
        public void setupProxy(String proxyHost, int tcpPort) {
        }
    }

    /**
     * Built up in pendingMsg and sent once by putFile, postJson, getJson or getBinary. Afterwards
     * it is driven by acks, responses and body payloads that the manager routes to it by id. Each
     * completion path takes and nulls the listener under the mutex, so the listener is told only
     * once.
     */
    private class RequestImpl implements DevAgentHttpClient.HttpRequest, DevAgentAttachmentListener {
        private static final String REQUEST_ALREADY_SENT_MSG = "request already sent";
        private final int id = ID_ALLOCATOR.incrementAndGet();
        private final int timeoutMs;
        private NewHttpRequestMsg pendingMsg = new NewHttpRequestMsg();
        private String responseText;
        private StreamResponseInputStream responseInputStream;
        private DevAgentHttpClient.HttpRequestListener listener;
        private MessageStream txStream;
        private InputStream fileStream;
        /**
         * Upload bytes sent but not yet acknowledged; lowered by payload acks.
         */
        private int unackedBytes;
        /**
         * While unackedBytes is at or below this value, more upload payloads are sent.
         */
        private int lowWaterMark;
        /**
         * Upload bytes still to be read from fileStream and sent.
         */
        private long remainingBytes;
        /**
         * Pending task that closes this request's message stream if the request stalls.
         */
        private ScheduledFuture<?> timeout;
        /**
         * Method and URI; passed as the timeout type when the timeout fires.
         */
        private String description;

        public RequestImpl(URI uri, int timeoutMs, DevAgentHttpClient.HttpRequestListener listener) {
            this.pendingMsg.uri = uri.toString();
            this.pendingMsg.timeoutMs = timeoutMs;
            this.listener = listener;
            this.timeoutMs = timeoutMs;
        }

        /**
         * Only records the lists in the pending message, so they travel with the request when it
         * is sent.
         */
        @Override
        public void setAttachment(List<String> attached, List<String> detached) {
            pendingMsg.attached = attached;
            pendingMsg.detached = detached;
        }

        @Override
        public void setDigestAuth(String user, String password) {
            assert pendingMsg != null : REQUEST_ALREADY_SENT_MSG;
            pendingMsg.user = user;
            pendingMsg.password = password;
        }

        @Override
        public void putFile(DevAgentDevice device, DevAgentFile file, long offsetInFile) {
            assert pendingMsg != null : REQUEST_ALREADY_SENT_MSG;
            // Uploads from offsetInFile to the end of the file, so a 1000-byte file with offset
            // 200 declares a content length of 800.
            long length = file.length - offsetInFile;
            pendingMsg.contentLength = length;
            pendingMsg.method = "PUT";
            description = ("PUT " + pendingMsg.uri);

            // When send fails the listener has already been completed. With nothing to upload,
            // only the request header goes out.
            if (send() && length > 0) {
                remainingBytes = length;
                // Leaves room for one more payload under the in-flight cap. With a 4096-byte max
                // payload the mark is 65536 - min(8192, 4096) = 61440; with payloads of 8192 bytes
                // or more it is 57344.
                lowWaterMark = Math.max(0, MAX_BYTES_IN_TRANSIT
                        - Math.min(MAX_BYTES_IN_TRANSIT / 8, txStream.getMaxPayloadSize()));
                try {
                    // The file is opened only after the request is registered, so an open failure
                    // goes through fail and aborts the request on the stream.
                    fileStream = DevAgentCommsManagerImpl.this.listener.openFile(device, file, offsetInFile);
                } catch (IOException e) {
                    fail(e);
                    return;
                }
                sendMoreBytes();
            }
        }

        @Override
        public void postJson(String json) {
            assert pendingMsg != null : REQUEST_ALREADY_SENT_MSG;
            // The JSON is sent as UTF-8 bytes; a null body posts with content length 0 and no
            // payload message.
            ByteBuffer payload = json == null ? null : ByteBuffer.wrap(json.getBytes(StandardCharsets.UTF_8));
            pendingMsg.method = "POST";
            pendingMsg.contentType = "application/json;charset=utf8";
            pendingMsg.accept = "application/json";
            pendingMsg.contentLength = payload == null ? 0 : payload.remaining();
            description = ("POST " + pendingMsg.uri);

            if (send()) {
                // The timeout is armed before the body goes out, and the single body payload is
                // flagged as final.
                restartRequestTimeout(timeoutMs);
                if (json != null)
                    txStream.sendHttpRequestPayload(id, payload, true);
            }
        }

        @Override
        public void getJson() {
            assert pendingMsg != null : REQUEST_ALREADY_SENT_MSG;
            pendingMsg.method = "GET";
            pendingMsg.accept = "application/json";
            description = ("GET " + pendingMsg.uri);

            if (send())
                restartRequestTimeout(timeoutMs);
        }

        @Override
        public InputStreamWithLength getBinary() {
            // Bit 8 of the hello ack's http field must be set for streamed binary responses.
            // Otherwise the listener gets the failure, and the caller gets a stream built with the
            // same error text.
            if (helloAck == null || (helloAck.http & 8) == 0) {
                String error = "dock controller connection does not support upgrade";
                fail(new IOException(error));
                return new BrokenInputStreamWithLength(error);
            }

            pendingMsg.method = "GET";
            pendingMsg.accept = "*";
            pendingMsg.streamResponse = true;
            description = ("GET(bin) " + pendingMsg.uri);

            // Created before send so that a send failure can finish this stream with the error.
            responseInputStream = new StreamResponseInputStream();

            if (send())
                restartRequestTimeout(timeoutMs);
            return responseInputStream;
        }

        /**
         * Sends pendingMsg on the current stream and registers the request so replies can find it.
         * pendingMsg is then null, which the asserts elsewhere check. Without a stream, the
         * listener is taken under the mutex and completed with status -1 outside it.
         */
        private boolean send() {
            DevAgentHttpClient.HttpRequestListener localListener;

            synchronized (mutex) {
                if (stream != null) {
                    txStream = stream;
                    httpRequests.put(id, this);

                    NewHttpRequestMsg msg = pendingMsg;
                    pendingMsg = null;
                    stream.sendNewHttpRequest(id, msg);
                    return true;
                }
                localListener = listener;
                listener = null;
            }

            if (responseInputStream != null)
                responseInputStream.finished("Not connected to DockController");
            localListener.complete(this, -1, new Error("Not connected to DockController"));
            return false;
        }

        private void cancelRequestTimeout() {
            if (timeout != null) {
                timeout.cancel(false);
                timeout = null;
            }
        }

        /**
         * Arms a timeout of at least 30 s plus 10 s of slack: 5000 ms gives 40000 ms and 60000 ms
         * gives 70000 ms. It captures the current txStream so it closes only that stream, and it
         * does nothing once the request has left httpRequests.
         */
        private void restartRequestTimeout(int msTimeout) {
            cancelRequestTimeout();
            int requestTimeoutMs = Math.max(30 * 1000, msTimeout) + 10 * 1000;
            MessageStream timeoutStream = txStream;
            timeout = executor.schedule(() -> {
                if (httpRequests.containsKey(id))
                    handleTimeout(timeoutStream, description);
            }, requestTimeoutMs, TimeUnit.MILLISECONDS);
        }

        /**
         * Sends file payloads until the unacked bytes pass the low-water mark, the file is
         * exhausted or a read fails. Each ack lowers unackedBytes and calls back in here.
         */
        private void sendMoreBytes() {
            if (unackedBytes > lowWaterMark)
                return;

            while (unackedBytes <= lowWaterMark) {
                // check how many more bytes we can send, without exceeding msg size, max in flight bytes or total file
                // bytes
                int msgSize = Math.min(MAX_BYTES_IN_TRANSIT - unackedBytes, txStream.getMaxPayloadSize());

                if (msgSize > remainingBytes)
                    msgSize = (int) remainingBytes;// cast OK

                // allocate buffer for msg data
                byte[] payload = new byte[msgSize];
                try {
                    int bytesRead = fileStream.read(payload);
                    if (bytesRead == -1)// premature eof
                        throw new IOException(
                                "Premature EOF reading file with " + remainingBytes + " left to read");
                    // A zero-byte read sends nothing and the loop tries again.
                    if (bytesRead <= 0)
                        continue;
                    remainingBytes -= bytesRead;
                    unackedBytes += bytesRead;
                    boolean finished = remainingBytes == 0;

                    // Only the bytes actually read are sent, which can be fewer than msgSize.
                    ByteBuffer bb = ByteBuffer.wrap(payload, 0, bytesRead);
                    txStream.sendHttpRequestPayload(id, bb, finished);

                    if (finished) {
                        Util.close(fileStream);
                        fileStream = null;
                        // txStream is cleared once the last byte is sent. Later acks are ignored
                        // because fileStream is null.
                        // After the upload completes, the response must arrive within 60 s or the
                        // stream is torn down.
                        restartRequestTimeout(BAD_AGENT_TIMEOUT_SECS * 1000);
                        txStream = null;
                        return;
                    }
                } catch (IOException e) {
                    fail(e);
                    return;
                }
            }

            // having sent as much as we can on this message stream, force a timeout if nothing happens
            // the timeout will get cancelled when the http request completes
            restartRequestTimeout(BAD_AGENT_TIMEOUT_SECS * 1000);
        }

        @Override
        public void abort() {
            fail(new Error("aborted"));
        }

        /**
         * Tears the request down. It stops the timeout, closes the file and ends any response
         * stream with the failure text. An abort is sent only if the request was still registered.
         * The listener is called after the mutex is released, and only if no earlier completion
         * took it.
         */
        private void fail(Throwable t) {
            DevAgentHttpClient.HttpRequestListener localListener;
            synchronized (mutex) {
                cancelRequestTimeout();
                Util.close(fileStream);
                fileStream = null;
                txStream = null;
                pendingMsg = null;
                localListener = listener;
                listener = null;

                if (responseInputStream != null)
                    responseInputStream.finished(t.getMessage());

                if (httpRequests.remove(id) != null) {
                    stream.sendHttpRequestAbort(id);
                }
            }
            if (localListener != null)
                localListener.complete(this, -1, t);
        }

        @Override
        public String getResponseText() {
            return responseText;
        }

        /**
         * Acks that arrive after the upload finished or failed find fileStream null and are
         * ignored.
         */
        void handlePayloadAck(int numBytes) {
            if (fileStream != null) {
                unackedBytes -= numBytes;
                sendMoreBytes();
            }
        }

        /**
         * A final response ends any binary stream with its error text. A streamed response header
         * instead supplies the body length, and the body follows as payload messages. The listener
         * is completed here in both cases, so a streamed request reports its status before its
         * body arrives.
         */
        void handleHttpResponse(HttpResponseMsg msg) {
            DevAgentHttpClient.HttpRequestListener localListener;

            synchronized (mutex) {
                if (!msg.stream) {
                    cancelRequestTimeout();
                    if (responseInputStream != null)
                        responseInputStream.finished(getResponseCompletedMessage(msg));
                } else if (responseInputStream != null && msg.length != null)
                    responseInputStream.setLength(msg.length);

                Util.close(fileStream);
                fileStream = null;
                localListener = listener;
                listener = null;
                responseText = msg.json;
            }
            if (localListener != null)
                localListener.complete(this, msg.status, msg.error != null ? new Error(msg.error) : null);
        }

        /**
         * Gives the error text for finishing a binary stream. A reported error wins; otherwise a
         * status outside 200-299 becomes, for example, "HTTP status 404", and success gives null.
         */
        private static String getResponseCompletedMessage(HttpResponseMsg msg) {
            if (msg.error != null)
                return msg.error;
            if (msg.status < 200 || msg.status > 299)
                return "HTTP status " + msg.status;
            return null;// no error
        }

        /**
         * Each non-final body chunk re-arms the request timeout, so a slow but steady body does
         * not time out; the last chunk disarms it.
         */
        void handleHttpPayload(ByteBuffer data, boolean eof) {
            synchronized (mutex) {
                if (eof)
                    cancelRequestTimeout();
                else
                    restartRequestTimeout(timeoutMs);

                if (responseInputStream != null) {
                    responseInputStream.handleData(data);
                    if (eof)
                        responseInputStream.finished(null);
                }
            }
        }

        /**
         * Blocking input stream fed by the message thread and drained by the caller, with both
         * sides synchronizing on the stream itself. Each chunk is acknowledged to the dock
         * controller only once the reader has consumed all of it.
         */
        private class StreamResponseInputStream extends InputStreamWithLength {
            private final ArrayDeque<Chunk> chunks = new ArrayDeque<>();
            /**
             * Long.MAX_VALUE means the body length is not known yet.
             */
            private long length = Long.MAX_VALUE;
            private long rxBytes;
            private boolean closed;
            private String error;

            synchronized void setLength(long length) {
                this.length = length;
            }

            /**
             * Bytes beyond a known length set an error and are dropped rather than queued.
             */
            synchronized void handleData(ByteBuffer b) {
                if (!closed) {
                    int len = b.remaining();
                    rxBytes += len;
                    if (rxBytes > length) {
                        error = "too many bytes received";
                        notifyAll();
                        return;
                    }
                    chunks.add(new Chunk(b, len));
                    if (chunks.size() == 1)
                        // only wake the reader if it might be waiting
                        notifyAll();
                }
            }

            synchronized void finished(String error) {
                if (!closed) {
                    // With a known length, ending cleanly before all of it arrives is an error:
                    // length 1000 with 900 received gives "too few bytes received".
                    if (error == null && length != Long.MAX_VALUE && rxBytes < length)
                        error = "too few bytes received";

                    // only the first completion is recorded
                    closed = true;
                    if (this.error == null)
                        this.error = error;
                    notifyAll();// let the reader get those last bytes
                }
            }

            /**
             * With an unknown length this does a zero-length read, which blocks until a chunk
             * arrives or the stream ends. By then a streamed response header may have set the
             * length; if not, Long.MAX_VALUE is returned.
             */
            @Override
            public long getLength() throws IOException {
                if (length == Long.MAX_VALUE)
                    read(new byte[0]);// hack to fill in length
                return length;
            }

            /**
             * Marks the stream closed with an error so any blocked or later read throws. It then
             * aborts the request, which sends the abort and completes the listener if that has not
             * already happened.
             */
            @Override
            public void close() {
                synchronized (this) {
                    closed = true;
                    error = "closed";
                    notifyAll();
                }
                RequestImpl.this.abort();
            }

            /**
             * Waits for data or closure, and throws any recorded error before returning buffered
             * data. Otherwise it copies across chunks until len is filled, stopping inside a
             * partly read chunk, and returns -1 only when closed with nothing copied.
             */
            @Override
            public synchronized int read(byte[] b, int off, int len) throws IOException {
                while (chunks.isEmpty() && !closed) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new InterruptedIOException();
                    }
                }
                if (error != null)
                    throw new IOException(error);

                int result = 0;
                while (!chunks.isEmpty() && len > 0) {
                    Chunk c = chunks.peek();
                    int readCount = Math.min(c.data.remaining(), len);
                    c.data.get(b, off, readCount);
                    result += readCount;
                    off += readCount;
                    len -= readCount;
                    if (c.data.hasRemaining())
                        break;// end of read
                    // exhausted a chunk, pop it and ack it
                    chunks.pop();
                    // The ack carries the chunk's original size, since data.remaining() is zero by
                    // now; with no current stream, no ack is sent.
                    MessageStream ackStream = stream;
                    if (ackStream != null)
                        ackStream.sendHttpPayloadAck(id, c.size);
                }

                // see if there is more data, or we know there can't be.
                // this should not be necessary if the whole message is sent in 1 packet
                // since the read result was blocked and will be kicked after receiving the message
                if (closed && result == 0)
                    result = -1;

                return result;
            }

            @Override
            public int read() throws IOException {
                // Reads one byte through the array form and widens it to the range 0-255.
                byte[] r = new byte[1];
                int num = read(r);
                return num < 0 ? -1 : r[0] & 0xFF;
            }
        }
    }

    /**
     * A received body chunk; size keeps its byte count for the ack because the position of data
     * advances as it is read.
     */
    private static class Chunk {
        ByteBuffer data;
        int size;

        public Chunk(ByteBuffer data, int size) {
            this.data = data;
            this.size = size;
        }
    }

    /**
     * Guards the manager's connection state and the state of each request and tunnelled socket.
     */
    private final Object mutex = new Object();
    private final HttpClientImpl client = new HttpClientImpl();
    /**
     * In-flight requests keyed by request id; an entry is removed on its final response, final
     * body chunk, failure or stream closure.
     */
    private final HashMap<Integer, RequestImpl> httpRequests = new HashMap<>();
    /**
     * Open tunnelled sockets keyed by socket id.
     */
    private final HashMap<Integer, DevAgentCommsTunnelledSocketImpl> tunnelledSockets = new HashMap<>();
    private final DevAgentLogger log;
    private final ScheduledExecutorService executor;
    private final DevAgentCommsManagerListener listener;
    /**
     * Loopback relay for the external client; created on demand by setAgentConfig and shut down on
     * close or whenever the external client is not used.
     */
    private DcCommsTcpRelay tcpRelay;

    /**
     * Tunnel window taken from the latest hello ack; each new socket starts with this many bytes
     * of send credit.
     */
    private int tunnelMaxWindow = DEFAULT_TUNNEL_MAX_WINDOW;
    /**
     * Current message stream, or null while disconnected; events from any other stream are
     * ignored.
     */
    private MessageStream stream;
    /**
     * Reported to devices as part of their location; starts at 1 and goes up by one per transport.
     */
    private int dockingCount = 1;
    private HelloAckMsg helloAck;
    private URI agentUri;
    /**
     * True while startAgent has fired with no stopAgent since, so each start is paired with one
     * stop.
     */
    private boolean agentGood;
    /**
     * Shared by the hello timeout and the bad-agent timeout; either one closes the stream if it
     * fires first.
     */
    private ScheduledFuture<?> helloTimeout;

    public DevAgentCommsManagerImpl(DevAgentLogger log, ScheduledExecutorService executor,
            DevAgentCommsManagerListener listener) {
        this.log = log;
        this.executor = executor;
        this.listener = listener;
    }

    /**
     * Closes the stream, failing in-flight work, reports stopAgent if the agent was running, then
     * stops the relay.
     */
    @Override
    public void close() {
        Runnable run;

        synchronized (mutex) {
            run = closeMessageStream("agent closed");
        }
        if (run != null)
            run.run();// alert listener outside of synchronization

        shutdownTcpRelay();
    }

    /**
     * Each new transport replaces the current stream: the old one is closed and its requests
     * failed, a hello is sent on the new one, and the new stream is closed if no hello ack arrives
     * within 6 s.
     */
    @Override
    public void transportAvailable(DevAgentCommsMessageStream stream) {
        Runnable run;
        synchronized (mutex) {
            dockingCount++;

            run = closeMessageStream("transport reset");// old stream may not have noticed that its comms channel
                                                        // became broken even though it was.

            MessageStream thisStream = new MessageStream(executor, log, stream);
            this.stream = thisStream;
            thisStream.setListener(this);
            // Called after this.stream is set, since computeMaxDelayAck reads the stream's max
            // payload size.
            thisStream.sendHello(computeMaxDelayAck());

            helloTimeout = executor.schedule(() -> {
                handleTimeout(thisStream, "hello");
            }, HELLO_TIMEOUT_SECS, TimeUnit.SECONDS);
        }

        if (run != null)
            run.run();// alert listener outside of synchronization
    }

    /**
     * Before any hello ack the external client counts as optional. Bit 1 of the http field allows
     * an external client, and bit 2 together with it makes one mandatory; without bit 1 it is not
     * supported.
     */
    @Override
    public DevAgentExternalHttpClientMode getExternalHttpClientMode() {
        synchronized (mutex) {
            if (helloAck == null)
                return DevAgentExternalHttpClientMode.OPTIONAL;
            if ((helloAck.http & 1) != 0) {
                if ((helloAck.http & 2) != 0)
                    return DevAgentExternalHttpClientMode.MANDATORY;
                else
                    return DevAgentExternalHttpClientMode.OPTIONAL;
            } else
                return DevAgentExternalHttpClientMode.NOT_SUPPORTED;
        }
    }

    /**
     * Fills agentConfig from the hello ack and picks the HTTP path. Without an ack httpMode is 0,
     * so the embedded client is chosen. Returns false only when bit 2 demands an external client
     * and none was given.
     */
    @Override
    public boolean setAgentConfig(DevAgentConfig agentConfig, DevAgentHttpClient externalHttpClient)
            throws IOException {
        if (agentConfig == null)
            throw new IllegalArgumentException("agentConfig is null");

        String scheme = "http";
        synchronized (mutex) {
            int httpMode = 0;
            if (helloAck != null) {
                agentConfig.apiKey = helloAck.agentApiKey;
                agentConfig.apiSecret = helloAck.agentApiSecret;
                agentConfig.server = agentUri;
                httpMode = helloAck.http;
                scheme = agentConfig.server.getScheme();
            }

            if (externalHttpClient == null && (httpMode & 2) != 0) {
                log.info(
                        "DcComms: Cannot connect to VideoManager: no externalHttpClient provided and connection does not support embedded HTTP");
                agentConfig.httpClient = null;
                agentConfig.attachmentListener = null;
                shutdownTcpRelay();
                return false;
            } else {
                // The embedded client is used when no external client is given or bit 1 does not
                // allow one; bit 8 clear marks the config as unable to upgrade.
                if (externalHttpClient == null || (httpMode & 1) == 0) {
                    log.info("DcComms: Using DC " + scheme + " client");
                    agentConfig.httpClient = client;
                    agentConfig.attachmentListener = null;
                    agentConfig.singleEndpoint = false;
                    if ((httpMode & 8) == 0)
                        agentConfig.noUpgrade = true;
                    shutdownTcpRelay();
                } else {
                    // The relay is kept across calls and created only once.
                    if (tcpRelay == null)
                        tcpRelay = new DcCommsTcpRelay(log, this);

                    agentConfig.httpClient = externalHttpClient;
                    agentConfig.attachmentListener = this;

                    String hostAddress = InetAddress.getLoopbackAddress().getHostAddress();
                    // Bit 4 selects proxy mode, where the external client keeps the real server
                    // URI but goes through the relay as its proxy. Otherwise the server URI itself
                    // is rewritten to point at the relay and the config is marked single-endpoint.
                    if ((httpMode & 4) != 0) {
                        log.info("DcComms: Using real " + scheme + " client + tunnel + proxy; host address = "
                                + hostAddress);
                        externalHttpClient.setupProxy(hostAddress, tcpRelay.getListenPort());
                        agentConfig.singleEndpoint = false;
                    } else {
                        log.info("DcComms: Using real " + scheme + " client + direct tunnel; host address = "
                                + hostAddress);
                        externalHttpClient.setupProxy(null, 0);

                        try {
                            // For example, scheme https with relay port 40000 gives an https URI
                            // with the loopback host, port 40000 and no path.
                            agentConfig.server = new URI(scheme, null, hostAddress, tcpRelay.getListenPort(), null, null,
                                    null);
                        } catch (URISyntaxException e) {
                            throw new IOException("Cannot setup agent URI", e);
                        }
                        agentConfig.singleEndpoint = true;
                    }
                }
                return true;
            }
        }
    }

    private void shutdownTcpRelay() {
        if (tcpRelay != null) {
            tcpRelay.shutdown();
            tcpRelay = null;
        }
    }

    /**
     * Forwarded to the dock controller when connected; dropped while there is no stream.
     */
    @Override
    public void setAttachment(List<String> attached, List<String> detached) {
        MessageStream localStream = stream;

        if (localStream != null) {
            AttachMsg msg = new AttachMsg();
            msg.attached = attached;
            msg.detached = detached;
            localStream.sendAttach(msg);
        }
    }

    /**
     * Passes whether a stream exists, the docking count, and the ack's opaque location (null
     * before any ack).
     */
    @Override
    public void setDeviceLocation(DevAgentDevice device, Long maxUploadBps) {
        if (device == null)
            throw new IllegalArgumentException("device is null");

        device.setLocation(stream != null, dockingCount, helloAck != null ? helloAck.locationOpaque : null,
                maxUploadBps);
    }

    /**
     * Handles only acks from the current stream. The ack replaces helloAck only when key, secret
     * or server differ, and the server is then reparsed. An unparsable server marks the agent bad
     * and arms a 60 s timeout that closes the stream unless another ack comes. At most one of
     * startAgent, stopAgent or agentParamsUpdated fires, after the mutex is released.
     */
    @Override
    public void handleHelloAck(MessageStream streamImpl, HelloAckMsg msg) {
        boolean fireStart = false, fireStop = false, fireUpdate = false;

        synchronized (mutex) {
            if (streamImpl != stream)
                return;
            cancelHelloTimeout();

            boolean changed = helloAck == null
                    || !Util.areEqual(helloAck.agentApiKey, msg.agentApiKey)
                    || !Util.areEqual(helloAck.agentApiSecret, msg.agentApiSecret)
                    || !Util.areEqual(helloAck.agentServer, msg.agentServer);
            // An ack with neither a window nor a hello sequence leaves the window as it was.
            if (msg.tunnelWindow != null || msg.helloSeq != null) {// no window given: reset to default
                tunnelMaxWindow = msg.tunnelWindow == null ? DEFAULT_TUNNEL_MAX_WINDOW : msg.tunnelWindow;
            }

            if (changed) {
                helloAck = msg;
                try {
                    agentUri = new URI(helloAck.agentServer);
                } catch (URISyntaxException e) {
                    agentUri = null;
                    log.error("URI syntax invalid: " + helloAck.agentServer);
                }
            }

            // a hello sequence number means the protocol restarted, so fail everything in flight
            if (msg.helloSeq != null)
                failInFlightRequests("protocol restart");

            // The first good URI fires start; a changed URI while already good fires update.
            if (agentUri != null) {
                if (!agentGood)
                    fireStart = true;
                else if (changed)
                    fireUpdate = true;
                agentGood = true;
            } else {
                if (agentGood)
                    fireStop = true;
                agentGood = false;
                helloTimeout = executor.schedule(() -> {
                    handleTimeout(streamImpl, "goodAgent");
                }, BAD_AGENT_TIMEOUT_SECS, TimeUnit.SECONDS);// close the stream unless another hello ack arrives first
            }
        }

        if (fireStart)
            listener.startAgent();
        else if (fireStop)
            listener.stopAgent("bad agent uri " + helloAck.agentServer);
        else if (fireUpdate)
            listener.agentParamsUpdated();
    }

    /**
     * A timeout for a stream that has since been replaced does nothing.
     */
    private void handleTimeout(MessageStream streamImpl, String timeoutType) {
        Runnable run;
        synchronized (mutex) {
            if (streamImpl != stream)
                return;
            run = closeMessageStream("timeout " + timeoutType);
        }
        if (run != null)
            run.run();// alert listener outside of synchronization
    }

    private void cancelHelloTimeout() {
        if (helloTimeout != null) {
            helloTimeout.cancel(false);
            helloTimeout = null;
        }
    }

    /**
     * Upload acks from the current stream go to the matching request, which may send more data
     * while the mutex is still held.
     */
    @Override
    public void handlePayloadAck(MessageStream streamImpl, int requestId, int numBytes) {
        synchronized (mutex) {
            if (streamImpl != stream)
                return;
            RequestImpl req = httpRequests.get(requestId);
            if (req != null)
                req.handlePayloadAck(numBytes);
        }
    }

    /**
     * Streamed response headers leave the request registered for the body payloads that follow;
     * any other response removes it. The request handles the response outside the mutex.
     */
    @Override
    public void handleHttpResponse(MessageStream streamImpl, int requestId, HttpResponseMsg msg) {
        RequestImpl req = null;

        synchronized (mutex) {
            if (streamImpl != stream)
                return;
            if (msg.stream)
                req = httpRequests.get(requestId);
            else {
                req = httpRequests.remove(requestId);
            }
        }
        if (req != null)
            req.handleHttpResponse(msg);
    }

    /**
     * The final body chunk removes the request; earlier chunks only look it up.
     */
    @Override
    public void handleRequestPayload(MessageStream streamImpl, int requestId, ByteBuffer data, boolean eof) {
        RequestImpl req = null;
        synchronized (mutex) {
            if (streamImpl != stream)
                return;
            if (eof)
                req = httpRequests.remove(requestId);
            else
                req = httpRequests.get(requestId);
        }

        if (req != null)
            req.handleHttpPayload(data, eof);
    }

    /**
     * Disconnect notices from stale streams are ignored. For the current stream, the stream is
     * closed, and stopAgent runs outside the mutex if the agent was good.
     */
    @Override
    public void handleDisconnected(MessageStream streamImpl, String message) {
        Runnable terminateHelper = null;

        synchronized (mutex) {
            if (streamImpl != stream)
                return;
            terminateHelper = closeMessageStream("transport disconnected: " + message);
        }

        if (terminateHelper != null)
            terminateHelper.run();
    }

    /**
     * This side never expects a hello, so receiving one closes the current stream; the next five
     * handlers do the same for their message types.
     */
    @Override
    public void handleHello(MessageStream messageStream, HelloMsg msg) {
        handleDisconnected(messageStream, "unexpected hello_msg");
    }

    @Override
    public void handleNewHttpRequest(MessageStream messageStream, int requestId, NewHttpRequestMsg msg) {
        handleDisconnected(messageStream, "unexpected req_send");
    }

    @Override
    public void handleRequestAbort(MessageStream messageStream, int rxReqId) {
        handleDisconnected(messageStream, "unexpected req_abort");
    }

    @Override
    public void handleAttach(MessageStream messageStream, AttachMsg msg) {
        handleDisconnected(messageStream, "unexpected attach");
    }

    @Override
    public void handleSocketOpen(MessageStream streamImpl, int socketId) {
        handleDisconnected(streamImpl, "unexpected sock_open");
    }

    @Override
    public void handleSocketShutdown(MessageStream streamImpl, int socketId) {
        handleDisconnected(streamImpl, "unexpected sock_shutdown");
    }

    /**
     * Must be called with the mutex held. It clears stream first so later events from the old
     * stream are ignored, then closes it and fails its requests and sockets. It returns a
     * stopAgent call for the caller to run after releasing the mutex, or null when the agent was
     * not good.
     */
    private Runnable closeMessageStream(String reason)// sync mutex b4 calling
    {
        MessageStream oldStream = stream;
        stream = null;
        cancelHelloTimeout();

        if (oldStream != null) {
            oldStream.close();
            failInFlightRequests(reason);
        }

        boolean fireListener = false;
        if (agentGood) {
            agentGood = false;
            fireListener = true;
        }

        // need to alert the listener after exiting synchronized(mutex) section
        Runnable result = null;
        if (fireListener)
            result = () -> listener.stopAgent(reason);
        return result;
    }

    /**
     * The maps are copied and cleared before any callbacks run, so handlers see no stale entries.
     * Each request gets a status -1 response carrying the reason, and each socket is marked dead.
     */
    private void failInFlightRequests(String reason) {
        ArrayList<RequestImpl> requests = new ArrayList<>(httpRequests.values());
        httpRequests.clear();
        HttpResponseMsg msg = new HttpResponseMsg();
        msg.status = -1;
        msg.error = reason == null ? "error" : reason;
        for (RequestImpl req : requests)
            req.handleHttpResponse(msg);

        ArrayList<DevAgentCommsTunnelledSocketImpl> sockets = new ArrayList<>(tunnelledSockets.values());
        tunnelledSockets.clear();
        for (DevAgentCommsTunnelledSocketImpl s : sockets)
            s.handleStreamDead();
    }

    /**
     * Half of the in-flight cap left after one max payload: a 4096-byte payload gives (65536 -
     * 4096) / 2 = 30720.
     */
    private int computeMaxDelayAck() {
        return DELAY_ACK ? Math.max(0, (MAX_BYTES_IN_TRANSIT - stream.getMaxPayloadSize()) / 2) : 0;
    }

    /**
     * The socket's constructor either sends the open request or marks the socket closed with an
     * error. A closed socket is still returned but not registered, so its first read reports that
     * error.
     */
    @Override
    public TunnelledSocket openTunnelledSocket() {
        DevAgentCommsTunnelledSocketImpl tunnel;
        synchronized (mutex) {
            tunnel = new DevAgentCommsTunnelledSocketImpl();
            if (!tunnel.closed)
                tunnelledSockets.put(tunnel.id, tunnel);
        }
        return tunnel;
    }

    /**
     * Client side of a tunnelled TCP connection over the message stream. Sending is credit-based:
     * txWindow drops with each payload and rises with acks from the remote, and received data is
     * acknowledged as read hands it out. Reads and writes are asynchronous, with one outstanding
     * listener each.
     */
    public class DevAgentCommsTunnelledSocketImpl implements TunnelledSocket {
        final int id = ID_ALLOCATOR.incrementAndGet();
        private final ArrayDeque<ByteBuffer> rxData = new ArrayDeque<>();
        private final ArrayDeque<ByteBuffer> txQueue = new ArrayDeque<>();
        private boolean closed;
        private String error;
        private boolean shutdown;
        /**
         * Send credit in bytes, starting at the tunnel window in force when the socket is created.
         */
        private int txWindow = tunnelMaxWindow;
        /**
         * Largest data message size; it stays 64 only for sockets that never opened.
         */
        private int txMaxPayload = 64;
        private ReadResultListener readListener;
        private int txQueueBytes;
        /**
         * Set when shutdown is requested while data is still queued; the shutdown goes out once
         * the queue drains.
         */
        private boolean txPendingShutdown;
        private WriteResultListener pendingWriteListener;
        /**
         * Set by the 2 ms timer to allow a partial payload to be sent.
         */
        private boolean txGatherTimerExpired;
        /**
         * Counts writes so that a gather timer from an earlier write does nothing.
         */
        private int writeIndex;

        public DevAgentCommsTunnelledSocketImpl() {
            MessageStream txStream = stream;
            if (txStream == null) {
                closed = true;
                error = "no connection available";
            } else if (!getExternalHttpClientMode().allowsExternalHttpClient()) {
                closed = true;
                error = "tunnelled sockets not supported";
            } else {
                txStream.sendSocketOpen(id);
                // Payloads are at most half the window, so with the default 65536-byte window and
                // large stream payloads they are 32768 bytes.
                txMaxPayload = Math.min(stream.getMaxPayloadSize(), tunnelMaxWindow / 2);
            }
        }

        /**
         * Called when the stream is gone. The map has already been cleared, so only the socket
         * state changes before any waiting reader and writer are woken.
         */
        void handleStreamDead() {
            synchronized (mutex) {
                if (!closed) {
                    closed = true;
                    error = "DC connection lost";
                }
            }

            kickBlockedListeners(true);
        }

        /**
         * A remote close or error ends the socket. A null msg leaves the error unset, so a waiting
         * read sees EOF rather than an error.
         */
        void handleClosed(SocketErrMsg msg) {
            synchronized (mutex) {
                if (!closed) {
                    closed = true;
                    if (msg != null)
                        error = msg.error;
                    tunnelledSockets.remove(id);
                }
            }

            kickBlockedListeners(true);
        }

        /**
         * Queues received data and hands it to a waiting read, if there is one.
         */
        void handleRxData(ByteBuffer data) {
            synchronized (mutex) {
                rxData.add(data);
                if (rxData.size() == 1)
                    mutex.notifyAll();
            }
            kickBlockedListeners(false);
        }

        /**
         * Acks return send credit and may let queued data go out.
         */
        void handleTxAck(int bytes) {
            synchronized (mutex) {
                txWindow += bytes;
            }
            sendMore();
        }

        /**
         * Sends the close only once; a waiting read then sees EOF and a pending write fails with
         * "socket closed".
         */
        @Override
        public void close() {
            synchronized (mutex) {
                if (!closed) {
                    closed = true;
                    tunnelledSockets.remove(id);
                    stream.sendSocketClose(id);
                }
            }

            kickBlockedListeners(true);
        }

        /**
         * Delivers queued data at once, acknowledging its size to the remote, or parks the
         * listener until data, closure or an error arrives. An error takes precedence over
         * closure.
         */
        @Override
        public void read(ReadResultListener listener) {
            String localError;
            boolean localClosed;
            ByteBuffer data;

            synchronized (mutex) {
                if (this.readListener != null)
                    listener.readError("Two reads issued at once");

                localError = this.error;
                localClosed = this.closed;
                this.readListener = null;

                if (!localClosed && localError == null) {
                    data = rxData.poll();
                    if (data == null)
                        this.readListener = listener;
                    else
                        stream.sendSocketAck(id, data.remaining());
                } else
                    data = null;
            }

            if (localError != null)
                listener.readError(localError);
            else if (localClosed)
                listener.readEof();
            else if (data != null)
                listener.readData(data);
        }

        /**
         * Only one write may be pending. Data is queued only on an open socket that is not shut
         * down, and the write counter is bumped so an older gather timer cannot flush this write
         * early.
         */
        @Override
        public void write(ByteBuffer data, WriteResultListener listener) {
            synchronized (mutex) {
                if (pendingWriteListener != null) {
                    listener.writeFailed("Two write requests issued at once");
                    return;
                }
                if (!closed && error == null && !shutdown) {
                    txQueue.add(data);
                    txQueueBytes += data.remaining();
                    pendingWriteListener = listener;
                    writeIndex++;
                    txGatherTimerExpired = false;
                }
            }
            sendMore();
        }

        /**
         * Sends queued data while the window allows, in full payloads unless the gather timer has expired.
         * Notifies pendingWriteListener once the queue is below the tunnel window; if data is still queued,
         * schedules a flush of any partial payload after 2ms.
         */
        private void sendMore() {
            WriteResultListener wrl = null;
            String localError;
            boolean localClosed;

            synchronized (mutex) {
                localError = error;
                localClosed = closed;
                if (localError == null && !localClosed) {
                    // send any fully-filled payloads
                    for (;;) {
                        // Data goes out only when there is a full payload of credit. It goes as a
                        // full payload unless the gather timer has expired, which allows a shorter
                        // tail.
                        if (txQueueBytes > 0 && txWindow >= txMaxPayload
                                && (txQueueBytes >= txMaxPayload || txGatherTimerExpired)) {
                            int lenToSend = Math.min(txQueueBytes, txMaxPayload);

                            ByteBuffer src = txQueue.peek();
                            ByteBuffer send;

                            // Three cases build the next message: the head buffer is exactly the
                            // right size; the head is shorter, so buffers are gathered into a new
                            // one; or the head is longer, so a slice is sent and the head
                            // advanced. With 4096-byte payloads and queued buffers of 1000 and
                            // 5000 bytes, 1000 plus 3096 bytes are gathered and 1904 bytes stay
                            // queued.
                            if (src.remaining() == lenToSend) {
                                send = src;
                                txQueue.pop();
                            } else if (src.remaining() <= lenToSend) {
                                send = ByteBuffer.allocate(lenToSend);
                                for (;;) {
                                    if (src.remaining() > send.remaining()) {
                                        int bytesFromSendBuffer = send.remaining();
                                        ByteBuffer slice = src.slice();
                                        slice.limit(bytesFromSendBuffer);
                                        send.put(slice);
                                        src.position(src.position() + bytesFromSendBuffer);
                                        break;
                                    } else {
                                        send.put(src);
                                        txQueue.pop();
                                        src = txQueue.peek();
                                        if (src == null)
                                            break;
                                    }
                                }
                                send.flip();
                            } else {// src.remaining() > lenToSend
                                send = src.slice();
                                send.limit(lenToSend);
                                src.position(src.position() + lenToSend);
                            }
                            txWindow -= lenToSend;
                            txQueueBytes -= lenToSend;
                            stream.sendSocketData(id, send);
                        } else
                            break;
                    }

                    // yield if needed
                    if (pendingWriteListener != null && txQueueBytes < tunnelMaxWindow) {
                        // The writer is released once less than a window is queued, so it can
                        // write again while earlier data still waits for credit.
                        wrl = pendingWriteListener;
                        pendingWriteListener = null;

                        // see if yield should be immediate or scheduled
                        if (txQueueBytes <= 0) {// immediate
                            // wrl gets dispatched below when client code not holding mutex
                        } else {
                            // user should call write again, which may set a partial payload as buffered
                            int wi = writeIndex;
                            // If no write follows within 2 ms, the timer lets the partial tail go;
                            // a later write bumps writeIndex and cancels its effect.
                            executor.schedule(() -> {
                                synchronized (mutex) {
                                    if (wi == writeIndex)
                                        txGatherTimerExpired = true;
                                }
                                if (txGatherTimerExpired) {
                                    sendMore();
                                }
                            }, 2, TimeUnit.MILLISECONDS);
                        }
                    }
                    if (txPendingShutdown && txQueueBytes == 0) {
                        stream.sendSocketShutdown(id);
                        txPendingShutdown = false;
                    }
                } else {
                    // On a closed or failed socket the pending write is taken so that it fails
                    // below.
                    wrl = pendingWriteListener;
                    pendingWriteListener = null;
                }
            }

            // the listener is called without holding the mutex, so client code taking
            // another lock cannot deadlock with us.
            if (wrl != null) {
                if (localError != null)
                    wrl.writeFailed(localError);
                else if (localClosed)
                    wrl.writeFailed("socket closed");
                else
                    wrl.writeComplete();
            }
        }

        /**
         * Re-runs any parked read so it sees new data, EOF or an error. With write set, it also
         * re-runs sendMore to flush or fail the pending write.
         */
        private void kickBlockedListeners(boolean write) {
            ReadResultListener localReadListener;
            synchronized (mutex) {
                localReadListener = readListener;
                readListener = null;
            }
            if (localReadListener != null)
                read(localReadListener);
            if (write)
                sendMore();
        }

        /**
         * Half-closes the sending side; writes after this are not queued.
         */
        @Override
        public void shutdown() {
            synchronized (mutex) {
                if (!closed && !shutdown) {
                    shutdown = true;
                    if (txQueueBytes > 0)
                        txPendingShutdown = true;
                    else
                        stream.sendSocketShutdown(id);
                }
            }
        }

        /**
         * Suggests a size that brings the queue to a payload boundary, plus one more payload when
         * the queue is already part way. With 4096-byte payloads and 1000 bytes queued it returns
         * 4096 + 3096 = 7192, filling the queue to 8192; an empty queue gives 4096.
         */
        @Override
        public int getSuggestedWriteSize() {
            int toFillPayload = txMaxPayload - txQueueBytes % txMaxPayload;
            return toFillPayload == txMaxPayload ? txMaxPayload : txMaxPayload + toFillPayload;
        }
    }

    /**
     * This and the next three handlers route messages from the current stream by socket id and
     * drop those for unknown sockets; a remote close ends the socket without an error text.
     */
    @Override
    public void handleSocketClose(MessageStream streamImpl, int socketId) {
        synchronized (mutex) {
            if (streamImpl != stream)
                return;
            DevAgentCommsTunnelledSocketImpl req = tunnelledSockets.get(socketId);
            if (req != null)
                req.handleClosed(null);
        }
    }

    @Override
    public void handleSocketData(MessageStream streamImpl, int socketId, ByteBuffer data) {
        synchronized (mutex) {
            if (streamImpl != stream)
                return;
            DevAgentCommsTunnelledSocketImpl req = tunnelledSockets.get(socketId);
            if (req != null)
                req.handleRxData(data);
        }
    }

    /**
     * The ack runs sendMore while the mutex is still held here, which works because the lock is
     * reentrant.
     */
    @Override
    public void handleSocketAck(MessageStream streamImpl, int socketId, int ackBytes) {
        synchronized (mutex) {
            if (streamImpl != stream)
                return;
            DevAgentCommsTunnelledSocketImpl req = tunnelledSockets.get(socketId);
            if (req != null)
                req.handleTxAck(ackBytes);
        }
    }

    @Override
    public void handleSocketError(MessageStream streamImpl, int socketId, SocketErrMsg msg) {
        synchronized (mutex) {
            if (streamImpl != stream)
                return;
            DevAgentCommsTunnelledSocketImpl req = tunnelledSockets.get(socketId);
            if (req != null)
                req.handleClosed(msg);
        }
    }
}
