/*
 * Runs one recording search and hands its results out in batches. startSearch walks the service's
 * recording list on the calling thread and buffers each recording whose start and end times are
 * both nonzero. getRecordings, usually on another thread, waits for and drains that buffer. The
 * state, buffer, counter and lastPoint are guarded by lock, while waitForResult only serves to
 * wake waiting readers when add or stop runs. The search ends when the list runs out, when
 * maxMatches results have been found, or when stop is called.
 */
package com.albenex.pss.onvif.nvt;

import com.albenex.pss.manager.logic.onvif.OnvifLogic;
import com.albenex.pss.manager.model.RtspOutputIp;
import com.albenex.pss.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class RecordingSearchSession {

	private final String username;
	private final String token;
	private final EnumSet<OnvifTrackType> trackTypes;
	private final Long startPoint;
	private final Long endPoint;
	/**
	 * End time of the most recently buffered recording, written under lock; null until the first
	 * match.
	 */
	private Long lastPoint;
	/**
	 * Set only when the recording list is exhausted, so it stays false if the search ends through
	 * the match limit or an outside stop.
	 */
	private boolean searchComplete;
	private long lastUpdatedTime;
	private final long expiresAfter;
	/**
	 * Set at most once, on the first stop that happens while SEARCHING; it stays null if the
	 * session is stopped while still QUEUED.
	 */
	private Long stopTime;

	private RecordingSearchState state;
	private final Object lock = new Object();
	private final Object waitForResult = new Object();
	private List<OnvifRecording> recordings;
	/**
	 * add stops the search when the running count equals this; it is Integer.MAX_VALUE when no
	 * limit is given.
	 */
	private int maxAllowedRecordings;
	/**
	 * Counts every match ever added, unlike recordings.size(), which shrinks as getRecordings
	 * drains the buffer.
	 */
	private int recordingsFound;
	
	public RecordingSearchSession(String token, 
									long searchStartTime,
									long expiresAfter,
									String username,
									Long startPoint,
									Long endPoint,
									EnumSet<OnvifTrackType> trackTypes
									)
	{
		this.username = username;
		this.token = token;
		this.trackTypes = trackTypes != null ? EnumSet.copyOf(trackTypes) : null;
		this.lastUpdatedTime = searchStartTime;
		this.expiresAfter = expiresAfter;
		this.startPoint = startPoint;
		this.endPoint = endPoint;
		state = RecordingSearchState.QUEUED;
		recordings = new LinkedList<>();
	}

	public String getToken() {
		return token;
	}

	public Long getStopTime() {
		return stopTime;
	}

	public long getExpiresAfter() {
		return expiresAfter;
	}
	
	/**
	 * Blocks the caller until the list is exhausted, the match limit is reached, or another thread
	 * calls stop.
	 */
	public void startSearch(OnvifLogic service, RtspOutputIp outputs, Integer maxMatches) {
		lastUpdatedTime = DateUtil.currentTimeMillis();
		maxAllowedRecordings = maxMatches != null ? maxMatches.intValue() : Integer.MAX_VALUE;
		synchronized(lock) {
			state = RecordingSearchState.SEARCHING;
		}

		List<OnvifRecording> recordingList = service.recordingsForIps(outputs, trackTypes);
		Iterator<OnvifRecording> recordingIterator = recordingList.iterator();
		
		while (isSearching()) {
			if (recordingIterator.hasNext()) {
				OnvifRecording recording = recordingIterator.next();
				service.populateRecording(recording, username);
			
				// Fills in the recording's details for this user first, then skips it unless both
				// times are nonzero.
				if (recording.getStartTime() != 0 && recording.getEndTime() != 0) {
					add(recording);
					synchronized (lock) {
						lastPoint = recording.getEndTime();
					}
				}
			} else {
				// An empty iterator ends the loop: stop() switches the state to STOPPED, so
				// isSearching() turns false.
				searchComplete = true;
				stop();
			}
		}
	}
	
	/**
	 * Waits up to wait ms for results and then drains at most maxResults from the front of the
	 * buffer; anything left over stays for the next call.
	 */
	public List<OnvifRecording> getRecordings(Integer minResults, Integer maxResults, long wait) {
		Date start = DateUtil.getNow();

		synchronized (waitForResult) {
			try {
				long time = 0;
				// The loop keeps waiting while count() <= minResults. For example, with minResults
				// 2 it returns once 3 are buffered, once the search stops, or once the elapsed
				// time reaches wait. A wait of 0 never blocks, and an interrupt returns whatever
				// is buffered.
				while (isSearching() && (minResults == null || minResults.intValue() >= count()) && time < wait) {
					waitForResult.wait(wait);
					time = DateUtil.currentTimeMillis() - start.getTime();
				}
			} catch (InterruptedException ignored) {
			}
		}
		
		synchronized(lock) {
			// Example: with 5 buffered and maxResults 2, the first 2 are returned and the other 3
			// stay, in order.
			if (maxResults != null && recordings.size() > maxResults.intValue()) {
				List<OnvifRecording> list = new ArrayList<OnvifRecording>(recordings.subList(0, maxResults.intValue()));
				recordings = new LinkedList<OnvifRecording>(recordings.subList(maxResults.intValue(), recordings.size()));
				return list;
			} else {
				List<OnvifRecording> list = new ArrayList<OnvifRecording>(recordings);
				recordings.clear();
				return list;
			}
		}
	}

	private int count() {
		synchronized(lock) {
			return recordings.size();
		}
	}
	
	private void add(OnvifRecording recording) {
		int found = 0;
		
		synchronized(lock) {
			recordingsFound++;
			found = recordingsFound;
			recordings.add(recording);
		}
		
		// Equality is enough because found rises by one on each add; with maxMatches 3 the third
		// match stops the search.
		if (found == maxAllowedRecordings)
			stop();
		
		synchronized (waitForResult) {
			waitForResult.notifyAll();
		}
	}
	
	public boolean isSearching() {
		synchronized(lock) {
			return state == RecordingSearchState.SEARCHING || state == RecordingSearchState.QUEUED;
		}
	}

	public RecordingSearchState state() {
		synchronized(lock) {
			return state;
		}
	}

	public void stop() {
		synchronized(lock) {
			// A session stopped straight from QUEUED never records a stop time.
			if (state == RecordingSearchState.SEARCHING && stopTime == null) {
				stopTime = DateUtil.currentTimeMillis();
			}
			state = RecordingSearchState.STOPPED;
		}
		
		synchronized (waitForResult) {
			waitForResult.notifyAll();
		}
		
	}

	public void setLastUpdatedTime(long lastUpdatedTime) {
		this.lastUpdatedTime = lastUpdatedTime;
	}

	public long getLastUpdatedTime() {
		return lastUpdatedTime;
	}

	public Long getEndPoint() {
		return endPoint;
	}

	public Long getStartPoint() {
		return startPoint;
	}

	public Long getLastPoint() {
		return lastPoint;
	}

	public boolean isSearchComplete() {
		return searchComplete;
	}
}
