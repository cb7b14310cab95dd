/*
 * Keeps the codec resources of one holder in three lists: shared resources in use, shared
 * resources with no handles, and exclusive resources kept for reuse. allocResource searches those
 * lists according to whether the request is shareable or reusable, and otherwise creates a
 * resource with the holder's next instance id. Resources move between the lists through callbacks
 * from CodecWorkerResource as handles detach and as resources are freed. Each idle list is cleared
 * by freeing all its entries once it exceeds its cap, and freeIdleContexts frees the idle entries
 * a predicate selects.
 */
package com.albenex.pss.mediaserver.codec;

import com.albenex.codecserver.CodecRequestDto;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class CodecWorkerResourcePool {

	/**
	 * Both are true, so sharing and reuse depend only on the request type checks.
	 */
	private static final boolean ENABLE_SHARING = true;
	private static final boolean ENABLE_REUSE = true;

	private static final Log LOG = Log.makeLog();

	private final CodecServerHolder worker;

	private final ArrayList<CodecWorkerResource> reusableResources = new ArrayList<>();
	private final ArrayList<CodecWorkerResource> idleSharedResources = new ArrayList<>();
	private final ArrayList<CodecWorkerResource> inUseSharedResources = new ArrayList<>();

	private final int maxIdleShared;
	private final int maxIdleReusable;

	CodecWorkerResourcePool(CodecServerHolder worker, int maxIdleShared, int maxIdleReusable) {
		this.worker = worker;
		this.maxIdleShared = maxIdleShared;
		this.maxIdleReusable = maxIdleReusable;
	}
	
	/**
	 * Three heading lines, each followed by its resources rendered as request JSON.
	 */
	public synchronized List<String> getStatusString() {
		ArrayList<String> result = new ArrayList<>();
		result.add("shared idle");
		for (CodecWorkerResource r : idleSharedResources) {
			result.add(r.toString());
		}
		result.add("shared in-use");
		for (CodecWorkerResource r : inUseSharedResources) {
			result.add(r.toString());
		}
		result.add("re-usable");
		for (CodecWorkerResource r : reusableResources) {
			result.add(r.toString());
		}
		return result;
	}
	
	/**
	 * Only idle entries are considered, never in-use shared ones. They are collected before
	 * removal so the lists are not changed while being streamed, then freed.
	 */
	public synchronized void freeIdleContexts(Predicate<CodecWorkerResource> predicate) {
		ArrayList<CodecWorkerResource> toKill = new ArrayList<>();
		idleSharedResources.stream().filter(predicate).forEach(toKill::add);
		reusableResources.stream().filter(predicate).forEach(toKill::add);
		idleSharedResources.removeAll(toKill);
		reusableResources.removeAll(toKill);
		for (CodecWorkerResource resource : toKill) {
			resource.free("Garbaging unused contexts");
		}
	}

	CodecWorkerResourceHandle allocResource(CodecRequestDto request, byte[] requestData, boolean requiresFresh,
			boolean requiresFlush, CodecWorkerResourceHandle decoderHandle, String purpose, CodecWorkerResourceListener listener) {
		// requiresFresh turns off reuse only; a shareable request is still shared.
		boolean isShareable = ENABLE_SHARING && CodecWorkerResource.isShareableRequest(request, requestData);
		boolean isReusable = ENABLE_REUSE && !requiresFresh && CodecWorkerResource.isReusableRequest(request);
		
		CodecWorkerResource decoderResource = decoderHandle == null ? null : decoderHandle.getResource();
		
		// An in-use match just gains another handle; an idle match is moved to the in-use list
		// first.
		if (isShareable) {
			// Shared resources
			for (CodecWorkerResource resource : inUseSharedResources) {
				if (resource.matches(request, requestData, decoderResource))
					return new CodecWorkerResourceHandle(resource, purpose, listener);
			}
			for (CodecWorkerResource resource : idleSharedResources) {
				if (resource.matches(request, requestData, decoderResource)) {
					idleSharedResources.remove(resource);
					inUseSharedResources.add(resource);
					if(LOG.doTrace())
						LOG.trace("SHARE %s", CodecServerGson.GSON.toJson(request));
					return new CodecWorkerResourceHandle(resource, purpose, listener);
				}
			}
			
			// Reached only when nothing matched; with the cap of 32, a 33rd idle shared entry
			// makes all 33 be freed before the new one is created.
			reapSharedResources();
			
		} else if (isReusable) {
			// Reusable non-shared resources
			for (CodecWorkerResource resource : reusableResources) {
				if (resource.matches(request, requestData, decoderResource)) {
					// Removing the entry and returning at once avoids iterating a list that has
					// just changed; the resource comes back through addReusable when its last
					// handle is released.
					reusableResources.remove(resource);
					if(LOG.doTrace())
						LOG.trace("REUSE %s", CodecServerGson.GSON.toJson(request));
					return new CodecWorkerResourceHandle(resource, purpose, listener);
				}
			}
			
			reapIdleResources();
			
		}

		// Create a new resource.
		if(LOG.doTrace())
			LOG.trace("CREATE %s", CodecServerGson.GSON.toJson(request));
		// The constructor already sends the setup request, so only a resource not yet freed is
		// added to the in-use list.
		CodecWorkerResource resource = new CodecWorkerResource(this, worker.createCodecInstanceId(), request, requestData, 
				requiresFlush, decoderResource, isShareable, isReusable);
		if (isShareable && resource.isValid()) {
			inUseSharedResources.add(resource);
		}
		return new CodecWorkerResourceHandle(resource, purpose, listener);
	}

	CodecServerHolder getCodecWorker() {
		return worker;
	}

	/**
	 * Called from free under the pool lock; removes the resource from whichever shared list holds
	 * it.
	 */
	void removeShared(CodecWorkerResource codecServerResource) {
		if(LOG.doTrace())
			LOG.trace("SFREE %s", CodecServerGson.GSON.toJson(codecServerResource.getRequest()));
		idleSharedResources.remove(codecServerResource);
		inUseSharedResources.remove(codecServerResource);
	}

	/**
	 * Called when the last handle of a shared resource is released.
	 */
	void sharedGoneIdle(CodecWorkerResource codecServerResource) {
		if(LOG.doTrace())
			LOG.trace("SIDLE %s", CodecServerGson.GSON.toJson(codecServerResource.getRequest()));
		inUseSharedResources.remove(codecServerResource);
		idleSharedResources.add(codecServerResource);
	}

	/**
	 * Reusable entries are kept without checking the cap, which is enforced on the next reusable
	 * allocation; other resources are freed at once.
	 */
	void addReusable(CodecWorkerResource codecServerResource) {
		if(codecServerResource.isReusable()) {
			if(LOG.doTrace())
				LOG.trace("RADD %s", CodecServerGson.GSON.toJson(codecServerResource.getRequest()));
			reusableResources.add(codecServerResource);
		} else {
			if(LOG.doTrace())
				LOG.trace("RFREE %s", CodecServerGson.GSON.toJson(codecServerResource.getRequest()));
			codecServerResource.free("Unused");
		}
	}
	
	/**
	 * All or nothing: with a cap of 32, reaching 33 entries frees all 33 and keeps none.
	 */
	void reapIdleResources() {
		if(reusableResources.size() > maxIdleReusable) {
			ArrayList<CodecWorkerResource> resourceToKill = new ArrayList<>(reusableResources);
			reusableResources.clear();
			for(CodecWorkerResource resource : resourceToKill) {
				resource.free("Garbaging unused contexts");
			}
		}
	}
	
	void reapSharedResources() {
		if(idleSharedResources.size() > maxIdleShared) {
			ArrayList<CodecWorkerResource> resourceToKill = new ArrayList<>(idleSharedResources);
			idleSharedResources.clear();
			for(CodecWorkerResource resource : resourceToKill) {
				resource.free("Garbaging unused shared contexts");
			}
		}
	}
}
