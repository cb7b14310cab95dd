/*
 * Holds the parameters of one upload request (element, start offset and request id) together with
 * the pipe controller that serves it.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.logic.grid.HandlerRequirement;

public class UploadInitiation {
	private final CorePipeController pipeController;
	private final String element;
	private final long startOffset;
	private final String requestId;

	public UploadInitiation(CorePipeController pipeController, String element, long startOffset, String requestId) {
		this.pipeController = pipeController;
		this.element = element;
		this.startOffset = startOffset;
		this.requestId = requestId;
	}
	
	public String getRequestId() {
		return requestId;
	}

	public String getElement() {
		return element;
	}
	
	public long getStartOffset() {
		return startOffset;
	}

	/**
	 * Picks an upload handler that offers a public URL, absolute or relative as the flag chooses,
	 * and asks it for the URI of this request id.
	 */
	public String getUploadUrl(boolean allowAbsoluteUploadUrl) {
		return pipeController.selectUploadHandler(allowAbsoluteUploadUrl ? HandlerRequirement.PUBLIC_URL : HandlerRequirement.PUBLIC_URL_RELATIVE).getResourceUri(requestId);
	}
}
