/*
 * Manifest picture with its file, location, health, logs and metadata. addStaticMetadata creates
 * the GenericMetadata on first use and then delegates to it.
 */
package com.albenex.pss.manager.logic.ccvault.manifest;

import java.util.List;

public class Picture {
	public String id;

	public TimeData timeData;

	public File file;

	public Location location;

	public String health;

	public GenericMetadata genericMetadata;

	public List<Log> logs;

	public void addStaticMetadata(String key, Object value) {
		if (genericMetadata == null) genericMetadata = new GenericMetadata();
		genericMetadata.addStaticMetadata(key, value);
	}
}
