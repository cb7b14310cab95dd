/*
 * Plain copy of one Windows group, its SID string and name, as filled by sanitiseWindowsGroups.
 */
package com.albenex.pss.authprocess;

public class AuthWindowsAccount {
	public String sid;
	public String name;
}
