package com.albenex.pss.manager.model;

import com.albenex.pss.manager.logic.download.DownloadRequestRegistry;
import com.albenex.pss.manager.model.download.StreamingDownloadPipeContext;
import com.albenex.pss.util.Log;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * The core's registry of download requests: each request id that a device was given to upload a
 * file with names the pipe that receives it. An upload that reaches the core is written by a local
 * pipe, or passed on to the grid worker that has taken the pipe.
 */
public class CoreDownloadRequestRegistry extends DownloadRequestRegistry {

	private static final Log LOG = Log.makeLog();

	/**
	 * Requests are registered, removed and looked up without a lock, so the map has to be
	 * concurrent.
	 */
	private final Map<String, CorePipeController> pipesByRequestId = new ConcurrentHashMap<>();

	public CoreDownloadRequestRegistry(Logic logic) {
		super(logic);
	}

	public void registerRequest(String requestId, CorePipeController pipe) {
		// Registering an id again replaces the pipe it had.
		pipesByRequestId.put(requestId, pipe);
	}

	public void removeRequest(String requestId) {
		pipesByRequestId.remove(requestId);
	}

	/**
	 * Hands the pipe registered for the request, or null, to the callback (for a worker that asks
	 * where an upload it received should go).
	 */
	public void retrieveTaskAndRegisterPipe(String requestId, Consumer<CorePipeController> callback) {
		callback.accept(pipesByRequestId.get(requestId));
	}

	@Override
	public void retrieveStreamingDownloadContext(String requestId, boolean isRedirect,
			Consumer<StreamingDownloadPipeContext> callback) {
		CorePipeController pipe = pipesByRequestId.get(requestId);
		StreamingDownloadPipeContext context = null;
		if (pipe != null) {
			try {
				context = pipe.getLocalDownloadPipeContext(requestId, true);
				if (context == null) {
					// A worker receives this download: pass the upload on, but only once
					RemoteDownloadPipeContext remote = pipe.getOrCreateRemoteContext(null, 0);
					if (remote == null) {
						remote = pipe.getRemoteContext();
					}
					// A request that was already redirected gets a null context rather than a
					// second forward, so one upload is passed on only once.
					if (remote != null && !isRedirect) {
						context = createForwardingContext(remote.getGridWorkerWebUploadUrl());
					} else if (remote != null) {
						LOG.warn("request %s has already been redirected once", requestId);
					}
				}
			} catch (IOException e) {
				// An I/O failure leaves the context null; the callback is still called.
				LOG.error(e, "failed to create download pipe context " + requestId);
			}
		}
		// Always called, with null when no pipe is registered or no context could be made.
		callback.accept(context);
	}
}
