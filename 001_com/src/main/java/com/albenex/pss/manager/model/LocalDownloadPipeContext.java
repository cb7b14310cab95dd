/*
 * Receives the uploaded bytes for one download task and pushes them through a DownloadPipe, which
 * writes into an exclusively resolved file-store file. The context reports progress, pauses, stops
 * and completion to a PipeControllerListener. A state machine guarded by this object's monitor
 * coordinates feeding with concurrent pause and stop calls. pipe.feed runs outside the lock, so a
 * pause or stop that arrives mid-feed is recorded as FEEDING_PAUSE or FEEDING_STOP and applied
 * once the feed returns. requestId decides which stream may feed: it is cleared on pause,
 * completion and cleanup, and a new one is installed by resume. acceptStream reads each stream
 * either through an async ReadListener or a blocking loop; both call feed per chunk and then
 * allBytesRead at end of stream.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.logic.download.DownloadPipe;
import com.albenex.pss.manager.logic.download.DownloadPipeState;
import com.albenex.pss.manager.logic.download.DownloadRequestRegistry;
import com.albenex.pss.manager.logic.download.DownloadStatus;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStoreFileRefResolver;
import com.albenex.pss.manager.model.download.DownloadPipeContext;
import com.albenex.pss.manager.model.download.DownloadTaskDto;
import com.albenex.pss.manager.model.download.PipeOperationMode;
import com.albenex.pss.manager.model.download.StreamingDownloadPipeContext;
import com.albenex.pss.manager.util.ExceptionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StopWatch;
import com.albenex.pss.util.StringUtil;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.mutable.MutableLong;
import org.eclipse.jetty.io.EofException;

public class LocalDownloadPipeContext implements DownloadPipeContext, StreamingDownloadPipeContext {
    /**
     * ACTIVE, PAUSED and EXITED are the resting states. FEEDING and its two variants exist only
     * while a pipe.feed call is running. COMPLETING covers the final pipe.bytesExhausted call.
     */
    private enum State {
        ACTIVE,
        PAUSED,
        EXITED,
        FEEDING,
        FEEDING_PAUSE,   // Pause requested while a feed() is in progress
        FEEDING_STOP,    // Stop requested while a feed() is in progress
        COMPLETING
    }

    private static final Log LOG = Log.makeLog();

    /**
     * Minimum interval between progress notifications sent to the listener.
     */
    private static final long progress_update_rate_ms = 1000L;

    private Logic logic;
    private DownloadTaskDto download;
    private PipeControllerListener listener;
    private DownloadPipe pipe;
    private String requestId;
    /**
     * Starts at construction time, so the first progress report can come only after more than a
     * second has passed.
     */
    private long lastUpdate = System.currentTimeMillis();

    private State state = State.ACTIVE;
    /**
     * Hold the cause of a stop or pause that was requested during a feed, until the feed ends and
     * the request is applied.
     */
    private DownloadStatus.AbandonCause stopCause;
    private DownloadStatus.PauseCause pauseCause;

    public LocalDownloadPipeContext(Logic logic, DownloadTaskDto download, String requestId,
                                    PipeControllerListener listener) throws IOException {
        this.logic = logic;
        this.download = download;
        this.listener = listener;
        this.requestId = requestId;
        // Pipe construction happens here, so an I/O failure while resolving the file aborts
        // construction of the context.
        constructPipe();
    }

    /**
     * Callback from the pipe, throttled to at most one report per interval. With lastUpdate at 0,
     * calls at 500 ms and 1200 ms produce a single report, at 1200 ms, because the gap must
     * strictly exceed 1000 ms.
     */
    private void progress(long bytesReadFromStream) {
        long now = System.currentTimeMillis();
        if (now - lastUpdate > progress_update_rate_ms) {
            lastUpdate = now;
            listener.downloadPipeProgress(bytesReadFromStream);
        }
    }

    /**
     * Callback from the pipe: each count of bytes written to storage is added to the live
     * statistics.
     */
    private void bytesWrittenToStorage(long bytesWritten) {
        logic.getLiveStatsTracker().trackFootageBytesWritten(bytesWritten);
    }

    @Override
    public String toString() {
        return String.format("pipeCtxt %s [name=%s, length=%s]", download.getFileToken(),
                download.getLocalFilename(), download.getLength());
    }

    private void constructPipe() throws IOException {
        FileStoreFileRefResolver resolver = logic.getFileStoreFileRefResolver();

        // Resolves the target file by the download's file token; this also runs again when an
        // autonomous download is restarted.
        ExclusiveFileStoreFile downloadFile = resolver.resolveExclusive(download.getFileToken());

        Device device;
        // The read-only database context is closed before the pipe is built, so it is held only
        // for the device lookup.
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            device = ctxt.db.devices.findByDid(download.getDid(), false);
        }

        // Wires the throttled progress callback and the storage-write counter into the new pipe,
        // together with the file, expected length, time range and device.
        pipe = DownloadPipe.create(download.getFileType(), null,
                download.getComputeInputDigest(), this::progress, this::bytesWrittenToStorage,
                downloadFile, download.getLength(), download.getStartTime(), download.getEndTime(), logic, device,
                download.getLocalFilename(), download.getLocationSource(), download.getGpsFilter(), false);
    }

    /**
     * Snapshot of bytes written and video info, passed to the listener on completion.
     */
    private DownloadPipeState getState() {
        return new DownloadPipeState(pipe.getBytesWrittenToStorage(),
                pipe.getVideoInfo(false));
    }

    /**
     * Returns true only if the bytes were fed under the current requestId. It returns false for a
     * stale or cleared requestId, which happens after a pause, stop or completion, and also when
     * the pipe fails.
     */
    public boolean feed(String requestId, byte[] bytes) {
        assert requestId != null;
        synchronized (this) {
            if (!StringUtil.areEqual(this.requestId, requestId)) {
                return false;
            }
            // Set under the lock so that pause and stop running on other threads defer their
            // action instead of tearing down the pipe mid-write.
            state = State.FEEDING;
        }

        try {
            try {
                // Runs without the lock, so pause and stop callers are not blocked by pipe I/O.
                pipe.feed(bytes);
            } finally {
                synchronized (this) {
                    // State goes back to ACTIVE before a deferred pause or stop is applied, so
                    // those methods take their ACTIVE branch, which cleans up and notifies the
                    // listener.
                    switch (state) {
                        case FEEDING:
                            state = State.ACTIVE;
                            break;
                        case FEEDING_PAUSE:
                            state = State.ACTIVE;
                            pause(pauseCause);
                            break;
                        case FEEDING_STOP:
                            state = State.ACTIVE;
                            stop(stopCause);
                            break;
                    }
                }
            }
            return true;
        } catch (Throwable e) {
            // Handles a failure only if no deferred stop or pause has already changed the state.
            // Running out of space pauses with FilesystemFull so the download can be resumed; any
            // other error stops it with Error.
            if (state == State.ACTIVE) {
                if (ExceptionUtil.isOutOfSpace(e)) {
                    LOG.error(e, download + ": download pipe out of space");
                    pause(DownloadStatus.PauseCause.FilesystemFull);
                } else {
                    LOG.error(e, download + ": download pipe failed");
                    stop(DownloadStatus.AbandonCause.Error);
                }
            }
            return false;
        }
    }

    /**
     * Moves to EXITED and clears requestId so that any further feed or allBytesRead call is
     * rejected, then shuts down the pipe.
     */
    private synchronized void cleanup(String reason) {
        LOG.info(download + ": cleaning up (" + reason + ")");
        state = State.EXITED;
        requestId = null;
        pipe.shutdown();
    }

    /**
     * Checks the byte count against the pipe's expected length. For example, with 1000 expected
     * and 900 read, it logs "Missing 100 bytes of 1000". A short count pauses with PrematureClose
     * only if retry is allowed and the mode is MANAGED; with retry allowed in another mode it does
     * nothing; without retry it stops with ConnectionFailed.
     */
    public void allBytesRead(String requestId, boolean allowRetryOnPrematureClose) {
        assert requestId != null;
        synchronized (this) {
            if (!StringUtil.areEqual(this.requestId, requestId)) {
                return;
            }
            if (pipe.getBytesRead() < pipe.getBytesExpected()) {
                LOG.error(download + ": Missing " + (pipe.getBytesExpected() - pipe.getBytesRead()) +
                        " bytes of " + pipe.getBytesExpected());
                if (allowRetryOnPrematureClose) {
                    if (download.getPipeOperationMode() == PipeOperationMode.MANAGED) {
                        pause(DownloadStatus.PauseCause.PrematureClose);
                    }
                } else {
                    stop(DownloadStatus.AbandonCause.ConnectionFailed);
                }
                return;
            }
            // More bytes than expected always abandons the download.
            if (pipe.getBytesRead() > pipe.getBytesExpected()) {
                LOG.error(download + ": Extra " + (pipe.getBytesRead() - pipe.getBytesExpected()) +
                        "bytes received");
                stop(DownloadStatus.AbandonCause.ConnectionFailed);
                return;
            }
            // Clearing requestId and entering COMPLETING under the lock rejects late feeds, and it
            // makes pause and stop no-ops while bytesExhausted runs.
            requestId = null;
            state = State.COMPLETING;
        }
        try {
            pipe.bytesExhausted();
        } catch (Throwable t) {
            synchronized (this) {
                // Returning to ACTIVE lets the following stop reach its cleanup branch and notify
                // the listener.
                if (state == State.COMPLETING) {
                    state = State.ACTIVE;
                }
                LOG.error(t, download + ": download pipe failed (at eof)");
                stop(DownloadStatus.AbandonCause.Error);
            }
            return;
        }
        // The listener hears of completion only after cleanup, so the state it receives reflects a
        // shut-down pipe.
        cleanup("complete");
        listener.downloadPipeCompleted(getState());
    }

    @Override
    public synchronized void stop(DownloadStatus.AbandonCause cause) {
        switch (state) {
            case FEEDING:
            case FEEDING_PAUSE:
                stopCause = cause;
                state = State.FEEDING_STOP;
                break;
            case ACTIVE:
            case PAUSED:
                final String reason = cause == null ? "unknown" : cause.toString();
                cleanup(reason);
                listener.downloadPipeStopped(cause);
                break;
            case COMPLETING:
            case EXITED: // Already exited, idempotent result
                break;
            default:
                LOG.warn("Unexpected %s.pause() in state %s", this, state);
                break;
        }
    }

    @Override
    public synchronized void pause(DownloadStatus.PauseCause cause) {
        switch (state) {
            case FEEDING:
                state = State.FEEDING_PAUSE;
                this.pauseCause = cause;
                break;
            case ACTIVE:
                requestId = null;
                state = State.PAUSED;
                listener.downloadPipePaused(pipe.getBytesRead(), cause);
                break;
            case PAUSED:
            case EXITED:
            case COMPLETING:
                break;   // Idempotent result.
            default:
                LOG.warn("Unexpected %s.pause() in state %s", this, state);
                break;
        }
    }

    @Override
    public synchronized void resume(String requestId) {
        switch (state) {
            case PAUSED:
                this.requestId = requestId;
                state = State.ACTIVE;
                break;
            case EXITED:
                break;
            default:
                LOG.warn("Unexpected %s.resume() in state %s", this, state);
                break;
        }
    }

    /**
     * In AUTONOMOUS mode a new stream is a restart. It is accepted only when ACTIVE, and if
     * earlier bytes were read, the pipe is rebuilt so that the stream is written from the start.
     * Any other state rejects the stream through the callback. Other modes skip this check.
     */
    @Override
    public void acceptStream(String requestId, InputStream in, boolean async,
                             DownloadRequestRegistry.IncomingStreamCallback callback) {
        if (download.getPipeOperationMode() == PipeOperationMode.AUTONOMOUS) {
            synchronized (this) {
                switch (state) {
                    case ACTIVE:
                        // If bytes were already read, the download failed partway through, so tear the
                        // pipe down and reconstruct it
                        if (pipe.getBytesRead() > 0) {
                            pipe.shutdown();
                            try {
                                constructPipe();
                            } catch (IOException e) {
                                LOG.error(e, "Failed to construct new pipe on restart [requestId=%s]", requestId);
                                state = State.EXITED;
                                callback.finishedWithStream(false);
                                listener.downloadPipeStopped(DownloadStatus.AbandonCause.Error);
                                return;
                            }
                        }
                        break;
                    default:
                        LOG.warn("Invalid state for restarting download pipe: %s", state);
                        callback.finishedWithStream(false);
                        return;
                }
            }
        }

        // Non-blocking reading needs a ServletInputStream's ReadListener; any other stream is read
        // on the calling thread.
        if (async && (in instanceof ServletInputStream)) {
            acceptStreamAsync(requestId, in, callback);
        } else {
            acceptStreamSync(requestId, in, callback);
        }
    }

    /**
     * Registers a ReadListener and returns at once. The container then calls the listener's
     * methods as data arrives, at end of stream or on error.
     */
    private void acceptStreamAsync(final String requestId, final InputStream in,
                                   final DownloadRequestRegistry.IncomingStreamCallback callback) {

        final ServletInputStream sis = (ServletInputStream) in;
        final StopWatch stopwatch = StopWatch.createStarted();
        final MutableLong bytesReceived = new MutableLong(0);

        sis.setReadListener(new ReadListener() {
            // Set once the callback has been told about a rejected feed
            private boolean failed;

            // Called when data is available to be read
            @Override
            public void onDataAvailable() throws IOException {
                int length = -1;
                byte[] buffer = new byte[4096];

                // Reads only while the stream reports it is ready. Each chunk is copied into an
                // array of exact length because feed consumes the whole array.
                while (sis.isReady() && (length = in.read(buffer)) > 0) {
                    byte[] read = new byte[length];
                    System.arraycopy(buffer, 0, read, 0, length);
                    bytesReceived.add(length);
                    // The first rejected feed reports failure and stops this round of reading.
                    // Later rejections do not call the callback again.
                    if (!feed(requestId, read)) {
                        if (!failed) {
                            failed = true;
                            callback.finishedWithStream(false);
                        }
                        break;
                    }
                }
            }

            @Override
            public void onAllDataRead() throws IOException {
                // The callback has already been told of failure, so completion is not reported a
                // second time.
                if (failed) {
                    return;
                }
                allBytesRead(requestId, true);
                callback.finishedWithStream(true);
            }

            @Override
            public void onError(Throwable t) {
                long receivedBytes = bytesReceived.getValue();
                long runningTimeMs = stopwatch.getMs();
                // Dividing by at least 1 ms avoids division by zero. For example, 50000 bytes in
                // 2000 ms gives 25000 bytes/s.
                long transferRate = (receivedBytes * 1000) / Math.max(runningTimeMs, 1);
                String downloadSummary = String.format("received %s bytes in %sms (%s bytes/s)", receivedBytes,
                        runningTimeMs, transferRate);

                // Timeouts and early EOFs are logged at info level, and any other error at error
                // level.
                if (t instanceof TimeoutException) {
                    LOG.info(LocalDownloadPipeContext.this + " upload timed out %s", downloadSummary);
                } else if (t instanceof EofException) {
                    LOG.info(LocalDownloadPipeContext.this + " upload early eof %s", downloadSummary);
                } else {
                    LOG.error(t, LocalDownloadPipeContext.this + " error during upload %s", downloadSummary);
                }

                // This only reports failure to the callback; the pipe's state is not changed here.
                callback.finishedWithStream(false);
            }
        });
    }

    private void acceptStreamSync(String requestId, InputStream in,
                                  DownloadRequestRegistry.IncomingStreamCallback callback) {
        boolean allBytesRead = false;
        try {
            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) != -1) {
                byte[] read = new byte[length];
                System.arraycopy(buffer, 0, read, 0, length);
                // A rejected feed ends the read; the finally block then reports false.
                if (!feed(requestId, read)) {
                    return;
                }
            }
            // The flag is set before allBytesRead runs, so the callback reports true once the
            // stream reached EOF, even if the byte count later stops the download.
            allBytesRead = true;
            // Retry is not allowed here, so a short stream abandons the download with
            // ConnectionFailed instead of pausing it.
            allBytesRead(requestId, false);
        } catch (Throwable t) {
            LOG.error(t, "Error during synchronous download");
            stop(DownloadStatus.AbandonCause.ConnectionFailed);
        } finally {
            // Runs on every path, so the callback is called exactly once per synchronous stream.
            callback.finishedWithStream(allBytesRead);
        }
    }
}
