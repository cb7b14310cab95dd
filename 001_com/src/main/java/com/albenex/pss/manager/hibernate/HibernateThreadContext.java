/*
 * Scopes a Hibernate session and transaction to a stack of nested contexts on one thread. After
 * construction, initOuter or initNested must run. The outermost context then owns the lazily
 * opened session, the transaction and the on-commit actions. Nested contexts delegate getSession
 * to it and only record that they committed. OUTER modes commit in commit(), while REGULAR and
 * READ_ONLY outermost contexts commit in close(). A static set tracks contexts holding a
 * replicatable version number, so the lowest unsaved one can be found across threads.
 */
package com.albenex.pss.manager.hibernate;

import com.albenex.pss.manager.util.ExceptionUtil;

import java.io.Closeable;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;

public class HibernateThreadContext implements Closeable {
	public enum ThreadContextMode {
		OUTER_JOINABLE, // Like OUTER, but OUTER contexts may be nested inside it
		OUTER, // May only be nested inside an OUTER_JOINABLE context
		REGULAR,
		READ_ONLY
	}

	/**
	 * Outermost contexts whose transaction holds an allocated version number; every access
	 * synchronizes on the set itself.
	 */
	private static HashSet<HibernateThreadContext> ctxtsWithReplicatableVersionNumber = new HashSet<>();

	private SessionFactory sessionFactory;
	private final ThreadContextMode mode;
	private final boolean allowStaticAccess;
	private HibernateThreadContext parent;
	private HibernateThreadContext outer;
	private Session session;
	private Transaction transaction;
	private boolean committed;
	/**
	 * Zero means no number is held; otherwise it is the lowest number allocated in the current
	 * transaction.
	 */
	private long replicatableVersionNumber;
	private List<Runnable> onCommitActions = new LinkedList<>();

	public HibernateThreadContext(final ThreadContextMode mode, final boolean allowStaticAccess) {
		this.mode = mode;
		this.allowStaticAccess = allowStaticAccess;
	}

	void initOuter(final SessionFactory sessionFactory, final Connection connection) {
		assert sessionFactory != null;
		this.sessionFactory = sessionFactory;
		parent = null;
		outer = this;
	}

	void initNested(final HibernateThreadContext parent) {
		// OUTER modes fall through into the REGULAR check, so they need an OUTER_JOINABLE parent;
		// a READ_ONLY child is accepted under any parent.
		switch (mode) {
		case OUTER:
		case OUTER_JOINABLE:
			if (parent.mode != ThreadContextMode.OUTER_JOINABLE)
				throw new Error("Attempt to create OUTER HibernateThreadContext on thread with an existing context");
		case REGULAR:
			if (parent.mode == ThreadContextMode.READ_ONLY)
				throw new Error("Attempt to create REGULAR HibernateThreadContext on thread with an existing READ_ONLY");
			break;
		}
		this.parent = parent;
		outer = parent.outer;
	}

	@Override
	public void close() {
		if (outer == null) // (Already closed)
			return;
		try {
			if (outer != this) {
				// A nested context just has to be committed unless it is READ_ONLY; in every case
				// the session is closed and the context popped in finally.
				if (mode != ThreadContextMode.READ_ONLY && !committed)
					throw new Error("Uncommitted nested context");
			} else {
				switch (mode) {
				case OUTER:
				case OUTER_JOINABLE:
					// An OUTER transaction still open here means neither commit() nor rollback()
					// ran, since both clear it.
					if (transaction != null) {
						doRollback();
						throw new Error("Rolling back uncommitted transaction");
					}
					break;
				case REGULAR:
					// A REGULAR outermost context commits only now; without an earlier commit() it
					// throws even if no transaction was opened.
					if (committed) {
						doCommit();
					} else {
						if (transaction != null) {
							doRollback();
						}
						throw new Error("Rolling back uncommitted context");
					}
					break;

				case READ_ONLY:
					// READ_ONLY ends its transaction by committing, which also runs queued
					// on-commit actions.
					doCommit();
					break;

				}
			}
		} finally {
			closeSession();
			HibernateContext.popContext(this, parent);
		}
	}

	public boolean allowStaticAccess() {
		return allowStaticAccess;
	}

	public Session getSession(final boolean requireModifyableSession) {
		// The check uses this context's own mode, so a READ_ONLY context nested under a REGULAR
		// one still refuses modifiable sessions.
		if (requireModifyableSession && mode == ThreadContextMode.READ_ONLY)
			throw new Error("Illegal operation on read-only thread context");
		if (outer != this) {
			return outer.getSession(requireModifyableSession);
		}
		try {
			// The session opens on first use, read-only by default under a READ_ONLY outermost
			// context; after a commit clears the transaction, the next call begins a new one on
			// the same session.
			if (session == null) {
				session = sessionFactory.openSession();
				if(outer.mode == ThreadContextMode.READ_ONLY) session.setDefaultReadOnly(true);
				assert transaction == null;
			}
			if (transaction == null) {
				transaction = session.beginTransaction();
			}
			return session;
		} catch (Throwable e) {
			doRollback();
			closeSession();
			throw new Error(e);
		}
	}

	public void commit() {
		if (mode == ThreadContextMode.READ_ONLY)
			throw new Error("READ_ONLY thread contexts should not be committed");
		committed = true;
		// OUTER modes commit through the outermost context, so an OUTER nested in OUTER_JOINABLE
		// commits the joinable's transaction; REGULAR waits for close().
		if (mode == ThreadContextMode.OUTER || mode == ThreadContextMode.OUTER_JOINABLE) {
			outer.doCommit();
		}
	}

	public boolean isOutermostContext() {
		return outer == this;
	}

	protected void doCommit() {
		if (transaction != null) {
			try {
				transaction.commit();
				transaction = null;
				releaseReplicatableVersionNumber();
			} catch (Throwable e) {
				// On failure every mode but OUTER_JOINABLE rolls back and drops its session here;
				// OUTER_JOINABLE leaves that to close().
				if (mode != ThreadContextMode.OUTER_JOINABLE) {
					doRollback();
					closeSession();
				}

				if (e instanceof Error)
					throw (Error) e;
				else if (e instanceof RuntimeException)
					throw (RuntimeException) e;
				else
					throw new Error(e);

			}
		}

		if (!onCommitActions.isEmpty()) { // onCommit actions run outside the enclosing context
			// The queue is copied and cleared before running, so each action runs once; they run
			// even when no transaction was open.
			List<Runnable> actions = new ArrayList<>(onCommitActions);
			onCommitActions.clear();
			try (HibernateContext.SuspendedHibernateContext suspend = HibernateContext.suspendEnclosingContext()) {
				actions.forEach(Runnable::run);
			}
		}
	}

	public void rollback() {
		// Only OUTER modes may roll back explicitly, and they roll back the outermost context's
		// transaction.
		if (mode == ThreadContextMode.OUTER || mode == ThreadContextMode.OUTER_JOINABLE)
			outer.doRollback();
		else
			throw new Error("Cannot rollback a " + mode + " thread context");
	}

	protected void doRollback() {
		// Rollback failures are printed and swallowed; the transaction is cleared and any version
		// number released either way.
		if (transaction == null)
			return;
		try {
			transaction.rollback();
		} catch (Throwable e) {
			ExceptionUtil.sanitiseAndPrintStackTrace(e);
			return;
		} finally {
			transaction = null;
			releaseReplicatableVersionNumber();
		}
	}

	private void releaseReplicatableVersionNumber() {
		if (replicatableVersionNumber != 0L) {
			synchronized (ctxtsWithReplicatableVersionNumber) {
				ctxtsWithReplicatableVersionNumber.remove(this);
				replicatableVersionNumber = 0L;
			}
		}
	}

	private void closeSession() {
		if (session == null)
			return;
		try {
			session.close();
		} catch (Throwable e) {
			ExceptionUtil.sanitiseAndPrintStackTrace(e);
			return;
		} finally {
			session = null;
		}
	}

	void allocatedReplicatableVersionNumber(long number) {
		// Recorded on the outermost context, which is registered on the first allocation and keeps
		// the minimum afterwards: 42 then 37 leaves 37, and a later 50 still leaves 37.
		if (outer.replicatableVersionNumber == 0L) {
			outer.replicatableVersionNumber = number;
			synchronized (ctxtsWithReplicatableVersionNumber) {
				ctxtsWithReplicatableVersionNumber.add(outer);
			}
		} else {
			// Keep the lowest allocated number
			outer.replicatableVersionNumber = Math.min(outer.replicatableVersionNumber, number);
		}
	}

	static long getLowestUnsavedReplicatableVersionNumber() {
		// Long.MAX_VALUE when no context holds a number; with holders at 37 and 40 the result is
		// 37.
		long result = Long.MAX_VALUE;
		synchronized (ctxtsWithReplicatableVersionNumber) {
			for (HibernateThreadContext ctxt : ctxtsWithReplicatableVersionNumber) {
				result = Math.min(result, ctxt.replicatableVersionNumber);
			}
		}
		return result;
	}

	public void onCommit(final Runnable action) {
		// Actions queue on the outermost context and run after its next successful commit, with
		// the enclosing context suspended.
		outer.onCommitActions.add(action);
	}

	public boolean isOuterContextReadOnly() {
		return outer.mode == ThreadContextMode.READ_ONLY;
	}
}
