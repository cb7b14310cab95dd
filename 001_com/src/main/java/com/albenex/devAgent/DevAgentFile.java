/*
 * Describes a device file. Name, length and flags are fixed at construction, while the recording
 * metadata fields are optional and stay null unless set.
 */
package com.albenex.devAgent;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public class DevAgentFile {
	public final String name;
	public final long length;
	public final int flags;
	
	public Date startTime;
	public UUID recordingUuid;
	public Integer recordingFileIndex;
	public String operator;
	public Double duration;

	public Boolean containsBookmarks;
	/**
	 * Typed with a wildcard so that a list of any DevAgentFile subclass can be nested.
	 */
	public List<? extends DevAgentFile> elements;
	

	public DevAgentFile(String name, long length, int flags) {
		this.name = name;
		this.length = length;
		this.flags = flags;
	}
}
