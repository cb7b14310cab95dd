package com.albenex.pss.manager.webserver.api.feed;

import com.albenex.pss.manager.db.dao.AuditEntryDao;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditEntryFilter;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.search.PagedSearchSpec;
import com.albenex.pss.manager.webserver.api.dto.AuditLogAdto;
import com.albenex.pss.util.Log;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.hibernate.Session;

/**
 * Loads one page of audit entries on a background executor so feed polling never blocks on the
 * query. The fetch starts on the first poll and runs at most once per instance.
 */
public class AuditLogSubscriptionDataProvider {

	private static final Log LOG = Log.makeLog();

	private final Object mutex = new Object();
	private final Logic logic;
	private final ExecutorService executor;
	private final AuditEntryFilter filter;
	private final int offset;
	private final int limit;
	private final AuditSession auditSession;
	private final Runnable fetchCompleteCallback;

	private List<AuditLogAdto> entries;
	private Future<?> task;
	private volatile Session querySession;

	public AuditLogSubscriptionDataProvider(Logic logic, AuditEntryFilter filter, int offset, int limit,
	        AuditSession auditSession, Runnable fetchCompleteCallback) {
		this.logic = logic;
		this.executor = logic.feedsLogic().getAuditSubscriptionExecutorService();
		this.filter = filter;
		this.offset = offset;
		this.limit = limit;
		this.auditSession = auditSession;
		this.fetchCompleteCallback = fetchCompleteCallback;
	}

	/**
	 * Will return null if the data isn't available yet
	 */
	public List<AuditLogAdto> getDataIfAvailable() {
		// Guards task and entries, which the polling thread and the fetch thread both touch.
		synchronized (mutex) {
			if (task == null) {
				// The first call only starts the fetch, so it always returns null. Later calls
				// return null until doFetch has published entries.
				task = executor.submit(this::doFetch);
				return null;
			}
			if (entries == null) {
				return null;
			}
			return entries;
		}
	}

	private void doFetch() {
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			try {
				querySession = ctxt.getSession(false);
				InitSettings initSettings = logic.getInitSettings();
				// This setting holds the fetch for ten minutes (10 * 60 * 1000 = 600000 ms). That
				// keeps the cancel and interrupt path reachable.
				if (initSettings.isAuditLogForceTimeout()) {
					Thread.sleep(10 * 60 * 1000L);
				}

				PagedSearchSpec pageSpec = new PagedSearchSpec(offset, limit);

				List<AuditEntry> fetchedEntries = ctxt.db.auditEntries
				        .find(filter, AuditEntryDao.AuditOrder.TIME_DESC,
				                pageSpec, true)
				        .getResults();

				// Entries are published under the mutex so getDataIfAvailable sees either null or
				// the full converted list.
				synchronized (mutex) {
					this.entries = fetchedEntries.stream()
					        .map(auditEntry -> new AuditLogAdto(auditEntry, filter.localeCode))
					        .toList();
				}
			}
			catch (InterruptedException ignored) {
				LOG.warn("[%s] audit search interrupted", auditSession);
				LOG.info(AuditLog.event(auditSession, AuditEntry.EventType.AUDIT_SEARCH, "search cancelled")
				        .toString());
				// The interrupt stops only this thread, so the query on the database session is
				// cancelled as well.
				ctxt.getSession(false)
				        .cancelQuery();
				// Restores the interrupt flag that catching InterruptedException cleared, so the
				// executor can see the cancellation.
				Thread.currentThread()
				        .interrupt();
			}
			catch (RuntimeException e) {
				LOG.warn("[%s] audit search failed: %s", auditSession, e);
				// Publishes an empty page so polling ends instead of waiting for entries forever.
				synchronized (mutex) {
					this.entries = List.of();
				}
			}
			finally {
				// Cleared under the mutex that cancelFetchIfRequired holds, so the session is not
				// closed while its query is being cancelled.
				synchronized (mutex) {
					querySession = null;
				}
			}
		}
		// Runs on success, after an interrupt and after a failed query alike, so the callback
		// fires even when entries stays null.
		fetchCompleteCallback.run();
	}

	public void cancelFetchIfRequired() {
		// Reads the field once without the mutex. If no poll has started a fetch yet, there is
		// nothing to cancel.
		Future<?> localTask = this.task;
		if (localTask != null && !localTask.isCancelled()) {
			localTask.cancel(true);
		}
		// A running query does not see the interrupt, so it is cancelled on its session.
		synchronized (mutex) {
			if (querySession != null)
				querySession.cancelQuery();
		}
	}

}
