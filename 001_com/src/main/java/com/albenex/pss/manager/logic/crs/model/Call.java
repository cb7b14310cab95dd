/*
 * Fields shared by phone and radio calls (identity, timing, parties and extra info), on top of the
 * media fields inherited through Channel.
 */
package com.albenex.pss.manager.logic.crs.model;

import java.util.List;

public abstract class Call extends Channel {

	/**
	 * Each subclass constructor sets this to its own kind.
	 */
	public Type type;
	public String callId;
	public String startTime;
	public String endTime;
	public int ringingDurationInMs;
	public int callDurationInMs;
	public String callerName;
	public String callerNumber;
	public String answererName;
	public String answererNumber;
	public List<AdditionalInfo> additionalInfo;

}
