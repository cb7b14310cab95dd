package com.albenex.pss.manager.logic.grid;

/**
 * Picks the handler that satisfies a request's requirements.
 */
public interface RequestManager {

	/**
	 * Select and return the appropriate {@link RequestHandler} by matching its
	 * agents to the requested capabilities.
	 */
	RequestHandler selectHandler(HandlerRequirement requirement);

}
