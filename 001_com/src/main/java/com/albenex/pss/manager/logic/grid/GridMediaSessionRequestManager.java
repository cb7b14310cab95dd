/*
 * Routes media session requests across pools of media servers, one pool per base media URI. Grid
 * workers and the local handler register through methods that create a pool on first use, and
 * removals drop a pool from both the map and the list once it reports itself empty. selectHandler
 * walks the list round robin, with separate cursors for playback and thumbnail requests. Every
 * public method is synchronized on the instance, so the map and list change together.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.mediaserver.MediaSessionRequestHandler;
import com.albenex.pss.mediaserver.MediaSessionRequestManager;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class GridMediaSessionRequestManager implements MediaSessionRequestManager {

	/**
	 * Static but reassigned by each constructor; it is the key of the pool that the local handler
	 * joins.
	 */
	public static String DEFAULT_BASE_MEDIA_URI;

	private static final Log LOG = Log.makeLog();

	/**
	 * Holds the same pools as mediaServerPools; the map finds a pool by URI and the list gives the
	 * order that round robin selection uses.
	 */
	private HashMap<String, MediaServerPool> baseUriToPool = new HashMap<>();
	private ArrayList<MediaServerPool> mediaServerPools = new ArrayList<>();
	private final boolean gridEnabled;

	/**
	 * Both cursors are advanced before use, so with two pools the first pick is index 1.
	 */
	private int nextThumbnailIndex;
	private int nextPlaybackIndex;

	public GridMediaSessionRequestManager(InitSettings initSettings, boolean gridEnabled) {
		this.gridEnabled = gridEnabled;
		DEFAULT_BASE_MEDIA_URI = initSettings.getDefaultCoreMediaUrl();
	}

	@Override
	public synchronized MediaSessionRequestHandler selectHandler(boolean playback) {
		// With no pools the caller gets null; with one pool it is returned even if local-only.
		if (mediaServerPools.size() == 0) {
			return null;
		} else if (mediaServerPools.size() == 1) {
			return mediaServerPools.get(0);
		}

		// round robin, separately for playback and thumbnails; a local-only pool is skipped once
		for (int attempt = 0;;) {
			attempt++;

			int poolIndex;
			if (playback) {
				poolIndex = nextPlaybackIndex = (nextPlaybackIndex + 1) % mediaServerPools.size();
			} else {
				poolIndex = nextThumbnailIndex = (nextThumbnailIndex + 1) % mediaServerPools.size();
			}
			MediaServerPool pool = mediaServerPools.get(poolIndex);

			if (attempt == 1 && pool.isLocalOnly())
				continue;
			else
				return pool;
		}
	}

	public synchronized void addGridWorker(GridWorkerController worker, String mediaUri) {
		LOG.info("addGridWorker");
		MediaServerPool pool = getOrCreatePool(mediaUri);
		pool.addWorker(worker);
	}

	public synchronized void removeGridWorker(GridWorkerController worker, String mediaUri) {
		LOG.info("removeGridWorker");
		MediaServerPool pool = baseUriToPool.get(mediaUri);
		if (pool != null) {
			pool.removeWorker(worker);
			removePoolIfEmpty(mediaUri, pool);
		}
	}

	public synchronized void addLocalHandler() {
		LOG.info("addLocalHandler");
		MediaServerPool pool = getOrCreatePool(DEFAULT_BASE_MEDIA_URI);
		// Creates the default-URI pool if needed before flagging it, so the local handler is
		// selectable even with no workers.
		pool.setMatchesCore(true);
	}

	public synchronized void clearLocalHandler() {
		LOG.info("clearLocalHandler");
		MediaServerPool pool = baseUriToPool.get(DEFAULT_BASE_MEDIA_URI);
		if (pool != null) {
			// The flag is cleared before the emptiness check so that check sees the pool without
			// it.
			pool.setMatchesCore(false);
			removePoolIfEmpty(DEFAULT_BASE_MEDIA_URI, pool);
		}
	}

	private MediaServerPool getOrCreatePool(String mediaUri) {
		MediaServerPool pool = baseUriToPool.get(mediaUri);
		if (pool == null) {
			pool = new MediaServerPool(mediaUri, gridEnabled);
			baseUriToPool.put(mediaUri, pool);
			mediaServerPools.add(pool);
		}
		return pool;
	}

	private void removePoolIfEmpty(String mediaUri, MediaServerPool pool) {
		if (pool.isEmpty()) {
			baseUriToPool.remove(mediaUri);
			mediaServerPools.remove(pool);
		}
	}

}
