/*
 * Adapts a media pipeline's frames to an HTTP response held in a MediaRequestRawResponse, with
 * subclasses choosing the content format. The header is written lazily, on the first displayed
 * frame or at the tail: first the HTTP header, then an optional content header. Frames then flow
 * through writeContentFrame, and writeTail closes with an optional content tail before flushing
 * and completing. setError either sends a plain-text error, lets the subclass close its content,
 * or aborts. doCleanup runs at most once, triggered by completion checks, cancellation, errors or
 * the tail, and the capability getters give defaults that subclasses override.
 */
package com.albenex.pss.mediaserver.response;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.AudioTranscodeTimingAdjustment;
import com.albenex.pss.mediaserver.ContextResultHolder;
import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.burnin.BurninMetadata;
import com.albenex.pss.mediaserver.codec.AudioOutputCodecValues;
import com.albenex.pss.mediaserver.codec.FrameFlags;
import com.albenex.pss.mediaserver.codec.VideoCodecValues;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;

public abstract class MediaRequestBaseResponseBuilder implements MediaRequestResponseBuilder
{
    private static final Log LOG = Log.makeLog();

    /**
     * Child metrics, created on the first header write and finished on a successful tail and in
     * cleanup.
     */
    private Metrics metrics;

    protected int id;
    protected ContextResultHolder contextResult;
    protected MediaRequestRawResponse raw;

    /**
     * Set before the header is attempted, so a failed header write is not retried and
     * isBeforeHeaders turns false.
     */
    private boolean writtenHeader;
    /**
     * Guards doCleanup so it runs at most once, whichever of the completing paths reaches it
     * first.
     */
    private boolean cleanedUp;

    public static int MAX_AUDIO_RESPONSE_BPS = 0;

    @Override
    public String toString()
    {
        // Strips the common affixes from the class name, so
        // MediaRequestDashInitSegmentResponseBuilder gives "DashInitSegmentBuilder", then adds the
        // gzip state; it also names the child metrics.
        return getClass().getSimpleName().replace("MediaRequest", "").replace("Response", "") + (raw.isGzipAllowed() ? " zok" : " nozip");
    }

    @Override
    public void init(int id, ContextResultHolder contextResult, String downloadFilename, String etag, boolean headOnly, boolean gzipAllowed, OutputProgressGraph progress)
    {
        this.id = id;
        this.contextResult = contextResult;
        // Every other method dereferences raw, so init must run before any of them, toString
        // included.
        this.raw = new MediaRequestRawResponse(id, contextResult, downloadFilename, etag, headOnly, gzipAllowed, progress);
    }

    @Override
    public boolean isBeforeHeaders()
    {
        // True only while no header has been attempted and the raw response has not already
        // finished, for example through an error.
        return !writtenHeader && !raw.isComplete();
    }

    @Override
    public boolean isComplete()
    {
        // Asking for completion has a side effect: once the raw response is complete, this call
        // triggers the one-time cleanup.
        boolean result = raw.isComplete();
        if (result)
        {
            if (!cleanedUp)
                cleanup();
        }
        return result;
    }

    @Override
    public void assertComplete()
    {
        // If the raw assertion throws, the cleanup below is skipped.
        raw.assertComplete();
        if (!cleanedUp)
            cleanup();
    }

    @Override
    public boolean requestCancelled()
    {
        // Cleanup happens before the cancellation state is read, so resources are released
        // whatever it returns.
        if (!cleanedUp)
            cleanup();
        return raw.requestCancelled();
    }

    @Override
    public void writeFrame(ByteBuffer processedFrame, double timestamp, BurninMetadata burninMetadata, FrameFlags frameFlags)
    {
        // No-display frames are dropped before the header step, so they neither trigger the header
        // nor set the first frame time.
        if (frameFlags.isNoDisplay())
            return;

        // The first displayed frame's timestamp becomes the progress graph's first frame time.
        writeHeaderIfRequired(timestamp);
        // The header step may have completed the response with an error, in which case the frame
        // is discarded.
        if (raw.isComplete())
            return;

        try
        {
            writeContentFrame(timestamp, frameFlags.isAudio(), processedFrame, burninMetadata);
        }
        catch (IOException e)
        {
            // Write failures are recorded on the raw response rather than thrown to the caller.
            raw.writeError(e, false, "Failed to write frame");
            return;
        }
    }

    protected void writeHeaderIfRequired(Double firstFrameTimeIfUnknown)
    {
        if (writtenHeader || raw.isComplete())
            return;

        // writeTail passes null here, so an empty response leaves the graph's first frame time
        // unset.
        if (firstFrameTimeIfUnknown != null)
        {
            OutputProgressGraph graph = raw.getGraph();
            if (graph != null)
                graph.setFirstFrameTime(firstFrameTimeIfUnknown);
        }

        writtenHeader = true;

        if (LOG.doTrace())
            LOG.trace("%d Writing response header", id);

        // Created only once, named after toString, e.g. "response-DashInitSegmentBuilder nozip".
        if (contextResult.metrics() != null && metrics == null)
            metrics = contextResult.metrics().createChildMetrics("response-" + this);

        try
        {
            writeHttpHeader();
            // If setting the HTTP header already completed the response, the content header is
            // skipped.
            if (raw.isComplete())
                return;
            try
            {
                writeContentHeader();
            }
            catch (IOException e)
            {
                raw.writeError(e, false, "Failed to write response content header");
                return;
            }
        }
        catch (Throwable t)
        {
            raw.writeError(t, false, "Failed to write response header");
        }
    }

    @Override
    public void addDataWrittenListener(DataWrittenListener dataWrittenListener, boolean isAudio)
    {
        // The isAudio flag is ignored; the listener is registered on the single raw response for
        // both tracks.
        raw.addDataWrittenListener(dataWrittenListener);
    }

    @Override
    public void setError(int httpErrorCode, String error)
    {
        // Decides the final step: false flushes and completes the response, true drops it through
        // raw.abort.
        boolean abort = false;
        if (contextResult != null)
        {
            // 404 maps to not-found and 500 to internal error; any other code, e.g. 400, is
            // recorded as a request error.
            if (httpErrorCode == 404)
                contextResult.setNotFoundError(error);
            else if (httpErrorCode == 500)
                contextResult.setInternalError(error);
            else
                contextResult.setRequestError(error);
        }

        if (!raw.isComplete())
        {
            // With nothing sent yet, the status can still change, so a plain-text error with the
            // given code replaces the media response.
            if (!writtenHeader)
            {
                LOG.info("%d Sending error response %d - %s", id, httpErrorCode, error);

                try
                {
                    raw.setHeader(httpErrorCode, "text/plain", "UTF-8", MediaRequestRawResponse.GzipType.NONE, null, null, false);
                    raw.getResponseWriter().println("Internal error. See logs.");
                }
                catch (Throwable e)
                {
                    abort = true;
                    LOG.info("%d Error trying to write error to response: %s", id, e.getMessage());
                }
            }
            else
            {
                try
                {
                    // Once content has started, the status is already sent, so the subclass
                    // decides whether it can end its content cleanly or the connection must be
                    // aborted.
                    if (writeErrorContentTail(error))
                    {
                        LOG.info("%d Completing response with error %d - %s", id, httpErrorCode, error);
                    }
                    else
                    {
                        LOG.info("%d Aborting response with error %d - %s", id, httpErrorCode, error);
                        abort = true;
                    }
                }
                catch (IOException e)
                {
                    LOG.info("%d Error completing response with error %d - %s; abort instead", id, httpErrorCode, error);
                    abort = true;
                }
            }
        }
        
        // Cleanup runs before the response is completed or aborted.
        if (!cleanedUp)
            cleanup();

        if (!raw.isComplete())
        {
            if (abort)
                raw.abort();
            else
                raw.flushThenCompleteContinuation();
        }
    }

    @Override
    public void writeTail(double lastFrameTimeIncluded, boolean bof, boolean eof)
    {
        // Captured before writeHeaderIfRequired flips writtenHeader, so the content tail can tell
        // whether any frame came before it.
        boolean contentEmpty = !writtenHeader;
        if (contentEmpty)
        {
            // A subclass may fully answer an empty response, for example with a 404 at end of
            // stream, in which case nothing else is written.
            if (writeNoContentHttpHeader(eof))
                return;
        }

        // With no frames written, the headers are written now, so an empty response still gets a
        // valid header before its tail.
        writeHeaderIfRequired(null);
        if (raw.isComplete())
            return;

        if (LOG.doTrace())
            LOG.trace("%d Completing response with success - %f%s%s", id, lastFrameTimeIncluded, bof ? "bof" : "", eof ? "eof" : "");

        try
        {
            writeContentTail(contentEmpty, lastFrameTimeIncluded, bof, eof);
        }
        catch (IOException e)
        {
            raw.writeError(e, false, "Failed to write tail");
            return;
        }

        if (metrics != null)
            metrics.finish();

        // The tail write may itself have completed the response with an error, so completion is
        // only requested if it is still open.
        if (!raw.isComplete())
            raw.flushThenCompleteContinuation();
    }

    /**
     * Defaults below describe a plain response: no passthrough, frames required, no burn-in, no
     * timestamps, no previewers; the setters ignore their input.
     */
    @Override
    public boolean allowAudioPassthrough(AudioStreamMetadata audioMetadata, AudioOutputCodecValues acodecValues)
    {
        return false;
    }

    @Override
    public boolean getAudioPassthroughTimestampConditioningRequired() {
        return true;
    }

    @Override
    public boolean allowVideoPassthrough(VideoStreamMetadata videoMetadata, VideoCodecValues vcodecValues)
    {
        return false;
    }

    @Override
    public boolean supportsVideoPassthroughRotation()
    {
        return false;
    }

    @Override
    public boolean getRequireDurationUpFront()
    {
        return false;
    }

    @Override
    public MediaRequestResponseBuilder.AudioResponseAlignMode getAudioStartAlignment()
    {
        return MediaRequestResponseBuilder.AudioResponseAlignMode.NORMAL;
    }

    @Override
    public MediaRequestResponseBuilder.AudioResponseAlignMode getAudioEndAlignment()
    {
        return MediaRequestResponseBuilder.AudioResponseAlignMode.NORMAL;
    }

    @Override
    public boolean getExtendVideoToSyncPoint()
    {
        return false;
    }

    @Override
    public MediaRequestResponseBuilder.TimestampMode getFrameTimestampMode()
    {
        return MediaRequestResponseBuilder.TimestampMode.NONE;
    }

    @Override
    public boolean getNeedFrames()
    {
        return true;
    }

    @Override
    public boolean getNeedFrameBurnin()
    {
        return false;
    }

    @Override
    public boolean getNeedEncoderMetaEvenIfNoFrames()
    {
        return false;
    }

    @Override
    public void setOutputCorruptionListener(OutputCorruptionListener listener)
    {
    }

    @Override
    public boolean isOutputCorruptionPossible()
    {
        return false;
    }

    @Override
    public boolean isSingleFrameOnly()
    {
        return false;
    }

    @Override
    public MediaRequestResponseBuilder.VideoFramePreviewer getVideoFramePreviewer()
    {
        return null;
    }

    @Override
    public MediaRequestResponseBuilder.VideoFramePreviewer getAudioFramePreviewer()
    {
        return null;
    }

    @Override
    public void setVideoMeta(VideoStreamMetadata videoMetadata)
    {
    }

    @Override
    public void setVideoOutputParams(VideoCodecValues videoCodecValues, boolean passthrough)
    {
    }

    @Override
    public void setVideoEncoderMeta(ByteBuffer encoderMeta)
    {
    }

    @Override
    public void setAudioMeta(AudioStreamMetadata audioMetadata)
    {
    }

    @Override
    public void setAudioOutputParams(AudioOutputCodecValues audioCodecValues, AudioTranscodeTimingAdjustment audioTiming, boolean passthrough)
    {
    }

    @Override
    public void setAudioEncoderMeta(ByteBuffer encoderMeta)
    {
    }

    @Override
    public void inputFinished(boolean isAudio, double inputEndTime)
    {
    }

    @Override
    public double getFps()
    {
        return 0.0;
    }

    @Override
    public void setDuration(double start, double duration)
    {
    }

    // To be overridden by video-only or audio-only responses
    @Override
    public Codec getAudioCodec()
    {
        return null;
    }

    // To be overridden by video-only or audio-only responses
    @Override
    public Codec getVideoCodec()
    {
        return null;
    }

    /**
     * Called once per response, from writeHeaderIfRequired; it should set the status and content
     * type on raw.
     */
    protected abstract void writeHttpHeader();

    /**
     * An IOException thrown here is reported by writeFrame through raw.writeError instead of
     * propagating.
     */
    protected abstract void writeContentFrame(double timestamp, boolean isAudio, ByteBuffer processedFrame, BurninMetadata burninMetadata) throws IOException;

    // Responses that need to write a meta content header (such as MPEG4 moov) may override this.
    protected void writeContentHeader() throws IOException
    {
    }

    // Responses that need to write a meta content tail (such as MPEG4 mfra) may override this.
    // contentEmpty is true when no header had been written before the tail
    protected void writeContentTail(boolean contentEmpty, double lastFrameTimeIncluded, boolean bof, boolean eof) throws IOException
    {
    }

    // Return true to complete the response after error, false to abort.  To override if you have written data as part of an error handler
    protected boolean writeErrorContentTail(String error) throws IOException
    {
        return false;
    }

    // Return true if the response has been fully handled here.  To override if you can output something when no content is available
    protected boolean writeNoContentHttpHeader(boolean eof)
    {
        return false;
    }

    /**
     * Hook for subclass resources, called at most once from cleanup.
     */
    protected void doCleanup()
    {
    }

    protected void cleanup()
    {
        if (metrics != null)
            metrics.finish();
        if (!cleanedUp)
        {
            // The flag is set before doCleanup, so a nested completion check or a throwing
            // doCleanup does not run it a second time.
            cleanedUp = true;
            doCleanup();
        }
    }
}
