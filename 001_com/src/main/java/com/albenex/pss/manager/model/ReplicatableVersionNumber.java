package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.DaoSqlDialect;
import com.albenex.pss.manager.hibernate.HibernateContext;
import com.albenex.pss.manager.hibernate.HibernateThreadContext;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import org.hibernate.boot.model.relational.SimpleAuxiliaryDatabaseObject;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserVersionType;

/**
 * Version numbers backed by a database sequence. The allocation core persists a high water mark
 * in the sequence and hands its allocation base out to worker cores, which report back what they
 * have allocated and not yet saved.
 */
public class ReplicatableVersionNumber implements UserVersionType<Long> {

	private static final Log LOG = Log.makeLog();

	/**
	 * Created with increment 100 and cache 1, so each nextval moves the stored value 100 ahead and
	 * every call reaches the database.
	 */
	private static final String SEQUENCE_NAME = "replicate_version_sequence";
	private static final int ALLOCATION_SIZE = 100;
	private static final int ALLOCATION_START_WITH = 5000;

	private static final DaoSqlDialect dialect = new DaoSqlDialect();
	
	public static final String NEXT_VALUE_SQL() { return dialect.nextSequenceValue(SEQUENCE_NAME); }

	/**
	 * Registered as an auxiliary object so that schema creation makes the sequence and schema drop
	 * removes it.
	 */
	public static final SimpleAuxiliaryDatabaseObject DATABASE_OBJECT = new SimpleAuxiliaryDatabaseObject(
			null, null,
			"public",
			new String[] { 
					"create sequence " + SEQUENCE_NAME + " increment by " + ALLOCATION_SIZE + " start with " + ALLOCATION_START_WITH + " cache 1" 
			},
			new String[] { "drop sequence " + SEQUENCE_NAME } );

	public interface ContextFactory {
		public HibernateThreadContext createReplicatableVersionNumberContext();
	}
	
	public static class WorkerAllocationStatus {
		// Highest number allocated so far.
		public long highestAllocatedNumber;
		// Lowest number allocated but not yet saved.
		public long lowestUnsavedNumber;
	}
	
	/**
	 * Returns null without a session; otherwise hands out the current allocation base, so seeds
	 * taken close together share one number.
	 */
	@Override
	public Long seed(SharedSessionContractImplementor session) {
		if (session == null) {
			return null;
		}
		synchronized( mutex ) {
			if (!initialised) {
				setupAllocation(session);
			} else {
				// Move the base forward if it has stayed put for too long.
				advanceAllocateNumberBaseIfRequired();
			}
			// Always use the base.
			final long r;
			r = allocateNumberBase;
			allocated(session, r);
	    	return r;
		}
	}

	@Override
	public Long next(Long current, SharedSessionContractImplementor session) {
		if (current == null) {
			return seed(session);
		}
		synchronized (mutex) {
			if (!initialised) {
				setupAllocation(session);
			} else {
				advanceAllocateNumberBaseIfRequired();
			}
			// Bump at least one and make sure we never go backward.
			final long r;
			// Example: current 4999 with base 5000 gives 5000; current 7000 with base 5000 gives
			// 7001.
			r = Math.max( current + 1, allocateNumberBase );
			allocated(session, r);
			return r;
		}
	}

	/**
	 * All state below is static and shared by every instance; it is read and changed only under
	 * mutex, apart from setWorkerMode and unitTest_reset.
	 */
	private static final Object mutex = new Object();
	static boolean allocationCore = true;
	private static boolean initialised = false;
	private static long allocateNumberBase = 0;
	private static long numberBaseExpiryStartTime = 0;
	private static long numberBaseExpiryTime = 0;
	private static long highestAllocatedNumber = 0;
	private static long persistHighestAllocatedNumberHwm = 0;
	private static final HashMap<Object, Long> workerLowestUnsaved = new HashMap<>();
	
	/**
	 * How far the persisted high water mark is placed beyond the sequence value just taken.
	 */
	private static final long HWM_JUMP = 50L;
	
	/**
	 * How long the allocation base may stay put before it is moved forward.
	 */
	private static final long NUMBER_EXPIRY_TIME_MS = 2000L;
	
	/**
	 * Sets initialised only once the query has succeeded, so if doWork throws, the next call runs
	 * setup again.
	 */
	private static void setupAllocation(SharedSessionContractImplementor session) {
		session.doWork( connection -> {
			try {
				final Long highest_allocated_number;
				try (Statement stmt = connection.createStatement()) {
					try (ResultSet resultSet = stmt.executeQuery("select " + dialect.nextSequenceValue(SEQUENCE_NAME))) {
						if (!resultSet.next()) {
							highest_allocated_number = null;
						} else {
							// Example: nextval returns 5100, so the highest allocated number is
							// 5099 and the base becomes 5100.
							highest_allocated_number = resultSet.getLong(1) - 1;
						}
					}
				}
				if (allocationCore) {
					// Forces the sequence to be advanced on the first allocation.
					persistHighestAllocatedNumberHwm = 0;
				} else {
					// Workers never advance the sequence themselves.
					persistHighestAllocatedNumberHwm = Long.MAX_VALUE;
				}
				
				if (highest_allocated_number == null) {
					allocateNumberBase = ALLOCATION_START_WITH; 
				} else {
					allocateNumberBase = highest_allocated_number + 1;
				}
				highestAllocatedNumber = allocateNumberBase - 1;
				LOG.info("Setup replicate version numbers: han=%s, numBase=%s, hwm=%s", highest_allocated_number, allocateNumberBase, persistHighestAllocatedNumberHwm);
				initialised = true;
			} catch (SQLException e) {
				throw new Error("Failed to allocate next version number", e);
			}
		});
	}
	
	/**
	 * Records the number with the thread's context and raises the high water mark; callers hold
	 * mutex.
	 */
	private static void allocated(SharedSessionContractImplementor session, long allocatedNumber) {
		HibernateContext.allocatedReplicatableVersionNumber(allocatedNumber);
		highestAllocatedNumber = Math.max(allocatedNumber, highestAllocatedNumber);
		ensurePersistentSequenceNumberGreaterThan(session, highestAllocatedNumber);
	}

	private static void ensurePersistentSequenceNumberGreaterThan(SharedSessionContractImplementor session, long ham) {
		if (allocationCore) {
			final CountDownLatch latch = new CountDownLatch(1);
			session.doWork(connection -> {
				try {
					// Advance the sequence until the persisted high water mark is above the given number.
					while (ham >= persistHighestAllocatedNumberHwm) {
						try (Statement stmt = connection.createStatement()) {
							try (ResultSet resultSet = stmt.executeQuery("select " + dialect.nextSequenceValue(SEQUENCE_NAME))) {
								if (!resultSet.next()) {
									throw new Error("SEQUENCE FAILED TO ALLOCATE NUMBER");
								}
								final long next = resultSet.getLong(1);
								LOG.info("Allocating new sequence number %s (ham=%s)", next, highestAllocatedNumber);
								persistHighestAllocatedNumberHwm = next + HWM_JUMP;
							}
						} catch (SQLException e1) {
							throw new Error("Failed to allocate next version number", e1);
						}
					}
				} finally {
					latch.countDown();
				}
			});
			
			// The work runs synchronously on the session, so the latch is already released here;
			// an interrupt is ignored.
			try {
				latch.await();
			} catch (Throwable e) {
			}
		}
	}
	
	/**
	 * Advances the persisted sequence in a context of its own, which is committed straight away.
	 */
	private static void ensurePersistentSequenceNumberGreaterThan(ContextFactory ctxtFactory, long ham) {
		synchronized( mutex ) {
			if (allocationCore) {
				if (ham >= persistHighestAllocatedNumberHwm) {
					// Uses a separate context so the sequence advance is committed on its own,
					// apart from any caller's session.
					try( final HibernateThreadContext ctxt = ctxtFactory.createReplicatableVersionNumberContext()) {
						ensurePersistentSequenceNumberGreaterThan( (SessionImplementor) ctxt.getSession(true), ham);
						ctxt.commit();
					}
				}
			}
		}
	}
	
	/**
	 * Moves the allocation base up to just above the highest allocated number once the expiry
	 * time has passed. Only done on the allocation core.
	 * 
	 * @return true if the base was moved
	 */
	private static boolean advanceAllocateNumberBaseIfRequired() {
		// Workers never move their base; it only changes through setAllocationBaseFromCore.
		if (!allocationCore) {
			return false;
		}
		boolean result = false;
		final long now = DateUtil.currentTimeMillis();
		// No expiry running yet, or the clock went backward: start a new expiry period.
		if (numberBaseExpiryTime == 0
				|| now < numberBaseExpiryStartTime) {
			numberBaseExpiryStartTime = now;
			numberBaseExpiryTime = now + NUMBER_EXPIRY_TIME_MS;
			return false;
		} else if (now > numberBaseExpiryTime) {
			// Example: base 5000, highest 5042 after the 2000 ms expiry gives a new base of 5043;
			// with nothing allocated since, the base stays.
			if (allocateNumberBase < (highestAllocatedNumber + 1)) {
				allocateNumberBase = highestAllocatedNumber + 1;
				result = true;
			}
			numberBaseExpiryStartTime = now;
			numberBaseExpiryTime = now + NUMBER_EXPIRY_TIME_MS;
		}
		return result;
	}
	
	/**
	 * Pushes the base past everything allocated so far and restarts the expiry, so numbers handed
	 * out afterwards sort above them.
	 */
	public static void replicationWillHappenSoon(ContextFactory ctxtFactory) {
		synchronized( mutex ) {
			if (!initialised) {
				return;
			}
			if (allocateNumberBase < (highestAllocatedNumber + 1)) {
				allocateNumberBase = (highestAllocatedNumber + 1);
				numberBaseExpiryTime = 0L;
				// Just need to update the high water mark.
				ensurePersistentSequenceNumberGreaterThan(ctxtFactory, allocateNumberBase);
			}
		}
	}
	
	/**
	 * Switches to worker mode, where the allocation base is supplied by the core.
	 */
	public static void setWorkerMode() {
		allocationCore = false;
	}
	
	/**
	 * Returns 0 before setup, which setAllocationBaseFromCore treats as "not yet established".
	 */
	public static long getAllocateBaseForWorkers(ContextFactory ctxtFactory) {
		assert allocationCore;
		synchronized( mutex ) {
			if (!initialised) {
				return 0;
			}
			if (advanceAllocateNumberBaseIfRequired()) {
				// The base moved forward, so persist it before handing it out.
				ensurePersistentSequenceNumberGreaterThan(ctxtFactory, allocateNumberBase);
			}
			return allocateNumberBase;
		}
	}
	
	/**
	 * Applies the allocation base received from the core to this worker.
	 * 
	 * @param newAllocateNumberBase base from the core, 0 if the core isn't set up yet
	 */
	public static void setAllocationBaseFromCore(long newAllocateNumberBase) {
		assert !allocationCore;
		synchronized( mutex ) {
			if (newAllocateNumberBase == 0) {
				// Not actually established yet.
				return;
			}
			// A base equal to the current one keeps this worker's highestAllocatedNumber; a new
			// base resets it to base minus 1.
			if (!initialised || newAllocateNumberBase != allocateNumberBase) {
				allocateNumberBase = newAllocateNumberBase;
				highestAllocatedNumber = allocateNumberBase - 1;
				numberBaseExpiryTime = 0L;
				initialised = true;
			}
		}
	}
	
	/**
	 * @return this worker's allocation status, or null if not yet initialised
	 */
	public static WorkerAllocationStatus getStatusForCore() {
		synchronized( mutex ) {
			if (!initialised) {
				return null;
			}
			final WorkerAllocationStatus s = new WorkerAllocationStatus();
			s.highestAllocatedNumber = highestAllocatedNumber;
			s.lowestUnsavedNumber = getLowestUnsavedNumber();
			return s;
		}
	}
	
	/**
	 * Records a worker's allocation status and persists a higher high water mark when needed.
	 * @param workerKey
	 * @param workerStatus status from the worker, null when the worker has gone
	 * @param ctxtFactory
	 */
	public static void updateWorkerAllocationInfo(Object workerKey, WorkerAllocationStatus workerStatus, ContextFactory ctxtFactory) {
		synchronized( mutex ) {
			if (!initialised) {
				return;
			}
			if (workerStatus == null) {
				workerLowestUnsaved.remove(workerKey);
			} else {
				// Only a higher worker number moves the core's mark; the worker's lowest unsaved
				// number is stored whatever its value.
				if (workerStatus.highestAllocatedNumber > highestAllocatedNumber) {
					highestAllocatedNumber = workerStatus.highestAllocatedNumber;
					ensurePersistentSequenceNumberGreaterThan(ctxtFactory, highestAllocatedNumber);
				}
				workerLowestUnsaved.put(workerKey, workerStatus.lowestUnsavedNumber);
			}
		}
	}
	
	/**
	 * One below the lowest number that may still be saved, so every later saved version is greater
	 * than the result.
	 */
	public static long getVersionNumberLessThanAllFutureVersionNumbers() {
		return getLowestUnsavedNumber() - 1;
	}
	
	/**
	 * The minimum of the local base, each worker's reported lowest unsaved number, and this thread
	 * context's unsaved numbers.
	 */
	private static long getLowestUnsavedNumber() {
		synchronized( mutex ) {
			long result = allocateNumberBase;
			for (Long lowestUnsavedFromWorker : workerLowestUnsaved.values()) {
				result = Math.min(result, lowestUnsavedFromWorker);
			}
			// Also take numbers allocated locally but not yet saved.
			final long unsavedVnum = HibernateContext.getLowestUnsavedReplicatableVersionNumber();
			result = Math.min(result, unsavedVnum);
			return result;
		}
	}
	
	/* 
	 * Nulls sort before any value.
	 */
	@Override
	public int compare(Long x, Long y) {
		if (x == null) {
			return (y == null) ? 0 : -1;
		} else if (y == null) {
			return 1;
		} else {
			return x.compareTo(y);
		}
	}
	
	public int getSqlType() {
		return Types.BIGINT;
	}
	
	public Class<Long> returnedClass() {
		return long.class;
	}
	
	@Override
	public boolean equals(Long x, Long y) {
		return (x == null) ? y == null : x.equals(y);
	}
	
	@Override
	public int hashCode(Long x) {
		return (x == null) ? 0 : x.hashCode();
	}
	
	@Override
	public Long nullSafeGet(ResultSet rs, int position, SharedSessionContractImplementor session, Object owner) throws SQLException {
		final long v = rs.getLong(position);
		if (rs.wasNull()) {
			return null;
		}
		return v;
	}
	
	@Override
	public void nullSafeSet(PreparedStatement st, Long value, int index, SharedSessionContractImplementor session) throws SQLException {
		if (value == null) {
			st.setNull(index, Types.BIGINT);
		} else {
			st.setLong(index, value);
		}
	}
	
	@Override
	public Long deepCopy(Long value) {
		return value;
	}
	
	public boolean isMutable() {
		return false;
	}
	
	@Override
	public Serializable disassemble(Long value) {
		return (value != null ? value : null);
	}
	
	@Override
	public Long assemble(Serializable cached, Object owner) {
		return ((Long) cached);
	}
	
	/**
	 * Leaves numberBaseExpiryStartTime as it is; the zero expiry time alone makes the next check
	 * start a new period.
	 */
	public static void unitTest_reset() {
		initialised = false;
		allocationCore = true;
		numberBaseExpiryTime = 0;
		highestAllocatedNumber = 0;
		persistHighestAllocatedNumberHwm = 0;
		allocateNumberBase = 0;
		workerLowestUnsaved.clear();
	}
	
}
