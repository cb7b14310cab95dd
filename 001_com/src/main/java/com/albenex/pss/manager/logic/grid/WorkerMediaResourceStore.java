/*
 * Media resource store on a worker that answers lookups by querying the core. getAsync registers
 * the consumer under a new id and sends a media query; handleResponse removes and invokes the
 * consumer matching the reply's id. sessionGone passes a removed session number to
 * fireSessionRemoved.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.logic.grid.dto.MediaQueryMsg;
import com.albenex.pss.manager.logic.grid.dto.MediaQueryRespMsg;
import com.albenex.pss.mediaserver.MediaInfoDto;
import com.albenex.pss.mediaserver.ReadableMediaResourceStore;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public class WorkerMediaResourceStore extends ReadableMediaResourceStore
{
    private GridWorkerWebSocket workerWebSocket;
    private AtomicLong nextId = new AtomicLong();
    // Pending callbacks by request id; access is synchronized on the map itself
    private HashMap<Long, Consumer<MediaInfoDto>> requests = new HashMap<>();
    
    /**
     * Package-private, so only code in this package creates the store.
     */
    WorkerMediaResourceStore(GridWorkerWebSocket workerWebSocket)
    {
        this.workerWebSocket = workerWebSocket;
    }

    @Override
    public void getAsync(int sessionNumber, String resourceName, Long annotationId, Consumer<MediaInfoDto> consumer)
    {
        long requestId = nextId.getAndIncrement();
        // The consumer is registered before the query is sent, so a reply that arrives at once can
        // find it.
        synchronized (requests)
        {
            requests.put(requestId, consumer);
        }
        MediaQueryMsg msg = new MediaQueryMsg();
        msg.id = requestId;
        msg.session = sessionNumber;
        msg.resource = resourceName;
        msg.annotation = annotationId;

        workerWebSocket.sendJson(GridMessageType.MEDIA_QUERY, msg);
    }

    public void handleResponse(MediaQueryRespMsg msg)
    {
        Consumer<MediaInfoDto> callback;
        synchronized (requests)
        {
            callback = requests.remove(msg.id);
        }
        // Replies with unknown or repeated ids are ignored; the consumer runs outside the lock, so
        // it does not hold up other requests.
        if (callback != null)
            callback.accept(msg.info);
    }

    public void sessionGone(int sessionNumber)
    {
        fireSessionRemoved(sessionNumber);
    }
}
