/*
 * One extra timed entry on a call, with text, talker and contact.
 */
package com.albenex.pss.manager.logic.crs.model;

public class AdditionalInfo {

	public Long timeStamp;
	public String text;
	public String startTime;
	public String endTime;
	public String talker;
	public String contact;

}
