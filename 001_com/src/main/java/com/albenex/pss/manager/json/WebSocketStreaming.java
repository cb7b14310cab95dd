package com.albenex.pss.manager.json;

/**
 * Holds two nullable flags, preRecord and record.
 */
public class WebSocketStreaming {
	
	@SuppressWarnings("unused") public Boolean preRecord;
	@SuppressWarnings("unused") public Boolean record;

	public WebSocketStreaming(Boolean preRecord, Boolean record) {
		this.preRecord = preRecord;
		this.record = record;
	}
	
	/**
	 * The no-arg form turns both flags on.
	 */
	public WebSocketStreaming() {
		preRecord = true;
		record = true;
	}
}
