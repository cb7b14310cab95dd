/*
 * A process-wide Guava cache of still image metadata, keyed by the stream hash key; it holds up to
 * 2000 entries and drops each one after a day without access.
 */
package com.albenex.pss.mediaserver.video;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

public class StillImageMetadataCache {
	private static Cache<String, StillImageMetadata> cache = CacheBuilder.newBuilder()
			.maximumSize(2000).expireAfterAccess(1, TimeUnit.DAYS).build();

	public static StillImageMetadata get(
			String						key) {
		// Returns null when the key is absent or has expired.
		return cache.getIfPresent(key);
	}

	public static void put(
			String						key, 
			StillImageMetadata			meta) {
		cache.put(key, meta);
	}
}
