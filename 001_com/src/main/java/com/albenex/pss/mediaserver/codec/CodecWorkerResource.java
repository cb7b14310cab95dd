/*
 * Represents one codec context (decoder, encoder or filter) in the codec server, known by a
 * numeric handle, plus the client handles attached to it. The constructor sends a high-priority
 * setup request at once; its completion marks the resource ready and notifies handles, and its
 * failure frees the resource. Handles attach through addHandle and detach through removeHandle;
 * when the last one leaves, a shareable resource goes to the pool's idle shared list and any other
 * is offered to the pool to keep or free. free sends a delete request and reports an error to
 * every remaining handle. Both notifications run outside the pool lock over a copy of the handle
 * list.
 */
package com.albenex.pss.mediaserver.codec;

import com.albenex.codecserver.CodecRequestDto;
import com.albenex.codecserver.CodecServerCodec;
import com.albenex.codecserver.CodecServerCommand;
import com.albenex.codecserver.CodecServerRequest;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class CodecWorkerResource {

	private static final Log LOG = Log.makeLog();

	private final CodecServerHolder worker;
	private final CodecWorkerResourcePool pool;
	private final int handle;
	private final CodecRequestDto request;
	private final byte[] requestData;
	private final CodecWorkerResource decoderResource;
	private final ArrayList<CodecWorkerResourceHandle> handles = new ArrayList<>();
	private final boolean shareable;
	private final boolean reusable;
	private final boolean requiresFlush;
	/**
	 * Filled from the frame that the setup request returns; handed out as a slice, so callers get
	 * their own position and limit over the same bytes.
	 */
	private ByteBuffer encoderExtraData;
	private boolean ready;
	private boolean freed;
	private String error;

	CodecWorkerResource(CodecWorkerResourcePool pool, int handle, CodecRequestDto request, byte[] requestData,
			boolean requiresFlush, CodecWorkerResource decoderResource, boolean shareable, boolean reusable) {
		this.worker = pool.getCodecWorker();
		this.pool = pool;
		this.handle = handle;
		this.request = request;
		this.requestData = requestData;
		this.decoderResource = decoderResource;
		this.shareable = shareable;
		this.reusable = reusable;
		this.requiresFlush = requiresFlush;

		// The caller's request object is changed in place to carry this handle and the decoder's
		// handle, and it is the object later compared in matches.
		request.handle = handle;
		if (decoderResource != null)
			request.decodeContextHandle = decoderResource.handle;
		worker.sendRequest(new SetupContextRequest(request, requestData), true);
	}

	CodecRequestDto getRequest() {
		return request;
	}
	
	public boolean isEncoder() {
		return request.command == CodecServerCommand.CREATE_ENCODER_CONTEXT;
	}
	
	public boolean isDecoder() {
		return request.command == CodecServerCommand.CREATE_DECODER_CONTEXT;
	}
	
	public boolean isFilter() {
		return !isEncoder() && !isDecoder();
	}

	/**
	 * A match needs the same command; the same request instance always matches. Audio filters
	 * compare filter graph values; video filters also need decoder resources that are both absent
	 * or that match each other recursively. Decoders compare codec values and the raw request
	 * bytes, where two null arrays count as equal; encoders compare codec values only.
	 */
	boolean matches(CodecRequestDto request, byte[] requestData, CodecWorkerResource decoderResource) {
		if (request.command != this.request.command)
			return false;
		if (request == this.request) // same instance
			return true;
		switch (request.command) {
		case CREATE_AUDIO_FILTER_CONTEXT:
			return ObjectUtil.areEqual(request.filterGraphValues, this.request.filterGraphValues);
		case CREATE_VIDEO_FILTER_CONTEXT:
			return ObjectUtil.areEqual(request.filterGraphValues, this.request.filterGraphValues) && (
					(decoderResource == null && this.decoderResource == null)
					|| (decoderResource != null && this.decoderResource != null
								&& decoderResource.matches(this.decoderResource.request, this.decoderResource.requestData,
										this.decoderResource.decoderResource))
					); 
		case CREATE_DECODER_CONTEXT:
			return ObjectUtil.areEqual(request.codecContextValues, this.request.codecContextValues)
					&& Arrays.equals(requestData, this.requestData);
		case CREATE_ENCODER_CONTEXT:
			return ObjectUtil.areEqual(request.codecContextValues, this.request.codecContextValues);
		default:
			return false;
		}
	}

	/**
	 * True only for an exclusive, still-live resource that was created with requiresFlush.
	 */
	boolean shouldFlushBeforeRelease() {
		return !freed && !shareable && requiresFlush;
	}

	boolean isReusable() {
		return reusable;
	}

	boolean isValid() {
		return !freed;
	}

	/**
	 * True while the resource is live and at least one handle is attached.
	 */
	boolean isUse() {
		return !freed && handles.size() > 0;
	}

	int getHandleId() {
		return handle;
	}

	ByteBuffer getEncoderExtraData() {
		return encoderExtraData == null ? null : encoderExtraData.slice();
	}

	CodecServerHolder getWorker() {
		return worker;
	}

	/**
	 * A handle attached after free gets the stored error at once, and one attached after ready
	 * gets ready at once, so late handles are not left waiting.
	 */
	void addHandle(CodecWorkerResourceHandle handle) {
		if (freed)
			handle.fireError(error);
		else {
			handles.add(handle);
			if (ready)
				handle.fireReady();
		}
	}

	/**
	 * Ignored after free, which already cleared the list. An exclusive resource goes to
	 * addReusable, which either keeps it or frees it.
	 */
	void removeHandle(CodecWorkerResourceHandle handle) {
		if (!freed) {
			handles.remove(handle);
			if (handles.size() == 0) {
				if (shareable) {
					pool.sharedGoneIdle(this);
				} else {
					pool.addReusable(this);
				}
			}
		}
	}

	/**
	 * The flag is set and the list copied under the pool lock; listeners run outside it.
	 */
	void ready() {
		ArrayList<CodecWorkerResourceHandle> handles;
		synchronized (pool) {
			ready = true;
			handles = new ArrayList<>(this.handles);
		}
		for (CodecWorkerResourceHandle handle : handles) {
			handle.fireReady();
		}
	}

	/**
	 * The freed check under the lock makes free run once; the first reason becomes the error
	 * "Codec closed: <reason>".
	 */
	void free(String reason) {
		ArrayList<CodecWorkerResourceHandle> handles;
		synchronized (pool) {
			if (freed)
				return;
			freed = true;
			error = "Codec closed: " + reason;
			if (shareable) {
				pool.removeShared(this);
			}
			CodecRequestDto dto = new CodecRequestDto();
			dto.command = CodecServerCommand.DELETE_CONTEXT;
			dto.handle = handle;
			worker.sendRequest(new DestroyContextRequest(dto), false);
			handles = new ArrayList<>(this.handles);
			this.handles.clear();
		}
		for (CodecWorkerResourceHandle handle : handles) {
			handle.fireError(error);
		}
	}

	@Override
	public String toString() {
		return CodecServerGson.GSON.toJson(request);
	}

	/**
	 * Video filters are shared; encoders only for MJPEG; audio filters, decoders and other
	 * commands never.
	 */
	static boolean isShareableRequest(CodecRequestDto request, byte[] requestData) {
		switch (request.command) {
		case CREATE_AUDIO_FILTER_CONTEXT:
		case CREATE_DECODER_CONTEXT:
			return false;
		case CREATE_VIDEO_FILTER_CONTEXT:
			return true;
		case CREATE_ENCODER_CONTEXT:
			return request.codecContextValues != null && request.codecContextValues.codecId == CodecServerCodec.MJPEG;
		default:
			return false;
		}
	}

	/**
	 * Decoders and encoders read codecContextValues without a null check. Decoders are reusable
	 * unless PNG, encoders only for MJPEG.
	 */
	static boolean isReusableRequest(CodecRequestDto request) {
		switch (request.command) {
		case CREATE_AUDIO_FILTER_CONTEXT:
			return false;
		case CREATE_VIDEO_FILTER_CONTEXT:
			return true;
		case CREATE_DECODER_CONTEXT:
			return request.codecContextValues.codecId != CodecServerCodec.PNG;
		case CREATE_ENCODER_CONTEXT:
			return request.codecContextValues.codecId == CodecServerCodec.MJPEG;
		default:
			return false;
		}
	}

	private class SetupContextRequest extends CodecServerRequest {
		public SetupContextRequest(CodecRequestDto dto, byte[] data) {
			// Null data gives a null buffer.
			super(dto, data == null ? null : ByteBuffer.wrap(data));
		}

		@Override
		public void failed(String error) {
			CodecWorkerResource.LOG.info("FAILED %s: %s", CodecServerGson.GSON.toJson(dto), error);
			free(error);
		}

		@Override
		public void complete() {
			// Does nothing if the resource already failed or was freed.
			if (error == null && !freed) {
				ready();
			}
		}

		@Override
		public void handleFrame(ByteBuffer frameData, int frameDisplaySeq, boolean videoSyncPoint) {
			// Each frame from the setup reply replaces the stored encoder extra data, so the last
			// one wins.
			encoderExtraData = frameData;
		}

		@Override
		public void logSend() {
			if (CodecWorkerResource.LOG.doTrace())
				CodecWorkerResource.LOG.trace("NEW %s%s %s", CodecServerGson.GSON.toJson(dto),
						requestData == null ? "" : (" [+" + requestData.length + "]"),
						shareable ? "shared" : "exclusive");
		}
	}

	/**
	 * The delete request is not waited on; a failure is only logged.
	 */
	private class DestroyContextRequest extends CodecServerRequest {
		public DestroyContextRequest(CodecRequestDto dto) {
			super(dto);
		}

		@Override
		public void failed(String error) {
			CodecWorkerResource.LOG.info("Error destroying codec %s: %s", handle, error);
		}

		@Override
		public void logSend() {
			CodecWorkerResource.LOG.trace("DESTROY %d", handle);
		}

		@Override
		public void handleFrame(ByteBuffer frameData, int frameDisplaySeq, boolean videoSyncPoint) {
			// Not expected
		}

		@Override
		public void complete() {
			// Not used.
		}
	}
}
