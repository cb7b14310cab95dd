/*
 * Per-request stream data: camera and microphones, SDP text, quality flags, upload details and
 * stream descriptions. The replicator reads cameraId, micIds and sdp from it.
 */
package com.albenex.pss.manager.logic.ccaware.model.command;

import java.util.List;

public class StreamingRequestDataAdto {
	public String cameraId;
	public boolean videoStreamingEnabled;
	public boolean videoHighQuality;
	public List<String> micIds; 
	public String sdp;
	public String blobName;
	public String clientSessionId;
	public UploadToEvidenceRequestAdto uploadData;
	
	public List<StreamInfoAdto> streamInfo;
}
