package com.albenex.pss.manager.logic.ccvault.manifest;

import java.util.ArrayList;
import java.util.List;

/**
 * A manifest video entry. The location list is created on its first add.
 */
public class VideoFile {
	public String id;

	public File file;

	/**
	 * Null until the first addLocation; readers must allow for null, not only empty.
	 */
	public List<Location> locations;

	public void addLocation(Location location) {
		if (locations == null) locations = new ArrayList<>();
		locations.add(location);
	}
}
