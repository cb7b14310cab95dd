/*
 * Keeps a client's view of a keyed list of objects and turns it into per-poll deltas. When a
 * requery is pending, createEvent rebuilds the view from getList and reports every old id as
 * removed unless it reappears. Otherwise it reports only the ids changed since the last poll.
 * Change notifications are applied on the subscription executor by processChangedObjs. While
 * getList runs, a querying flag parks incoming changes in pendingObjs, and they are replayed after
 * the fresh list. All view state is guarded by the object's monitor.
 */
package com.albenex.pss.manager.webserver.api.feed;

import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

public abstract class FeedLogicListSubscription<TId, TObj, TAdto> extends FeedLogicSubscription {

	private static final Log LOG = Log.makeLog();

	/**
	 * When frozen, deltas only refresh ids already visible, whatever the filter says, and never
	 * add or remove items. Only a requery changes the set.
	 */
	private final boolean frozen;

	private boolean requireQuery;
	/**
	 * Stays false until the first createEvent, so processChangedObjs drops earlier changes; the
	 * initial requery covers them.
	 */
	private boolean captureDeltas;

	private final HashMap<TId, TAdto> visibleItems = new HashMap<>();
	private final HashSet<TId> removedItems = new HashSet<>();
	private final HashSet<TId> modifiedItems = new HashSet<>();
	private boolean querying;
	private final List<TObj> pendingObjs = new ArrayList<>();

	public FeedLogicListSubscription(FeedController feed, boolean frozen) {
		super(feed);
		this.frozen = frozen;
		this.requireQuery = true;
	}

	// all the below methods must be thread safe
	protected abstract List<TObj> getList();

	protected abstract TId getId(TObj obj);

	protected abstract TId getIdFromAdto(TAdto adto);

	protected abstract boolean matchesFilter(TObj obj);

	protected abstract TAdto createAdto(TObj obj);

	protected abstract FeedEventAdto storeUpdatesInEvent(List<TAdto> statuses, List<TId> removedIds);

	@Override
	public FeedEventAdto createEvent() {
		/*
		 * From the very beginning of this method, any attempt to change devices being
		 * monitored must set requireQuery = true to signal that deltas should
		 * be discarded and a completely new list of visible devices will be
		 * generated. triggerRequery handles setting that flag
		 */
		LOG.trace("%s.createEvent(); query:%s", getClass().getSimpleName(), requireQuery);
		List<TAdto> adtos = new ArrayList<>();
		List<TId> removedIds = new ArrayList<>();
		boolean query;
		synchronized (this) {
			// The flag is read and cleared under the lock, so a requery asked for after this point
			// is handled on the next poll. Example: with A and B visible, a new list that matches
			// B and C reports B and C as statuses and A as removed.
			query = requireQuery;
			requireQuery = false;
			captureDeltas = true;
			if (query) {
				modifiedItems.clear();
				removedItems.addAll(visibleItems.keySet());
				visibleItems.clear();
				querying = true;
			}
		}
		List<TObj> objList = null;
		if (query) {
			// getList runs outside the lock, so changes arriving meanwhile can enter
			// processChangedObjs, and they land in pendingObjs while querying is true.
			objList = getList();
		}

		synchronized (this) {
			if (objList != null) {
				for (TObj obj : objList) {
					if (matchesFilter(obj)) {
						TId id = getId(obj);
						TAdto adto = createAdto(obj);
						adtos.add(adto);
						visibleItems.put(id, adto);
						removedItems.remove(id);
					}
				}
			}
			if (querying) {
				querying = false;
				if (!pendingObjs.isEmpty()) {
					List<TObj> pending = new ArrayList<>(pendingObjs);
					pendingObjs.clear();
					processChangedObjs(pending);
					// After the pending changes are replayed, each queried Adto is swapped for the
					// current visible one. Ids that the replay removed come back null and are
					// dropped.
					adtos.replaceAll(adto -> visibleItems.get(getIdFromAdto(adto)));
					adtos.removeIf(Objects::isNull);
				}
			}
			if (!modifiedItems.isEmpty()) {
				if (!adtos.isEmpty()) {
					for (TAdto status : adtos) {
						// Ids already in adtos are taken out of modifiedItems so no item is sent
						// twice.
						modifiedItems.remove(getIdFromAdto(status));
					}
				}
				for (TId id : modifiedItems) {
					TAdto status = visibleItems.get(id);
					if (status != null) {
						adtos.add(status);
					}
				}
				modifiedItems.clear();
			}
			if (!removedItems.isEmpty()) {
				removedIds.addAll(removedItems);
				removedItems.clear();
			}
			// When nothing was added, changed or removed, null is returned and
			// FeedLogicSubscription decides whether an Empty event is still needed.
			if (!adtos.isEmpty() || !removedIds.isEmpty()) {
				return storeUpdatesInEvent(adtos, removedIds);
			}
		}
		return null;
	}

	public void objChanged(TObj obj) {
		objsChanged(List.of(obj));
	}

	public void objsChanged(Collection<TObj> objs) {
		ExecutorService ex = getExecutor();
		// Changes are dropped when there is no executor or it has been shut down.
		if (ex != null && !ex.isShutdown()) {
			ex.execute(() -> processChangedObjs(objs));
		}
	}

	private synchronized void processChangedObjs(Collection<TObj> objs) {
		// Changes arriving while a requery list is being fetched are applied after that list.
		if (querying) {
			pendingObjs.addAll(objs);
			return;
		}
		if (captureDeltas) {
			boolean trigger = false;
			for (TObj obj : objs) {
				TId id = getId(obj);
				// Without frozen, the filter decides membership; with frozen, only current
				// visibility does. An Adto equal to the stored one raises no event.
				if ((frozen && visibleItems.containsKey(id)) || (!frozen && matchesFilter(obj))) {
					TAdto status = visibleItems.get(id);
					TAdto newStatus = createAdto(obj);
					if (status == null || !status.equals(newStatus)) {
						LOG.trace("%s status %s; triggering event %s", getClass().getSimpleName(),
						        status == null ? "added" : "updated", newStatus);
						modifiedItems.add(id);
						removedItems.remove(id);
						visibleItems.put(id, newStatus);
						trigger = true;
					}
				}
				else if (visibleItems.remove(id) != null) {
					LOG.trace("%s removed; triggering event", getClass().getSimpleName());
					modifiedItems.remove(id);
					removedItems.add(id);
					trigger = true;
				}
			}
			if (trigger) {
				triggerEvent();
			}
		}
	}

	protected synchronized void triggerRequery() {
		// Only the flag is set here. The next createEvent discards pending deltas and rebuilds the
		// view.
		requireQuery = true;
		triggerEvent();
	}

}
