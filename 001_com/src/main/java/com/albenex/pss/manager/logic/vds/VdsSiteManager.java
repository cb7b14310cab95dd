/*
 * Keeps the in-memory registry of site controllers, keyed by account id, and of basestation
 * controllers, keyed by id and by uuid. The constructor fills the registry from the database, and
 * on a database-core node it first marks previously connected basestations as disconnected.
 * Callers send exports, bandwidth rules, authentication, account changes and basestation metadata
 * through here to the matching controller. The site map is guarded by the manager's own monitor
 * and both basestation maps by the id map's monitor. A periodic check raises and clears the
 * compatibility and clock-offset warnings, and a server listener closes every session when
 * central-manager mode stops being enabled.
 */
package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.metadata.BasestationMetadata;
import com.albenex.pss.manager.metadata.BasestationStateMetadata;
import com.albenex.pss.manager.metadata.MetadataImportCache;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.monitor.VdsSiteCompatibilityWarning;
import com.albenex.pss.manager.model.monitor.VdsSiteCongestionWarning;
import com.albenex.pss.manager.model.monitor.VdsTimeOffsetWarning;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;
import com.albenex.pss.manager.model.vds.VdsSiteConnectionHistory;
import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.joda.time.DateTime;
import org.joda.time.Minutes;
import org.joda.time.Period;

public class VdsSiteManager {
	/**
	 * Period(0,60,0,0) is 60 minutes. It is the age past which a site's latest connection-history
	 * row stops collecting bytes and a new row is started.
	 */
	private final static Minutes ONE_HOUR = new Period(0,60,0,0).toStandardMinutes();

	private final Logic logic;
	final ReentrantLock persistLock = new ReentrantLock();
	final ScheduledExecutorService executor;
	final PssServerListenerSet listeners;
	/**
	 * Guarded by this. createSiteController adds only controllers of non-transient accounts, and
	 * idAssigned can add or overwrite an entry later under the controller's id.
	 */
	private final HashMap<Long, VdsSiteController> siteControllersById = new HashMap<>();
	
	/**
	 * Both basestation maps are guarded by synchronizing on this map. The uuid map is also filled
	 * lazily by getExistingBasestationControllerByUuid.
	 */
	private final HashMap<Long, BasestationController> basestationControllersById = new HashMap<>();
	private final HashMap<String, BasestationController> basestationControllersByUuid = new HashMap<>();

	/**
	 * Each warning field is non-null only while that warning is raised, so it is added and cleared
	 * at most once per change.
	 */
	private VdsSiteCompatibilityWarning siteCompatibilityWarning;
	private VdsSiteCongestionWarning siteCongestionWarning;
	private VdsTimeOffsetWarning timeOffsetWarning;
	/**
	 * Stays null until startSessionReaperIfNotRunning schedules the check, and is never
	 * rescheduled after that.
	 */
	private ScheduledFuture<?> checkSessionStatusTask;

	public VdsSiteManager(Logic logic, ScheduledExecutorService executor, PssServerListenerSet listeners, Date lastShutdownTime) {
		this.logic = logic;
		this.executor = executor;
		this.listeners = listeners;

		// The database cleanup runs only on the core node because it writes and commits
		// basestation rows.
		if (logic.gridLogic().isDbCore()) {
			cleanupConnectedBasestationStates(lastShutdownTime);
		}

		// Basestation controllers are created first so that the site controllers can reuse them;
		// getBasestationController would otherwise create one on demand.
		createBasestationControllers();
		createSiteControllers();

		// The listener's constructor runs check() at once, so the central-manager licence state is
		// pushed before any change event arrives.
		logic.addServerListener(new ServerListener());
	}
	
	public void shutdown() {
	}
	
	public void resetAllSiteConnections() {
		// Takes a snapshot of open sessions so that each close runs without holding the manager's
		// monitor.
		for (VdsClientSession session : getValidClientSessions()) {
			session.close();
		}
	}
	
	public void setAllowedSiteAssignmentMask(int deviceTypes) {
		for (VdsClientSession session : getValidClientSessions()) {
			session.setAllowedSiteAssignmentMask(deviceTypes);
		}
	}

	public void setInitialExportLists(List<VdsSiteExport> exports) {
		for (VdsSiteExport export : exports) {
			// Only exports in an interesting state are forwarded. Exports whose site has no
			// controller are silently dropped.
			if (export.getState().isInterestingState()) {
				VdsSiteController s = getSiteById(export.getSite().getId());
				if (s != null) {
					s.addInitialExport(export);
				}
			}
		}
	}

	public void addNewExport(VdsSiteExport export) {
		if (export.getState().isInterestingState()) {
			VdsSiteController s = getSiteById(export.getSite().getId());
			if (s != null) {
				s.addExport(export);
			}
		}
	}


	public void removeExport(VdsSiteExport export) {
		// Unlike adding an export, removal is forwarded whatever the export's state.
		VdsSiteController s = getSiteById(export.getSite().getId());
		if (s != null) {
			s.removeExport(export);
		}
	}

	public synchronized VdsSiteController getSiteById (long siteId) {
		return siteControllersById.get(siteId);
	}
	
	public int getSiteCount() {
		return siteControllersById.size();
	}

	public synchronized int getOnlineSiteCount() {
		int result = 0;
		for (VdsSiteController c : siteControllersById.values()) {
			// Counts only controllers whose checkSynced returns true, under the manager's monitor.
			if (c.checkSynced()) {
				result++;
			}
		}
		return result;
	}

	public synchronized List<VdsSiteController> getSites() {
		// The result is a new list sorted case-insensitively by name, so callers can iterate it
		// without holding the lock.
		List<VdsSiteController> controllers = new ArrayList<>(siteControllersById.values());
		controllers.sort ((c1, c2) -> String.CASE_INSENSITIVE_ORDER.compare (c1.getName(), c2.getName()));
		return controllers;
	}

	public void bandwidthRuleUpdated(VdsSiteBandwidthRule newRule,	AuditSession auditSession) {
		// Works on a sorted snapshot, so each controller handles the rule outside the manager's
		// monitor.
		getSites().forEach(s -> s.bandwidthRuleUpdated(newRule, auditSession));
	}

	/**
	 * Several accounts can share one identifier, so each match is tried in turn and the first that
	 * accepts the credentials is returned. If no site matches, an INVALID_IDENTITY_OR_PASSWORD
	 * exception is thrown; if every match refuses, the last refusal is thrown.
	 */
	public VdsSiteController findAuthenticated(int basestationRandomId, String basestationUuid, String siteId,	char[] password) throws VdsSiteAuthenticationException {
		List<VdsSiteController> matchingSites = getSites(s -> StringUtil.areEqual(s.getIdentifier(), siteId));
	
		// Automatic creation happens only when the setting is on and nothing matched. The lookup
		// is then repeated so that the new controller can be tried.
		if (logic.getInitSettings().getCreateUnknownSiteAutomatically() && matchingSites.isEmpty()) {
			createSiteAccountIfEnabled(siteId);
			matchingSites = getSites(s -> StringUtil.areEqual(s.getIdentifier(), siteId));
		}
		
		VdsSiteAuthenticationException exception =
				new VdsSiteAuthenticationException(VdsSiteAuthenticationException.Reason.INVALID_IDENTITY_OR_PASSWORD, null);
		
		for (VdsSiteController site : matchingSites) {
			try {
				site.authenticate(basestationRandomId, basestationUuid, password);
				return site;
			} catch (VdsSiteAuthenticationException e) {
				// Save this exception and continue to the next site
				exception = e;
			}
		}

		throw exception;
	}

	public void createSiteAccountIfEnabled (String siteId) {
		// Builds an enabled account with no id from the site identifier, then registers it with
		// basestation clearing allowed and no metadata job requested.
		VdsSiteAccount siteAccount = new VdsSiteAccount(null, siteId, siteId, Credentials.forAppUser(siteId, "".toCharArray()), VdsSiteAccount.VdsSiteState.ENABLED);
		addOrUpdateAccount(siteAccount, true, false, null);
	}
	
	public VdsSiteController addOrUpdateAccount(VdsSiteAccount account, boolean allowBasestationClear, 
			boolean createMetadataJobForNewAccounts, MutableBoolean createMetadataJob) {
		
		// A transient account has no id to look up, so it always gets a new controller.
		VdsSiteController site = account.isTransient() ? null : getSiteById(account.getId());
		
		if (site == null) {
			// A deleted account with no existing controller is ignored, and null is returned.
			if (!account.isDeleted()) {
				site = createSiteController(account);
				// createSiteController puts the controller in the map only if the account is not
				// transient.
				site.updateAccount(account, allowBasestationClear, createMetadataJobForNewAccounts, createMetadataJob);
			}
		} else {
			site.updateAccount(account, allowBasestationClear, createMetadataJobForNewAccounts, createMetadataJob);
			
			// The deleted check comes after updateAccount, because the update is what may mark the
			// site deleted.
			synchronized (this) {
				if (site.isDeleted()) {
					siteControllersById.remove(site.getId());
				}
			}
			
	    	// If the attached site has had it's replicated estate info cleared, then we need to expire all replicated
	    	// estate from the device we removed it from
	    	// This also handles deleted/disabled sites
	    	if (site.isDeleted() || account.isDisabled()) {
	    		checkForExpiredReplicatedEstateInfo();
			}
	    }

		return site;
	}

	/**
	 * Returns null for a null id or an unknown site. When a synchronized session is required, a
	 * present but unsynchronised session also gives null.
	 */
	public VdsClientSession getValidClientSession(Long siteId, boolean requireSynchronizedSession) {
		if (siteId == null) {
			return null;
		}
		
		VdsSiteController site = getSiteById(siteId);
		if (site == null) {
			return null;
		}
		
		VdsClientSession session = site.getSession();
		if (!requireSynchronizedSession) {
			return session;
		}

		if (session == null || !session.checkSynchronised()) {
			session = null;
		}
		
		return session;
	}
	
	public List<VdsClientSession> getValidClientSessions() {
		ArrayList<VdsClientSession> sessions = new ArrayList<>();

		// Sessions are collected under the monitor, but checkOpen runs afterwards without it.
		synchronized (this) {
			for (VdsSiteController c : siteControllersById.values()) {
				VdsClientSession s = c.getSession();
				if (s != null) {
					sessions.add(s);
				}
			}
		}
		sessions.removeIf(s -> !s.checkOpen());
		return sessions;
	}
	
	public void unitTest_addFakeSite(VdsSiteController sc) {
		synchronized (this) {
			// Always uses key -1, so a second fake site replaces the first.
			siteControllersById.put(-1L, sc);						
		}
	}
	
	public void unitTest_removeFakeSite (VdsSiteController sc) {
		synchronized (this) {
			// Removes by value, dropping any key that maps to this controller.
			siteControllersById.values().remove(sc);
		}
	}
	
	public List<VdsSiteConnectionHistory> getVdsSiteConnectionHistory (VdsSiteAccount site, Date startDate, Date endDate) {
		// The read-only context is closed by try-with-resources once the query returns.
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			return ctxt.db.vdsSiteConnectionHistory.find(site, startDate, endDate);
		}
	}
	
	/**
	 * Makes one pass under the monitor to set three flags, then updates the warnings in a second
	 * locked block. Expiry of replicated estate runs last, after the lock has been released.
	 */
	private void checkSessionStatus() {
		boolean incompatibleSites = false;
		boolean outOfSync = false;
		boolean expiredReplicatedEstateInfo = false;

		synchronized (this) {
			for (VdsSiteController c : siteControllersById.values()) {
				VdsClientSession s = c.getSession();
				// Absent or closed sessions never count toward the warnings, but reading their
				// replicated-estate flag also clears it, so each cleared site triggers expiry
				// once.
				if (s == null || !s.checkOpen()) {
			       	// If the attached site has had it's replicated estate info cleared, then we need to expire all replicated
			    	// estate from the device we removed it from
			    	// The actual expiry is done below, after the lock has been released.
			    	if (c.readAndClearHasReplicatedEstateState()) {
			    		expiredReplicatedEstateInfo = true;
					}	  				

					continue;
				}

				if (c.isIncompatible()) {
					incompatibleSites = true;
				}
				
				// The setting is in seconds and the drift in milliseconds. With a setting of 30, a
				// drift of -31000 ms exceeds 30000 and raises the warning.
				if (Math.abs(s.getClockDriftMs()) > logic.getInitSettings().getClockOffsetWarningSecs() * 1000) {
					outOfSync = true;
				}
			}
		}

		synchronized (this) {
			if (incompatibleSites) {
				if (siteCompatibilityWarning == null) {
					siteCompatibilityWarning = new VdsSiteCompatibilityWarning();
					logic.addWarning(siteCompatibilityWarning);
				}
			} else if (siteCompatibilityWarning != null) {
				logic.clearWarning(siteCompatibilityWarning);
				siteCompatibilityWarning = null;
			}
			
			if (outOfSync) {
				if (timeOffsetWarning == null) {
					timeOffsetWarning = new VdsTimeOffsetWarning();
					logic.addWarning(timeOffsetWarning);
				}
			} else if (timeOffsetWarning != null) {
				logic.clearWarning(timeOffsetWarning);
				timeOffsetWarning = null;
			}
		}

		if (expiredReplicatedEstateInfo) {
			checkForExpiredReplicatedEstateInfo();
		}
	}

    /**
     * Expires replicated estate on devices, then on dock controllers, then on each basestation
     * controller in a snapshot taken by getAllBasestations.
     */
    public void checkForExpiredReplicatedEstateInfo() {
    	// If the attached site has had its replicated estate info cleared, then we need to expire all replicated
    	// estate from the device we removed it from.
    	logic.deviceLogic().expireReplicatedEstateInfoForOfflineSites();
		logic.dockControllerLogic().expireReplicatedEstateInfoForOfflineSites();
		
    	// Also remove any expired replicated estate information on the Basestations
		for (BasestationController bsc : getAllBasestations()) {
			bsc.expireReplicatedEstateInfoIfSiteOffline();
		}
    }

	public void updateConnectionHistory() {
    	// A single timestamp is used for every account, so all rows from one call fall into the
    	// same hour.
    	DateTime now = new DateTime();
		Map<VdsSiteAccount, Long> bytesReceived = logic.vdsLogic().getSiteExportManager().pollBytesReceived();
		
		// The set joins accounts that received bytes with accounts whose sessions are open. A
		// connected site with no traffic therefore still gets a row, with 0 bytes.
		Set<VdsSiteAccount> accounts = new HashSet<>();
		for (VdsSiteAccount account : bytesReceived.keySet()) {
			accounts.add(account);
		}
		
		for (VdsClientSession session : getValidClientSessions()) {
			accounts.add(session.getSite().getAccount());
		}
		
		for (VdsSiteAccount account : accounts) {
			updateVdsSiteConnectionHistory(account, now, (bytesReceived.get(account) == null) ? 0 : bytesReceived.get(account));
		}
	}

	private synchronized List<VdsSiteController> getSites(Predicate<VdsSiteController> condition) {
		return siteControllersById.values().stream().filter(condition).collect(Collectors.toList());
	}
	
	/**
	 * For each basestation recorded as connected, sets the last-seen time to the shutdown time
	 * when none is recorded or DateUtil.isAfter puts the shutdown time later, then marks it
	 * disconnected. With no shutdown time, only the flag is cleared. Everything is committed once.
	 */
	private void cleanupConnectedBasestationStates(Date lastShutdownTime) {
		try (PssHibernateThreadContext ctxt = logic.getContext()) {
	    	List<Basestation> basestations = ctxt.db.basestation.getAllBasestationsRecordedAsConnected();
			for (Basestation b : basestations) {
				if (lastShutdownTime != null && (b.getLastSeenTime() == null || DateUtil.isAfter(lastShutdownTime, b.getLastSeenTime()))) {
					b.setLastSeenTime(lastShutdownTime);
				}
				b.setConnected (false);
			}
			ctxt.commit();
		}
	}

	private void createBasestationControllers() {
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			// Each non-local basestation gets its controller created and cached in both maps.
			ctxt.db.basestation.findNonLocal().forEach(this::getBasestationController);
		}
	}

	private void createSiteControllers() {
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			ctxt.db.vdsSiteAccounts.findLiveWithJoins().forEach(this::createSiteController);
		}
	}
	
	private VdsSiteController createSiteController(VdsSiteAccount account) {
		// An account with no basestation gets a null basestation controller.
		VdsSiteController controller = new VdsSiteController(logic, this, account, getBasestationController(account.getBasestation()));
		if (!account.isTransient()) {
			synchronized (this) {
				siteControllersById.put(account.getId(),  controller);
			}
		}
		return controller;
	}

	private void updateVdsSiteConnectionHistory(VdsSiteAccount site, DateTime now, long bytes) {
		try (PssHibernateThreadContext ctxt = logic.getContext()) {
			VdsSiteConnectionHistory history = ctxt.db.vdsSiteConnectionHistory.latest(site);
			// Opens a new row when there is none or the latest row started more than 60 minutes
			// before now. The row's start is now truncated to the hour. If the latest row starts
			// at 09:00, a call at 10:00:30 (60 minutes) adds to it, while a call at 10:01 (61
			// minutes) starts a row at 10:00.
			if (history == null || Minutes.minutesBetween(new DateTime(history.getStartDate()), now).isGreaterThan(ONE_HOUR)) {
				ctxt.db.vdsSiteConnectionHistory.save (new VdsSiteConnectionHistory(site, now.withMinuteOfHour(0).withSecondOfMinute(0).withMillisOfSecond(0).toDate(), bytes));
			} else {
				ctxt.db.vdsSiteConnectionHistory.update(history.addBytes(bytes));
			}
			
			ctxt.commit();
		}
	}

	/**
	 * Registers the controller under its current id and replaces any controller already stored
	 * there.
	 */
	synchronized void idAssigned (VdsSiteController controller) {
		siteControllersById.put (controller.getId(), controller);
	}

	synchronized void startSessionReaperIfNotRunning() {
		if (checkSessionStatusTask == null) {
			// Uses a fixed delay, so the first check runs one interval after scheduling and the
			// runs never overlap.
			checkSessionStatusTask = executor.scheduleWithFixedDelay(this::checkSessionStatus, VdsClientSession.CHECK_SESSION_STATUS_INTERVAL_MS, VdsClientSession.CHECK_SESSION_STATUS_INTERVAL_MS, TimeUnit.MILLISECONDS);
		}
	}
	
	/**
	 * Returns null for a null basestation. Otherwise it creates the controller on the first
	 * request and records it in both maps under one lock, so the two maps stay consistent.
	 */
	public BasestationController getBasestationController(Basestation basestation) {
		if (basestation == null) {
			return null;
		}
		
		synchronized (basestationControllersById) {
			BasestationController bc = basestationControllersById.get(basestation.getId());
			if (bc == null) {
				bc = new BasestationController(logic, this, basestation);
				basestationControllersById.put(basestation.getId(), bc);
				basestationControllersByUuid.put(basestation.getUuid(), bc);
			}
			return bc;
		}
	}		
	
	/**
	 * Looks in the uuid cache first. On a miss it scans the id map and caches any match, so later
	 * lookups for that uuid are direct.
	 */
	public BasestationController getExistingBasestationControllerByUuid(String uuid) {
		synchronized (basestationControllersById) {
			// Check our cache first
			BasestationController bc = basestationControllersByUuid.get(uuid);
			if (bc != null) {
				return bc;
			}
			
			// Check the set of loaded BSs before giving up
			for (BasestationController c : basestationControllersById.values()) {
				if (StringUtil.areEqual(c.getUuid(), uuid)) {
					basestationControllersByUuid.put(uuid, c);
					return c;
				}
			}
			return null;
		}
	}

	/**
	 * For each entry, finds the controller by uuid, or else imports the metadata. An imported
	 * basestation that is local gets no controller, and any entry left without a controller is
	 * skipped.
	 */
	public void handleBasestationStateMetadata(List<BasestationStateMetadata> basestations, VdsClientSession session, MetadataImportCache importCache) {
		for (BasestationStateMetadata bssm : basestations) {
			BasestationMetadata bsm = bssm.basestation;

			BasestationController bc = null;
			if (bsm != null && bsm.getUuid() != null) {
				bc = getExistingBasestationControllerByUuid(bsm.getUuid());
			}
			
			// Try to import it if necessary
			if (bc == null) {							
				Basestation b = logic.importBasestationMetadata(bsm, importCache);
				if (b != null && !b.isLocal()) {
					bc = getBasestationController(b);
				}
			}

			if (bc != null) {
				bc.updateFromSiteMetadata(bssm, session, importCache);
			}
		}
	}

	public Collection<BasestationController> getAllBasestations() {
		synchronized (basestationControllersById) {
			// Returns a copy so that callers can iterate without holding the basestation lock.
			return new ArrayList<>(basestationControllersById.values());
		}
	}

	/**
	 * Linear scan that returns the first controller whose basestation entity equals the given one.
	 */
	public synchronized VdsSiteController findForBasestation(Basestation bs) {
		for (VdsSiteController c : siteControllersById.values()) {
			if (ObjectUtil.areEqual(bs, c.getBasestationEntity())) {
				return c;
			}
		}
		return null;
	}

	/**
	 * Tries at most two basestations: the given one, and then the one at its last known location,
	 * unless that location is absent or LOCAL. If basestation B has no site but its location names
	 * T, a site controlling T is returned; otherwise null, with no further hops.
	 */
	public VdsSiteController findRouteToBasestation(Basestation bs) {
		int attempt = 1;
		while (bs != null) {
			VdsSiteController c = findForBasestation(bs);
			if (c != null) {
				return c;
			}
			
			// Only do this for direct connections
			if (attempt > 1) {
				return null;
			}

			// Look for a 'trunk' basestation by using the last known location of this one
			BasestationController bsc = getBasestationController(bs);
			AuditLocation al = bsc.getBasestation().getLocation();
			if (al != null && !ObjectUtil.areEqual(Basestation.LOCAL, al.getBasestation())) {
				bs = al.getBasestation();
				attempt++;
			} else {
				// No location found
				return null;
			}
		}
		
		return null;
	}

	void updateCongestionWarning(Set<Long> congestedSiteIds) {
		// Every site's congested flag is updated first; then the single warning is raised or
		// cleared.
		getSites().forEach(site-> site.setCongested(congestedSiteIds.contains(site.getId())));
		
		synchronized (this) {
			if (congestedSiteIds.isEmpty()) {
				if (siteCongestionWarning != null) {
					logic.clearWarning(siteCongestionWarning);
					siteCongestionWarning = null;
				}
			} else {
				if (siteCongestionWarning == null) {
					siteCongestionWarning = new VdsSiteCongestionWarning();
					logic.addWarning(siteCongestionWarning);
				}
			}
		}
	}

	/**
	 * Tracks whether central-manager operation is both configured and licensed. Only a change from
	 * enabled to disabled kills the web server's VDS sessions and closes all site connections.
	 * enabled starts false, so the first check never closes anything.
	 */
	class ServerListener implements PssServerListener.DynamicLicenceStateListener, PssServerListener.ConfigChangeListener {
		private boolean enabled;

		ServerListener() {
			check();
		}
		
		@Override
		public void configurationChanged(ConfigChangeInfo changes) {
			if (changes.centralManagerUpdated) {
				check();
			}
		}

		@Override
		public void licensedFeaturesChanged() {
			check();
		}
		
		void check() {
			boolean centralManager = logic.getSettings().isCentralManager();
			// Licence logic is told the configured setting whether or not the feature is licensed.
			logic.licenceLogic().setIsCentralManager(centralManager);
			boolean enabled = centralManager && PssOptionalFeature.hasCentralManager();
			if (!enabled && this.enabled) {
				logic.getWebServerController().killVdsSessions();
				resetAllSiteConnections();
			}
			this.enabled = enabled;
		}
	}	
}
