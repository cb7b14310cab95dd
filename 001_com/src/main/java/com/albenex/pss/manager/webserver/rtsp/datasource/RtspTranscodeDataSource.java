/*
 * Sits between an RTSP source and its consumer and re-encodes any video or audio track whose
 * format fails the given constraints, passing other tracks through. When the source reports stream
 * metadata, a short-lived MetaComputer builds throwaway encoder pipelines only to learn the output
 * format, then disposes of them and reports that format downstream. Each play() wraps the source
 * stream in a Playback, which builds fresh pipelines for every sub-source and holds incoming
 * frames until the encoders are ready. It then routes frames through the decode/encode path and
 * maps each encoded frame back to the metadata of the source frame it came from. Flushes, end of
 * input and errors are counted across both tracks so that downstream is told once, after every
 * active pipeline has finished.
 */
package com.albenex.pss.manager.webserver.rtsp.datasource;

import com.albenex.codecserver.FilterFrameInfo;
import com.albenex.pss.avstream.AvStreamConstraints;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.webserver.rtsp.RtspGlobals;
import com.albenex.pss.manager.webserver.rtsp.RtspIdentity;
import com.albenex.pss.manager.webserver.rtsp.RtspRange;
import com.albenex.pss.manager.webserver.rtsp.datastream.RtspSubSourceStatusChange;
import com.albenex.pss.manager.webserver.rtsp.sdp.SdpMedia;
import com.albenex.pss.mediaserver.ClientCodecParams;
import com.albenex.pss.mediaserver.codec.AudioCodecPipeline;
import com.albenex.pss.mediaserver.codec.AudioOutputCodecValues;
import com.albenex.pss.mediaserver.codec.CodecPipelineDecodePath;
import com.albenex.pss.mediaserver.codec.CodecPipelineListener;
import com.albenex.pss.mediaserver.codec.FrameFlags;
import com.albenex.pss.mediaserver.codec.VideoCodecPipeline;
import com.albenex.pss.mediaserver.codec.VideoCodecValues;
import com.albenex.pss.mediaserver.codec.VideoCropAndTransform;
import com.albenex.pss.mediaserver.response.DataWrittenListener;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Acts both as a data source for its caller and as the listener of the wrapped source, so stream
 * metadata and close events from that source come back through this object first.
 */
public class RtspTranscodeDataSource implements RtspDataSource, RtspDataSourceListener
{
    private static final Log LOG = Log.makeLog();
    private final RtspGlobals rtsp;
    private final RtspDataSource src;
    private final ClientCodecParams clientCodecParams;
    private final AvStreamConstraints constraints;
    /**
     * Set only when the source's video codec differs from the required one; MetaComputer builds a
     * video pipeline only when this is non-null.
     */
    private RtspVideoStreamMetadata assumedInputVideoFormat;
    /**
     * Set only when the source's audio fails the constraints; MetaComputer builds an audio
     * pipeline only when this is non-null.
     */
    private RtspAudioStreamMetadata assumedInputAudioFormat;
    /**
     * Last metadata reported by the wrapped source, passed on unchanged for any track that needs
     * no transcoding.
     */
    private RtspVideoStreamMetadata inputVideoMeta;
    private RtspAudioStreamMetadata inputAudioMeta;
    private RtspRange inputRange;
    private RtspDataSourceListener listener;
    /**
     * Encoder output metadata for the current sub-source, written by Playback's encoder-ready
     * callbacks and read in Playback.pipelinesReady.
     */
    private RtspVideoStreamMetadata pipelineVideoMetadata;
    private RtspAudioStreamMetadata pipelineAudioMetadata;

    public RtspTranscodeDataSource( RtspGlobals rtsp, RtspDataSource src, ClientCodecParams clientCodecParams, AvStreamConstraints constraints )
    {
        this.rtsp = rtsp;
        this.src = src;
        this.clientCodecParams = clientCodecParams;
        this.constraints = constraints;
    }

    /**
     * Registers this object with the wrapped source, so the source's callbacks arrive here before
     * reaching the caller's listener.
     */
    @Override
    public void setListener( RtspDataSourceListener listener )
    {
        this.listener = listener;
        src.setListener( this );
    }

    @Override
    public String getName()
    {
        return src.getName() + " (transcoded)";
    }

    @Override
    public void close()
    {
        src.close();
    }

    /**
     * Transcoding is not decided here; the returned Playback makes that choice for each sub-source
     * when subSourceStarted arrives.
     */
    @Override
    public RtspDataStream play( RtspRange range, RtspIdentity identity, boolean wantAudio, boolean wantVideo ) throws InvalidRangeException
    {
        LOG.info( "play(%s %s %s)", range, wantAudio, wantVideo );
        return new Playback( src.play( range, identity, wantAudio, wantVideo ), wantAudio, wantVideo );
    }

    /**
     * Exists only to learn the encoders' output metadata. The counter starts at 1, goes up once
     * for each pipeline that is set up, and the constructor's own encoderReady call then removes
     * the starting 1. With both tracks transcoded the count goes 3, then 2 after the constructor,
     * then 0 after the second encoder reports. That starting 1 keeps the result from being built
     * before every pipeline has been set up, even if an encoder reports during setupEncoder.
     */
    class MetaComputer extends PipelineHandler
    {
        // NB: this only works assuming we won't see multiple audio or video streams
        private AtomicInteger await = new AtomicInteger( 1 );

        MetaComputer()
        {
            // A null callback is passed because this class overrides encoderReady and counts each
            // report directly, so PipelineHandler's callback dispatch is not used.
            if ( assumedInputVideoFormat != null )
            {
                await.incrementAndGet();
                setupVideoPipeline( assumedInputVideoFormat, null );
            }

            if ( assumedInputAudioFormat != null )
            {
                await.incrementAndGet();
                setupAudioPipeline( assumedInputAudioFormat, null );
            }

            encoderReady( false );
        }

        /**
         * An encoder error is counted as a report, so the metadata is still delivered and the
         * countdown cannot hang.
         */
        @Override
        public void setError( int httpErrorCode, String error )
        {
            encoderReady( false );
        }

        @Override
        public void beforeWriteProcessedFrame( boolean isAudio, DataWrittenListener beforeDataWritten )
        {
        }

        @Override
        public void handleProcessedFrame( ByteBuffer processedFrame, FrameFlags flags, double ts, int displaySeq, DataWrittenListener dwl )
        {
        }

        @Override
        public void handleLastDecodeFrameComplete( boolean isAudio )
        {
        }

        @Override
        public void encoderReady( boolean isAudio )
        {
            LOG.info( "encoderReady %s %s", isAudio, await.get() );
            if ( await.decrementAndGet() == 0 )
            {
                LOG.info( "constructing xcode meta" );
                // A track with no pipeline keeps the source's metadata; a transcoded track takes
                // the encoder's output format with the input clock.
                RtspAudioStreamMetadata audioMeta = audioPipeline == null ? inputAudioMeta : new RtspAudioStreamMetadata(
                        audioCodecValues.toStreamMetadata( audioPipeline.getEncoderMeta() ),
                        assumedInputAudioFormat.clock,
                        null );

                RtspVideoStreamMetadata videoMeta = videoPipeline == null ? inputVideoMeta : new RtspVideoStreamMetadata(
                        videoCodecValues.toStreamMetadata( videoPipeline.getEncoderMeta() ),
                        assumedInputVideoFormat.clock,
                        null );

                // The pipelines are needed only for their metadata, so they are disposed of before
                // the result is passed downstream.
                shutdownPipelines();

                listener.streamMeta( videoMeta, audioMeta, inputRange );
            }
        }
    }

    /**
     * Called by the wrapped source. It decides which tracks need transcoding and then starts a
     * MetaComputer, which later calls the listener's streamMeta itself.
     */
    @Override
    public void streamMeta( RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta, RtspRange range )
    {
        inputVideoMeta = videoMeta;
        inputAudioMeta = audioMeta;
        inputRange = range;

        // Video is transcoded only when a target codec is set and the source codec differs from
        // it; with no target codec, any video passes through.
        if ( constraints.videoCodec != null && videoMeta != null && videoMeta.codec != constraints.videoCodec )
        {
            assumedInputVideoFormat = videoMeta;
        }

        if ( audioMeta != null && !constraints.isAudioAcceptable( audioMeta ) )
        {
            assumedInputAudioFormat = audioMeta;
        }

        new MetaComputer();
    }

    @Override
    public void sourceClosed( String error )
    {
        listener.sourceClosed( error );
    }

    @Override
    public boolean isLive()
    {
        return src.isLive();
    }

    /**
     * Holds the codec values, pipeline and decode path for each track, shared by both subclasses.
     * The setup methods hold this object's lock while they replace the pipeline fields, and the
     * cleanup methods dispose of a pipeline and clear its fields. A pipeline reports back through
     * this object's CodecPipelineListener methods.
     */
    private abstract class PipelineHandler implements CodecPipelineListener
    {
        protected VideoCodecValues videoCodecValues;
        protected VideoCodecPipeline videoPipeline;
        protected CodecPipelineDecodePath videoDecoder;
        /**
         * Run by encoderReady when the video encoder reports readiness; null means nothing is run.
         */
        private Runnable videoEncoderReady;

        protected AudioOutputCodecValues audioCodecValues;
        protected AudioCodecPipeline audioPipeline;
        protected CodecPipelineDecodePath audioDecoder;
        private Runnable audioEncoderReady;

        /**
         * Computes the output video parameters from the input format, the client's parameters and
         * the required codec with an identity transform. It then builds a pipeline that reports to
         * this handler and starts encoder setup, which later leads to encoderReady(false).
         */
        protected void setupVideoPipeline( RtspVideoStreamMetadata inputFormat, Runnable encoderReady )
        {
            synchronized ( this )
            {
                videoCodecValues = VideoCodecValues.compute(
                        inputFormat, false, new VideoCropAndTransform(
                                SimpleTransformMatrix.IDENT, null ), clientCodecParams,
                        25.0, constraints.videoCodec );
                videoPipeline = new VideoCodecPipeline( this, rtsp.codecManager, videoCodecValues, false, true, false );
                videoEncoderReady = encoderReady;
                videoPipeline.setupEncoder();
            }
        }

        /**
         * Same sequence for audio: output parameters from the required audio codec, the input
         * format and the client's parameters, then a pipeline and encoder setup.
         */
        protected void setupAudioPipeline( RtspAudioStreamMetadata inputFormat, Runnable encoderReady )
        {
            synchronized ( this )
            {
                audioCodecValues = AudioOutputCodecValues.compute(
                        constraints.audioCodec,
                        inputFormat,
                        clientCodecParams );
                audioPipeline = new AudioCodecPipeline( this, rtsp.codecManager, audioCodecValues, false );
                audioEncoderReady = encoderReady;
                audioPipeline.setupEncoder();
            }
        }

        /**
         * Tells each existing pipeline that no more input is coming; when a pipeline has drained,
         * it reports through handleLastDecodeFrameComplete.
         */
        void inputFinished()
        {
            if ( videoPipeline != null )
            {
                videoPipeline.inputFinished( false );
            }

            if ( audioPipeline != null )
            {
                audioPipeline.inputFinished( false );
            }
        }

        void shutdownPipelines()
        {
            cleanupVideoPipeline();
            cleanupAudioPipeline();
        }

        /**
         * Clearing the decode path along with the pipeline stops a later setupForInput from
         * freeing a path that belonged to the disposed pipeline.
         */
        protected synchronized void cleanupVideoPipeline()
        {
            if ( videoPipeline != null )
            {
                videoPipeline.dispose();
                videoDecoder = null;
                videoPipeline = null;
            }
        }

        protected synchronized void cleanupAudioPipeline()
        {
            if ( audioPipeline != null )
            {
                audioPipeline.dispose();
                audioDecoder = null;
                audioPipeline = null;
            }
        }

        /**
         * Sends the readiness report to the callback stored for that track, so each pipeline's
         * setup can carry its own follow-up step.
         */
        @Override
        public void encoderReady( boolean isAudio )
        {
            if ( isAudio && audioEncoderReady != null )
            {
                audioEncoderReady.run();
            }

            if ( !isAudio && videoEncoderReady != null )
            {
                videoEncoderReady.run();
            }
        }
    }

    /**
     * Streams one playback through the transcoder. Until the current sub-source's pipelines are
     * ready, incoming frames and status changes are saved as Runnables and replayed in order.
     * After that, frames either go into a pipeline or pass straight to the listener. The stream
     * ends once both tracks are at EOF, where an unwanted track or a track with no pipeline counts
     * as already at EOF.
     */
    class Playback extends PipelineHandler implements RtspDataStream, CodecPipelineListener, RtspDataStreamListener
    {
        private RtspDataStream src;
        private RtspDataStreamListener listener;
        private FrameQueueManager videoFrameQueue;
        private FrameQueueManager audioFrameQueue;
        private boolean wantAudio;
        private boolean wantVideo;
        private boolean audioEof;
        private boolean videoEof;
        /**
         * Set once the source stream has ended, so pipelinesReady can finish the input after
         * replaying any frames it held back.
         */
        private boolean inputFinished;
        /**
         * Holds the source's end notification until the pipelines have drained, so the stream is
         * not reported as ended while encoded frames are still on their way.
         */
        private Runnable onEof;
        /**
         * Guards the end-of-playback report so that setError and handleLastDecodeFrameComplete
         * together report it to the listener only once.
         */
        private AtomicBoolean playbackEnded = new AtomicBoolean();
        private AtomicBoolean generateSyncPoint = new AtomicBoolean();
        private boolean pipelinesReady = false;
        private List<Runnable> awaitingPipelinesQueuedFrames = new ArrayList<>( 40 );

        Playback( RtspDataStream src, boolean wantAudio, boolean wantVideo )
        {
            this.src = src;
            this.wantAudio = wantAudio;
            this.wantVideo = wantVideo;
        }

        /**
         * A track that was not requested is at EOF from the start. When neither track was
         * requested, the playback ends at once with EOF and never subscribes to the source.
         */
        @Override
        public void setListener( RtspDataStreamListener listener )
        {
            this.listener = listener;

            if ( !wantVideo )
            {
                videoEof = true;
            }

            if ( !wantAudio )
            {
                audioEof = true;
            }

            if ( videoEof && audioEof )
            {
                playbackEnded.set( true );
                src.close();
                listener.playbackEnded( RtspDataStreamEndReason.EOF, null, 0, 0 );
            }
            else
            {
                src.setListener( this );
            }
        }

        /**
         * Expects the matching pipeline to exist for each non-null metadata. Any earlier decode
         * path is freed first, so a new sub-source's format replaces the old one rather than
         * adding a second path.
         */
        void setupForInput( RtspVideoStreamMetadata inputVideoMetadata, RtspAudioStreamMetadata inputAudioMetadata )
        {
            if ( inputVideoMetadata != null )
            {
                if ( videoDecoder != null )
                {
                    videoPipeline.freeDecodePath( videoDecoder );
                }

                videoPipeline.selectDecodePath( videoDecoder = videoPipeline.createDecodePath( inputVideoMetadata ) );
            }

            if ( inputAudioMetadata != null )
            {
                if ( audioDecoder != null )
                {
                    audioPipeline.freeDecodePath( audioDecoder );
                }

                audioPipeline.selectDecodePath( audioDecoder = audioPipeline.createDecodePath( inputAudioMetadata ) );
            }
        }

        /**
         * A new frame queue is created with the input clock before each pipeline, so sequence
         * numbers and pending metadata never carry over from an earlier sub-source.
         */
        @Override
        protected void setupVideoPipeline( RtspVideoStreamMetadata inputFormat, Runnable encoderReady )
        {
            videoFrameQueue = new FrameQueueManager( inputFormat.clock );
            super.setupVideoPipeline( inputFormat, encoderReady );
        }

        @Override
        protected void setupAudioPipeline( RtspAudioStreamMetadata inputFormat, Runnable encoderReady )
        {
            audioFrameQueue = new FrameQueueManager( inputFormat.clock );
            super.setupAudioPipeline( inputFormat, encoderReady );
        }

        @Override
        public void requestSync()
        {
            generateSyncPoint.set( true );
        }

        /**
         * Announces the sub-source downstream using the encoder output metadata for transcoded
         * tracks and the source metadata for the rest. After that, it replays everything that was
         * held back.
         */
        private void pipelinesReady( RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta, Date start )
        {
            listener.subSourceStarted(
                    videoPipeline == null ? videoMeta : pipelineVideoMetadata,
                    audioPipeline == null ? audioMeta : pipelineAudioMetadata,
                    start );

            synchronized ( this )
            {
                pipelinesReady = true;
                // The list is swapped out before replay, so a replayed call that finds
                // pipelinesReady false again (after an EOF status change) adds to the new list and
                // not to the one being iterated.
                List<Runnable> queueCopy = awaitingPipelinesQueuedFrames;
                awaitingPipelinesQueuedFrames = new ArrayList<>( 40 );
                queueCopy.forEach( Runnable::run );

                // playbackEnded skipped finishing the input while frames were held back, so it is
                // done here once they have been pushed through.
                if ( inputFinished )
                {
                    inputFinished();
                }
            }
        }

        @Override
        public void playbackStarted( RtspRange range )
        {
            listener.playbackStarted( range );
        }

        /**
         * Each new sub-source disposes of the previous pipelines and decides again, from the new
         * metadata, which tracks need transcoding. A track already at EOF is never given a
         * pipeline.
         */
        @Override
        public void subSourceStarted( RtspVideoStreamMetadata videoMeta, RtspAudioStreamMetadata audioMeta, Date start )
        {
            boolean setupVideoPipeline = false;
            boolean setupAudioPipeline = false;

            synchronized ( this )
            {
                cleanupVideoPipeline();
                if ( !videoEof && videoMeta != null && constraints.videoCodec != null &&
                        !ObjectUtil.areEqual( constraints.videoCodec, videoMeta.codec ) )
                {
                    setupVideoPipeline = true;
                }

                cleanupAudioPipeline();
                if ( !audioEof && audioMeta != null && !constraints.isAudioAcceptable( audioMeta ) )
                {
                    setupAudioPipeline = true;
                }
            }

            // count all pipelines before setting any up, so the ready callback
            // only fires once every pipeline has reported in:
            AtomicInteger await = new AtomicInteger();

            if ( setupVideoPipeline )
            {
                await.incrementAndGet();
            }

            if ( setupAudioPipeline )
            {
                await.incrementAndGet();
            }

            if ( setupVideoPipeline )
            {
                // The callback runs when the encoder is ready. It checks that the pipeline still
                // exists, because close or a newer sub-source may have disposed of it in the
                // meantime. It then selects the decode path and records the output metadata before
                // counting down.
                setupVideoPipeline( videoMeta, () ->
                {
                    synchronized ( this )
                    {
                        if ( videoPipeline != null )
                        {
                            setupForInput( videoMeta, null );

                            pipelineVideoMetadata = new RtspVideoStreamMetadata(
                                    videoCodecValues.toStreamMetadata( videoPipeline.getEncoderMeta() ),
                                    videoMeta.clock,
                                    null );
                        }
                    }

                    if ( await.decrementAndGet() == 0 )
                    {
                        pipelinesReady( videoMeta, audioMeta, start );
                    }
                } );
            }

            if ( setupAudioPipeline )
            {
                setupAudioPipeline( audioMeta, () ->
                {
                    synchronized ( this )
                    {
                        if ( audioPipeline != null )
                        {
                            setupForInput( null, audioMeta );

                            pipelineAudioMetadata = new RtspAudioStreamMetadata(
                                    audioCodecValues.toStreamMetadata( audioPipeline.getEncoderMeta() ),
                                    audioMeta.clock,
                                    null );
                        }
                    }

                    if ( await.decrementAndGet() == 0 )
                    {
                        pipelinesReady( videoMeta, audioMeta, start );
                    }
                } );
            }

            // With nothing to transcode, readiness is immediate and any held-back frames are
            // replayed straight away.
            if ( !setupVideoPipeline && !setupAudioPipeline )
            {
                pipelinesReady( videoMeta, audioMeta, start );
            }
        }

        @Override
        public boolean isFlowControlled()
        {
            return src.isFlowControlled();
        }

        /**
         * Marking both tracks at EOF makes any frame that arrives later be released instead of
         * being processed.
         */
        @Override
        public synchronized void close()
        {
            shutdownPipelines();
            audioEof = true;
            videoEof = true;
            src.close();
        }

        /**
         * Each frame takes one of three routes: saved for replay while pipelines are not ready,
         * encoded when a video pipeline exists, or passed through. A frame arriving after EOF has
         * its metadata released.
         */
        @Override
        public void videoStreamFrame( RtspFrameMeta frameMeta, ByteBuf frame )
        {
            boolean sendFrame = false;

            synchronized ( this )
            {
                if ( !videoEof )
                {
                    if ( !pipelinesReady )
                    {
                        awaitingPipelinesQueuedFrames.add( (Runnable) () -> videoStreamFrame( frameMeta, frame ) );
                    }
                    else if ( videoPipeline != null )
                    {
                        // The display sequence number goes with the frame into the pipeline, so
                        // handleProcessedFrame can find this frame's metadata when its encoded
                        // output comes back.
                        int displaySeqNo = videoFrameQueue.addFrame( frameMeta );
                        FilterFrameInfo ffi = FilterFrameInfo.create( displaySeqNo );
                        videoPipeline.processFrame( (int) frameMeta.timestamp, IoUtil.toBuffer( frame ), ffi, null );
                    }
                    else
                    {
                        sendFrame = true;
                    }
                }
                else
                {
                    frameMeta.release();
                }
            }

            // The pass-through call is made after the lock is released, so the downstream listener
            // runs without this stream's lock held.
            if ( sendFrame )
            {
                listener.videoStreamFrame( frameMeta, frame );
            }
        }

        /**
         * Mirrors videoStreamFrame for audio. Encoded audio is later matched back by timestamp
         * rather than by sequence number.
         */
        @Override
        public void audioStreamFrame( RtspFrameMeta frameMeta, ByteBuf frame )
        {
            boolean sendFrame = false;

            synchronized ( this )
            {
                if ( !audioEof )
                {
                    if ( !pipelinesReady )
                    {
                        awaitingPipelinesQueuedFrames.add( (Runnable) () -> audioStreamFrame( frameMeta, frame ) );
                    }
                    else if ( audioPipeline != null )
                    {
                        int displaySeqNo = audioFrameQueue.addFrame( frameMeta );
                        FilterFrameInfo ffi = FilterFrameInfo.create( displaySeqNo );
                        audioPipeline.processFrame( (int) frameMeta.timestamp, IoUtil.toBuffer( frame ), ffi, null );
                    }
                    else
                    {
                        sendFrame = true;
                    }
                }
                else
                {
                    frameMeta.release();
                }
            }

            if ( sendFrame )
            {
                listener.audioStreamFrame( frameMeta, frame );
            }
        }

        /**
         * A status change that arrives before the pipelines are ready is saved with the frames, so
         * it stays in order with them.
         */
        @Override
        public void subSourceStatusChanged( RtspSubSourceStatusChange change, long paddedEndTimestamp, Runnable currentSourceConsumed )
        {
            synchronized ( this )
            {
                if ( !pipelinesReady )
                {
                    awaitingPipelinesQueuedFrames.add( (Runnable) () -> subSourceStatusChanged( change, paddedEndTimestamp, currentSourceConsumed ) );
                    return;
                }
            }

            // EOF flushes both pipelines, while a single-track EOF flushes only the pipeline for
            // that track.
            boolean flushAudio = audioPipeline != null &&
                    ( change == RtspSubSourceStatusChange.EOF || change == RtspSubSourceStatusChange.AUDIO_EOF );

            boolean flushVideo = videoPipeline != null &&
                    ( change == RtspSubSourceStatusChange.EOF || change == RtspSubSourceStatusChange.VIDEO_EOF );

            // After a full EOF, frames from the next sub-source are held back until
            // subSourceStarted has built its pipelines.
            if ( change == RtspSubSourceStatusChange.EOF )
            {
                pipelinesReady = false;
            }

            // The counter sends the status change downstream once, after the last flush completes.
            // With both pipelines flushing it starts at 2, and the second flush callback to finish
            // forwards the change.
            AtomicInteger count = new AtomicInteger();

            if ( flushAudio )
            {
                count.incrementAndGet();
            }

            if ( flushVideo )
            {
                count.incrementAndGet();
            }

            if ( count.get() == 0 )
            {
                listener.subSourceStatusChanged( change, paddedEndTimestamp, currentSourceConsumed );
            }
            else
            {
                if ( flushAudio )
                {
                    audioPipeline.flushCodecIfRequired( () ->
                    {
                        if ( count.decrementAndGet() == 0 )
                        {
                            listener.subSourceStatusChanged( change, paddedEndTimestamp, currentSourceConsumed );
                        }
                    } );
                }

                if ( flushVideo )
                {
                    videoPipeline.flushCodecIfRequired( () ->
                    {
                        if ( count.decrementAndGet() == 0 )
                        {
                            listener.subSourceStatusChanged( change, paddedEndTimestamp, currentSourceConsumed );
                        }
                    } );
                }
            }
        }

        /**
         * A track with no pipeline has nothing left to drain, so it is marked at EOF straight
         * away. If both tracks are then done, the end is reported now; otherwise the report waits
         * in onEof for handleLastDecodeFrameComplete.
         */
        @Override
        public void playbackEnded( RtspDataStreamEndReason endReason, String error, int videoTimestamp, int audioTimestamp )
        {
            LOG.info( "playbackEnded( %s )", endReason );
            inputFinished = true;
            videoEof |= videoPipeline == null;
            audioEof |= audioPipeline == null;

            if ( videoEof && audioEof )
            {
                listener.playbackEnded( endReason, error, videoTimestamp, audioTimestamp );
            }
            else
            {
                onEof = () -> listener.playbackEnded( endReason, error, videoTimestamp, audioTimestamp );
            }

            // If frames are still held back, finishing the input is left to pipelinesReady, which
            // replays them first and then sees inputFinished.
            synchronized ( this )
            {
                if ( awaitingPipelinesQueuedFrames.isEmpty() )
                {
                    inputFinished();
                }
            }
        }

        /**
         * Called by a pipeline. The first error, or an end that came first, wins; after that the
         * pipelines are disposed of and the source is closed.
         */
        @Override
        public void setError( int httpErrorCode, String error )
        {
            if ( playbackEnded.compareAndSet( false, true ) )
            {
                shutdownPipelines();
                listener.playbackEnded( RtspDataStreamEndReason.ERROR, error, 0, 0 );
                src.close();
            }
        }

        @Override
        public void beforeWriteProcessedFrame( boolean isAudio, DataWrittenListener beforeDataWritten )
        {
        }

        /**
         * Audio output is matched to its source metadata by timestamp and video output by display
         * sequence number. A null encoded frame only releases the matched metadata, and output
         * with no matching metadata is dropped.
         */
        @Override
        public void handleProcessedFrame( ByteBuffer processedFrame, FrameFlags flags, double sourceFrameTime, int frameSeqNo, DataWrittenListener dwl )
        {
            if ( flags.isAudio() )
            {
                RtspFrameMeta meta = audioFrameQueue.getFrameMetaFromTime( (int) sourceFrameTime );

                if ( meta != null )
                {
                    if ( processedFrame != null )
                    {
                        listener.audioStreamFrame( meta, Unpooled.wrappedBuffer( processedFrame ) );
                    }
                    else
                    {
                        meta.release();
                    }
                }
            }
            else
            {
                RtspFrameMeta meta = videoFrameQueue.getFrameMetaFromSeq( frameSeqNo );

                if ( meta != null )
                {
                    if ( processedFrame != null )
                    {
                        boolean iframe = flags.isVideoDecodeSyncPoint();

                        // getFrameMetaFromSeq always returns iframe false, so whenever the encoder
                        // marks a sync point the metadata is wrapped again with iframe true. The
                        // new metadata keeps the timestamp and releases through the original.
                        if ( meta.iframe != iframe )
                        {
                            meta = new RtspFrameMeta( iframe, meta.timestamp, meta::release );
                        }

                        listener.videoStreamFrame( meta, Unpooled.wrappedBuffer( processedFrame ) );
                    }
                    else
                    {
                        meta.release();
                    }
                }
            }
        }

        /**
         * Called by a pipeline once it has drained after inputFinished. When both tracks are done,
         * the first caller disposes of the pipelines and sends either the held-back source end or
         * a plain EOF.
         */
        @Override
        public void handleLastDecodeFrameComplete( boolean isAudio )
        {
            synchronized ( this )
            {
                if ( isAudio )
                {
                    audioEof = true;
                }
                else
                {
                    videoEof = true;
                }
            }

            if ( videoEof && audioEof && playbackEnded.compareAndSet( false, true ) )
            {
                shutdownPipelines();

                if ( onEof != null )
                {
                    onEof.run();
                }
                else
                {
                    listener.playbackEnded( RtspDataStreamEndReason.EOF, null, 0, 0 );
                }
            }
        }

        /**
         * Keeps source frame metadata ordered by display sequence until the matching encoded
         * output arrives. Entries the encoder never matched are released as later ones are taken
         * out.
         */
        private class FrameQueueManager
        {
            private int clockRate;
            /**
             * Used when the source frame carries no display sequence number; it starts at 0 and
             * goes up by one for each such frame.
             */
            private int nextSeq;
            private Queue<Frame> pendingFrames = new PriorityBlockingQueue<Frame>( 4, ( a, b ) -> Integer.compare( a.displaySeq, b.displaySeq ) );
            /**
             * Output timestamp of the last audio frame handed out; the next one is derived from
             * it.
             */
            private int lastTimeStamp;

            public FrameQueueManager( int clockRate )
            {
                this.clockRate = clockRate;
            }

            /**
             * The returned number is what the caller gives the pipeline, so it must be the same
             * number the encoded output comes back with.
             */
            public synchronized int addFrame( RtspFrameMeta frame )
            {
                int seq;
                if ( frame.displaySeq != null )
                {
                    seq = (int) frame.displaySeq;
                }
                else
                {
                    seq = nextSeq++;
                }

                pendingFrames.add( new Frame( seq, frame ) );

                return seq;
            }

            /**
             * Entries below the requested number were never matched, so they are released and
             * dropped. If the head is above the requested number, or the queue is empty, the
             * result is null. For example, with 3, 4 and 5 queued, a request for 5 releases 3 and
             * 4 and returns 5, while a request for 2 returns null and leaves all three queued.
             */
            public synchronized RtspFrameMeta getFrameMetaFromSeq( int displaySeq )
            {
                for ( ; ; )
                {
                    Frame df = pendingFrames.peek();

                    if ( df == null || df.displaySeq > displaySeq )
                    {
                        return null;
                    }
                    else if ( df.displaySeq >= displaySeq )
                    {
                        break;
                    }
                    else
                    {
                        df.frame.release();
                        pendingFrames.poll();
                    }
                }

                Frame df = pendingFrames.poll();

                return new RtspFrameMeta( false, df.frame.timestamp, df.frame::release );
            }

            /**
             * Output timestamps move forward by one encoded frame's length in clock ticks. With a
             * clock of 90000, 1024 samples per frame and a 48000 sample rate, each step is
             * 90000*1024/48000 = 1920 ticks.
             */
            public synchronized RtspFrameMeta getFrameMetaFromTime( Integer sourceFrameTime )
            {
                // timestamps are generated at a steady rate of one encoded frame's worth of samples
                // after the previous one:
                int nextTime = lastTimeStamp + clockRate *
                        audioCodecValues.samplesPerFrame / audioCodecValues.sampleRate;

                if ( sourceFrameTime == null )
                {
                    lastTimeStamp = nextTime;
                    return new RtspFrameMeta( false, nextTime, null );
                }
                else if ( ( sourceFrameTime - nextTime ) * 5 > clockRate )
                {
                    // source is more than a fifth of a second ahead; resync to it
                    nextTime = sourceFrameTime;
                }

                // Queued entries are compared with the source time. Older entries are released and
                // dropped, an exact match is taken out and released with the result, and a newer
                // head stays queued for a later call.
                for ( ; ; )
                {
                    Frame df = pendingFrames.peek();

                    if ( df == null )
                    {
                        lastTimeStamp = nextTime;
                        return new RtspFrameMeta( false, nextTime, null );
                    }
                    else
                    {
                        int diff = sourceFrameTime - (int) df.frame.timestamp;
                        if ( diff < 0 )
                        {
                            // we don't have the audio frame for this
                            lastTimeStamp = nextTime;
                            return new RtspFrameMeta( false, nextTime, null );
                        }
                        else if ( diff <= 0 )
                        {
                            pendingFrames.poll();
                            lastTimeStamp = nextTime;
                            return new RtspFrameMeta( false, nextTime, df.frame::release );
                        }
                        else
                        {
                            df.frame.release();
                            pendingFrames.poll();
                        }
                    }
                }
            }
        }
    }

    /**
     * Pairs a source frame's metadata with the display sequence number used to order it in the
     * pending queue.
     */
    private static class Frame
    {
        int displaySeq;
        RtspFrameMeta frame;

        public Frame( int displaySeq, RtspFrameMeta frame )
        {
            this.displaySeq = displaySeq;
            this.frame = frame;
        }
    }

    /**
     * Media attributes are set by the wrapped source alone; this wrapper adds none of its own.
     */
    @Override
    public void applyMediaAttributes( SdpMedia media )
    {
        if ( src != null )
        {
            src.applyMediaAttributes( media );
        }
    }
}
