/*
 * Radio call with gateway, radio id, group and direction flags; the constructor marks its type as
 * RadioCall.
 */
package com.albenex.pss.manager.logic.crs.model;

public class RadioCall extends Call {

	public String gateway;
	public long radioId;
	private String enderName;
	public Boolean isPrivate;
	public Boolean  isInbound;
	public Boolean isEmergency;
	public Boolean isBroadcast;
	public String selectedGroups;
	public String radioResource;

	public RadioCall() {
		super();

		type = Type.RadioCall;
	}

}
