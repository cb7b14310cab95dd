/*
 * Runs one audio or video stream through codec-server contexts. Each frame goes through the
 * selected decode path (a decoder and an optional filter graph) into the encoder, and is sent as a
 * request on a reserved codec session. Subclasses build the contexts in setupPipeline and fill in
 * each command in setupTranscodeCommand. This class counts the requests in flight, flushes
 * contexts with empty requests, frees handles and closes the session. Frames and errors go to the
 * CodecPipelineListener, and the last-frame notice is sent once input has finished and every
 * request has completed.
 */
package com.albenex.pss.mediaserver.codec;

import com.albenex.codecserver.CodecRequestDto;
import com.albenex.codecserver.CodecServerRequest;
import com.albenex.codecserver.FilterFrameInfo;
import com.albenex.pss.mediaserver.response.DataWrittenListener;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class CodecPipeline implements CodecWorkerResourceListener {

	private static final Log LOG = Log.makeLog();
	private static final boolean AUDIO_FRAME_LOGGING = false;
	private static final boolean VIDEO_FRAME_LOGGING = false;

	private final CodecPipelineListener listener;
	private final boolean isAudio;
	private final boolean logFrames;

	private final boolean singleFramePipeline;
	private final ArrayList<CodecPipelineDecodePath> decodePaths = new ArrayList<>();
	/**
	 * Starts at 1, not 0. That extra count is released only by allDecodeRequestsSent, so the count
	 * cannot reach zero while input may still arrive. For example, two frames sent raise it to 3;
	 * when both complete it is 1; inputFinished then takes it to 0 and triggers
	 * handleLastDecodeFrameComplete.
	 */
	private final AtomicInteger requestsInPipeline = new AtomicInteger(1);
	/**
	 * Callbacks waiting for the flush request now in flight. They run and are cleared when that
	 * request completes, and access is synchronized on this list.
	 */
	private final List<DataWrittenListener> flushCallbacks = new ArrayList<>();

	protected CodecSession codecAllocation;
	protected CodecWorkerResourceHandle encoderHandle;
	protected CodecPipelineDecodePath decodePath;

	/**
	 * Set whenever a frame request is built and cleared when a flush request is sent, so a flush
	 * is only issued when contexts may still hold buffered frames.
	 */
	private boolean unflushedDataInCodec;
	private boolean disposed;
	private boolean encoderReady;
	private boolean inputFinished;
	private boolean flushing;

	/**
	 * Long lived pipelines reserve a static cost based on costPerSecond, others
	 * a dynamic cost of 1.  requiresFreshCodecs is passed on to the codec allocation.
	 */
	public CodecPipeline(CodecPipelineListener listener, boolean isAudio, boolean requiresFreshCodecs, CodecManager codecManager, boolean singleFramePipeline, boolean longLived, double costPerSecond) {
		this.listener = listener;
		this.isAudio = isAudio;

		int staticCost;
		int dynamicCost;
		if (longLived) {
			// A long-lived pipeline reserves a fixed cost of three times the per-second cost,
			// truncated to an int. For example, costPerSecond 2.5 gives a static cost of 7 and a
			// dynamic cost of 0.
			staticCost = (int)(costPerSecond * 3);
			dynamicCost = 0;
		}else {
			staticCost = 0;
			dynamicCost = 1;
		}
		codecAllocation = codecManager.allocateCodec(staticCost, dynamicCost);
		codecAllocation.setRequiresFreshCodecs(requiresFreshCodecs);
		this.singleFramePipeline = singleFramePipeline;
		if (LOG.doTrace() && !isAudio) {
		}
		// Chosen once per pipeline; both flags are false, so frame logging in DecodeFrameRequest
		// stays off.
		logFrames = isAudio ? AUDIO_FRAME_LOGGING : VIDEO_FRAME_LOGGING;
	}

	public void requestIframe() {
		// optional
	}

	public int getFramesInCodec() {
		return requestsInPipeline.get();
	}

	/**
	 * This is called when it is known no more frames will be sent.  This is
	 * in case there are buffered frames in some of the decoders and encoders.
	 */
	public void inputFinished(boolean requireEncoderData) {
		// Only the first call has any effect; later calls, and calls after dispose, return at
		// once.
		if (!inputFinished) {
			inputFinished = true;
			// No frame has set up the encoder yet, but the caller still needs encoder output, so
			// the contexts are built here just to be flushed.
			if (encoderHandle == null && requireEncoderData) {
				synchronized (codecAllocation.synchronizationObject()) {
					try {
						// get encoder ready for data we want it to give us.
						setupPipeline();
						// The session may have been closed while setting up; in that case stop
						// without touching the request count.
						if (codecAllocation == null) {
							return;
						}
					}catch (IOException e) {
						LOG.error(e, "Error initiating codec pipeline");
						listener.setError(500, "Error initiating codec pipeline: " + e.getMessage());
						return;
					}
					// Marks the new contexts as possibly holding data, so the flush check in
					// freeCodecs can send a flush for them.
					unflushedDataInCodec = true;
				}
			}
			// Runs outside the session lock, after any setup has finished.
			handleInputFinished();
		}
	}

	/** Subclasses may override this to do extra work when input finishes. */
	protected void handleInputFinished() {
		allDecodeRequestsSent();
	}

	protected void allDecodeRequestsSent() {
		freeCodecs();
		// Once disposed, the count is not decremented and no last-frame notice is sent. If
		// freeCodecs just sent a flush, that flush adds to the count, so zero is reached only when
		// the flush completes.
		if (!disposed && requestsInPipeline.decrementAndGet() == 0) {
			listener.handleLastDecodeFrameComplete(isAudio);
		}
	}

	private void outputFinished() {
		// inputFinished can be called from another thread and leads to freeCodecs,
		// which synchronizes on the codec allocation, so synchronize here too.
		if (codecAllocation != null) {
			synchronized (codecAllocation.synchronizationObject()) {
				// Closes the session and drops the reference, so later calls to outputFinished
				// skip it and complete() stops updating its cost.
				codecAllocation.close();
				codecAllocation = null;
			}
		}
	}

	protected void addDecodePath(CodecPipelineDecodePath decodePath) {
		assert codecAllocation != null;
		decodePaths.add(decodePath);
	}

	public void selectDecodePath(CodecPipelineDecodePath decodePath) {
		if (this.decodePath != null) {
			// The flush request uses the current path's decoder and filter graph handles, so flush
			// them before switching to the new path.
			flushCodecIfRequired(null);
		}
		this.decodePath = decodePath;
	}

	public void freeDecodePath(CodecPipelineDecodePath decodePath) {
		assert codecAllocation != null;
		synchronized (codecAllocation.synchronizationObject()) {
			// Handles are released only if the path was still listed, so freeing the same path
			// twice does not release its handles twice.
			if (decodePaths.remove(decodePath)) {
				freeDecodePathHandles(decodePath);
			}
			if (this.decodePath == decodePath) {
				this.decodePath = null;
			}
		}
	}

	private void freeDecodePathHandles(CodecPipelineDecodePath decodePath) {
		if (decodePath.filterGraphHandle != null) {
			decodePath.filterGraphHandle.release();
		}
		if (decodePath.decoderHandle != null) {
			decodePath.decoderHandle.release();
		}
	}

	private void freeCodecs() {
		if (codecAllocation != null) {
			// Flush before any handle is released, because the flush request needs the decoder and
			// encoder ids.
			flushCodecIfRequired(null);

			// sync - setupPipeline can be called from another sending thread,
			// and freeCodecs is also called after last request.
			synchronized (codecAllocation.synchronizationObject()) {
				if (encoderHandle != null) {
					encoderHandle.release();
				}
				for (CodecPipelineDecodePath decodePath : decodePaths) {
					freeDecodePathHandles(decodePath);
				}
				// Clears the current path, but the paths stay in decodePaths.
				this.decodePath = null;
			}
		}
	}

	/**
	 * This is called when abort is needed.  Normally, when there is input,
	 * the input flow ends up triggering last frame complete.
	 */
	public void dispose() {
		// Marks input as finished so later processFrame and inputFinished calls are ignored. With
		// disposed set, completions no longer count down or notify the listener.
		disposed = true;
		inputFinished = true;
		freeCodecs();
		outputFinished();
	}

	public ByteBuffer getEncoderMeta() {
		// Only valid after setupPipeline has assigned encoderHandle.
		return encoderHandle.getEncoderExtraData();
	}

	/**
	 * Set up the pipeline FFMPEG components
	 * @throws IOException
	 */
	protected abstract void setupPipeline() throws IOException;

	public void processFrame(double frameTime, ByteBuffer frame, FilterFrameInfo filterInfo, DataWrittenListener onDataWritten) {
		// Frames that arrive after inputFinished or dispose are dropped without a callback.
		if (inputFinished) {
			return;
		}
		if (encoderHandle == null) {
			// The first frame builds the contexts and is sent while still holding the session
			// lock. A thread calling inputFinished or freeCodecs at the same time, which takes the
			// same lock, cannot act on a half-built pipeline.
			synchronized (codecAllocation.synchronizationObject()) {
				try {
					setupPipeline();
					if (codecAllocation == null) {
						return;
					}
				}catch (IOException e) {
					LOG.error(e, "Error initiating codec pipeline");
					listener.setError(500, "Error initiating codec pipeline: " + e.getMessage());
					return;
				}
				sendTranscodeFrameRequestToCodec(frame, frameTime, filterInfo, onDataWritten);
				// A single-frame pipeline ends its input after the first frame that is marked for
				// encoding, without requiring extra encoder data.
				if (singleFramePipeline && filterInfo.getEncodeFrame()) {
					inputFinished(false);
				}
				return;
			}
		}
		sendTranscodeFrameRequestToCodec(frame, frameTime, filterInfo, onDataWritten);
		if (singleFramePipeline && filterInfo.getEncodeFrame()) {
			inputFinished(false);
		}
	}

	public void setupEncoder() {
		synchronized (codecAllocation.synchronizationObject()) {
			ensureEncoderSetup();
		}
	}

	protected boolean ensureEncoderSetup() {
		if (encoderHandle == null) {
			try {
				setupPipeline();
			}catch (IOException e) {
				LOG.error(e, "Error initiating codec pipeline");
				listener.setError(500, "Error initiating codec pipeline: " + e.getMessage());
				return false;
			}
			// codecResourceReady only notifies when encoderHandle is already set. This covers the
			// other order, where the encoder became ready while setup was still running.
			if (encoderReady && encoderHandle != null) {
				listener.encoderReady(isAudio);
			}
		}
		return true;
	}

	protected abstract void setupTranscodeCommand(DecodeFrameRequest request, boolean encodeFrame);

	private void sendTranscodeFrameRequestToCodec(ByteBuffer frame, double frameTime, FilterFrameInfo filterInfo, DataWrittenListener onDataWritten) {
		// Frames over 35 MiB are refused and reported as an error; nothing is sent and the count
		// is unchanged.
		if (frame != null && frame.remaining() > 35 * 1024 * 1024) {
			listener.setError(500, "Frame too big @" + frameTime);
			return;
		}
		CodecRequestDto request = createRequest(filterInfo);
		request.packetDataLength = frame.remaining();
		DecodeFrameRequest dfr = new DecodeFrameRequest(request, frame, frameTime, onDataWritten);
		setupTranscodeCommand(dfr, filterInfo.getEncodeFrame());
		sendDecodeFrameRequest(dfr);
	}

	/**
	 * Needs decodePath and encoderHandle to be set. Each request built here adds one to the
	 * in-flight count, which its complete() later removes.
	 */
	protected CodecRequestDto createRequest(FilterFrameInfo ffi) {
		unflushedDataInCodec = true;
		requestsInPipeline.incrementAndGet();
		CodecRequestDto request = new CodecRequestDto();
		request.decodeContextHandle = decodePath.decoderHandle.getId();
		// The filter graph is optional here, as on the flush path.
		request.filterGraphHandle = decodePath.filterGraphHandle == null ? null : decodePath.filterGraphHandle.getId();
		request.encodeContextHandle = encoderHandle.getId();
		request.filterInfo = ffi;
		return request;
	}

	protected void sendDecodeFrameRequest(DecodeFrameRequest decodeFrameRequest) {
		codecAllocation.sendRequest(decodeFrameRequest);
	}

	/**
	 * Flush only if there could be frames in the relevant contexts.
	 * This is safe enough since getting called with onFlushComplete
	 * will call dataWritten even if no flush was actually required.
	 */
	public void flushCodecIfRequired(DataWrittenListener onFlushComplete) {
		synchronized (flushCallbacks) {
			// While a flush is in flight, a new caller's callback just joins the queue, and no
			// second flush is sent.
			if (flushing && onFlushComplete != null) {
				flushCallbacks.add(onFlushComplete);
			}else if (unflushedDataInCodec
				&& (onFlushComplete != null
					|| (decodePath.decoderHandle != null && decodePath.decoderHandle.shouldFlushBeforeRelease())
					|| (decodePath.filterGraphHandle != null && decodePath.filterGraphHandle.shouldFlushBeforeRelease())
					|| (encoderHandle != null && encoderHandle.shouldFlushBeforeRelease())
			))
			{
				if (onFlushComplete != null) {
					flushCallbacks.add(onFlushComplete);
				}
				CodecRequestDto request = new CodecRequestDto();
				request.decodeContextHandle = decodePath.decoderHandle.getId();
				request.filterGraphHandle = decodePath.filterGraphHandle == null ? null : decodePath.filterGraphHandle.getId();
				request.encodeContextHandle = encoderHandle.getId();
				request.packetDataLength = 0;
				requestsInPipeline.incrementAndGet();
				// A flush request has no packet data, no timestamp and no write callback. Its
				// completion fires every queued flush callback and ends the flushing state.
				DecodeFrameRequest dfr = new DecodeFrameRequest(request, null, 0, null) {
					@Override
					public void complete() {
						// super.complete() does the usual count-down, so finishing a flush can
						// trigger the last-frame notice.
						super.complete();
						synchronized (flushCallbacks) {
							flushing = false;
							flushCallbacks.forEach(callback -> callback.dataWritten());
							flushCallbacks.clear();
						}
					}
				};
				// encodeFrame is false for a flush.
				setupTranscodeCommand(dfr, false);
				codecAllocation.sendRequest(dfr);
				unflushedDataInCodec = false;
				// Set after sending, while still holding the flushCallbacks lock. The completion
				// handler also takes that lock, so it cannot clear this flag before it is set.
				flushing = true;
			}
			// If no flush is in flight, the callback runs at once. This is why passing a callback
			// is fine even when nothing was buffered.
			if (!flushing && onFlushComplete != null) {
				onFlushComplete.dataWritten();
			}
		}
	}

	//**************************************************************************
	// ResourceListener

	@Override
	public void codecResourceError(CodecWorkerResourceHandle resourceHandle, String purpose, String error) {
		listener.setError(500, "Error while " + purpose + ": " + error);
	}

	@Override
	public void codecResourceReady(CodecWorkerResourceHandle resourceHandle) {
		// Only encoder readiness is tracked; decoder and filter graph readiness are ignored.
		if (resourceHandle.isEncoder()) {
			encoderReady = true;
			if (encoderHandle != null) {
				listener.encoderReady(isAudio);
			}
		}
	}

	//**************************************************************************
	// inner class DecodeFrameRequest

	protected class DecodeFrameRequest extends CodecServerRequest {
		protected final double timestamp;
		private boolean gotFrame;
		private DataWrittenListener onDataWritten;
		/**
		 * If set, passed to beforeWriteProcessedFrame just before this request's first output
		 * frame is written.
		 */
		DataWrittenListener beforeWriteFrame;

		public DecodeFrameRequest(CodecRequestDto dto, ByteBuffer data, double timestamp, DataWrittenListener onDataWritten) {
			super(dto, data);
			this.timestamp = timestamp;
			this.onDataWritten = onDataWritten;
		}

		@Override
		public void handleFrame(ByteBuffer frame, int frameDisplaySeq, boolean videoSyncPoint) {
			if (logFrames) {
				LOG.info("RX frame %s %s", dto.correlator, frameDisplaySeq);
			}
			if (!disposed) {
				try {
					// One request may return several frames. The before-write hook and
					// onDataWritten go with the first frame only, and later frames pass null so
					// the write is reported once.
					if (beforeWriteFrame != null && !gotFrame) {
						listener.beforeWriteProcessedFrame(isAudio, beforeWriteFrame);
					}
					FrameFlags frameFlags = FrameFlags.forTranscoded(isAudio, videoSyncPoint);
					listener.handleProcessedFrame(frame, frameFlags, timestamp, frameDisplaySeq, gotFrame ? null : onDataWritten);
				}catch (Throwable t) {
					LOG.error(t, "Error calling handleProcessedFrame");
				}
				gotFrame = true;
			}
		}

		@Override
		public void logSend() {
			if (logFrames) {
				LOG.info("SEND %s %s %s", dto.correlator, dto.filterInfo == null ? "flush" : dto.filterInfo.frameDisplaySeq, CodecServerGson.GSON.toJson(dto));
			}
		}

		@Override
		public void complete() {
			if (logFrames) {
				LOG.info("COMPL %s %s", dto.correlator, dto.filterInfo == null ? "flush" : dto.filterInfo.frameDisplaySeq);
			}
			// The request produced no frame, so nothing will report the write; report it here
			// instead.
			if (!gotFrame && onDataWritten != null) {
				try {
					onDataWritten.dataWritten();
				}catch (Throwable t) {
					LOG.error(t, "Error calling dataWritten");
				}
			}
			// A count of zero means input has finished and this was the last request, so the
			// session is closed before the listener is told.
			if (!disposed && requestsInPipeline.decrementAndGet() == 0) {
				outputFinished();
				listener.handleLastDecodeFrameComplete(isAudio);
			}else {
				CodecSession ca = codecAllocation;
				if (ca != null) {
					// Otherwise the session's remaining dynamic cost is reset to 1, if it is still
					// open.
					ca.setRemainingDyanamicCost(1);
				}
			}
		}

		@Override
		public void failed(String error) {
			// Errors reported after dispose are ignored; before that, a failed frame is reported
			// as a 500 error.
			if (!disposed) {
				if (LOG.doTrace()) {
					LOG.trace("Frame error %s %s %s%s%s%s"
						, dto.correlator, dto.filterInfo == null ? "flush" : dto.filterInfo.frameDisplaySeq
						, dto.command
						, dto.decodeContextHandle == null ? "" : " decode=" + dto.decodeContextHandle
						, dto.filterGraphHandle == null ? "" : " graph=" + dto.filterGraphHandle
						, dto.encodeContextHandle == null ? "" : " encode=" + dto.encodeContextHandle
					);
				}
				listener.setError(500, "Error decoding frame @" + timestamp + ": " + error);
			}
		}
	}

}
