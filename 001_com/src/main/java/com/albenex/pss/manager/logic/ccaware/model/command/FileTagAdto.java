/*
 * One tag on an uploaded file, with its submitter and timestamp.
 */
package com.albenex.pss.manager.logic.ccaware.model.command;

import java.util.Date;

public class FileTagAdto {
	public String uuid;
	public String tag;
	public String submittedBy;
	public Date timeStamp;
}
