/*
 * One log record: the user, the action, when it happened and free-text details.
 */
package com.albenex.pss.manager.logic.ccvault.manifest;

public class Log {
	public String user;
	public String action;
	public TimeData timeData;
	public String details;
}
