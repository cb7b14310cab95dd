/*
 * Callbacks for requests arriving for one device: presence checks, plus stream offer, answer and
 * stop requests, each carrying request data that may be null.
 */
package com.albenex.pss.manager.logic.ccaware.device;

import com.albenex.pss.manager.logic.ccaware.model.command.StreamingRequestDataAdto;

public interface CCAwareDeviceProxyListener {
	void presenceRequest();
	void stream(StreamingRequestDataAdto requestData);
	void sdpAnswer(StreamingRequestDataAdto requestData);
	void stopStream(StreamingRequestDataAdto requestData);
}
