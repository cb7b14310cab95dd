package com.albenex.pss.manager.logic.device;

import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;

import jakarta.servlet.ServletInputStream;

import java.util.HashMap;

import org.eclipse.jetty.server.JettyServletUtil;

/** When an external agent device wants to control the connection of an upload
 * of a file it needs, the system can post the upload stream to this class and
 * find an associating upload request. */
public class ExternalAgentDownloadStreamManager {

	private static final Log LOG = Log.makeLog();

	private final String baseUploadUri;
	private final HashMap<String, FileReadRequest> streamsById = new HashMap<>();

	public ExternalAgentDownloadStreamManager(String baseUploadUri) {
		this.baseUploadUri = baseUploadUri;
	}

	public synchronized void register(String downloadId, FileReadRequest stream) {
		streamsById.put(downloadId, stream);
	}

	public String getUrl(String downloadId) {
		return (baseUploadUri + downloadId);
	}

	public synchronized void unregister(String downloadId, FileReadRequest stream) {
		streamsById.remove(downloadId);
	}

	/**
	 * Lookup happens under the lock, but the handoff runs outside it so a slow reader cannot block
	 * registration.
	 */
	public void handleUpload(String id, ServletInputStream stream, Runnable finishedCallback) {
		StreamManagerFileReadRequest readRequest;
		synchronized (this) {
			readRequest = (StreamManagerFileReadRequest) streamsById.get(id);
		}

		// An unclaimed upload is finished and its connection dropped, so the sender does not hang.
		if (readRequest == null || !readRequest.handleUpload(stream, finishedCallback)) {
			try {
				if (finishedCallback != null) {
					finishedCallback.run();
				}
			} catch (Throwable t) {
				LOG.error(t, "Error calling upload handler finishedCallback");
			}
			JettyServletUtil.nukeConnectionAssociatedWithServletRequestInputStream(stream);
			IoUtil.close(stream);
		}
	}

}
