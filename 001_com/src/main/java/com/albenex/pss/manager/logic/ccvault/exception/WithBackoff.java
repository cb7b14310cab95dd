package com.albenex.pss.manager.logic.ccvault.exception;

/**
 * A class which can provide a default backoff
 */
public interface WithBackoff {
	/** @return The backoff the caller should wait before re-trying the request that caused the exception */
	public long defaultBackoff();
}
