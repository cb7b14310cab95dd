/*
 * Maps session numbers to live PssMediaSession objects, creating them on demand. Sessions are
 * dropped when found expired, when reaped, or when the resource store destroys them. Every method
 * synchronizes on the store, so the lookup and insert in findOrCreateSession happen as one step.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.manager.model.InitSettings;

import java.util.HashMap;
import java.util.Iterator;

public class PssMediaSessionStore implements ReadableMediaResourceStore.MediaResourceStoreSessionListener {
	private HashMap<Integer, PssMediaSession> sessions = new HashMap<>();

	public synchronized PssMediaSession findSession(int sessionNumber) {
		PssMediaSession session = sessions.get(sessionNumber);
		long now = System.currentTimeMillis();
		if (session != null) {
			// An expired session found here is closed and removed at once rather than waiting for
			// the reaper; a live one gets its expiry extended.
			if (session.isLive(now)) {
				session.touch();
				return session;
			}
			session.close();
			sessions.remove(sessionNumber);
		}
		return null;
	}

	public synchronized PssMediaSession findOrCreateSession(int sessionNumber, InitSettings initSettings) {
		PssMediaSession session = findSession(sessionNumber);
		if (session == null) {
			session = new PssMediaSession(sessionNumber, initSettings);
			sessions.put(sessionNumber, session);
		}
		return session;
	}

	@Override
	public synchronized void mediaSessionDestroyed(int sessionNumber) {
		PssMediaSession oldSession = sessions.remove(sessionNumber);
		if (oldSession != null) oldSession.close();
	}

	/** Remove and close expired sessions */
	public synchronized void reapSessions(long now) {
		Iterator<PssMediaSession> it = sessions.values().iterator();
		while (it.hasNext()) {
			PssMediaSession session = it.next();
			if (!session.isLive(now)) {
				// Removing through the iterator avoids a ConcurrentModificationException while
				// walking the map.
				it.remove();
				session.close();
			}
		}
	}
}
