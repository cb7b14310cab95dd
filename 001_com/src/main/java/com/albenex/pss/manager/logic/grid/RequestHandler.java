package com.albenex.pss.manager.logic.grid;

/**
 * Source of resource URIs for the core or a grid worker.
 */
public interface RequestHandler {
	/**
	 * Get the URI to this resource for use by other components. For grid workers
	 * this will typically be the public HTTP(S) address. For the core it may just
	 * be the relative URI for the resource.
	 */
	String getResourceUri(String resourceName);

	/** Return true if the URIs supplied by this object are absolute URIs */
	boolean areUrisAbsolute();
}
