/*
 * Response subtype that adds where an error came from and its message.
 */
package com.albenex.pss.manager.logic.ccaware.model.command;

public class StreamCommandErrorAdto extends StreamCommandResponseAdto {
	public String source;
	public String message;
}
