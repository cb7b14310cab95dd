/*
 * Phone call with line, priority, category and conference data, whose media lives in its channels.
 */
package com.albenex.pss.manager.logic.crs.model;

import java.util.List;

public class PhoneCall extends Call {

	public String sourceLineId;
	public String callPriority;
	public Object callType;
	public String callCategoryId;
	public String callCategoryName;
	public boolean rebuiltHistoryAfterFailure;
	public boolean callRecovered;
	public List<String> conferenceIds;
	public List<Channel> channels;

	public PhoneCall() {
		super();

		this.type = Type.PhoneCall;
	}

	/**
	 * The call's own mediaUri is ignored here. The call has media only when some channel has a
	 * non-empty URI, and null channels give false.
	 */
	@Override
	public boolean hasMedia() {
		return channels != null && channels.stream().anyMatch(Channel::hasMedia);
	}

}
