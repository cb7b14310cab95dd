/*
 * Pairs each command written to a TWN4 reader channel with the reply that comes back, using a FIFO
 * queue of handlers. A request enqueues its handler and writes under the same lock, so queue order
 * matches write order. Each received message takes the head handler. A failed reply, or one with
 * no waiting handler, is logged and answered with a RESET request.
 */
package com.albenex.pss.manager.rfid.device;

import com.albenex.pss.manager.rfid.twn4.TWN4Util;
import com.albenex.pss.util.Log;

import io.netty.channel.Channel;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Queue;
import java.util.function.Consumer;

public class TWN4RequestResponseDelegate {

    private static final Log LOG = Log.makeLog();

    private final Channel channel;
    private final Queue<Consumer<TWN4Util.Response>> handlers;
    private int dumpLevel;

    public TWN4RequestResponseDelegate(int dumpLevel, Channel channel) {
        this.dumpLevel = dumpLevel;
        this.handlers = new ArrayDeque<>();
        this.channel = channel;
    }

    /**
     * Queues a no-op handler per request so every reply still has a handler to consume.
     */
    public void request(TWN4Util.Request... requests){
        Arrays.stream(requests).forEach(request -> request(request, r -> { /* No Op */ }));
    }

    public void request(TWN4Util.Request request, Consumer<TWN4Util.Response> handler){
        synchronized (handlers) {
            handlers.add(handler);
            if (dumpLevel > 0) {
                LOG.info("write %s", request.toString());
            }
            channel.writeAndFlush(request.toString());
        }
    }

    public void messageReceived(String message){

        if (dumpLevel > 0) {
            LOG.info("read %s", message);
        }

        TWN4Util.Response response = new TWN4Util.Response(message);
        Consumer<TWN4Util.Response> handler;

        // The handler is removed even when the response fails, and it runs outside the lock so
        // other threads can queue requests meanwhile.
        synchronized (handlers) {
            handler = handlers.poll();
        }
        if (response.isSuccess() && handler != null) {
            handler.accept(response);
        } else {
            LOG.error(!response.isSuccess() ? "invalid response from TWN4 device " + response.raw() : "No handler for message from TWN4 device");
            request(TWN4Util.Request.RESET);
        }
    }

    public void setDumpLevel(int newLevel){
        this.dumpLevel = newLevel;
    }
}
