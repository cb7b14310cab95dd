/*
 * Implements MediaServerStream as a stream that fails every read with the error message it was
 * built with. Size queries report zero, and close does nothing.
 */
package com.albenex.pss.mediaserver.stream;

import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.util.Log;

import java.util.concurrent.Executor;

public class BrokenMediaServerStream implements MediaServerStream
{
    private final String errorMessage;
    private final Executor executor;
    private final Log LOG = Log.makeLog();

    public BrokenMediaServerStream(Executor executor, String errorMessage)
    {
        this.executor     = executor;
        this.errorMessage = errorMessage;
    }

    @Override
    public void multiRead(long[] startOffsets,
                          int[] lengths,
                          int numReads,
                          int baseReadIndex,
                          MultiReadReceiver receiver,
                          boolean fast,
                          Metrics metrics)
    {
        LOG.error("Multi read failed on broken stream: %s", errorMessage);
        // One failure callback covers the whole batch, and it is reported under baseReadIndex
        // only. Null data with a false short flag means the receiver gets only the error text.
        receiver.dataRead(baseReadIndex,
                null,
                false,
                "Stream is broken: " + errorMessage);
    }

    @Override
    public void streamRead(long startOffset,
                           Long endOffset,
                           StreamReadReceiver receiver,
                           Metrics metrics)
    {
        LOG.error("Stream read failed on broken stream: %s", errorMessage);
        // Both flags are passed as true along with the error text, so the caller is told at once
        // that the read has ended.
        receiver.finished(true, true, "Stream is broken: " + errorMessage);
    }

    @Override
    public String getHashKey()
    {
        // Every broken stream shares this same constant key.
        return "broken_media_server_stream";
    }

    @Override
    public Executor getExecutor()
    {
        return executor;
    }

    @Override
    public void streamSize(StreamSizeReceiver receiver,
                           Metrics metrics)
    {
        // A broken stream reports a size of 0 rather than null.
        receiver.getSize(0L);
    }

    @Override
    public void close()
    {

    }
}
