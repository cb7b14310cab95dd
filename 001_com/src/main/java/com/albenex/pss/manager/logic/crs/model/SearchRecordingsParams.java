/*
 * Parameters for a recordings search, all held as strings: a window on call end time, switches for
 * radio, phone and not-ready recordings, and a third-party flag number and value to match.
 */
package com.albenex.pss.manager.logic.crs.model;

public class SearchRecordingsParams {
	// query params
	public String callEndedAfter;
	public String callEndedBefore;
	public String includeRadio;
	public String includePhone;
	public String includeNotReadyRecordings;
	public String withThirdPartyFlagNumber;
	public String withThirdPartyFlagValue;

	/**
	 * Arguments come in field order and are stored unchanged, so callers must pass them already
	 * formatted as the query expects.
	 */
	public SearchRecordingsParams(String callEndedAfter, String callEndedBefore, String includeRadio, String includePhone, String includeNotReadyRecordings, String withThirdPartyFlagNumber, String withThirdPartyFlagValue) {
		this.callEndedAfter = callEndedAfter;
		this.callEndedBefore = callEndedBefore;
		this.includeRadio = includeRadio;
		this.includePhone = includePhone;
		this.includeNotReadyRecordings = includeNotReadyRecordings;
		this.withThirdPartyFlagNumber = withThirdPartyFlagNumber;
		this.withThirdPartyFlagValue = withThirdPartyFlagValue;
	}

}
