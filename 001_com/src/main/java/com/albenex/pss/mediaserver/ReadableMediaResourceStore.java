/*
 * Base for asynchronous media info sources. Subclasses implement getAsync and call
 * fireSessionRemoved to tell registered listeners that a session is gone.
 */
package com.albenex.pss.mediaserver;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public abstract class ReadableMediaResourceStore {

	/**
	 * Copy-on-write lets listeners be added or removed while fireSessionRemoved is iterating.
	 */
	private CopyOnWriteArrayList<MediaResourceStoreSessionListener> listeners = new CopyOnWriteArrayList<>();

	public abstract void getAsync(int sessionNumber, String resourceName, Long annotationId, Consumer<MediaInfoDto> resultConsumer);

	public void addSessionListener(MediaResourceStoreSessionListener listener) {
		listeners.add(listener);
	}

	public void removeSessionListener(MediaResourceStoreSessionListener listener) {
		listeners.remove(listener);
	}

	protected void fireSessionRemoved(int sessionNumber) {
		listeners.forEach(l -> l.mediaSessionDestroyed(sessionNumber));
	}

	public interface MediaResourceStoreSessionListener {
		void mediaSessionDestroyed(int sessionNumber);
	}
}
