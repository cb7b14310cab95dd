/*
 * Immutable-by-use holder for the outcome of an async operation, built only through its static
 * factories.
 */
package com.albenex.pss.manager.util;

public class AsyncResult<T> {

	private T result;
	private Throwable cause;
	/**
	 * Tells the two states apart even when both the result and the cause are null.
	 */
	private boolean succeeded;

	private AsyncResult(boolean succeeded, T result) {
		this.succeeded = succeeded;
		this.result = result;
	}

	/**
	 * The parameter type differs from the other constructor, so the factories cast null to pick
	 * the right one.
	 */
	private AsyncResult(boolean succeeded, Throwable cause) {
		this.succeeded = succeeded;
		this.cause = cause;
	}

	public static <T> AsyncResult<T> succeededResult() {
		return new AsyncResult<T>(true, (T) null);
	}

	public static <T> AsyncResult<T> succeededResult(T result) {
		return new AsyncResult<T>(true, result);
	}

	public static <T> AsyncResult<T> failedResult() {
		return new AsyncResult<T>(false, (Throwable) null);
	}

	public static <T> AsyncResult<T> failedResult(Throwable cause) {
		return new AsyncResult<T>(false, cause);
	}

	public T result() {
		return result;
	}

	public Throwable cause() {
		return cause;
	}

	public boolean succeeded() {
		return succeeded;
	}

	/**
	 * Always the opposite of succeeded.
	 */
	public boolean failed() {
		return !succeeded;
	}
}
