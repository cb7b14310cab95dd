/*
 * Drives a TWN4 RFID reader over a Netty channel by sending text requests and matching each reply
 * to the handler that was queued when its request was sent, in first-in first-out order.
 * Construction asks for the firmware version, sets up the LEDs and reports the device as
 * connected. awaitTag starts a read loop that polls again every 25 ms while no tag is found and
 * the device is enabled, and any tag found goes to tagDiscovered. success, failure and
 * shortSuccess queue LED and beep requests; the last two start the read loop again after a
 * lock-out delay on the executor.
 */
package com.albenex.pss.discovery.external_agent.rfid;

import com.albenex.pss.discovery.Log;
import com.albenex.pss.discovery.external_agent.rfid.TWN4Util.Request;
import com.albenex.pss.discovery.external_agent.rfid.TWN4Util.Response;

import io.netty.channel.Channel;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.apache.log4j.Logger;

public class TWN4RfidReaderController extends RfidReaderController
{
    private static final Logger LOG = Log.makeLog();

    private ScheduledExecutorService executor;
    /**
     * Reply handlers in the order their requests were written, so the head is taken to belong to
     * the oldest unanswered request. It is locked on its own monitor because replies come from the
     * channel while requests may come from executor tasks.
     */
    private Queue<Consumer<TWN4Util.Response>> handlers;

    /**
     * True while a READ_TAG loop is running; it is read and set under this object's lock so
     * awaitTag starts at most one loop.
     */
    private boolean scanning;
    private boolean enabled;
    /**
     * Handler of the latest READ_TAG request; messageReceived compares it by identity to tell a
     * failed tag read from other failed replies.
     */
    private volatile Consumer<TWN4Util.Response> scanHandler;

    public TWN4RfidReaderController(RfidReaderControllerListener listener,
                                    Channel channel,
                                    ScheduledExecutorService executor)
    {
        super(channel, listener);

        this.handlers = new ArrayDeque<>();
        this.executor = executor;

        request(Request.GET_VERSION, (response) ->
        {
            LOG.info(String.format("TWN4 firmware version %s", response.asVersion()));
        });

        request(Request.INITIALIZE_LEDS);

        listener.rfidDeviceConnected(this);
    }

    /**
     * Even when the reply is ignored, a no-op handler is queued so that later replies stay matched
     * to their own requests.
     */
    private void request(Request request)
    {
        request(request, (response) -> {});
    }

    private void request(Request request, Consumer<Response> handler)
    {
        // The handler is queued before the write so that a fast reply cannot find the queue empty.
        synchronized (handlers)
        {
            handlers.add(handler);
        }

        channel.writeAndFlush(request.toString());
    }

    @Override
    public void messageReceived(String message)
    {
        TWN4Util.Response response = new TWN4Util.Response(message);

        Consumer<TWN4Util.Response> handler;
        synchronized (handlers)
        {
            handler = handlers.poll();
        }

        // A reply that is not a success, or that has no pending handler, is dropped. The reader is
        // then reset, and that RESET queues its own handler.
        if (!response.isSuccess() || handler == null)
        {
            LOG.error("invalid response from TWN4 device");
            // A failed tag read ends scanning so that awaitTag can start it again.
            synchronized (this)
            {
                if (handler != null && handler == scanHandler)
                {
                    scanning = false;
                }
            }
            request(Request.RESET);
            return;
        }

        handler.accept(response);
    }

    @Override
    public void deviceDisconnected()
    {
        // Stops the read loop from rescheduling itself after its next not-found reply.
        enabled = false;

        super.deviceDisconnected();
    }

    private void scanForTags()
    {
        request(Request.READ_TAG, scanHandler = (response) ->
        {
            synchronized (this)
            {
                scanning = false;

                // A not-found reply sets scanning back to true and polls again after 25 ms, so
                // awaitTag calls made in between do not start a second loop. Once the device is
                // disabled, the loop ends and scanning stays false.
                if (Response.TAG_NOT_FOUND.equals(response))
                {
                    if (enabled)
                    {
                        scanning = true;
                        executor.schedule(() -> { scanForTags(); },
                                          25,
                                          TimeUnit.MILLISECONDS);
                    }
                    return;
                }

                // A reply of ten characters or fewer gives a null tag and is not reported.
                Optional.ofNullable(response.asTag())
                        .ifPresent(this::tagDiscovered);
            }
        });
    }

    @Override
    public void shortSuccess()
    {
        request(Request.BEEP_HIGH_LONG);
        executor.schedule(() -> { awaitTag(); }, SHORT_SUCCESS_LOCK_OUT_MS, TimeUnit.MILLISECONDS);
    }

    @Override
    public void success()
    {
        request(Request.LED_GREEN_BLINK);

        request(Request.BEEP_LOW);
        request(Request.BEEP_HIGH);
    }

    @Override
    public void failure()
    {
        request(Request.LEDS_OFF);
        request(Request.LED_RED_BLINK);

        // Sends three separate low beeps, each with its own queued handler.
        Collections.nCopies(3, Request.BEEP_LOW).forEach(this::request);

        executor.schedule(() -> { awaitTag(); }, FAILURE_LOCK_OUT_MS, TimeUnit.MILLISECONDS);
    }

    @Override
    public void awaitTag()
    {
        request(Request.LEDS_OFF);
        request(Request.LED_GREEN_ON);

        synchronized (this)
        {
            if (!scanning)
            {
                scanning = true;
                scanForTags();
            }
        }
    }

    @Override
    public void enableDevice(boolean enabled)
    {
        this.enabled = enabled;

        if (enabled)
        {
            awaitTag();
        }
        else
        {
            request(Request.LEDS_OFF);
            request(Request.LEDS_BLINK);
        }
    }

}
