/*
 * Relays a managed source stream's video and audio to this stream's receivers, passing each track
 * through unchanged or sending it through a codec pipeline. connect() registers a MyStreamListener
 * with the source. streamStarting asks the subclass hooks for a behaviour per track and builds a
 * FrameProcessor for each track it keeps. Source frames are released and dropped until every
 * processor reports ready. Transcoders queue each frame's source metadata in a FrameQueueManager
 * and match encoded output back to it. On a pipeline error the pipeline is disposed and rebuilt
 * one second later on the executor; stopIfRequired tears the listener down under the mutex.
 */
package com.albenex.pss.avstream;

import com.albenex.codecserver.FilterFrameInfo;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspAudioStreamMetadata;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspFrameMeta;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspVideoStreamMetadata;
import com.albenex.pss.mediaserver.ClientCodecParams;
import com.albenex.pss.mediaserver.codec.AudioCodecPipeline;
import com.albenex.pss.mediaserver.codec.AudioOutputCodecValues;
import com.albenex.pss.mediaserver.codec.CodecManager;
import com.albenex.pss.mediaserver.codec.CodecPipeline;
import com.albenex.pss.mediaserver.codec.CodecPipelineListener;
import com.albenex.pss.mediaserver.codec.FrameFlags;
import com.albenex.pss.mediaserver.codec.VideoCodecPipeline;
import com.albenex.pss.mediaserver.codec.VideoCodecValues;
import com.albenex.pss.mediaserver.codec.VideoCropAndTransform;
import com.albenex.pss.mediaserver.response.DataWrittenListener;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;
import java.time.Instant;
import java.util.PriorityQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Base class for AV streams that optionally transcode.
 */
public abstract class BaseTranscodingAvStream extends BaseSourceAvStream {
	private static final Log LOG = Log.makeLog();
	
	/**
	 * Chosen per track by the subclass hooks; IGNORE is also used when the source supplies no
	 * metadata for that track.
	 */
	enum StreamBehaviour { PASSTHROUGH, TRANSCODE, IGNORE }
	
	/**
	 * Holds the source metadata of frames given to a pipeline until their encoded output returns.
	 * Each queued frame is released exactly once: on close, when skipped, or by whoever receives
	 * it from a lookup.
	 */
	private class FrameQueueManager {
		private int clockRate;
		/**
		 * Sequence source used only for frames whose metadata carries no displaySeq.
		 */
		private int nextSeq;
		/**
		 * Ordered by display sequence, so peek always yields the lowest queued sequence.
		 */
		private PriorityQueue<Frame> pendingFrames = new PriorityQueue<Frame>(4, (a,b) -> Integer.compare(a.displaySeq, b.displaySeq));
		/**
		 * Timestamp, in clock units, given to the previous audio output frame.
		 */
		private long lastTimeStamp;
		private boolean closed;
		
		public FrameQueueManager(int clockRate) {
			this.clockRate=clockRate;
		}
		
		/**
		 * Setting closed first makes later addFrame calls release their frame at once instead of
		 * queueing it.
		 */
		public synchronized void close() {
			closed=true;
			for(;;) {
				Frame df = pendingFrames.poll();
				if(df==null) {
					break;
				}
				df.frame.release();
			}
		}
		
		/**
		 * The returned number is handed to the pipeline in FilterFrameInfo. When closed, the frame
		 * is released and 0 is returned.
		 */
		public synchronized int addFrame(RtspFrameMeta frame) {
			if(closed) {
				frame.release();
				return 0;
			}
			int seq;
			if(frame.displaySeq!=null) {
				seq=frame.displaySeq;
			} else {
				seq=nextSeq++;
			}
			pendingFrames.add(new Frame(seq,frame));
			return seq;
		}
		
		/**
		 * Frames with a lower sequence than requested are released and discarded: asking for 7
		 * with 5, 6, 7 queued releases 5 and 6 and returns 7. Returns null when the queue is empty
		 * or its head is already past the sequence; otherwise the caller owns the returned frame.
		 */
		public synchronized RtspFrameMeta getVideoFrameMetaFromSeq(int displaySeq) {
			Frame df;
			for(;;) {
				df = pendingFrames.peek();
				if(df==null || df.displaySeq > displaySeq) {
					return null;
				}
				// At this point the head's sequence is at most the requested one, so this test
				// only passes on equality.
				if(df.displaySeq>=displaySeq) {
					break;
				}
				df.frame.release();
				pendingFrames.poll();
			}
			pendingFrames.poll();
			return df.frame;
		}
		
		public synchronized RtspFrameMeta getAudioFrameMetaFromTime(long sourceFrameTime,
				AudioOutputCodecValues audioCodecValues) {
			// Predicts the next timestamp as the previous one plus one encoded frame's duration in
			// clock units. For example, clockRate 90000 with 1024 samples at 44100 Hz gives
			// 92160000/44100 = 2089 ticks after integer division. The long cast keeps the product
			// from overflowing int.
			long nextTime = lastTimeStamp+(long)clockRate*audioCodecValues.samplesPerFrame/audioCodecValues.sampleRate;
			// Resyncs to the source time when the prediction is off by more than a fifth of the
			// clock rate, e.g. more than 9600 ticks at 48000.
			if(Math.abs(sourceFrameTime-nextTime)*5>clockRate) {
				nextTime=sourceFrameTime;
			}
			// Queued frames older than the source time are released. A frame with exactly that
			// timestamp is consumed and its release is attached to the result. Otherwise a result
			// with no release action is returned, so this never returns null.
			for(;;) {
				Frame df=pendingFrames.peek();
				if(df==null) {
					lastTimeStamp=nextTime;
					return new RtspFrameMeta(false,nextTime,null);
				}
				long diff = sourceFrameTime-df.frame.timestamp;
				if(diff<0) {
					lastTimeStamp=nextTime;
					return new RtspFrameMeta(false,nextTime,null);
				} else if(diff<=0) {
					pendingFrames.poll();
					lastTimeStamp=nextTime;
					return new RtspFrameMeta(false,nextTime,df.frame::release);
				}
				df.frame.release();
				pendingFrames.poll();
			}
		}
	}
	
	private static class Frame {
		int displaySeq;
		RtspFrameMeta frame;
		public Frame(int displaySeq, RtspFrameMeta frame) {
			this.displaySeq=displaySeq;
			this.frame=frame;
		}
	}
	
	/**
	 * Per-track handler. MyStreamListener forwards frames to it only after every processor's
	 * isReady has returned true.
	 */
	abstract class FrameProcessor {
		abstract void processFrame(RtspFrameMeta frameMeta, ByteBuf data);
		boolean isReady() {
			return true;
		}
		void close() {}
		public void receiverAdded() {}
	}
	
	class VideoPassthrough extends FrameProcessor {
		@Override
		public void processFrame(RtspFrameMeta frameMeta, ByteBuf data) {
			outputVideoFrame(frameMeta,data,false);
		}
	}
	
	class AudioPassthrough extends FrameProcessor {
		@Override
		public void processFrame(RtspFrameMeta frameMeta, ByteBuf data) {
			outputAudioFrame(frameMeta,data);
		}
	}
	
	/**
	 * frameQueue and pipeline are replaced together by each setupPipeline call and torn down
	 * together by cleanup.
	 */
	abstract class TranscodingFrameProcessor extends FrameProcessor implements CodecPipelineListener {
		private int clock;
		/**
		 * Set by the pipeline callback; until then isReady is false and incoming frames are
		 * dropped.
		 */
		private boolean encoderReady;
		private boolean closed;
		FrameQueueManager frameQueue;
		CodecPipeline pipeline;
		
		protected void setup(int clock) {
			this.clock=clock;
			setupPipeline();
		}
		
		/**
		 * Asks the pipeline for an I-frame whenever a receiver joins.
		 */
		@Override
		public void receiverAdded() {
			pipeline.requestIframe();
		}
		
		/**
		 * The metadata is queued even when data is null, but only frames with data reach the
		 * pipeline. Video output is later matched back by the sequence number given here.
		 */
		@Override
		public synchronized void processFrame(RtspFrameMeta frameMeta, ByteBuf data) {
			int displaySeqNo = frameQueue.addFrame(frameMeta);
			if(data!=null) {
				FilterFrameInfo ffi = FilterFrameInfo.create(displaySeqNo);
				// Redaction and crop are read from the outer fields on every frame, so the setters
				// take effect from the next frame on.
				ffi.redact=redactCommandString;
				ffi.crop=cropArgs;
				pipeline.processFrame(frameMeta.timestamp, IoUtil.toBuffer(data), ffi, null);
			}
		}
		
		/**
		 * Setting closed stops a setupPipeline already scheduled by setError from rebuilding.
		 */
		public synchronized void close() {
			closed=true;
			cleanup();
		}
		
		protected void setupPipeline() {
			if(closed) {
				return;
			}
			frameQueue = new FrameQueueManager(clock);
			pipeline = createPipeline();
		}
		
		protected abstract CodecPipeline createPipeline();
		
		/**
		 * The error code is not used. Disposes the pipeline and queue, then rebuilds both one
		 * second later unless close has run meanwhile.
		 */
		@Override
		public void setError(int httpErrorCode, String error) {
			LOG.error("%s pipeline error: %s restarting pipeline",name, error);
			cleanup();
			executor.schedule(this::setupPipeline,1,TimeUnit.SECONDS);
		}
		
		private void cleanup() {
			pipeline.dispose();
			frameQueue.close();
		}
		
		@Override
		public void handleLastDecodeFrameComplete(boolean isAudio) {
			//do nothing
		}
		
		/**
		 * Marks the encoder ready, then calls the outer outputMeta.
		 */
		@Override
		public void encoderReady(boolean isAudio) {
			encoderReady=true;
			outputMeta();
		}
		
		/**
		 * Once the encoder is ready, the output metadata is built from the encoder's metadata
		 * before readiness is reported.
		 */
		@Override
		boolean isReady() {
			if(!encoderReady) {
				return false;
			}
			createMeta();
			return true;
		}
		
		protected abstract void createMeta();
	}
	
	class VideoTranscoder extends TranscodingFrameProcessor {
		private VideoCodecValues codecValues;
		private RtspVideoStreamMetadata inputMeta;
		
		/**
		 * Uses the outer transform field, which streamStarting sets just before calling this.
		 */
		void setup(RtspVideoStreamMetadata videoMeta) {
			inputMeta=videoMeta;
			codecValues=VideoCodecValues.compute(videoMeta,
					false, new VideoCropAndTransform(transform,null),
					getClientCodecParams(true), 25.0, getTargetCodec(true));
			setup(inputMeta.clock);
		}
		
		@Override
		protected CodecPipeline createPipeline() {
			// The encoder is set up before the decode path for the input metadata is selected.
			VideoCodecPipeline pipeline=new VideoCodecPipeline(this,codecManager,codecValues,false,true,false);
			pipeline.setupEncoder();
			pipeline.selectDecodePath(pipeline.createDecodePath(inputMeta));
			return pipeline;
		}
		
		@Override
		public void beforeWriteProcessedFrame(boolean isAudio, DataWrittenListener beforeDataWritten) {
			//do nothing
		}
		
		@Override
		public void handleProcessedFrame(ByteBuffer processedFrame, FrameFlags flags, double sourceFrameTime,
				int frameSeqNo, DataWrittenListener onDataWritten) {
			// A null result means the queued frame was already discarded by close or an earlier
			// lookup, so the output is dropped.
			RtspFrameMeta meta = frameQueue.getVideoFrameMetaFromSeq(frameSeqNo);
			if(meta!=null) {
				if(processedFrame!=null) {
					ByteBuf frame = Unpooled.wrappedBuffer(processedFrame);
					boolean iframe = flags.isVideoDecodeSyncPoint();
					// When the encoder's sync-point flag differs from the source's, the output
					// gets new metadata carrying the encoder's flag; its release still runs the
					// original frame's release.
					if(meta.iframe!=iframe) {
						meta = new RtspFrameMeta(iframe,meta.timestamp,meta::release);
					}
					outputVideoFrame(meta, frame, false);
				} else {
					meta.release();
				}
			}
		}
		
		@Override
		protected void createMeta() {
			// Built only once per stream start; MyStreamListener.cleanup resets videoMeta so a
			// restarted stream rebuilds it.
			if(videoMeta==null) {
				videoMeta = new RtspVideoStreamMetadata(
					codecValues.toStreamMetadata(pipeline.getEncoderMeta()),
					inputMeta.clock, null);
			}
		}
	}
	
	class AudioTranscoder extends TranscodingFrameProcessor {
		private AudioOutputCodecValues codecValues;
		private RtspAudioStreamMetadata inputMeta;
		
		void setup(RtspAudioStreamMetadata audioMeta) {
			inputMeta=audioMeta;
			codecValues = AudioOutputCodecValues.compute(getTargetCodec(false), inputMeta, getClientCodecParams(false));
			setup(audioMeta.clock);
		}
		
		@Override
		protected CodecPipeline createPipeline() {
			AudioCodecPipeline pipeline=new AudioCodecPipeline(this,codecManager,codecValues,false);
			pipeline.setupEncoder();
			pipeline.selectDecodePath(pipeline.createDecodePath(inputMeta));
			return pipeline;
		}
		
		@Override
		public void beforeWriteProcessedFrame(boolean isAudio, DataWrittenListener beforeDataWritten) {
			//do nothing
		}
		
		@Override
		public void handleProcessedFrame(ByteBuffer processedFrame, FrameFlags flags, double sourceFrameTime,
				int frameSeqNo, DataWrittenListener onDataWritten) {
			// Audio output is matched by source time rather than by sequence, and the returned
			// metadata is never null, so it is always either output or released.
			RtspFrameMeta meta = frameQueue.getAudioFrameMetaFromTime((long)sourceFrameTime,codecValues);
			if(processedFrame!=null) {
				outputAudioFrame(meta,Unpooled.wrappedBuffer(processedFrame));
			} else {
				meta.release();
			}
		}
		
		@Override
		protected void createMeta() {
			if(audioMeta==null) {
				audioMeta = new RtspAudioStreamMetadata(
					codecValues.toStreamMetadata(pipeline.getEncoderMeta()),
					inputMeta.clock, null);
			}
		}
	}
	
	/**
	 * Receives the source callbacks. valid is true while at least one processor exists; ready
	 * latches true until cleanup.
	 */
	class MyStreamListener implements AvStreamReceiver {
		private boolean closed,valid,ready;
		private FrameProcessor videoProcessor,audioProcessor;
		private AvStreamReceiverWrapper wrapper;
		
		MyStreamListener() {
			// Reads the constraints built in setParameters, so that must run before connect
			// creates this listener.
			wrapper = new AvStreamReceiverWrapper(this,constraints);
		}
		
		public void receiverAdded() {
			if(videoProcessor!=null) {
				videoProcessor.receiverAdded();
			}
			if(audioProcessor!=null) {
				audioProcessor.receiverAdded();
			}
		}
		
		public void close() {
			closed=true;
			valid=false;
			cleanup();
		}
		
		@Override
		public void streamStarting(RtspVideoStreamMetadata videoMeta,
				RtspAudioStreamMetadata audioMeta, AvStreamMetadata streamMeta) {
			if(closed) {
				return;
			}
			// A track without metadata counts as IGNORE. When video is ignored, or transcoding is
			// impossible, the published stream metadata uses the identity transform. When
			// transcoding, the source transform is copied into this stream so the transcoder
			// applies it and the output needs none.
			switch(videoMeta==null ? StreamBehaviour.IGNORE : getVideoBehaviour(videoMeta)) {
			case IGNORE:
				BaseTranscodingAvStream.this.streamMeta = new AvStreamMetadata(streamMeta.bluescreen,
						SimpleTransformMatrix.IDENT);
				break;
			case PASSTHROUGH:
				BaseTranscodingAvStream.this.videoMeta = videoMeta;
				BaseTranscodingAvStream.this.streamMeta = streamMeta;
				videoProcessor = new VideoPassthrough();
				break;
			case TRANSCODE:
				if(canTranscode) {
					BaseTranscodingAvStream.this.streamMeta=new AvStreamMetadata(streamMeta.bluescreen, SimpleTransformMatrix.IDENT);
					transform = streamMeta.transform;
					VideoTranscoder videoTranscoder = new VideoTranscoder();
					videoTranscoder.setup(videoMeta);
					videoProcessor=videoTranscoder;
				} else {
					BaseTranscodingAvStream.this.streamMeta =
							new AvStreamMetadata(streamMeta.bluescreen, SimpleTransformMatrix.IDENT);
					LOG.error("Cannot transcode %s: no codec workers configured.  Stream will have no video.",
							videoMeta.codec);
				}
				break;
			}
			// There is no IGNORE case for audio, so an ignored track simply gets no processor.
			switch(audioMeta==null ? StreamBehaviour.IGNORE : getAudioBehaviour(audioMeta)) {
			case PASSTHROUGH:
				BaseTranscodingAvStream.this.audioMeta = audioMeta;
				audioProcessor = new AudioPassthrough();
				break;
			case TRANSCODE:
				if(canTranscode) {
					AudioTranscoder audioTranscoder = new AudioTranscoder();
					audioTranscoder.setup(audioMeta);
					audioProcessor=audioTranscoder;
				} else {
					LOG.error("Cannot transcode %s: no codec workers configured.  Stream will have no audio.",
							audioMeta.codec);
				}
				break;
			}
			valid = videoProcessor!=null||audioProcessor!=null;
			outputMeta();
		}
		
		@Override
		public void streamStarted(Instant streamEpoch) {
			sourceStreamEpoch=streamEpoch;
		}
		
		/**
		 * Reported only while valid; cleanup clears valid, so one stop is reported once.
		 */
		@Override
		public void streamStopped(String error) {
			if(valid) {
				LOG.info("Source stream stopped %s",error);
				reportStreamGone(error);
				cleanup();
			}
		}
		
		/**
		 * videoMeta and audioMeta here are the outer stream's fields, cleared so createMeta
		 * rebuilds them on the next start.
		 */
		private void cleanup() {
			valid=false;
			ready=false;
			if(videoProcessor!=null) {
				videoProcessor.close();
				videoProcessor=null;
			}
			if(audioProcessor!=null) {
				audioProcessor.close();
				audioProcessor=null;
			}
			videoMeta=null;
			audioMeta=null;
		}
		
		/**
		 * Frames that arrive before readiness, or for a track without a processor, are released
		 * here so their metadata is not leaked.
		 */
		@Override
		public void audioStreamFrame(RtspFrameMeta frameMeta, ByteBuf data) {
			if(audioProcessor==null || !checkReady()) {
				frameMeta.release();
				return;
			}
			audioProcessor.processFrame(frameMeta, data);
		}
		
		@Override
		public void videoStreamFrame(RtspFrameMeta frameMeta, ByteBuf data) {
			if(videoProcessor==null || !checkReady()) {
				frameMeta.release();
				return;
			}
			videoProcessor.processFrame(frameMeta,data);
		}
		
		/**
		 * Once true, the result is cached and not checked again until cleanup resets it; until
		 * then each call rechecks every processor.
		 */
		private boolean checkReady() {
			if(!ready) {
				ready=valid
					&& (videoProcessor==null || videoProcessor.isReady())
					&& (audioProcessor==null || audioProcessor.isReady());
			}
			return ready;
		}
	}

	private final ManagedAvStream src;
	private final CodecManager codecManager;
	private final boolean canTranscode;
	private MyStreamListener streamListener;
	private AvStreamConstraints constraints;
	private Instant sourceStreamEpoch;
	private String redactCommandString;
	private String cropArgs;
	
	protected SimpleTransformMatrix transform = SimpleTransformMatrix.IDENT;
	
	public BaseTranscodingAvStream(ManagedAvStream src, ScheduledExecutorService executor,
			CodecManager codecManager, String name, Object mutex) {
		super(executor,null,name,mutex);
		this.src=src;
		this.codecManager=codecManager;
		// Decided once at construction from whether the codec manager has workers.
		this.canTranscode=codecManager.hasWorkers();
	}
	
	/**
	 * Sets constraints asking the source to transcode neither track, together with the wanted
	 * audio and video flags.
	 */
	@Override
	public void setParameters(boolean keepConnected, Boolean audio, Boolean video,
			StreamLatencyParams latency) {
		super.setParameters(keepConnected, audio, video, latency);
		constraints = new AvStreamConstraints();
		constraints.vtranscode=AvStreamConstraints.Transcode.NEVER;
		constraints.atranscode=AvStreamConstraints.Transcode.NEVER;
		constraints.wantAudio=audio;
		constraints.wantVideo=video;
	}
	
	@Override
	protected void receiverAdded() {
		if(streamListener!=null) {
			streamListener.receiverAdded();
		}
	}
	
	public void setRedactCommandString(String redactCommandString) {
		this.redactCommandString=redactCommandString;
	}
	
	public void setCropArgs(String cropArgs) {
		this.cropArgs=cropArgs;
	}
	
	@Override
	public void close() {
		src.close();
	}
	
	@Override
	public void start() {
		src.start();
		super.start();
	}
	
	@Override
	protected boolean isStreamAvailable() {
		return true;
	}
	
	/**
	 * Early metadata is allowed only once a listener exists and all its processors are ready.
	 */
	@Override
	protected boolean canSendEarlyMeta() {
		MyStreamListener l=streamListener;
		return l!=null && l.checkReady();
	}
	
	/**
	 * Creates and registers the listener only once; stopIfRequired clears it so a later connect
	 * registers a new one.
	 */
	@Override
	protected void connect() {
		if(streamListener==null) {
			streamListener = new MyStreamListener();
			src.addStreamReceiver(streamListener.wrapper);
		}
	}
	
	/**
	 * Reports the stream as gone before taking the mutex, then closes and unregisters the
	 * listener.
	 */
	@Override
	protected void stopIfRequired() {
		reportStreamGone("stopped");
		synchronized(mutex) {
			if(streamListener!=null) {
				streamListener.close();
				src.removeStreamReceiver(streamListener.wrapper);
				streamListener=null;
			}
		}
	}
	
	/**
	 * Requires streamStarted to have set sourceStreamEpoch first.
	 */
	@Override
	protected Instant calculateStreamEpochForReceiver(long timestampOffsetMs) {
		return sourceStreamEpoch.plusMillis(timestampOffsetMs);
	}
	
	@Override
	protected void receiveTimeout(int secsElapsed) {
		//do nothing
	}
	
	/**
	 * Subclass hooks that choose each track's behaviour and the codec and client parameters used
	 * when transcoding.
	 */
	protected abstract StreamBehaviour getVideoBehaviour(RtspVideoStreamMetadata videoMeta);
	protected abstract StreamBehaviour getAudioBehaviour(RtspAudioStreamMetadata audioMeta);
	protected abstract ClientCodecParams getClientCodecParams(boolean video);
	protected abstract Codec getTargetCodec(boolean video);
}
