/*
 * Keeps an in-memory Device in step with its database record. Callers report each change as
 * transient, persistent or deferred, and a small state machine records what still needs saving.
 * Saves run either on the persistence executor or on the calling thread. Changes are grouped by
 * update batches: when the outermost batch closes, the pending connection state is folded into the
 * device, update listeners are fired and at most one background save is queued. The controller's
 * monitor guards the device and the persistence state, while persistLock serialises database
 * writes; code that needs both takes persistLock first. A save copies the in-memory fields onto a
 * loaded or newly created record, writes audit events, then copies the committed version and ids
 * back.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.hibernate.HibernateContext;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceAssignmentMode;
import com.albenex.pss.manager.model.DeviceConnectedState;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

class DeviceControllerPersister {

	/**
	 * Kind of change reported through deviceChanged; it decides how stateChanged moves the
	 * persistence state.
	 */
	enum DeviceChangeType {
		/** -- device record in DB is not affected */
		TRANSIENT,
		/** -- save to DB as soon as possible from when DeviceControllerPersister.applyDeviceUpdates() is called. */
		PERSISTENT,
		/** -- save to DB only when deferred changes are explicitly persisted */
		PERSISTENT_DEFERRED,
	}

	/**
	 * Tracks whether the device has unsaved changes and whether a save is running. The SAVING
	 * variants let changes made during a save survive its completion, because saveComplete turns
	 * SAVING_SAVE_REQUIRED back into SAVE_REQUIRED rather than SAVED.
	 */
	private enum PersistenceState {
		/**
		 * -- there have only been transient changes to device (or all pending "persistent" changes to
		 * device have been saved to DB)
		 */
		SAVED,
		/**
		 * -- there have been persistent changes to the device which need to be
		 * memorized to the DB but have not been saved yet
		 */
		SAVE_REQUIRED,
		/**
		 * -- there have only been deferred persistent changes to the device which have not yet been
		 * memorized to the DB
		 */
		SAVE_REQUIRED_DEFERRED,
		/**
		 * -- a save to the DB is in progress and there have not been any
		 * persistent or deferred persistent changes since it started
		 */
		SAVING,
		/**
		 * -- a save to the DB is in progress and there have been one or more persistent changes to the
		 * underlying device since it started
		 */
		SAVING_SAVE_REQUIRED,
		/**
		 * -- a save to the DB is in progress and there have only been deferred
		 * persistent changes to the underlying device since it started
		 */
		SAVING_SAVE_REQUIRED_DEFERRED;

		/**
		 * Folds one change into the state, and a persistent change outranks a deferred one: a
		 * deferred change never downgrades SAVE_REQUIRED, and a persistent change upgrades
		 * SAVE_REQUIRED_DEFERRED. For example, SAVING plus PERSISTENT_DEFERRED gives
		 * SAVING_SAVE_REQUIRED_DEFERRED, which saveComplete later turns into
		 * SAVE_REQUIRED_DEFERRED.
		 */
		public PersistenceState stateChanged(DeviceChangeType changeType) {
			switch (changeType) {
			case PERSISTENT:
				switch (this) {
				case SAVED:
				case SAVE_REQUIRED_DEFERRED:
					return SAVE_REQUIRED;
				case SAVING:
				case SAVING_SAVE_REQUIRED_DEFERRED:
					return SAVING_SAVE_REQUIRED;
				case SAVE_REQUIRED:
				case SAVING_SAVE_REQUIRED:
					return this;
				default:
					throw new IllegalArgumentException();
				}
			case PERSISTENT_DEFERRED:
				switch (this) {
				case SAVED:
					return SAVE_REQUIRED_DEFERRED;
				case SAVE_REQUIRED_DEFERRED:
				case SAVING_SAVE_REQUIRED_DEFERRED:
				case SAVE_REQUIRED:
				case SAVING_SAVE_REQUIRED:
					return this;
				case SAVING:
					return SAVING_SAVE_REQUIRED_DEFERRED;
				default:
					throw new IllegalArgumentException();
				}
			case TRANSIENT:
				return this;
			default:
				throw new IllegalArgumentException();
			}
		}

		/**
		 * True only for the two states holding an unsaved non-deferred change. Deferred-only
		 * changes wait for persistDeferredDeviceChangesIfAny, and a running save with nothing new
		 * needs no second save.
		 */
		public boolean shouldEnqueueSave() {
			// -- note that this makes the assumption that there is not a save request already enqueued
			switch (this) {
			case SAVED:
				return false;
			case SAVE_REQUIRED_DEFERRED:
				return false;
			case SAVE_REQUIRED:
				return true;
			case SAVING:
				return false;
			case SAVING_SAVE_REQUIRED_DEFERRED:
				return false;
			case SAVING_SAVE_REQUIRED:
				return true;
			default:
				throw new IllegalArgumentException();
			}
		}

		/**
		 * The SAVING states count as requiring a persist. A caller arriving during a save
		 * therefore enters saveToDbNowIfRequired, blocks on persistLock until the running save
		 * ends, and then rechecks the settled state.
		 */
		public boolean isPersistRequired(boolean includeDeferredChanges) {
			switch (this) {
			case SAVED:
				return false;
			case SAVE_REQUIRED_DEFERRED:
				return includeDeferredChanges;
			case SAVING:
			case SAVING_SAVE_REQUIRED_DEFERRED:
			case SAVE_REQUIRED:
			case SAVING_SAVE_REQUIRED:
				return true;
			default:
				throw new IllegalArgumentException();
			}
		}

		public boolean isDeferredPersistRequired() {
			return this == SAVE_REQUIRED_DEFERRED;
		}

		/**
		 * Called when a save finishes; anything changed since the save began stays pending.
		 * SAVE_REQUIRED and SAVE_REQUIRED_DEFERRED also map to SAVED, which is what the finally
		 * block in saveToDbNowIfRequired produces when it completes without the state having
		 * passed through SAVING.
		 */
		public PersistenceState saveComplete() {
			switch (this) {
			case SAVED:
				return this;
			case SAVE_REQUIRED_DEFERRED:
				return SAVED;
			case SAVING:
				return SAVED;
			case SAVING_SAVE_REQUIRED_DEFERRED:
				return SAVE_REQUIRED_DEFERRED;
			case SAVE_REQUIRED:
				return SAVED;
			case SAVING_SAVE_REQUIRED:
				return SAVE_REQUIRED;
			default:
				throw new IllegalArgumentException();
			}
		}
	}

	private final Logic logic;
	private ExecutorService persistenceExecutor;
	private final Device device;
	private final DeviceController dc;
	private final Log log;
	/**
	 * Changed through the enum's transition methods, plus the reset to SAVE_REQUIRED for a forced
	 * record creation.
	 */
	private PersistenceState persistenceState = PersistenceState.SAVED;
	/**
	 * Prevents queuing a second background save while one is still waiting to run; the queued task
	 * clears it before saving.
	 */
	private AtomicBoolean saveEnqueued = new AtomicBoolean(false);
	/**
	 * Serialises database saves. It is held across a whole synchronous update batch, and it is
	 * reentrant, so the batch's own save can take it again on the same thread.
	 */
	private final ReentrantLock persistLock = new ReentrantLock();
	/**
	 * The operator object that the cached audit user was resolved for, compared by identity.
	 */
	private PssUserOrGroup cachedAuditOperatorEntity;
	private AuditUser cachedAuditOperator;
	/**
	 * Nesting depth of open update batches; device updates are applied only when it returns to
	 * zero.
	 */
	private int deviceUpdateBatchCount;
	/**
	 * Set by requestLogDeviceInfo and cleared after the next regular save writes the device info
	 * audit entry; a forced creation leaves it set.
	 */
	private boolean pendingLogDeviceInfo;

	DeviceControllerPersister(Logic logic, ExecutorService persistenceExecutor, Device device, DeviceController dc, Log log) {
		this.logic = logic;
		this.persistenceExecutor = persistenceExecutor;
		this.device = device;
		this.dc = dc;
		this.log = log;
	}

	void requestLogDeviceInfo() {
		pendingLogDeviceInfo = true;
	}

	void deviceChanged(DeviceChangeType changeType) {
		persistenceState = persistenceState.stateChanged(changeType);
	}

	/**
	 * Opens a batch and returns the object that ends it. Only the outermost close applies updates:
	 * with two nested batches the count goes 1, 2, then back to 1 and 0, and only the last close
	 * calls applyDeviceUpdates. With persistSynchronously, persistLock is taken before the
	 * monitor, and the close saves on this thread before releasing the lock.
	 */
	DeviceUpdateBatch startUpdateBatch(boolean persistSynchronously) {
		if (persistSynchronously) {
			// Taking persistLock while holding the monitor would reverse the lock order used in
			// saveToDbNowIfRequired.
			assert !Thread.holdsLock(dc);
			persistLock.lock();
		}
		synchronized (dc) {
			++deviceUpdateBatchCount;
		}
		return () -> {
			synchronized (dc) {
				if (persistSynchronously) {
					// Save failures are logged rather than thrown, so the lock is still released
					// and the batch count still drops.
					try {
						applyPendingConnectionChange();
						saveToDbNowIfRequired(false, false);
					} catch (Throwable t) {
						log.error(t, "Failed to persist device");
					}
					persistLock.unlock();
				}
				if (--deviceUpdateBatchCount == 0) {
					applyDeviceUpdates();
				}
			}
		};
	}

	/**
	 * Lets a change made outside any batch take effect at once; inside a batch it waits for the
	 * outermost close.
	 */
	void applyDeviceUpdatesIfNotInBatch() {
		if (deviceUpdateBatchCount == 0) {
			applyDeviceUpdates();
		}
	}

	private void applyDeviceUpdates() {
		applyPendingConnectionChange();
		dc.fireDeviceUpdatedIfRequired();
		// compareAndExchange returns the previous value, so only the call that moves the flag from
		// false to true queues a task. The task clears the flag before saving, so a change
		// arriving mid-save can queue the next one.
		if (persistenceState.shouldEnqueueSave() && !saveEnqueued.compareAndExchange(false, true)) {
			persistenceExecutor.execute(() -> {
				saveEnqueued.set(false);
				saveToDbNowIfRequired(false, false);
			});
		}
	}

	void persistDeviceChangesIfAny() {
		saveToDbNowIfRequired(false, false);
	}

	void persistDeferredDeviceChangesIfAny() {
		saveToDbNowIfRequired(false, true);
	}

	/**
	 * Creates the record for a device that has none yet, even when nothing is pending; a device
	 * that already has a record is left alone.
	 */
	void forceDbDeviceRecordCreation() {
		saveToDbNowIfRequired(true, false);
	}

	boolean isPersistRequired() {
		return isPersistRequired(false);
	}

	boolean isDeferredPersistRequired() {
		synchronized (dc) {
			return persistenceState.isDeferredPersistRequired();
		}
	}

	private boolean isPersistRequired(boolean includeDeferredChanges) {
		synchronized (dc) {
			// Folds in the current connection state first, since a pending connect or disconnect
			// can itself make a save necessary.
			applyPendingConnectionChange();
			return persistenceState.isPersistRequired(includeDeferredChanges);
		}
	}

	/**
	 * Compares the controller's computed connection with the device's stored one and records any
	 * difference as a persistent change. Coming online makes the device visible, sets the
	 * first-seen time only once, and sets the last-seen time. Going offline sets last-seen and
	 * clears any auto-update failure. While connected, a changed location is copied, but it counts
	 * as persistent only for a device that already has a record.
	 */
	private void applyPendingConnectionChange() {
		DeviceConnectedState cstate = dc.computeDeviceConnectedState();
		if (cstate != DeviceConnectedState.NOT_CONNECTED) {

			AuditLocation currentLocation = dc.getAuditLocation();
			if (currentLocation != null && !ObjectUtil.areEqual(device.getLocation(), currentLocation)) {
				device.setLocation(currentLocation);
				if (!device.isTransient())
					deviceChanged(DeviceChangeType.PERSISTENT);
			}

			if (device.getConnectedState() == DeviceConnectedState.NOT_CONNECTED) {
				// -- bring out of hiding
				dc.doMakeVisible();
				if (device.getFirstSeenTime() == null) {
					device.setFirstSeenTime(new Date());
				}
				device.setConnectedState(cstate);
				device.setLastSeenTime(new Date());
				deviceChanged(DeviceChangeType.PERSISTENT);
			} else if (device.getConnectedState() != cstate) {
				device.setConnectedState(cstate);
				deviceChanged(DeviceChangeType.PERSISTENT);
			}
		} else if (device.getConnectedState() != DeviceConnectedState.NOT_CONNECTED) {
			device.setConnectedState(DeviceConnectedState.NOT_CONNECTED);
			device.setLastSeenTime(new Date());
			deviceChanged(DeviceChangeType.PERSISTENT);

			dc.clearAutoUpdateFailureForDisconnectedDevice();
		}
	}

	private void saveToDbNowIfRequired(boolean forceCreateDbEntity, boolean saveIfDeferred) {
		// Quick check before taking the lock; a forced creation passes it only for a device
		// without a record.
		if (!isPersistRequired(saveIfDeferred) && !(forceCreateDbEntity &&device.isTransient()))
			return;

		// The state is checked again under the monitor after the lock is taken, because another
		// thread may have finished a save while this one waited.
		persistLock.lock();
		// When true, the finally block advances the state with saveComplete, even when an
		// exception is thrown or the record cannot be loaded. Paths that save nothing, or that
		// must keep changes pending, set it false.
		boolean markSaveComplete = true;
		try {
			synchronized (dc) {
				if (forceCreateDbEntity) {
					if (!device.isTransient()) {
						markSaveComplete = false;
						return;
					}
					// Forcing the state makes the rest of the method, and the final saveComplete,
					// treat the creation as a regular save.
					persistenceState = PersistenceState.SAVE_REQUIRED;
				}
				else {
					if (!persistenceState.isPersistRequired(saveIfDeferred)) {
						markSaveComplete = false;
						return;
					}
				}
			}

			boolean newEntity = device.isTransient();
			Device dbDevice;

			// The enclosing Hibernate context is suspended only while creating a new record;
			// otherwise the resource is null, which try-with-resources skips when closing.
			try (HibernateContext.SuspendedHibernateContext restore = newEntity? HibernateContext.suspendEnclosingContext() : null;
					PssHibernateThreadContext ctxt = logic.getContext()) {
				if (newEntity)
					dbDevice = new Device(device.getLongId(), ctxt.db.devices.newRandomId());
				else {
					dbDevice = ctxt.db.devices.get(device);
					if (dbDevice == null) {
						log.error("Cannot load device record for %s / %s", device.getId(), device.getLongId());
						ctxt.commit();
						return;
					}
				}
				DeviceControllerPersisterEventLogging.AuditArgsBuilder auditInfo = DeviceControllerPersisterEventLogging.AuditArgs.builder();

				synchronized (dc) {
					DeviceConnectedState saveConnectedState = device.getConnectedState();

					// A connected device is first written as not connected, and its save is not
					// marked complete. SAVE_REQUIRED therefore remains, and a later regular save
					// writes the real connection state.
					if (forceCreateDbEntity && saveConnectedState != DeviceConnectedState.NOT_CONNECTED) {
						// -- forcing an initial save
						saveConnectedState = DeviceConnectedState.NOT_CONNECTED;
						markSaveComplete = false;
					}

					// The audit arguments read the old visibility, connection state and location
					// from the database record before setDbDeviceFromDeviceAndState overwrites
					// them.
					auditInfo.withUndelete(!dbDevice.isVisible() && device.isVisible() && !dc.isRemote())
					.withConnectedState(dbDevice.getConnectedState(), saveConnectedState)
					.withOldLocation(dbDevice.getLocation())
					.withMaintenanceRequiredState(dc.isMaintenanceRequired());

					setDbDeviceFromDeviceAndState(dbDevice, saveConnectedState);

					if (OsUtil.RUNNING_IN_JUNIT) {
						final var args = auditInfo.build();
						log.info("saving n=%s ps=%s sc=%s msc=%s fdb=%s ad=%s au=%s", newEntity, persistenceState, saveConnectedState, markSaveComplete, forceCreateDbEntity, args.dock, args.undock);
					}

					// Marks the save as running inside the monitor. Changes made by other threads
					// while the transaction commits then move the state to a SAVING_SAVE_REQUIRED
					// variant and stay pending.
					if (markSaveComplete)
						persistenceState = PersistenceState.SAVING;
				}

				if (newEntity)
					ctxt.db.devices.save(dbDevice);

				// getOperatorAuditUser may open its own database context inside this one when its
				// cache misses.
				DeviceControllerPersisterEventLogging.doLogForAuditEvents(dbDevice, device, dc, auditInfo.withUser(getOperatorAuditUser()).build());

				if (pendingLogDeviceInfo && !forceCreateDbEntity) {
					DeviceControllerPersisterDeviceLogging.doLogForDeviceInfo(dbDevice, device, dc);
					pendingLogDeviceInfo = false;
				}

				ctxt.commit();
			}

			// Ids are copied back only for a new record, and under the monitor, where the rest of
			// this class reads the device; the version is copied in both cases.
			if (newEntity) {
				synchronized (dc) {
					device.copyIdFrom(dbDevice);
					device.copyRandomIdFrom(dbDevice);
					device.setVersion(dbDevice.getVersion());
				}
			} else
				device.setVersion(dbDevice.getVersion());
		} finally {
			// Both the unlock and the state change happen inside the monitor.
			synchronized (dc) {
				persistLock.unlock();
				if (markSaveComplete)
					persistenceState = persistenceState.saveComplete();
			}
		}
	}

	/**
	 * Copies the in-memory fields onto the record. The connected state comes from the argument, so
	 * a forced creation can write NOT_CONNECTED, and a missing pre-assign mode is stored as
	 * SINGLE.
	 */
	private void setDbDeviceFromDeviceAndState(Device dbDevice, DeviceConnectedState state) {

		dbDevice.setApiKey(device.getApiKey());
		dbDevice.setAssignedOperator(device.getAssignedOperator());
		dbDevice.setAssignedDefaultOwner(device.getAssignedDefaultOwner());
		dbDevice.setHasOperatorPairingMutex(device.getHasOperatorPairingMutex());
		dbDevice.setDeleted(device.getDeleted());
		dbDevice.setLocation(device.getLocation());
		dbDevice.setGeoFix(device.getGeoFix());
		dbDevice.setNotes(device.getNotes());
		dbDevice.setNotesChangedTime(device.getNotesChangedTime());
		dbDevice.setShortId(device.getShortId());
		dbDevice.setSilo(device.getSilo());
		dbDevice.setStaticIpAddressConfig(device.getStaticIpAddressConfig());
		dbDevice.setTouchAssignEnabled(device.getTouchAssignEnabled());
		dbDevice.updateFirmwareAutoUpgrade(device.isFirmwareAutoUpgradeEnabled(), device.getFirmwareAutoUpgradeTarget());

		dbDevice.setConnectedState(state);
		dbDevice.setFirstSeenTime(device.getFirstSeenTime());
		dbDevice.setLastSeenTime(device.getLastSeenTime());
		dbDevice.setDeviceType(device.getDeviceType());
		dbDevice.setHwRev(device.getHwRev());
		dbDevice.setFirmwareVersion(device.getFirmwareVersion());
		dbDevice.setDeletedTime(device.getDeletedTime());
		dbDevice.setForceUnassignTime(device.getForceUnassignTime());
		dbDevice.setVehicleConfigChangedTime(device.getVehicleConfigChangedTime());
		dbDevice.setVehicleConfigChangeSequenceNumber(device.getVehicleConfigChangeSequenceNumber());

		dbDevice.setAccessControlKeyDescription(device.getAccessControlKeyDescription());
		dbDevice.setAccessControlKeyFingerprint(device.getAccessControlKeyFingerprint());
		dbDevice.setPreAssignTime(device.getPreAssignTime());
		dbDevice.setPreAssignOperator(device.getPreAssignOperator());
		dbDevice.setPreAssignWifiProfile(device.getPreAssignWifiProfile());
		dbDevice.setPreAssignAssignmentMode(device.getPreAssignAssignmentMode() != null ?
				device.getPreAssignAssignmentMode() : DeviceAssignmentMode.SINGLE);

		dbDevice.setAssignmentState(device.getAssignmentState());

		dbDevice.setServiceRequired(device.isServiceRequired());
		dbDevice.setServiceRequiredStatusChangedTime(device.getServiceRequiredStatusChangedTime());

		dbDevice.setUserAffinity(device.getUserAffinity());
		dbDevice.setUserAffinityStartTime(device.getUserAffinityStartTime());

		dbDevice.setSelfDiagnosedErrors(device.getSelfDiagnosedErrors());

		dbDevice.setAssignedDeviceProfile(device.getAssignedDeviceProfile());
		dbDevice.setAssignedVehicleNetworkProfile(device.getAssignedVehicleNetworkProfile());

		dbDevice.setSerialNumber(device.getSerialNumber());
		dbDevice.setAssignedWifiProfile(device.getAssignedWifiProfile());
		dbDevice.setWifiMacAddress(device.getWifiMacAddress());

		dbDevice.setCapabilities(device.getCapabilities());
		dbDevice.setRequiredCapabilities(device.getRequiredCapabilities());
	}

	/**
	 * Caches the audit user for the assigned operator, keyed by object identity. The same operator
	 * object returns the cached value with no database access, and a null operator gives null. Any
	 * other object is looked up or created, then committed in a fresh context.
	 */
	public AuditUser getOperatorAuditUser() {
		synchronized (dc) {
			if (cachedAuditOperatorEntity == device.getAssignedOperator()) {
				return cachedAuditOperator;
			}
			cachedAuditOperatorEntity = device.getAssignedOperator();
			if (cachedAuditOperatorEntity == null) {
				cachedAuditOperator = null;
			} else {
				try (PssHibernateThreadContext ctxt = logic.getContext()) {
					cachedAuditOperator = ctxt.db.auditUsers.findOrCreate(cachedAuditOperatorEntity, null);
					ctxt.commit();
				}
			}
			return cachedAuditOperator;
		}
	}
}
