/*
 * Selects request handlers across pools keyed by upload base URI. Every pool sits in
 * fullPoolManager; relativePoolManager is the same object until a pool with an absolute upload URI
 * is created, and from then on is a separate list that receives only non-absolute pools. Requests
 * needing a public URL choose from the full set, other requests from the relative set, and grid
 * URL requests get an InternalRequestHandler that resolves through a worker. When the last
 * absolute-URI pool is removed the two managers become one object again.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class GridRequestManager implements RequestManager {

	private static final Log LOG = Log.makeLog();

	private HashMap<String, RequestHandlerPool> baseUriToPool = new HashMap<>();

	/**
	 * Each manager has its own round robin cursor, so splitting gives relative selection a fresh
	 * cursor at 0.
	 */
	private PoolManager fullPoolManager = new PoolManager();
	private PoolManager relativePoolManager = fullPoolManager;

	private String localHandlerUri;

	public GridRequestManager(String localHandlerUri) {
		this.localHandlerUri = localHandlerUri;
	}

	protected synchronized RequestHandlerPool selectHandlerPool(boolean allowAbsoluteUris) {
		PoolManager manager = allowAbsoluteUris ? fullPoolManager : relativePoolManager;
		return manager.selectPool();
	}

	@Override
	public RequestHandler selectHandler(HandlerRequirement hardRequirement) {

		// Grid URL requests get a new handler that chooses its pool only when getResourceUri is
		// called.
		if (hardRequirement == HandlerRequirement.GRID_URL) {
			return new InternalRequestHandler();
		} else {
			// Only PUBLIC_URL may be served by absolute-URI pools; every other requirement uses
			// the relative set.
			return selectHandlerPool(hardRequirement == HandlerRequirement.PUBLIC_URL);
		}
	}

	/**
	 * Shares fullPoolManager's cursor with public URL selection, so calls of either kind advance
	 * the same rotation.
	 */
	public synchronized GridWorkerController selectGridWorker() {
		RequestHandlerPool pool = fullPoolManager.selectPool();
		if (pool != null) {
			return pool.getNextWorker();
		} else {
			return null;
		}
	}

	/**
	 * Returns the pool so the caller can keep a reference to where the worker landed.
	 */
	public synchronized RequestHandlerPool addGridWorker(GridWorkerController worker, String baseUploadUri) {
		LOG.info("addGridWorker");
		RequestHandlerPool pool = getOrCreatePool(baseUploadUri);
		pool.addWorker(worker);
		return pool;
	}

	public synchronized void removeGridWorker(GridWorkerController worker, String baseUploadUri) {
		LOG.info("removeGridWorker");
		RequestHandlerPool pool = baseUriToPool.get(baseUploadUri);
		if (pool != null) {
			pool.removeWorker(worker);
			removePoolIfEmpty(baseUploadUri, pool);
		}
	}

	public synchronized void setHasLocalHandler(boolean hasLocalHandler) {
		LOG.info("setHasLocalHandler(%s)", hasLocalHandler);
		// Enabling creates the pool if needed; disabling only looks it up, so no pool is created
		// just to be cleared.
		RequestHandlerPool pool = hasLocalHandler ? getOrCreatePool(localHandlerUri)
				: baseUriToPool.get(localHandlerUri);
		if (pool != null) {
			pool.setHasLocalHandler(hasLocalHandler);
			// Runs in both cases; after disabling, a pool with no workers is dropped.
			removePoolIfEmpty(localHandlerUri, pool);
		}
	}

	private RequestHandlerPool getOrCreatePool(String uploadUri) {
		RequestHandlerPool pool = baseUriToPool.get(uploadUri);
		if (pool == null) {
			pool = new RequestHandlerPool(uploadUri);
			baseUriToPool.put(uploadUri, pool);

			final boolean isAbsoluteUri = RequestHandlerPool.isAbsoluteUri(uploadUri);
			if (isAbsoluteUri) {
				if (fullPoolManager == relativePoolManager) {
					relativePoolManager = new PoolManager();
					// The copy is made before the new pool is added at the end, so the
					// absolute-URI pool is left out of the relative list.
					relativePoolManager.serverPools.addAll(fullPoolManager.serverPools);
				}
			} else if (fullPoolManager != relativePoolManager) {
				relativePoolManager.serverPools.add(pool);
			}

			fullPoolManager.serverPools.add(pool);
		}
		return pool;
	}

	private void removePoolIfEmpty(String uploadUri, RequestHandlerPool pool) {
		if (pool.isEmpty()) {
			baseUriToPool.remove(uploadUri);

			fullPoolManager.serverPools.remove(pool);
			if (fullPoolManager != relativePoolManager) {
				// With no absolute-URI pool left, relative selection goes back to sharing
				// fullPoolManager and its cursor, discarding the split copy.
				if (fullPoolManager.hasAnyAbsoluteUris() == false) {
					relativePoolManager = fullPoolManager;
				} else {
					relativePoolManager.serverPools.remove(pool);
				}
			}
		}
	}

	private class PoolManager {
		final ArrayList<RequestHandlerPool> serverPools = new ArrayList<>();
		private int nextIndex;

		RequestHandlerPool selectPool() {
			RequestHandlerPool selectedPool;

			// this switch ensures no division by zero errors
			switch (serverPools.size()) {
			case 0:
				return null;
			case 1:
				selectedPool = serverPools.get(0);
				break;
			default:
				// round robin selection of handler pool
				nextIndex = (nextIndex + 1) % serverPools.size();
				selectedPool = serverPools.get(nextIndex);

				// if the pool is only local, select a different handler pool for
				// this request
				if (selectedPool.isLocalOnly()) {
					// Example with three pools and nextIndex 2: the cursor moves to 0; if pool 0
					// is local-only it moves to 1, and pool 1 is returned without a further check.
					nextIndex = (nextIndex + 1) % serverPools.size();
					selectedPool = serverPools.get(nextIndex);
				}
			}

			return selectedPool;
		}

		boolean hasAnyAbsoluteUris() {
			for (RequestHandlerPool pool : serverPools) {
				if (pool.areUrisAbsolute()) {
					return true;
				}
			}
			return false;
		}
	}

	public class InternalRequestHandler implements RequestHandler {

		@Override
		public String getResourceUri(String resourceName) {
			// Request worker from which it selects grid web uri if needs be
			RequestHandlerPool pool = selectHandlerPool(true);
			if (pool == null) {
				return null;
			}

			GridWorkerController worker = pool.getNextWorker();
			if (worker != null) {
				String workerGridWebUri = worker.getGridWebUri();
				// The result is the worker's grid web URI, then localHandlerUri, then the resource
				// name, joined with no separator added.
				return workerGridWebUri + localHandlerUri + resourceName;
			} else {
				// With no worker in the pool, the pool builds the URI itself.
				return pool.getResourceUri(resourceName);
			}
		}

		@Override
		public boolean areUrisAbsolute() {
			return true;
		}
	}

}
