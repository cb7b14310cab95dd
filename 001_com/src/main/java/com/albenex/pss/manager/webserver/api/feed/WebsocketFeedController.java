/*
 * Streams feed events to a client over a Jetty websocket, with one event in flight at a time: the
 * next is sent only after the client acknowledges the previous one. triggerEvent and inbound acks
 * drive a five-state machine guarded by the controller's own monitor, and sendEvent does the event
 * work on the web server thread pool. Outgoing JSON goes through a queue so that only one
 * asynchronous sendString is pending at once, and each write success starts the next. On connect
 * the create response is sent first; a client close, a socket error or a failed write closes the
 * feed and disconnects the socket. Clients that may not create a feed get a separate listener that
 * only reports SESSION_EXPIRED and closes.
 */
package com.albenex.pss.manager.webserver.api.feed;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.api.MediaSource;
import com.albenex.pss.manager.webserver.api.dto.CreateFeedResponseAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventSetAdto;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.Log;
import com.google.gson.Gson;

import jakarta.servlet.http.HttpSession;

import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.server.JettyServletUtil;
import org.eclipse.jetty.websocket.api.RemoteEndpoint;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;
import org.eclipse.jetty.websocket.api.WriteCallback;
import org.eclipse.jetty.websocket.api.exceptions.CloseException;
import org.eclipse.jetty.websocket.api.exceptions.WebSocketTimeoutException;

public class WebsocketFeedController extends FeedController {
    /**
     * One shared Gson both parses inbound frames and serialises outbound messages for every
     * controller.
     */
    private static final Gson GSON = MetadataGsonBuilder.createWebApiGson(false);

    private static final Log LOG = Log.makeLog();

    /**
     * Set in onWebSocketConnect and cleared by shutdownSocket; while remote is null,
     * sendJSONObject silently drops messages.
     */
    private Session wsSession;
    private RemoteEndpoint remote;
    /**
     * Guarded by synchronized on this controller; the EVENT_ variants record that another trigger
     * arrived during the current phase.
     */
    private SocketState state = SocketState.IDLE;
    /**
     * Replaced with the result of updateActiveTimestamp whenever the client reports an activeTime;
     * a null visit never expires.
     */
    private PssVisit visit;
    private Executor executor;
    private HttpSession session;
    private WsListener wsListener = new WsListener();
    private final boolean addServerStateSub;

    /**
     * The queue and the sendingMessage flag are only touched while holding sendingMessageMutex;
     * the flag stays true while a write is outstanding.
     */
    private ArrayDeque<String> outboundMessageQueue = new ArrayDeque<>();
    private boolean sendingMessage = false;
    private final Object sendingMessageMutex = new Object();

    WebsocketFeedController(PssVisit visit, HttpSession session, Logic logic, String feedId, boolean addServerStateSub) {
        super(logic, feedId);
        this.visit = visit;
        this.executor = logic.getWebServerController().getThreadPool();
        this.session = session;
        this.addServerStateSub = addServerStateSub;
    }

    public WsListener getWsListener() {
        return wsListener;
    }

    public static WsUnauthorisedListener getUnauthorisedListener() {
        return new WsUnauthorisedListener();
    }

    private void sendInitMessage() {
        // The result of setupFeed is always the first message queued on a new connection.
        CreateFeedResponseAdto response = setupFeed(addServerStateSub, visit);
        OutboundMessage message = new OutboundMessage(MessageType.CREATE_RESPONSE);
        message.response = response;
        sendJSONObject(message);
    }

    @Override
    public void close(String reason, int status) {
        // Reached from a client close, a socket error and a failed write, so it may run more than
        // once for one feed.
        super.close(reason, status);
        shutdownSocket();
    }

    private class WsListener implements WebSocketListener {
        @Override
        public void onWebSocketBinary(byte[] bytes, int i, int i1) {

        }

        @Override
        public void onWebSocketText(String ackMessage) {
            if (closed) {
                return;
            }
            InboundMessage inboundMessage = GSON.fromJson(ackMessage, InboundMessage.class);
            // The activity time is applied before the expiry check, so a frame that reports
            // activity can keep the visit from timing out.
            if (inboundMessage.activeTime != null && visit != null) {
                visit = visit.updateActiveTimestamp(inboundMessage.activeTime );
            }
            if (!isExpired()) {
                // Keeps the servlet session alive while the socket is the only traffic.
                JettyServletUtil.touchHttpSession(session);
                if (inboundMessage.mgroup != null) {
                    processMgroups(
                            inboundMessage.mgroup,
                            MediaSource.getSessionId(session),
                            logic()
                    );
                }
                // Any non-null eventId counts as an ack. For example, an ack arriving in
                // EVENT_AWAITING_ACK moves the state to GENERATING_EVENT and schedules the pending
                // event.
                if (inboundMessage.eventId != null) {
                    synchronized (WebsocketFeedController.this) {
                        switch (state) {
                            case AWAITING_ACK:
                                state = SocketState.IDLE;
                                break;
                            case EVENT_AWAITING_ACK:
                                state = SocketState.GENERATING_EVENT;
                                executor.execute(WebsocketFeedController.this::sendEvent);
                                break;
                            default:
                                LOG.error("Unexpected ack in state: %s", state);
                        }
                    }
                }
                if (inboundMessage.keepAlive) {
                    // A keep-alive request is answered with a KEEP_ALIVE message through the same
                    // ordered queue.
                    sendJSONObject(new OutboundMessage(MessageType.KEEP_ALIVE));
                }
            }
            else {
                // An expired visit is only told SESSION_EXPIRED; the feed itself stays open here.
                sendJSONObject(new OutboundMessage(MessageType.SESSION_EXPIRED));
            }
        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {
            LOG.info("Feed %s: web socket close with code %d. Reason: %s", feedId, statusCode, reason);
            close(reason, statusCode);
        }

        @Override
        public void onWebSocketConnect(Session session) {
            wsSession = session;
            // remote must be assigned before sendInitMessage, otherwise the create response would
            // be dropped.
            remote = wsSession.getRemote();
            LOG.info("Feed %s: connected", feedId);
            sendInitMessage();
        }

        @Override
        public void onWebSocketError(Throwable cause) {
            // The type of cause only selects the log message; every error closes the feed with
            // status 1002.
            if (cause instanceof EOFException) {
                LOG.info("Feed %s: web socket closed", feedId);
            } else if (cause instanceof CloseException && cause.getCause() != null && cause.getCause() instanceof TimeoutException) {
                LOG.info("Feed %s: web socket timed out", feedId);
            } else if (cause instanceof WebSocketTimeoutException) {
                LOG.info("Feed %s: web socket timed out : %s", feedId, cause.getMessage());
            } else {
                LOG.error(cause, "Feed %s: web socket error", feedId);
            }
            close(cause.getMessage(), 1002);
        }
    }

    /**
     * Runs on the thread pool. The event and a copy of the subscriptions are taken under the lock,
     * the data is built outside it so acks and triggers are not blocked, and the send and state
     * change happen under the lock again. Example: a trigger arriving mid-build moves
     * GENERATING_EVENT to EVENT_GENERATING_EVENT, which here becomes EVENT_AWAITING_ACK, so the
     * next ack starts another run.
     */
    private void sendEvent() {
        try {
            FeedEventSetAdto<FeedEventAdto> eventSet;
            List<FeedSubscription> subscriptions;
            synchronized (this) {
                eventSet = createFeedEvent();
                subscriptions = new ArrayList<>(this.subscriptions);
            }
            constructFeedEventData(subscriptions, eventSet);
            synchronized (this) {
                LOG.trace("Feed %s: Sending event %d", feedId, eventSet.id);
                OutboundMessage message = new OutboundMessage(MessageType.EVENT_DATA);
                message.eventData = eventSet;
                sendJSONObject(message);
                switch (state) {
                    case GENERATING_EVENT:
                        state = SocketState.AWAITING_ACK;
                        break;
                    case EVENT_GENERATING_EVENT:
                        state = SocketState.EVENT_AWAITING_ACK;
                        break;
                    default:
                        LOG.error("Invalid state while generating event: %s", state);
                }
            }
        }
        catch (Throwable t) {
            LOG.error(t, "error sending feed event");
            synchronized (this) {
                // Any failure drops back to IDLE so the next trigger can start a fresh event; a
                // trigger recorded in EVENT_GENERATING_EVENT is discarded with it.
                if (state == SocketState.GENERATING_EVENT || state == SocketState.EVENT_GENERATING_EVENT) {
                    state = SocketState.IDLE;
                }
            }
        }
    }

    @Override
    public void triggerEvent() {
        if (isExpired()) {
            return;
        }
        synchronized (this) {
            switch (state) {
                case IDLE:
                    state = SocketState.GENERATING_EVENT;
                    executor.execute(WebsocketFeedController.this::sendEvent);
                    break;
                case AWAITING_ACK:
                    state = SocketState.EVENT_AWAITING_ACK;
                    break;
                case GENERATING_EVENT:
                    state = SocketState.EVENT_GENERATING_EVENT;
                    break;
            }
        }
    }

    public boolean isExpired() {
        return visit != null && visit.hasTimedOut();
    }

    /**
     * Used for connections that may not create a feed; it ignores every callback except connect.
     */
    private static class WsUnauthorisedListener implements WebSocketListener {

        @Override
        public void onWebSocketText(String message) {

        }

        @Override
        public void onWebSocketBinary(byte[] payload, int offset, int len) {

        }

        @Override
        public void onWebSocketClose(int statusCode, String reason) {

        }

        @Override
        public void onWebSocketConnect(Session session) {
            LOG.info("Unauthorised: cannot create feed");
            try {
                // Sends with the blocking sendString, so the close runs only after the message has
                // been written.
                session.getRemote().sendString(GSON.toJson(new OutboundMessage(MessageType.SESSION_EXPIRED)));
                session.close();
            } catch (IOException e) {
                WebsocketFeedController.LOG.error("Feed: Failed to send session expired message to client. Reason: %s", e.getMessage());
            }
        }

        @Override
        public void onWebSocketError(Throwable cause) {

        }
    }

    /**
     * Messages are dropped before connect and after shutdownSocket, since remote is null then.
     */
    private void sendJSONObject(OutboundMessage message) {
        if (remote == null) {
            return;
        }
        if (message != null) {
            queueMessage(GSON.toJson(message));
        }
    }

    /**
     * Nothing is queued after the feed is closed. If no write is outstanding the message is sent
     * at once; otherwise writeSuccess picks it up later, which keeps messages in FIFO order.
     */
    private void queueMessage(String message) {
        if (!closed) {
            synchronized (sendingMessageMutex) {
                outboundMessageQueue.add(message);
                if (!sendingMessage) {
                    sendNextMessage();
                }
            }
        }
    }

    /**
     * The caller must hold sendingMessageMutex and the queue must be non-empty; one message is
     * taken and written asynchronously on the thread pool.
     */
    private void sendNextMessage() {
        sendingMessage = true;
        String message = outboundMessageQueue.poll();
        executor.execute(() -> {
            // A message whose task runs after the feed closed is discarded.
            if (closed) return;
            remote.sendString(message, new WriteCallback() {
                @Override
                public void writeFailed(Throwable t) {
                    LOG.error("Feed %s: Failed to send message to client. Reason: %s", feedId, t.getMessage());
                    close(t.getMessage(), 1002);
                }

                @Override
                public void writeSuccess() {
                    synchronized (sendingMessageMutex) {
                        // Clears the flag and chains the next queued message under the same mutex,
                        // so no message is left waiting with no write in progress.
                        sendingMessage = false;
                        if (!outboundMessageQueue.isEmpty()) {
                            sendNextMessage();
                        }
                    }
                }
            });
        });
    }

    private void shutdownSocket() {
        // The fields are cleared before disconnecting so that any send racing with shutdown finds
        // remote null.
        Session s = wsSession;
        wsSession = null;
        remote = null;
        if (s != null) {
            try {
                s.disconnect();
            } catch (Throwable e) {
                // socket is being torn down anyway
            }
        }
    }

    /**
     * IDLE leads to GENERATING_EVENT, then AWAITING_ACK, then back to IDLE on ack; the EVENT_
     * states mean another trigger came in meanwhile.
     */
    private enum SocketState {
        IDLE,
        GENERATING_EVENT,
        AWAITING_ACK,
        EVENT_AWAITING_ACK,
        EVENT_GENERATING_EVENT,
    }

    /**
     * Filled by Gson from client frames; absent fields stay null, and a missing keepAlive is
     * false.
     */
    public static class InboundMessage {
        public Integer eventId;
        public Integer activeTime;
        public String mgroup;
        public boolean keepAlive;
    }

    /**
     * Only the field that matches its type is set; for example, EVENT_DATA carries eventData.
     */
    public static class OutboundMessage {
        public MessageType type;
        public CreateFeedResponseAdto response;
        public FeedEventSetAdto<FeedEventAdto> eventData;
        protected OutboundMessage() {

        }
        public OutboundMessage(MessageType type) {
            this.type = type;
        }
    }

    private enum MessageType {
        CREATE_RESPONSE,
        EVENT_DATA,
        SESSION_EXPIRED,
        KEEP_ALIVE
    }
}
