/*
 * Holds key-value static metadata and a list of streaming metadata. Each collection is created by
 * its add method on first use, so an unused one stays null.
 */
package com.albenex.pss.manager.logic.ccvault.manifest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenericMetadata {
	public Map<String, Object> staticMetadata;

	public List<StreamingMetadata> streamingMetadata;

	public void addStreamingMetadata(StreamingMetadata streamingMetadata) {
		if (this.streamingMetadata == null) this.streamingMetadata = new ArrayList<>();
		this.streamingMetadata.add(streamingMetadata);
	}

	/**
	 * Backed by a HashMap, so a repeated key replaces the earlier value and key order is not kept.
	 */
	public void addStaticMetadata(String key, Object value) {
		if (staticMetadata == null) staticMetadata = new HashMap<>();
		staticMetadata.put(key, value);
	}

}
