/*
 * Manifest item holding groups, system logs and key-value tags in package-private lists. Its add
 * methods create each list on first use, so a list stays null when nothing was added to it.
 */
package com.albenex.pss.manager.logic.ccvault.manifest;

import com.albenex.pss.manager.logic.ccvault.KeyValue;

import java.util.ArrayList;
import java.util.List;

public class Incident extends Item {
	List<Group> groups;
	List<SystemLog> systemLogs;
	List<KeyValue> tags;

	public void addGroup(Group group) {
		if (groups == null) groups = new ArrayList<>();
		groups.add(group);
	}

	public void addSystemLog(SystemLog systemLog) {
		if (systemLogs == null) systemLogs = new ArrayList<>();

		systemLogs.add(systemLog);
	}

	public void addTag(KeyValue tag) {
		if (tags == null) tags = new ArrayList<>();
		tags.add(tag);
	}
}
