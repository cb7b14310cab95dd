/*
 * Pools grid worker controllers behind one base URI and hands them out in round-robin order.
 * Resource URIs are the base URI followed by the resource name, and they count as absolute unless
 * the base starts with a slash. The worker list is guarded by this object's monitor, and the local
 * handler flag also keeps the pool from being empty.
 */
package com.albenex.pss.manager.logic.grid;

import java.util.ArrayList;
import java.util.function.Function;

public class RequestHandlerPool implements RequestHandler {
	private String baseUri;
	private boolean hasLocalHandler;
	private ArrayList<GridWorkerController> workers = new ArrayList<>();
	private int nextWorker = 0;

	public RequestHandlerPool(String baseUri) {
		this.baseUri = baseUri;
	}

	public boolean isLocalOnly() {
		return workers.size() == 0;
	}

	@Override
	public String getResourceUri(String resourceName) {
		return baseUri + resourceName;
	}

	@Override
	public boolean areUrisAbsolute() {
		return isAbsoluteUri(baseUri);
	}

	public static boolean isAbsoluteUri(String uri) {
		return !uri.startsWith("/");
	}

	public synchronized void addWorker(GridWorkerController worker) {
		workers.add(worker);
	}

	public synchronized void removeWorker(GridWorkerController worker) {
		workers.remove(worker);
	}

	public synchronized void setHasLocalHandler(boolean hasLocalHandler) {
		this.hasLocalHandler = hasLocalHandler;
	}

	public synchronized boolean isEmpty() {
		return workers.size() == 0 && !hasLocalHandler;
	}

	public boolean matches(Function<String, Boolean> predicate) {
		return predicate.apply(baseUri);
	}

	/**
	 * Locks this, the same monitor as the synchronized add and remove methods.
	 */
	public GridWorkerController getNextWorker() {
		// Round-robin over the registered workers
		synchronized (this) {
			if (workers.size() == 0) {
				return null;
			}
			// The index advances before the read, so with three workers the first call returns
			// index 1; the modulo also brings the index back into range after a removal.
			nextWorker = (nextWorker + 1) % workers.size();
			return workers.get(nextWorker);
		}
	}
}
