/*
 * Carries one flag number and its value, together with the phone and radio call ids it applies to.
 */
package com.albenex.pss.manager.logic.crs.model;

import java.util.List;

public class CRSThirdPartyFlagModel {

	public int flagNumber;
	public int flagValue;
	public List<String> phoneCallIds;
	public List<String> radioCallIds;

	/**
	 * Both id lists are stored as given, not copied.
	 */
	public CRSThirdPartyFlagModel(int flagNumber, int flagValue,  List<String> phoneCallIds, List<String> radioCallIds) {
		this.flagNumber = flagNumber;
		this.flagValue = flagValue;
		this.phoneCallIds = phoneCallIds;
		this.radioCallIds = radioCallIds;
		
	}
	
	
	
}
