/*
 * Receives lists of image names and recording directories to offload.
 */
package com.albenex.devAgent;

import java.util.List;

public interface DevAgentAttachmentListener {
	void setAttachment(List<String> imagesToOffload, List<String> recordingDirectoriesToOffload);
}
