package com.albenex.pss.manager.hibernate;

/**
 * Receives the results of a query one at a time, so that large result sets need not be held in
 * memory.
 */
@FunctionalInterface
public interface QueryResultProcessor<T> {

	/**
	 * Called once for each result.
	 */
	void process(T result);
}
