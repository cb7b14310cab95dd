/*
 * Keeps recording search sessions keyed by a random token, runs each search on a pooled thread and
 * drops sessions left idle past their expiry. start must run before any other call, because it
 * creates the map and both executors that the other methods use. Every method that touches them
 * holds lock, and so do the scheduled expiry checks. Each getSearch refreshes a session's
 * last-update time and schedules a further check, so a session stays alive while it is polled
 * within expiresAfter.
 */
package com.albenex.pss.onvif.nvt;

import com.albenex.pss.manager.logic.onvif.OnvifLogic;
import com.albenex.pss.manager.model.RtspOutputIp;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.ThreadUtil;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class OnvifSearchFactory {
	private final Object lock = new Object();
	private ScheduledExecutorService searchExpirer;
	private ExecutorService searchService;
	private Map<String, RecordingSearchSession> searches;
	private OnvifLogic service;

	public OnvifSearchFactory(OnvifLogic service) {
		this.service =  service;
	}

	/**
	 * Schedules a check for expiresAfter + 500 ms from now that removes the session only if it
	 * still has not been touched for expiresAfter. Example: with expiresAfter 10000, a session
	 * created at t=0 and polled at t=4000 is kept by the check at 10500, since 10500 < 14000. The
	 * check at 14500 then stops and removes it.
	 */
	private RecordingSearchSession setExpiry(RecordingSearchSession search) {
		searchExpirer.schedule(() -> {
				synchronized (lock) {
					RecordingSearchSession s = searches.get(search.getToken());
					if (s!= null && DateUtil.currentTimeMillis() >= search.getLastUpdatedTime()+ search.getExpiresAfter()) {
						s.stop();
						searches.remove(search.getToken());
					}
				}
			}, search.getExpiresAfter() + 500L,
			TimeUnit.MILLISECONDS);
		return search;
	}

	public RecordingSearchSession newSearch(RtspOutputIp outputs, Integer maxMatches, long expiresAfter,
			String username, Long startPoint, Long endPoint, EnumSet<OnvifTrackType> trackTypes) {
		synchronized (lock) {
			// The token is 32 hex characters: a random UUID with its hyphens removed.
			String token = UUID.randomUUID().toString().replace("-", "");
			RecordingSearchSession search = new RecordingSearchSession(token,
					DateUtil.currentTimeMillis(), expiresAfter, username,
					startPoint, endPoint, trackTypes);
			// The session is registered before the search is submitted, so a poll can find it
			// while the search runs.
			searches.put(token, search);
			searchService.submit(() -> {
					search.startSearch(service, outputs, maxMatches);
				});

			return setExpiry(search);
		}
	}

	public RecordingSearchSession getSearch(String token) {
		synchronized (lock) {
			RecordingSearchSession search = searches.get(token);
			if (search != null) {
				search.setLastUpdatedTime(DateUtil.currentTimeMillis());
				search = setExpiry(search);
			}
			return search;
		}
	}

	public void start() {
		synchronized (lock) {
			searchExpirer = ThreadUtil.newSingleThreadScheduledExecutor("onvif-search-expirer", 0, false, false);
			searchService = Executors.newCachedThreadPool(new ThreadUtil.NamedThreadFactory(new ThreadUtil.FixedThreadNamer("onvif-search-service", false), false, 0));
			searches = new LinkedHashMap<>();
		}
	}

	public void stop() {
		synchronized (lock) {
			if (searchExpirer != null) {
				searchExpirer.shutdownNow();
			}
			if (searchService!= null) {
				searchService.shutdownNow();
			}
			searchExpirer = null;
			searchService = null;
		}
	}

	public RecordingSearchSession endSearch(String searchToken) {
		synchronized (lock) {
			RecordingSearchSession search = searches.get(searchToken);
			if (search != null) {
				search.stop();
				searches.remove(searchToken);
			}
			return search;
		}
	}
}
