package com.albenex.pss.manager.logic.ccvault.manifest;

/**
 * One timed metadata value of a streamed item.
 */
public class StreamingMetadata {
	public String key;

	/**
	 * Typed as Object, so any value type is accepted; readers must check it.
	 */
	public Object value;

	public TimeData timeData;
}
