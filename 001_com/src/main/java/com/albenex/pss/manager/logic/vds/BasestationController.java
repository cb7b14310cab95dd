/*
 * Keeps the in-memory Basestation entity for one base station in step with local session events,
 * site configuration reports and replicated site metadata, and writes it back to the database.
 * Each update method changes fields under this object's monitor, then calls stateUpdated, which
 * notifies the site manager's listeners and queues one deferred save 250 ms later. persistNow
 * copies the in-memory fields onto the database row while holding siteManager.persistLock.
 * acceptedBsInfoFrom records which remote site session's metadata is currently accepted; it is
 * cleared when a local session opens or when that site goes offline.
 */
package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.metadata.BasestationStateMetadata;
import com.albenex.pss.manager.metadata.MetadataImportCache;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.BasestationType;
import com.albenex.pss.manager.model.DeviceDeleted;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.platform.PlatformInfo;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class BasestationController {

    private static final Log LOG = Log.makeLog();

    private final Logic logic;
    private final VdsSiteManager siteManager;

    //
    // Mutable state private to this Basestation.
    //
    // Updates to these fields are made under the BasestationController lock.
    // Copies of the mutable state fields are persisted to the Basestation entity.
    //

    private Basestation basestation;
    /**
     * Set when in-memory fields have changed since the last save; persistNow returns at once while
     * it is false, so an extra scheduled save costs nothing.
     */
    private boolean pendingSave;
    /**
     * True while a deferred save is queued, so a burst of updates schedules only one task.
     */
    private boolean persistScheduled;
    /**
     * The session whose replicated metadata was last accepted. It is passed to
     * EstateReplicationUtil so that later data from the same site is accepted, and it is null
     * while local state is authoritative.
     */
    private VdsClientSession acceptedBsInfoFrom;

    public BasestationController(Logic logic, VdsSiteManager siteManager, Basestation basestation) {
        this.logic = logic;
        this.siteManager = siteManager;
        this.basestation = basestation;
    }

    public Basestation getBasestation() {
        return basestation;
    }

    public int getRandomId() {
        return basestation.getRandomId();
    }

    public String getUuid() {
        return basestation.getUuid();
    }

    public Date getLastSeen() {
        return basestation.getLastSeenTime();
    }

    public String getVersion() {
        return basestation.getSoftwareVersion();
    }

    public BasestationType getBasestationType() {
        return basestation.getBasestationType();
    }

    /**
     * Returns null when the random id matches and, if a UUID is given, the UUID matches too;
     * otherwise it returns the reason for refusal. A null UUID skips the UUID check. If the stored
     * UUID is flagged wrong, the presented one is adopted and saved at once. Locks are taken
     * persistLock first, then the monitor, the same order persistNow uses.
     */
    VdsSiteAuthenticationException.Reason authenticateAccountWithExistingBasestation(int basestationRandomId, String basestationUuid) {
        if (basestation.getRandomId() != basestationRandomId) {
            return VdsSiteAuthenticationException.Reason.WRONG_BASESTATION_RANDOM_ID;
        }
        if (basestationUuid != null) {
            if (basestation.isWrongUuid()) {
                siteManager.persistLock.lock();
                try {
                    synchronized (this) {
                        basestation.setUuid(basestationUuid);
                        basestation.setWrongUuid(false);
                        pendingSave = true;
                        // This save is synchronous. persistNow finds the in-memory UUID no longer
                        // flagged wrong and copies it onto the database row if that row is still
                        // flagged.
                        persistNow();
                    }
                } finally {
                    siteManager.persistLock.unlock();
                }
            } else if (!basestationUuid.equals(basestation.getUuid())) {
                return VdsSiteAuthenticationException.Reason.WRONG_BASESTATION_UUID;
            }
        }
        return null;
    }

    /**
     * Only a real change to the name notifies listeners and schedules a save.
     */
    synchronized void updateName(String newName) {
        if (!StringUtil.areEqual(basestation.getDisplayName(), newName)) {
            basestation.setDisplayName(newName);
            stateUpdated(true);
        }
    }

    /**
     * An opening local session clears acceptedBsInfoFrom even when the connected flag is
     * unchanged, so local state again wins over replicated site data. First seen is set only on
     * the first connection. Last seen is stamped on every transition, whether connect or
     * disconnect.
     */
    synchronized void updateLocallyConnected(boolean sessionOpen) {
        if (sessionOpen) {
            acceptedBsInfoFrom = null;
        }
        if (basestation.getConnected() == sessionOpen) {
            return;
        }
        basestation.setConnected(sessionOpen);
        if (sessionOpen && basestation.getFirstSeenTime() == null) {
            basestation.setFirstSeenTime(new Date());
        }
        basestation.setLastSeenTime(new Date());
        stateUpdated(true);
    }

    /**
     * Applies configuration reported by a site. No platform info means type SITE; otherwise the
     * type is EC. A null version or serial leaves the stored value untouched, and the location is
     * always forced to LOCAL. Returns whether anything changed: for example, a new version with
     * the same type and location returns true and schedules one save.
     */
    synchronized boolean updateFromSiteConfigInfo(String version, PlatformInfo platformInfo) {
        BasestationType basestationType = platformInfo == null ? BasestationType.SITE : BasestationType.EC;
        String serialNumber = platformInfo == null ? null : platformInfo.serialNumber;
        boolean changed = false;
        if (version != null && !StringUtil.areEqual(version, basestation.getSoftwareVersion())) {
            basestation.setSoftwareVersion(version);
            changed = true;
        }
        if (serialNumber != null && !StringUtil.areEqual(serialNumber, basestation.getSerialNumber())) {
            basestation.setSerialNumber(serialNumber);
            changed = true;
        }
        if (basestationType != basestation.getBasestationType()) {
            basestation.setBasestationType(basestationType);
            changed = true;
        }
        if (!ObjectUtil.areEqual(AuditLocation.LOCAL, basestation.getLocation())) {
            basestation.setLocation(AuditLocation.LOCAL);
            changed = true;
        }
        if (changed) {
            stateUpdated(true);
        }
        return changed;
    }

    /**
     * Listeners fire on every call, whether or not a save is requested. Updates at 0 ms and 100 ms
     * give a single save at about 250 ms. The task clears persistScheduled before saving, so a
     * change made during the save schedules another one. It calls persistNow outside this monitor
     * because persistNow takes persistLock first.
     */
    private void stateUpdated(boolean persist) {
        synchronized (this) {
            siteManager.listeners.fireBasestationStatusChanged(this);
            if (persist) {
                pendingSave = true;
                if (!persistScheduled) {
                    persistScheduled = true;
                    siteManager.executor.schedule(() -> {
                        synchronized (BasestationController.this) {
                            persistScheduled = false;
                        }
                        persistNow();
                    }, 250L, TimeUnit.MILLISECONDS);
                }
            }
        }
    }

    /**
     * Loads the row, copies fields from the in-memory entity under the monitor, then commits. The
     * UUID is reconciled rather than copied. If memory is flagged wrong, the database UUID
     * replaces it. If only the database is flagged wrong, the in-memory UUID overwrites it.
     * Otherwise the database UUID is left as it is.
     */
    void persistNow() {
        siteManager.persistLock.lock();
        try {
            synchronized (this) {
                if (!pendingSave) {
                    return;
                }
            }
            try (PssHibernateThreadContext ctxt = logic.getContext()) {
                Basestation b = basestation;
                // The monitor is not held during this read, so update methods can proceed
                // meanwhile; their changes set pendingSave again.
                Basestation dbBasestation = ctxt.db.basestation.get(b);
                synchronized (this) {
                    // Cleared in the same monitor hold as the copy, so any update made after this
                    // point sets it again and leads to another save.
                    pendingSave = false;
                    if (b.isWrongUuid()) {
                        updateInMemoryUuidFromDbBasestation(dbBasestation);
                    } else if (dbBasestation.isWrongUuid()) {
                        dbBasestation.setUuid(b.getUuid());
                        dbBasestation.setWrongUuid(false);
                    }
                    dbBasestation.setConnected(b.getConnected());
                    dbBasestation.setFirstSeenTime(b.getFirstSeenTime());
                    dbBasestation.setLastSeenTime(b.getLastSeenTime());
                    dbBasestation.setSerialNumber(b.getSerialNumber());
                    dbBasestation.setSoftwareVersion(b.getSoftwareVersion());
                    dbBasestation.setBasestationType(b.getBasestationType());
                    dbBasestation.setDisplayName(b.getDisplayName());
                    dbBasestation.setLocation(b.getLocation());
                }
                ctxt.commit();
            }
        } finally {
            siteManager.persistLock.unlock();
        }
    }

    synchronized void updateInMemoryUuidFromDbBasestation(Basestation b) {
        basestation.setUuid(b.getUuid());
        basestation.setWrongUuid(b.isWrongUuid());
    }

    /**
     * The basestation is passed as visible, with no deletion time and no remote deletion. With
     * those inputs, only ACCEPT, REJECT and REJECT_OLD can appear in the returned flags.
     */
    public synchronized void updateFromSiteMetadata(BasestationStateMetadata bsm, VdsClientSession session, MetadataImportCache importCache) {
        int repl =
                EstateReplicationUtil.computeIfSiteDataValid(
                    acceptedBsInfoFrom, DeviceDeleted.VISIBLE, basestation.getLocation(), // local deletion state of the Basestation
                    basestation.getConnected(), basestation.getLastSeenTime(),
                    null, // deletion time - Basestations are never deleted
                    session, false, // remote deletion state of the Basestation
                    bsm.connected, bsm.lastSeen);
        boolean acceptSiteDcInfo = (repl & EstateReplicationUtil.ACCEPT) != 0;
        boolean rejectOldSiteDcInfo = (repl & EstateReplicationUtil.REJECT_OLD) != 0;
        if (LOG.doTrace()) {
            LOG.trace("%s (%s): local (loc:%s conn:%s ls:%s) remote (con:%s, ls:%s) result %x", basestation.getUuid(), basestation.getDisplayName(), basestation.getLocation(), basestation.getConnected(), basestation.getLastSeenTime(), bsm.connected, bsm.lastSeen, repl);
        }
        // The order matters here. Clearing on REJECT_OLD first, then setting on ACCEPT, leaves the
        // new session as the source when both flags are set.
        if (rejectOldSiteDcInfo) {
            this.acceptedBsInfoFrom = null;
        }
        if (acceptSiteDcInfo) {
            this.acceptedBsInfoFrom = session;
            session.getSite().setHasReplicatedEstateState();
            if (copyStateReplicationFields(bsm, session, importCache)) {
                stateUpdated(true);
            }
        }
    }

    // Never modifies devices, only other records - so does not fire assoc store listeners
    private boolean copyStateReplicationFields(BasestationStateMetadata bsm, VdsClientSession session, MetadataImportCache importCache) {
        // Copies remote fields onto the in-memory entity and reports whether any of them differed.
        // First seen only ever moves earlier: with local 10:00 and remote 09:00 the result is
        // 09:00, and a local null takes the remote value. Unlike updateFromSiteConfigInfo, there
        // are no explicit null checks on version, serial or name.
        Basestation siteBasestation = session.getSite().getBasestationEntity();
        boolean changed = false;
        if (basestation.getConnected() != bsm.connected) {
            basestation.setConnected(bsm.connected);
            changed = true;
        }
        if (bsm.firstSeen != null &&
                (basestation.getFirstSeenTime() == null || DateUtil.isBefore(bsm.firstSeen, basestation.getFirstSeenTime()))) {
            basestation.setFirstSeenTime(bsm.firstSeen);
            changed = true;
        }
        if (!DateUtil.areEqual(bsm.lastSeen, basestation.getLastSeenTime())) {
            basestation.setLastSeenTime(bsm.lastSeen);
            changed = true;
        }
        if (!StringUtil.areEqual(bsm.serialNumber, basestation.getSerialNumber())) {
            basestation.setSerialNumber(bsm.serialNumber);
            changed = true;
        }
        if (!StringUtil.areEqual(bsm.softwareVersion, basestation.getSoftwareVersion())) {
            basestation.setSoftwareVersion(bsm.softwareVersion);
            changed = true;
        }
        if (bsm.type != basestation.getBasestationType()) {
            basestation.setBasestationType(bsm.type);
            changed = true;
        }
        if (!StringUtil.areEqual(bsm.displayName, basestation.getDisplayName())) {
            basestation.setDisplayName(bsm.displayName);
            changed = true;
        }
        // A null remote location keeps the local one. A location that isSameAs the local one keeps
        // the existing object without importing. Any other location is imported against the
        // sending site's basestation.
        AuditLocation newLocation;
        if (bsm.location == null) {
            newLocation = null;
        } else if (bsm.location.isSameAs(basestation.getLocation())) {
            newLocation = basestation.getLocation();
        } else {
            newLocation = logic.importAuditLocation(bsm.location, siteBasestation, importCache);
        }
        if (newLocation != null && !ObjectUtil.areEqual(newLocation, basestation.getLocation())) {
            basestation.setLocation(newLocation);
            changed = true;
        }
        return changed;
    }

    /**
     * Reads acceptedBsInfoFrom without the monitor, then checks under the monitor that the same
     * session is still the source before acting. When that site has no current session, the
     * replicated info expires: the basestation is marked disconnected, last seen is set to now,
     * and a save is scheduled.
     */
    public void expireReplicatedEstateInfoIfSiteOffline() {
        VdsClientSession s = acceptedBsInfoFrom;
        if (s != null && s.getSite().getSession() == null) {
            synchronized (this) {
                if (s == acceptedBsInfoFrom) {
                    acceptedBsInfoFrom = null;
                    if (basestation.getConnected()) {
                        basestation.setConnected(false);
                        basestation.setLastSeenTime(new Date());
                        stateUpdated(true);
                    }
                }
            }
        }
    }

    /**
     * True while a remote site session is the accepted source of this basestation's state.
     */
    public boolean infoReplicatedByAnotherSite() {
        return acceptedBsInfoFrom != null;
    }
}
