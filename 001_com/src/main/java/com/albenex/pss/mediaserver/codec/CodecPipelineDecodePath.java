package com.albenex.pss.mediaserver.codec;

/**
 * A decoder handle together with the filter graph handle that follows it.
 */
public class CodecPipelineDecodePath {

	/**
	 * This handle is read without a null check when requests are built, so a path used for sending
	 * must always have a decoder.
	 */
	CodecWorkerResourceHandle decoderHandle;
	/** May be null. */
	CodecWorkerResourceHandle filterGraphHandle;

	public CodecPipelineDecodePath(CodecWorkerResourceHandle decoderHandle, CodecWorkerResourceHandle filterGraphHandle) {
		this.decoderHandle = decoderHandle;
		this.filterGraphHandle = filterGraphHandle;
	}

}
