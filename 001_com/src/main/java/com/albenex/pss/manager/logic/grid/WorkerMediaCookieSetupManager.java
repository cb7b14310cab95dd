/*
 * Sends media session cookie setup requests to the core and routes each reply to the callback
 * registered under its request id. Ids come from an atomic counter, and callbacks wait in a
 * concurrent map until the matching response removes them.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.logic.grid.dto.MediaSessionCookieSetupReqMsg;
import com.albenex.pss.manager.logic.grid.dto.MediaSessionCookieSetupRespMsg;
import com.albenex.pss.util.Log;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

public class WorkerMediaCookieSetupManager
{
    private static final Log LOG = Log.makeLog();

    private final GridWorkerWebSocket workerWebSocket;
    private final AtomicInteger nextId = new AtomicInteger();
    private final ConcurrentHashMap<Integer, Consumer<MediaSessionCookieSetupRespMsg>> requests = new ConcurrentHashMap<>();

    public WorkerMediaCookieSetupManager(GridWorkerWebSocket workerWebSocket)
    {
        this.workerWebSocket = workerWebSocket;
    }

    public void createMediaSessionCookie(String setupToken, boolean crossOrigin, boolean secureCookie, Consumer<MediaSessionCookieSetupRespMsg> callback)
    {
        MediaSessionCookieSetupReqMsg msg = new MediaSessionCookieSetupReqMsg();
        msg.id = nextId.getAndIncrement();
        msg.setupToken = setupToken;
        msg.crossOrigin = crossOrigin;
        msg.secureCookie = secureCookie;
        // The callback is stored before sending, so a reply that arrives at once can find it.
        requests.put(msg.id, callback);
        workerWebSocket.sendJson(GridMessageType.MEDIA_COOKIE_REQ, msg);
    }

    public void handleResponse(MediaSessionCookieSetupRespMsg msg)
    {
        // Removal means each callback runs at most once; replies with unknown or repeated ids are
        // ignored.
        Consumer<MediaSessionCookieSetupRespMsg> callback = requests.remove(msg.id);
        if (callback != null)
        {
            try
            {
                callback.accept(msg);
            }
            catch (Throwable t)
            {
                // Failures in the callback are logged here instead of reaching whoever delivered
                // the response.
                LOG.error(t, "Error handling media session cookie setup response");
            }
        }
    }
}
