/*
 * Serves DASH segment streams by file name, reading from the video or audio FileStoreDir and
 * caching the streams. Failures never propagate: a missing directory, a read error or a cache
 * error each yields a BrokenMediaServerStream carrying a message. close does nothing, so cached
 * entries simply expire.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.manager.logic.filestore.FileStoreDir;
import com.albenex.pss.mediaserver.stream.BrokenMediaServerStream;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.video.dash.DashSegmentStreamProvider;
import com.albenex.pss.util.Log;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Loads segments from the FileStoreDir into a cache for serving.
 */
public class DashFileStoreSegmentProvider implements DashSegmentStreamProvider {
	private static final Log LOG = Log.makeLog();
	/**
	 * At most 10 entries are kept, each dropped 10 seconds after its last access.
	 */
	private final Cache<String, MediaServerStream> cache = CacheBuilder.newBuilder()
			.maximumSize(10)
			.expireAfterAccess(10, TimeUnit.SECONDS)
			.build();

	private final FileStoreDir videoDir;
	private final FileStoreDir audioDir;

	public DashFileStoreSegmentProvider(FileStoreDir videoDir, FileStoreDir audioDir) {
		this.videoDir = videoDir;
		this.audioDir = audioDir;
	}

	@Override
	public MediaServerStream getSegmentStream(String filename, boolean isVideo) {
		try {
			// The key is the file name only, so video and audio segments with the same name share
			// one entry. A broken stream returned by the loader is cached like a good one.
			return cache.get(filename, () -> {
				try {
					// isVideo picks the directory only on a cache miss.
					FileStoreDir dir = isVideo ? videoDir : audioDir;
					if(dir != null) {
						return dir.file(filename).readMedia();
					} else {
						LOG.error("No directory for segment");
						return new BrokenMediaServerStream(Runnable::run, "Segment directory unspecified");
					}
				} catch(Throwable t) {
					LOG.error(t, "Failed to fetch segment: %s", filename);
					return new BrokenMediaServerStream(Runnable::run, "Read error: " + t.getMessage());
				}
			});
		} catch (ExecutionException e) {
			LOG.error(e, "Failed to cache segment: %s", filename);
			return new BrokenMediaServerStream(Runnable::run, "Cache error: " + e.getMessage());
		}
	}

	@Override
	public void close() throws IOException {

	}
}
