/*
 * Holds the live state of one remote site: its account entity, basestation controller, current
 * client session, reported platform details, a few flags, the exports in progress and the
 * automatic-upgrade status. Each change is reported to stateUpdated as a bit mask. That method
 * turns the mask into listener flags, holds them back while a batch is open and schedules a save
 * when the account changed. Saves run in persistNow under siteManager.persistLock. Methods that
 * take both the lock and this object's monitor take persistLock first, so they cannot deadlock
 * each other. Session changes, site config updates and upgrade failures all lead back to
 * evaluateAutoUpgradeStatus, which decides when an upgrade job is queued.
 */
package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.logic.device.DeviceImageAccessLogic;
import com.albenex.pss.manager.logic.device.DeviceImageLogic;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.BasestationType;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.manager.model.deviceImages.AlbenexDeviceImageFile;
import com.albenex.pss.manager.model.deviceImages.InvalidImageException;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;
import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.platform.PlatformInfo;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.PasswordStorage;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.mutable.MutableBoolean;

public class VdsSiteController
{
	private static final Log LOG = Log.makeLog();

	/**
	 * Each value is its own bit, so callers OR them together. ACCOUNT is the only bit that causes
	 * a database save.
	 */
	private static final int SESSION = 1, TRANSIENT = 2, ACCOUNT = 4, BASESTATION = 8, EXPORT_COUNT = 16;

	private final Logic logic;
	private final VdsSiteManager siteManager;

	private VdsSiteAccount siteAccount;
	private BasestationController basestationController;
	private VdsClientSession currentSession;
	private String sitePublicAddress;
	private String schemaFingerprint;
	private PlatformInfo platformInfo;

	private boolean incompatible, congested, supportsSiteWebProxy;

	/**
	 * Snapshot of one export taken when it is added, so later lookups need only the id, the
	 * creation time in milliseconds and whether it is a metadata fetch.
	 */
	private static class ExportRecord {
		long id;
		long createdTime;
		boolean isMetadataFetch;

		public ExportRecord(VdsSiteExport export) {
			id = export.getId();
			createdTime = export.getCreationTimeStamp().getTime();
			isMetadataFetch = export.getExportProfileType() == ExportProfileType.META_DATA_UPLOAD;
		}
	}

	/**
	 * close() is redeclared without a checked exception, so try-with-resources on a batch needs no
	 * catch block.
	 */
	interface Batch extends AutoCloseable {
		public void close();
	}
	private List<ExportRecord> activeExports = new ArrayList<>();
	/**
	 * pendingSave holds the ACCOUNT bit until persistNow writes it. batchCount counts open
	 * batches, and pendingStatusUpdate collects listener flags that are held back while batchCount
	 * is above zero.
	 */
	private int pendingSave, batchCount, pendingStatusUpdate;
	private boolean persistScheduled;
	private EcAutoUpgradeStatus autoUpgradeStatus;
	private String autoUpgradeImageVersion;
	private boolean autoUpgradeFailedRecently, autoUpgradeInProgress;
	private AtomicBoolean hasReplicatedEstateState = new AtomicBoolean();

	/**
	 * When a basestation is supplied, it is renamed to the account name at once so both agree from
	 * the start.
	 */
	public VdsSiteController(Logic logic, VdsSiteManager sm, VdsSiteAccount account, BasestationController bsc) {
		this.logic = logic;
		this.siteManager = sm;
		siteAccount = account;
		basestationController = bsc;
		if (bsc != null) {
			bsc.updateName(siteAccount.getName());
		}
	}

	public long getId() {
		return siteAccount.getId();
	}

	public String getName() {
		return siteAccount.getName();
	}

	public String getIdentifier() {
		return siteAccount.getIdentifier();
	}

	public VdsSiteAccount getAccount() {
		return siteAccount;
	}

	public BasestationController getBasestation() {
		return basestationController;
	}

	public String getSitePublicAddress() {
		return sitePublicAddress;
	}

	public boolean isDeleted() {
		return siteAccount.isDeleted();
	}

	public Date getLastSeen() {
		return basestationController == null ? null : basestationController.getLastSeen();
	}

	public String getVersion() {
		return basestationController == null ? null : basestationController.getVersion();
	}

	public VdsClientSession getSession() {
		return currentSession;
	}

	public String getSchemaFingerprint() {
		return schemaFingerprint;
	}

	public PlatformInfo getPlatformInfo() {
		return platformInfo;
	}

	public String getHwRevision() {
		if (platformInfo == null) {
			return null;
		}
		return platformInfo.hwRevision;
	}

	public String getSerialNumber() {
		if (platformInfo == null) {
			return null;
		}
		return platformInfo.serialNumber;
	}

	public boolean isIncompatible() {
		return incompatible;
	}

	public boolean isCongested() {
		return congested;
	}

	public BasestationType getBasestationType() {
		return basestationController == null ? null : basestationController.getBasestationType();
	}

	public synchronized void setIncompatible(boolean incompatible) {
		if (this.incompatible != incompatible) {
			this.incompatible = incompatible;
			stateUpdated(TRANSIENT);
		}
	}

	public synchronized void setCongested(boolean congested) {
		if (this.congested != congested) {
			this.congested = congested;
			stateUpdated(TRANSIENT);
		}
	}

	/*
	 * Whether the site can be visited by web directly, rather than through the proxy.
	 */
	public boolean canVisitByWeb() {
		VdsClientSession session = currentSession;
		// Direct web access needs a synchronised session, no proxy support and a known public
		// address.
		return session != null && !supportsSiteWebProxy && session.checkSynchronised() && StringUtil.isNotEmpty(sitePublicAddress);
	}

	/*
	 * Whether the site supports the proxy mechanism for web access.
	 */
	public boolean canVisitByProxy() {
		// Exactly one of canVisitByWeb and canVisitByProxy can be true for a session, because they
		// test supportsSiteWebProxy in opposite ways.
		VdsClientSession session = currentSession;
		return session != null && supportsSiteWebProxy && session.checkSynchronised();
	}

	public boolean canUpgrade() {
		VdsClientSession session = currentSession;
		// A non-empty hardware revision requires platformInfo, so a site that has not sent its
		// config info cannot be upgraded.
		return session != null && session.checkSynchronised() && StringUtil.isNotEmpty(getHwRevision()) && !session.isUpgradeInProgress();
	}

	public boolean checkSynced() {
		VdsClientSession session = currentSession;
		return session != null && session.checkSynchronised();
	}

	public boolean hasBasestation() {
		return basestationController != null;
	}

	public int getActiveJobCount() {
		return activeExports.size();
	}

	public synchronized Date getOldestJobDate() {
		if (activeExports.isEmpty()) {
			return null;
		}
		// Records are appended in the order they are added, so index 0 is the earliest one added.
		ExportRecord er = activeExports.get(0);
		return new Date(er.createdTime);
	}

	public synchronized boolean hasMetadataFetch() {
		return activeExports.stream().anyMatch(e -> e.isMetadataFetch);
	}

	public VdsClientSession addClientSession(String sitePublicAddress) {
		VdsClientSession result;
		// The batch holds back the listener event from sessionStateChanged until the try block
		// ends, so listeners see one update after the new session and address are both in place.
		try (Batch b = startBatch()) {
			synchronized(this) {
				VdsClientSession previous = currentSession;
				// The new session becomes current before the old one is closed. Because
				// sessionStateChanged only acts on the current session, the old session's shutdown
				// cannot clear the new one.
				result = currentSession = new VdsClientSession(this);

				if (previous != null) {
					LOG.info("Shutting down existing VdsClientSession for '%s'", getName());
					previous.close();
				}

				this.sitePublicAddress = sitePublicAddress;
			}
			sessionStateChanged(currentSession);
		}

		// The reaper is started outside the batch and the monitor, after the session is
		// registered.
		siteManager.startSessionReaperIfNotRunning();

		return result;
	}

	@Override
	public String toString() {
		return getName();
	}

	void authenticate(int basestationRandomId, String basestationUuid, char [] password) throws VdsSiteAuthenticationException
	{
		// The password is checked before the disabled flag. A disabled account given a wrong
		// password therefore fails with INVALID_IDENTITY_OR_PASSWORD and not ACCOUNT_DISABLED.
		if (!PasswordStorage.verifyPassword(password, siteAccount.getPasswordHash())) {
			throw new VdsSiteAuthenticationException(VdsSiteAuthenticationException.Reason.INVALID_IDENTITY_OR_PASSWORD, this);
		}
		if (siteAccount.isDisabled()) {
			throw new VdsSiteAuthenticationException(VdsSiteAuthenticationException.Reason.ACCOUNT_DISABLED, this);
		}
		// First-time binding of a basestation takes persistLock and then the monitor, and
		// re-checks the field, because another thread may bind one in between.
		if (basestationController == null) {
			siteManager.persistLock.lock();
			try {
				synchronized (this) {
					if (basestationController != null) {
						// Race condition: the basestation was set before the site lock was taken
						authenticateAccountWithExistingBasestation(basestationRandomId, basestationUuid);
						return;
					}
					try(PssHibernateThreadContext ctxt = logic.getContext()) {
						// The basestation is looked up or created from the identity the site sent,
						// named after this account.
						Basestation accountBasestation = ctxt.db.basestation.findOrCreate(basestationRandomId, basestationUuid, siteAccount.getName());
						VdsSiteAccount existingAccountForBasestation = ctxt.db.vdsSiteAccounts.findForBasestation(accountBasestation);
						// A basestation can belong to only one live account. If it belongs to
						// another account that is not deleted, the call fails and names that
						// account's site. If that account is deleted, it loses the basestation
						// first.
						if (existingAccountForBasestation != null) {
							if (!existingAccountForBasestation.isDeleted()) {
								throw new VdsSiteAuthenticationException(VdsSiteAuthenticationException.Reason.WRONG_ACCOUNT, siteManager.getSiteById(existingAccountForBasestation.getId()));
							} else {
								// existing account is deleted, so it is safe to "move" the basestation to this new account.
								existingAccountForBasestation.setBasestation(null);
							}
						}

						int changedFlags = ACCOUNT | BASESTATION;

						siteAccount.setBasestation(accountBasestation);
						basestationController = siteManager.getBasestationController(accountBasestation);
						if (basestationController != null) {
							basestationController.updateName(siteAccount.getName());
							basestationController.updateInMemoryUuidFromDbBasestation(accountBasestation);
						}
						stateUpdated(changedFlags);
						// The save runs at once, not after the usual 250 ms delay, so the new
						// binding is written within the same locked section.
						persistNow();

						ctxt.commit();
					}
				}
			} finally {
				siteManager.persistLock.unlock();
			}
		}
		else
		{
			authenticateAccountWithExistingBasestation(basestationRandomId, basestationUuid);
		}
	}

	private void authenticateAccountWithExistingBasestation(int basestationRandomId, String basestationUuid) throws VdsSiteAuthenticationException {
		VdsSiteAuthenticationException.Reason err = basestationController.authenticateAccountWithExistingBasestation(basestationRandomId, basestationUuid);
		if (err != null) {
			throw new VdsSiteAuthenticationException(err, this);
		}
	}

	/**
	 * createMetadataJob is an output: this method only sets it to true and never clears it. The
	 * account is replaced, updated or marked deleted, depending on its current state and the new
	 * one.
	 */
	void updateAccount(VdsSiteAccount newAccount, boolean allowBasestationClear, boolean createMetadataJobForNewAccounts, MutableBoolean createMetadataJob) {
		siteManager.persistLock.lock();
		try (Batch b = startBatch()) {
			synchronized (this) {
				// A transient account has not been saved yet, so it is replaced whole rather than
				// merged.
				if (siteAccount.isTransient()) {
					assert ! newAccount.isDeleted();
					siteAccount = newAccount;
					if (createMetadataJobForNewAccounts) {
						createMetadataJob.setTrue();
					}
					stateUpdated(ACCOUNT);
				} else if (! newAccount.isDeleted()) {
					// A metadata job is requested only on a change into ENABLED. For example,
					// DISABLED to ENABLED sets it, but ENABLED to ENABLED does not.
					if (siteAccount.getState() != VdsSiteAccount.VdsSiteState.ENABLED && newAccount.getState() == VdsSiteAccount.VdsSiteState.ENABLED && createMetadataJobForNewAccounts) {
						createMetadataJob.setTrue();
					}
					// The session is closed only when update reports a change, so edits that
					// change nothing keep the site connected.
					if (siteAccount.update(newAccount, allowBasestationClear)) {
						reconnect();
						stateUpdated(SESSION | ACCOUNT);
					}

					// Handle case where configuration change resulted in clearing or changing the basestation
					if (!ObjectUtil.areEqual(getBasestationEntity(), siteAccount.getBasestation())) {
						// The account may now point to a different basestation, or to none, so the
						// controller is looked up again from the account's entity.
						basestationController = siteManager.getBasestationController(siteAccount.getBasestation());
					}
					if (basestationController != null) {
						basestationController.updateName(newAccount.getName());
					}
				} else {
					siteAccount.setDeleted();
					reconnect();
					stateUpdated(SESSION | ACCOUNT);
				}

				// An account change is saved at once here, rather than waiting for the delayed
				// save that stateUpdated scheduled.
				if ((pendingSave & ACCOUNT) != 0) {
					persistNow();
				}
			}
		} finally {
			siteManager.persistLock.unlock();
		}

	}

	public Basestation getBasestationEntity() {
		return basestationController == null ? null : basestationController.getBasestation();
	}

	synchronized void bandwidthRuleUpdated(VdsSiteBandwidthRule newRule, AuditSession auditSession) {
		// Only the rule this account already uses is handled, matched with ObjectUtil.areEqual. A
		// deleted rule is cleared and audited, with no audit entry for an unsaved account.
		// Otherwise the new copy replaces the old one without marking the account for saving.
		if (ObjectUtil.areEqual(newRule, siteAccount.getBandwidthRule())) {
			if (newRule.isDeleted()) {
				siteAccount.setBandwidthRule(null);
				if (! siteAccount.isTransient()) {
					logic.log(AuditLog.vdsEvent(AuditEntry.EventType.VDS_SITE_UPDATE, auditSession, siteAccount, "Cleared bandwidth rule (rule deleted)"));
				}
				stateUpdated(ACCOUNT);
			} else {
				siteAccount.setBandwidthRule(newRule);
			}
			// Both cases close the current session. reconnect only closes it and does not open a
			// new one.
			reconnect();
		}
	}

	void reconnect() {
		VdsClientSession session = currentSession;
		if (session != null) {
			session.close();
		}
	}

	/**
	 * Unlike addExport, no state update is fired, so existing exports can be loaded without a
	 * listener event for each one.
	 */
	synchronized void addInitialExport(VdsSiteExport export) {
		activeExports.add(new ExportRecord(export));
	}

	synchronized void addExport(VdsSiteExport export) {
		activeExports.add(new ExportRecord(export));
		stateUpdated(EXPORT_COUNT);
	}

	synchronized void removeExport(VdsSiteExport export) {
		long id = export.getId();
		// The metadata flag is read before removal, because removeIf discards the record. If the
		// id is unknown, nothing is fired and no message is sent.
		boolean isMetadataExport = activeExports.stream().anyMatch(e -> e.id == id && e.isMetadataFetch);
		if (activeExports.removeIf(e -> e.id == id)) {
			stateUpdated(EXPORT_COUNT);
		}

		VdsClientSession s = currentSession;
		if (s != null && isMetadataExport) {
			s.sendMetadataExportComplete();
		}
	}

	public synchronized void sessionStateChanged(VdsClientSession session) {
		int flags = 0;
		// Calls from a session that is no longer current change nothing. They still reach
		// stateUpdated with no flags, and the auto-upgrade status is still checked again.
		if (session == currentSession) {
			flags |= SESSION;
			boolean sessionOpen = session != null && session.checkOpen();

			if (basestationController != null) {
				// The basestation is told whether the site is connected, whether the session just
				// opened or closed.
				basestationController.updateLocallyConnected(sessionOpen);
			}

			if (!sessionOpen) {
				currentSession = null;

				// The session has gone, so the basestation may come back, maybe at a
				// different address, and should no longer be considered incompatible.
				if (incompatible) {
					incompatible = false;
					flags |= TRANSIENT;
				}
			}
		}
		// This is reached even when flags is 0. Outside a batch, listeners then get an event with
		// no flags.
		stateUpdated(flags);

		evaluateAutoUpgradeStatus(null, "session state changed");
	}

	public void updateFromSiteConfigInfo(String version, String schemaFingerprint, PlatformInfo platformInfo, boolean supportsSiteWebProxy)
	{
		BasestationController bc = basestationController;
		// Without a basestation, the method returns at once: platformInfo and schemaFingerprint
		// keep their old values, and the web-proxy flag is not updated.
		if (bc == null) return;

		int flags = 0;
		// The basestation is updated outside this object's monitor. Its BASESTATION bit is then
		// combined with the proxy-flag change into one stateUpdated call.
		if (bc.updateFromSiteConfigInfo(version, platformInfo)) {
			flags |= BASESTATION;
		}
		synchronized (this) {
			if (supportsSiteWebProxy != this.supportsSiteWebProxy) {
				this.supportsSiteWebProxy = supportsSiteWebProxy;
				flags |= TRANSIENT;
			}

			// Platform info and fingerprint are always overwritten, but changing them raises no
			// flag. Only version or proxy-support changes notify listeners.
			this.platformInfo = platformInfo;
			this.schemaFingerprint = schemaFingerprint;
			stateUpdated(flags);
		}
	}

	void stateUpdated(int changedFlags)
	{
		// Internal bits are mapped to listener bits: SESSION becomes 1, EXPORT_COUNT becomes 2,
		// and TRANSIENT, ACCOUNT or BASESTATION become 4. For example, ACCOUNT|BASESTATION (12)
		// fires 4 and also schedules a save.
		int fireFlags = 0;
		if ((changedFlags & SESSION) != 0) {
			fireFlags |= 1;
		}
		if ((changedFlags & (TRANSIENT | ACCOUNT | BASESTATION)) != 0) {
			fireFlags |= 4;
		}
		if ((changedFlags & EXPORT_COUNT) != 0) {
			fireFlags |= 2;
		}

		synchronized (this) {
			// Only the ACCOUNT bit is kept for saving, so TRANSIENT or EXPORT_COUNT changes never
			// reach the database.
			pendingSave |= changedFlags & ACCOUNT;
			if (batchCount == 0) {
				siteManager.listeners.fireVdsSiteChanged(this, fireFlags);
			} else {
				pendingStatusUpdate |= fireFlags;
			}
			// persistScheduled ensures only one delayed save is queued at a time. Account changes
			// within the 250 ms wait are written by that single save.
			if ((changedFlags & ACCOUNT) != 0 && !persistScheduled) {
				persistScheduled = true;
				siteManager.executor.schedule(this::persistNow, 250, TimeUnit.MILLISECONDS);
			}
		}

		// Runs after every state change, outside the monitor block, so a newly reported version
		// can complete a queued upgrade.
		checkIfUpgraded();
	}

	void persistNow() {
		siteManager.persistLock.lock();
		try {
			final int toBeSaved;
			synchronized (this) {
				// The flag is cleared first, so a change made during this save schedules a new
				// one.
				persistScheduled = false;
				toBeSaved = pendingSave & ACCOUNT;
				LOG.trace("Saving vds site %s %s", getName(), (pendingSave & ACCOUNT) != 0 ? "account" : "");
				// Returning here still releases persistLock in the finally block.
				if (toBeSaved == 0) {
					return;
				}
			}
			try(PssHibernateThreadContext ctxt = logic.getContext()) {
				if ((toBeSaved & ACCOUNT) != 0) {
					// A transient account is saved as it is. Otherwise the database copy is
					// loaded, and the in-memory values are copied onto it with basestation
					// clearing allowed.
					VdsSiteAccount dbAccount = siteAccount.isTransient() ? siteAccount : ctxt.db.vdsSiteAccounts.get(siteAccount);
					synchronized (this) {
						// The pending bit is cleared inside the monitor, just before the write, so
						// a change made from here on sets it again.
						pendingSave &= ~ACCOUNT;
						if (dbAccount.isTransient()) {
							ctxt.db.vdsSiteAccounts.save(dbAccount);
							// The manager is told about the account's new id only after save, when
							// the account is first stored.
							siteManager.idAssigned(this);
						} else {
							dbAccount.update(siteAccount, true);
						}
					}
				}
				ctxt.commit();
			}
		} finally {
			siteManager.persistLock.unlock();
		}
	}

	/**
	 * Batches can nest. Only closing the outermost one fires the collected flags, as a single
	 * event, and only if any were collected.
	 */
	Batch startBatch() {
		synchronized (this) {
			++batchCount;
			return () -> {
				synchronized (VdsSiteController.this) {
					if (--batchCount == 0 && pendingStatusUpdate != 0) {
						int flags = pendingStatusUpdate;
						pendingStatusUpdate = 0;
						siteManager.listeners.fireVdsSiteChanged(VdsSiteController.this, flags);
					}
				}
			};
		}
	}

	public long siteClockOffsetMs()
	{
		if ( currentSession == null ) return 0L;

		// The offset is the session's clock drift, but only when the session reports the clock as
		// adrift. With no session, or no drift, it is 0.
		return currentSession.isClockAdrift() ? currentSession.getClockDriftMs() : 0L;
	}

	int getMaxClockDriftMs() {
		// The setting is in seconds. For example, 30 becomes 30000 ms.
		return logic.getInitSettings().getClockOffsetWarningSecs() * 1000;
	}

	public void setHasReplicatedEstateState() {
		hasReplicatedEstateState.set(true);
	}

	public boolean readAndClearHasReplicatedEstateState() {
		// compareAndSet returns true once for each set call, and clears the flag in the same
		// atomic step.
		return hasReplicatedEstateState.compareAndSet(true, false);
	}

	public enum EcAutoUpgradeStatus {
		Disabled,
		Offline,
		NotEligible,
		SiteNotSynced,
		IncompatibleSite,
		IncompatibleSchema,
		NotDowngrading,
		AwaitingImage,
		ReadyForUpgrade,
		Upgrading,
		UpgradeFailed,
		Upgraded
	}

	public EcAutoUpgradeStatus getAutoUpgradeStatus(boolean forAdto) {
		if (forAdto) {
			// For the ADTO view, null, Disabled and IncompatibleSite all appear as null. Other
			// callers get the raw status.
			if (autoUpgradeStatus == null || autoUpgradeStatus == EcAutoUpgradeStatus.Disabled || autoUpgradeStatus == EcAutoUpgradeStatus.IncompatibleSite) {
				return null;
			}
			return autoUpgradeStatus;
		}

		return autoUpgradeStatus;
	}

	private void checkIfUpgraded() {
		// The queued upgrade is done once the site reports exactly the version of the image it was
		// sent. The remembered version and the in-progress flag are then cleared.
		if (autoUpgradeImageVersion != null && StringUtil.areEqual(getVersion(), autoUpgradeImageVersion)) {
			logic.vdsLogic().upgradeCompleted(this);
			autoUpgradeImageVersion = null;
			setAutoUpgradeInProgress(false);
		}
	}

	private String getBareSoftwareVersion() {
		String version = getVersion();
		// Keeps the text before the first " - ". For example, "5.2 - build 7" gives "5.2". If
		// there is no separator, the whole string is returned.
		String [] versionSplit = version.split(" - ");
		return versionSplit[0];
	}

	/**
	 * Called when the system becomes aware of events which might affect whether the current site upgrades.
	 *
	 * @param targetImageVersion : when not null, the version of an image that we just finished uploading or queued for upgrade
	 */
	public void evaluateAutoUpgradeStatus(String targetImageVersion, String reason) {
		EcAutoUpgradeStatus newStatus;

		// The checks below run in order and the first match wins. For example, a site that is
		// offline while auto-upgrade is disabled reports Disabled, because that check comes first.
		DeviceImage upgradeImage = null;
		if (platformInfo == null) {
			// Upgrade not supported without platform information.
			newStatus = EcAutoUpgradeStatus.IncompatibleSite;
		} else {
			upgradeImage = logic.vdsLogic().getDefaultEdgeControllerImageForRevision(getHwRevision());
			if (upgradeImage == null) {
				newStatus = EcAutoUpgradeStatus.NotEligible;
			} else if (!logic.getSettings().isEcAutoUpgradeEnabled()) {
				newStatus = EcAutoUpgradeStatus.Disabled;
			} else if (currentSession == null) {
				newStatus = EcAutoUpgradeStatus.Offline;
			} else if (StringUtil.areEqual(getVersion(), upgradeImage.getImageVersion())) {
				newStatus = EcAutoUpgradeStatus.Upgraded;
			} else if (DeviceImageLogic.isNewerFirmwareVersion(getBareSoftwareVersion(), upgradeImage.getBareSoftwareVersion())) {
				newStatus = EcAutoUpgradeStatus.NotDowngrading;
			} else if (autoUpgradeInProgress || currentSession.isUpgradeInProgress()) {
				// During an upgrade, a target image newer than the default image reports
				// NotDowngrading. Any other target, or none, reports Upgrading.
				if (targetImageVersion != null && DeviceImageLogic.isNewerFirmwareVersion(targetImageVersion, upgradeImage.getBareSoftwareVersion())) {
					newStatus = EcAutoUpgradeStatus.NotDowngrading;
				} else {
					newStatus = EcAutoUpgradeStatus.Upgrading;
				}
			} else if (!currentSession.checkSynchronised()) {
				newStatus = EcAutoUpgradeStatus.SiteNotSynced;
			} else if (autoUpgradeFailedRecently) {
				newStatus = EcAutoUpgradeStatus.UpgradeFailed;
			} else if (upgradeImage.getImageFile() == null) {
				newStatus = EcAutoUpgradeStatus.AwaitingImage;
			} else  {
				try {
					DeviceImageFile deviceImageFile = logic.deviceLogic().imageAccess().getDeviceImageFile(upgradeImage.getId());
					if (deviceImageFile instanceof AlbenexDeviceImageFile) {
						AlbenexDeviceImageFile edif = (AlbenexDeviceImageFile) deviceImageFile;
						if (edif.getSupportedSchemaFingerprints().contains(getSchemaFingerprint())) {
							newStatus = EcAutoUpgradeStatus.ReadyForUpgrade;
						} else {
							newStatus = EcAutoUpgradeStatus.IncompatibleSchema;
						}
					} else {
						newStatus = EcAutoUpgradeStatus.IncompatibleSchema;
					}
				} catch (DeviceImageAccessLogic.ImageNotFoundException | DeviceImageAccessLogic.CannotReadImageException | InvalidImageException e) {
					newStatus = EcAutoUpgradeStatus.UpgradeFailed;
				} catch (DeviceImageAccessLogic.RemoteImageException e) {
					newStatus = EcAutoUpgradeStatus.AwaitingImage;
				}
			}
		}

		EcAutoUpgradeStatus previousState = autoUpgradeStatus;
		// Actions run only when the status changes, so checking again with the same result does
		// not queue the upgrade or start the fetch a second time.
		if (setAutoUpgradeStatus(newStatus)) {
			if (newStatus == EcAutoUpgradeStatus.ReadyForUpgrade) {
				LOG.info("Queuing EC auto upgrade job because %s (previous state is %s)", reason, previousState);
				logic.vdsLogic().queueAutoUpgrade(this);
				// The image version is kept so checkIfUpgraded can detect when the site reports
				// it.
				autoUpgradeImageVersion = upgradeImage.getImageVersion();
			} else if (newStatus == EcAutoUpgradeStatus.AwaitingImage) {
				logic.deviceLogic().images().initiateFetchFromCvm(upgradeImage);
			}
			siteManager.listeners.fireVdsSiteChanged(this, 0);
		}
	}

	private boolean setAutoUpgradeStatus(EcAutoUpgradeStatus status) {
		if (status != autoUpgradeStatus) {
			autoUpgradeStatus = status;
			return true;
		}
		return false;
	}

	public void autoUpgradeFailed() {
		// The failure marker lasts one hour. The scheduled task then clears it and checks the
		// status again, which can queue a new attempt.
		logic.scheduleLongTask(() -> {
			autoUpgradeFailedRecently = false;
			evaluateAutoUpgradeStatus(null, "recovering after previous failure");
		}, 1, TimeUnit.HOURS);
		// In-progress is cleared before the check, so the result is UpgradeFailed unless an
		// earlier check matches, such as Offline, or the session itself still reports an upgrade.
		autoUpgradeFailedRecently = true;
		setAutoUpgradeInProgress(false);
		evaluateAutoUpgradeStatus(null, "auto upgrade failed");
	}

	public void setAutoUpgradeInProgress(boolean autoUpgradeInProgress) {
		this.autoUpgradeInProgress = autoUpgradeInProgress;
	}
}
