/*
 * Describes the operator assigned to a device, with a readable form for logs.
 */
package com.albenex.devAgent;

public class DevAgentOperatorInfo {
	public boolean assigned;
	public String userName;
	public String displayName;
	public Boolean autoReassignEnabled;
	
	@Override
	public String toString() {
		// Gives "unassigned", or else the user name, appending the display name in parentheses
		// only when it is non-empty and differs, e.g. "u1 (Display)".
		if (!assigned)
			return "unassigned";
		else if (displayName == null || displayName.isEmpty() || displayName.equals(userName))
			return userName;
		else
			return userName + " (" + displayName + ")";
	}
}
