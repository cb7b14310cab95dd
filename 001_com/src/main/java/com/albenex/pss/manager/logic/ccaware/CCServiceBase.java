/*
 * Holds the Gson configured for CC Aware payloads and a debug flag, false by default, for service
 * implementations.
 */
package com.albenex.pss.manager.logic.ccaware;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.google.gson.Gson;

public class CCServiceBase {
	
	protected final Gson gson = MetadataGsonBuilder.getCCAwareGson();
	protected final boolean DEBUG;
	
	public CCServiceBase(boolean debug) {
		this.DEBUG = debug;
	}
	
	public CCServiceBase() {
		this(false);
	}
}
