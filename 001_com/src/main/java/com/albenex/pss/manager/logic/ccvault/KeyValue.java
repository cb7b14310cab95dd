package com.albenex.pss.manager.logic.ccvault;

/**
 * A named value, such as an HTTP header of an upload chunk, a form field or a manifest tag.
 */
public class KeyValue {
	/**
	 * Public, mutable fields; either may be null until set.
	 */
	public String key;
	public String value;
}
