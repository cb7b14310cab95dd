/*
 * Runs one paged audit-entry search for a feed on a shared background pool instead of on the
 * caller's thread. The first addToEventSet submits a task that runs createEvent, which fills the
 * entries list, and then triggers a feed event; later calls publish whatever entries were cached.
 * The entries list is also the lock guarding querySession, so close can interrupt the task and
 * cancel any running query through cancelTask. init must run before the first addToEventSet,
 * because taskExecutor stays null until then.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.db.dao.AuditEntryDao;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditEntryFilter;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.search.PagedSearchSpec;
import com.albenex.pss.manager.webserver.api.dto.AuditLogAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventSetAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ThreadUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import org.hibernate.Session;

class AuditLogsSubscription extends FeedLogicSubscription
{
	private Log LOG = Log.makeLog();
	/**
	 * Shared by every audit subscription, so at most four searches run at once and further
	 * submissions wait in the pool's queue.
	 */
	private static final int MAX_CONCURRENT_TASKS = 4;
	private static ExecutorService taskExecutor;

	private Future<?> task;
	/**
	 * Non-null only while createEvent holds an open read-only session, giving cancelTask a session
	 * whose query it can cancel.
	 */
	private volatile Session querySession;
	private AuditSession auditSession;
	private AuditEntryFilter filter;
	private int offset;
	private int limit;
	/**
	 * Set on the first addToEventSet and never reset, so each subscription searches the database
	 * at most once.
	 */
	private boolean dbQueried;
	private final List<AuditLogAdto> entries;

	public AuditLogsSubscription(final AuditSession auditSession, final FeedController feed,
			final AuditEntryFilter filter, final int offset,
			final int limit)
	{
		super(feed);
		this.auditSession = auditSession;
		this.filter = filter;
		this.offset = offset;
		this.limit = limit;

		entries = new ArrayList<>();
	}

	@Override
	public void addToEventSet(final FeedEventSetAdto<FeedEventAdto> eventSet)
	{
		// The first call only starts the background search and returns without adding data; the
		// task caches the entries and triggers another event when done.
		if (!dbQueried)
		{
			dbQueried = true;
			task = taskExecutor.submit(() ->
			{
				createEvent();
				triggerEvent();
			});
		}
		else
		{
			synchronized (entries)
			{
				// If the search was cancelled, or if it failed, entries stays empty and the client
				// gets an Empty event rather than no entry for this id.
				eventSet.data.put(getId(),
						entries.isEmpty()
								? new FeedEventAdto.Empty()
								: new FeedEventAdto.AuditLogs(entries));
			}
		}
	}

	@Override
	public FeedEventAdto createEvent()
	{
		try (PssHibernateThreadContext ctxt = feed.logic().getReadOnlyContext())
		{
			try
			{
				querySession = ctxt.getSession(false);
				InitSettings initSettings = feed.logic().getInitSettings();
				if (initSettings.isAuditLogForceTimeout())
				{
					// Configured 22-second delay before the query; close interrupts the sleeping
					// worker, which ends here with InterruptedException.
					Thread.sleep(22_000);
				}

				// The page comes from the offset and limit given at construction and is ordered
				// newest first.
				PagedSearchSpec pageSpec = new PagedSearchSpec(offset, limit);
				List<AuditEntry> auditEntries =
						ctxt.db.auditEntries.find(filter, AuditEntryDao.AuditOrder.TIME_DESC, pageSpec, true)
								.getResults();
				synchronized (entries)
				{
					// Each entry is converted using the filter's locale code and appended, and the
					// list is empty before this single run.
					entries.addAll(auditEntries.stream()
							.map(auditEntry -> new AuditLogAdto(auditEntry,
									filter.localeCode))
							.collect(Collectors.toList()));

					// The task discards this return value; the data reaches the client through the
					// next addToEventSet, which reads entries.
					return new FeedEventAdto.AuditLogs(entries);
				}
			}
			catch (InterruptedException e)
			{
				// Cancels any query still open on the session and records the cancellation as an
				// audit search event.
				ctxt.getSession(false).cancelQuery();
				LOG.info(AuditLog.event(auditSession, AuditEntry.EventType.AUDIT_SEARCH, "search cancelled")
						.toString());
			}
			finally
			{
				// Cleared under the lock that cancelTask holds, so the session is not closed while
				// its query is being cancelled.
				synchronized (entries)
				{
					querySession = null;
				}
			}
			// Reached only after an interruption.
			return new FeedEventAdto.Empty();
		}
	}

	@Override
	public void close()
	{
		super.close();

		// The server listener is removed first, and then the background work is stopped.
		cancelTask();
	}

	private void cancelTask()
	{
		// Interrupting the worker lets the sleep end early with InterruptedException; a query
		// that is running does not see the interrupt, so it is cancelled on its session.
		if (task != null && !task.isCancelled())
		{
			task.cancel(true);
		}
		synchronized (entries)
		{
			if (querySession != null)
				querySession.cancelQuery();
		}
	}

	static public void init()
	{
		// Repeated calls keep the existing pool, whose threads are named
		// audit-search-subscription.
		if (taskExecutor == null)
		{
			taskExecutor = Executors.newFixedThreadPool(MAX_CONCURRENT_TASKS,
					new ThreadUtil.NamedThreadFactory(
							new ThreadUtil.FixedThreadNamer("audit-search-subscription", false),
							true, 0L));
		}
	}

	static public void shutdown()
	{
		if (taskExecutor != null)
		{
			// shutdownNow interrupts running searches, and clearing the field lets a later init
			// build a new pool.
			taskExecutor.shutdownNow();
			taskExecutor = null;
		}
	}
}
