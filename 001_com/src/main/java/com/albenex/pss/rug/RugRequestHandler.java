/*
 * Per-request handler contract; handle may throw any Throwable, which the dispatcher catches.
 */
package com.albenex.pss.rug;

public interface RugRequestHandler {
	public enum RequestType { GET, POST, PUT };
	public void handle(RugHandleContext context) throws Throwable;
}
