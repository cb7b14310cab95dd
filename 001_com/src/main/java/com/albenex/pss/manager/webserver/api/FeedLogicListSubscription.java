package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;

/**
 * base class for subscriptions to lists of streaming feed objects.
 */
public abstract class FeedLogicListSubscription<TId, TObj, TAdto> extends FeedLogicSubscription
{
	private static final Log LOG = Log.makeLog();

	/**
	 * only track changes to items already visible, rather than re-applying the filter.
	 */
	private final boolean frozen;
	private boolean requireQuery;
	private boolean captureDeltas;
	private final HashMap<TId, TAdto> visibleItems = new HashMap<>();
	private final HashSet<TId> removedItems = new HashSet<>();
	private final HashSet<TId> modifiedItems = new HashSet<>();
	private boolean querying;
	private final List<TObj> pendingObjs = new ArrayList<>();

	public FeedLogicListSubscription(FeedController feed, boolean frozen)
	{
		super(feed);
		this.frozen = frozen;
		this.requireQuery = true;
	}

	abstract protected List<TObj> getList();

	abstract protected TId getId(TObj obj);

	abstract protected TId getIdFromAdto(TAdto obj);

	abstract protected boolean matchesFilter(TObj obj);

	abstract protected TAdto createAdto(TObj obj);

	abstract protected FeedEventAdto storeUpdatesInEvent(List<TAdto> statuses,
			List<TId> removedIds);

	/**
	 * create event data for this subscription
	 */
	public FeedEventAdto createEvent()
	{
		LOG.trace("%s.createEvent(); query:%s", getClass().getSimpleName(), requireQuery);
		final List<TAdto> adtos = new ArrayList<>();
		final List<TId> removedIds = new ArrayList<>();

		// track changes occurring during query
		boolean query;
		// Takes the query flag and, from now on, records changes that arrive while the list is
		// being read.
		synchronized (this)
		{
			query = requireQuery;
			requireQuery = false;
			captureDeltas = true;

			if (query)
			{
				// querying results - clear modifiedItems
				modifiedItems.clear();
				// initialise removedItems as existing visibleItems- then clear them
				// once we find them during querying - any remaining will have been removed
				removedItems.addAll(visibleItems.keySet());
				visibleItems.clear();
				querying = true;
			}
		}

		// query outside synchronised block
		final List<TObj> objList = (query)
			? getList()
			: null;

		// consolidate query results and changes while not querying
		synchronized (this)
		{
			if (objList != null)
			{
				for (final TObj obj : objList)
				{
					if (matchesFilter(obj))
					{
						final TId id = getId(obj);
						final TAdto adto = createAdto(obj);
						adtos.add(adto);
						visibleItems.put(id, adto);
						removedItems.remove(id);
					}
				}
			}

			if (querying)
			{
				querying = false;
				if (!pendingObjs.isEmpty())
				{
					final List<TObj> pending = new ArrayList<>(pendingObjs);
					pendingObjs.clear();
					processChangedObjs(pending);
					adtos.replaceAll(adto -> visibleItems.get(getIdFromAdto(adto)));
					adtos.removeIf(Objects::isNull);
				}
			}

			if (!modifiedItems.isEmpty())
			{
				// Items already in the query results are not added a second time from
				// modifiedItems.
				if (!adtos.isEmpty())
				{
					for (final TAdto status : adtos)
					{
						modifiedItems.remove(getIdFromAdto(status));
					}
				}
				for (final TId id : modifiedItems)
				{
					final TAdto status = visibleItems.get(id);
					if (status != null)
					{
						adtos.add(status);
					}
				}
				modifiedItems.clear();
			}
			if (!removedItems.isEmpty())
			{
				removedIds.addAll(removedItems);
				removedItems.clear();
			}

			if (!adtos.isEmpty() || !removedIds.isEmpty())
			{
				return storeUpdatesInEvent(adtos, removedIds);
			}
		}

		// Null means nothing changed; FeedLogicSubscription turns this into Empty only for the
		// first event.
		return null;
	}

	void objChanged(TObj obj)
	{
		objsChanged(List.of(obj));
	}

	void objsChanged(Collection<TObj> objs)
	{
		ExecutorService ex = getExecutor();
		if (ex != null && !ex.isShutdown())
		{
			// Changes are processed on the shared single thread, so the listener that calls this
			// does not wait for the lock.
			ex.execute(() -> processChangedObjs(objs));
		}
	}

	private synchronized void processChangedObjs(Collection<TObj> objs)
	{
		// Changes arriving while a requery list is being fetched are applied after that list.
		if (querying)
		{
			pendingObjs.addAll(objs);
			return;
		}
		// Changes before the first createEvent are ignored, because that first query reads the
		// full state anyway.
		if (captureDeltas)
		{
			boolean trigger = false;

			for (final TObj obj : objs)
			{
				// determine if the object should be visible
				final TId id = getId(obj);
				// A frozen subscription updates only items it already shows; otherwise the filter
				// decides if an item appears or disappears.
				if ((frozen && visibleItems.containsKey(id)) || (!frozen && matchesFilter(obj)))
				{
					final TAdto status = visibleItems.get(id);
					final TAdto newStatus = createAdto(obj);
					// Depends on equals of the DTO; an equal new DTO triggers no event.
					if (status == null || !status.equals(newStatus))
					{
						LOG.trace("%s status %s; triggering event %s", getClass().getSimpleName(),
								(status == null)
									? "added"
									: "updated", newStatus);
						modifiedItems.add(id);
						removedItems.remove(id);
						visibleItems.put(id, newStatus);
						trigger = true;
					}
				}
				else if (visibleItems.remove(id) != null)
				{
					LOG.trace("%s removed; triggering event", getClass().getSimpleName());
					modifiedItems.remove(id);
					removedItems.add(id);
					// item has been made invisible
					trigger = true;
				}
			}

			if (trigger)
			{
				triggerEvent();
			}
		}
	}

	/**
	 * require query for current state when next event is created.
	 */
	protected synchronized void triggerRequery()
	{
		requireQuery = true;
		triggerEvent();
	}
}
