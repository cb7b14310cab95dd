package com.albenex.pss.manager.logic.licence;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.licence.model.PssDeviceLicenceGroup;
import com.albenex.pss.licence.model.PssLicence;
import com.albenex.pss.licence.model.PssLicenceEnvelope;
import com.albenex.pss.licence.model.PssLicenceGrant;
import com.albenex.pss.licence.model.PssLicenceMachineInfo;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissions;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.grid.dto.WorkerLicenceState;
import com.albenex.pss.manager.metadata.CvmLicenceValidationMetadata;
import com.albenex.pss.manager.metadata.CvmLicencesMetadata;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.licence.PssLicenceRecord;
import com.albenex.pss.manager.model.monitor.LicenceSystemWarning;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;

import java.io.FileNotFoundException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/** Top level logic for the licence system. Delegates to {@link LicenceEvaluator} to do the hard work. */
//@formatter:off
public class LicenceLogic            extends BaseLogic {
	static final Log LOG = Log.makeLog();
	/** Minutes to wait before forcing a restart of PSS if a feature which requires a restart is revoked */
	private static final int FORCE_RESTART_TIME_MINS = 1;
	/** Evaluates and verifies the licences */
	private LicenceEvaluator licenceEvaluator;
	private InstallerSwAssuranceHintFileManager swaHintFile;
	/** Optional features which are currently running */
	private HashSet<PssOptionalFeature> runningFeatures = new HashSet<>();
	/** Identical to {@link #runningFeatures} unless a restart is required. In which case, indicates features to
	 * be shown to admin as requiring a restart to activate */
	private HashSet<PssOptionalFeature> licensedFeatures = new HashSet<>();
	/**
	 * @see GrantedFeatures#deviceLicences
	 */
	private Map<PssDeviceLicenceGroup,Integer> deviceLicences = new HashMap<>();
	private long objectStorageCapacity;
	private long assetImportUserCapacity;
	private Date softwareAssuranceEndDate;
	private boolean      				startingUp = true;
	private GlobalLicenceExpiryState    expiryState = new GlobalLicenceExpiryState();
	private List<PssLicenceStatus> 		licences = new ArrayList<>();
	private List<PssLicenceRecord>          licencesForSites = new ArrayList<>();
	private ScheduledFuture<?> 			forceRestartTimer;
	private ScheduledFuture<?> 			evalLicencesTimer;
	private PssServerListener.ConfigChangeListener listener;
	private String                      publicWebUri;
	private GrantedFeatures				grantedFeatures;
	/** Guards {@link #cachedAssetImportUserCapacityUsed} */
	private final Object 				mutex = new Object();
	private long                        objectStorageSpaceUsed;
	private boolean                     objectStorageBreach;
	private boolean						isCentralManager;
	private boolean						centralManagerBreach;
	private boolean 					streamingEnabled;
	private boolean 					streamingBreach;
	private boolean 					clearanceExportEnabled;
	private boolean 					clearanceExportBreach;
	private boolean 					deviceCountExceeded;
	private boolean 					deviceLicenceBreach;
	private boolean 					computerAnalysisEnabled;
	private boolean 					computerAnalysisBreach;
	private boolean 					middlewareExportEnabled;
	private boolean 					middlewareExportBreach;
	/**
	 * {@link #cachedAssetImportUserCapacityUsed} stores information that can be used to restrict licencing of the
	 * system when there are asset import users. {@link #clearCachedAssetImportUserCapacityUsed()} can be
	 * called to clear the cache. It should be called if roles or users are updated.
	 */
	private Long cachedAssetImportUserCapacityUsed;

	public LicenceLogic(Logic databaseLogic, PssServerListenerSet listeners) throws FileNotFoundException {
		this(databaseLogic, listeners, new LicenceEvaluatorImpl(databaseLogic));
	}

	// Use this constructor to substitute an evaluator implementation.
	public LicenceLogic(Logic databaseLogic, PssServerListenerSet listeners, LicenceEvaluator licenceEvaluator) throws FileNotFoundException {
		super(databaseLogic, listeners);
		this.licenceEvaluator = licenceEvaluator;

		// Setup the licence system, and check for all current status quo
		startingUp = true;

		// On a worker only the grid manager's state is applied. startingUp stays true throughout,
		// so no listeners are notified and no restart is scheduled during construction.
		if (!databaseLogic.gridLogic().isWorker()) {
			evaluateLicences();
		} else {
			setWorkerLicenceState();
		}

		startingUp = false;

		// Listen for configuration changes (including settings changes) that may affect licencing calculations
		listeners.addServerListener(listener = new PssServerListener.ConfigChangeListener(){		@Override
			public void configurationChanged(ConfigChangeInfo changes) {
				synchronized (LicenceLogic.this) {
					// Licences are re-evaluated only when the public web URI really changed, since
					// licences scoped to a web address depend on it.
					if (changes.vdsServerSettingsUpdated && !StringUtil.areEqual(publicWebUri, databaseLogic.getSettings().getPublicWebUriOrNull())) {
						evaluateLicences();
					}

					// A user or role change may alter how many users hold the asset import
					// permission, so the cached count is dropped.
					if (changes.usersUpdated || changes.rolesUpdated) {
						clearCachedAssetImportUserCapacityUsed();
					}
				}
			}
		});

		// Manages a hint file and takes steps to ensure that the contact details within can be updated.
		swaHintFile = new InstallerSwAssuranceHintFileManager(databaseLogic, this);
	}

	/** Cleanup work to run when the server is shut down */
	public void shutdown() {
		swaHintFile.shutdown();
		if (listener != null) {
			listeners.removeServerListener(listener);
		}
	}

	/** Computes info about the machine, to give to a supplier to generate a signature to activate optional
	 * features and extend software assurance for this machine.
	 */
	public PssLicenceMachineInfo getMachineInfo(String customerName) {
		return licenceEvaluator.getMachineInfo(customerName);
	}

	/** Get a list of the available licenses, with their validation status.
	 */
	public List<PssLicenceStatus> getLicences() {
		return licences;
	}

	/**
	 * Gets a list of all licences that are for site use.
	 */
	public List<PssLicenceRecord> getLicencesForSites() {
	    return licencesForSites;
	}

	/** Get a set of the optional features which which have been licensed. Just because a feature is licenced,
	 * doesn't mean that it is actually running, e.g. if the feature requires a server restart to enable
	 */
	public HashSet<PssOptionalFeature> getLicencedFeatures() {
		return licensedFeatures;
	}

	/** List the features whose requirements aren't up-to-date, and thus are not enabled
	 */
	public HashSet<PssOptionalFeature> getIncompatibleFeatures() {
		return grantedFeatures.incompatibleFeatures;
	}

	/** @see GrantedFeatures#getEvaluatedDeviceLicences() */
	public Map<PssDeviceLicenceGroup, Integer> getDeviceLicences() {
	    return deviceLicences;
	}

	/** @see GrantedFeatures#deviceLicences */
	public Map<PssDeviceLicenceGroup, PssDeviceLicenceCount> getDeviceLicenceCounts() {
	    return grantedFeatures.deviceLicences;
	}

	/** @see GrantedFeatures#deviceLicenceState */
	public boolean inConnectMode() {
	    return grantedFeatures.deviceLicenceState == GrantedFeatures.DeviceLicenceState.ONLY_CONNECT_DEVICE_LICENCES;
	}

	/** Device licences which the licence system doesn't know how to interpret. */
	public Map<String, PssDeviceLicenceCount> getUnknownDeviceLicences() {
	    return grantedFeatures.unknownDeviceLicences;
	}

	/**
	 * @return The number of bytes from the object store that is available.
	 */
	public long getObjectStorageCapacity() {
		return objectStorageCapacity;
	}

	/**
     * @return The number of concurrent asset import users that are allowed.
     */
    public long getAssetImportUserCapacity() {
        return assetImportUserCapacity;
    }

    /** Returns the number of bytes that have been used for media storage (both local media and remote)*/
	public long getObjectStorageSpaceUsed() {
		return objectStorageSpaceUsed;
	}

    /**
     * Returns the number of users with the asset import permission, computing it if it isn't cached.
     *
     * Note: {@link #computeAssetImportUserCapacityUsed()}
     * @return see summary
     */
    public long getAssetImportUserCapacityUsed() {
        // The null check and the compute happen under the same lock, so two callers with an empty
        // cache count users once each at most and never see a null result.
        synchronized (mutex) {
            if (cachedAssetImportUserCapacityUsed == null) {
                computeAssetImportUserCapacityUsed();
            }
            return cachedAssetImportUserCapacityUsed;
        }
    }

    public void clearCachedAssetImportUserCapacityUsed() {
        synchronized (mutex) {
            cachedAssetImportUserCapacityUsed = null;
        }
    }

	/** @see GrantedFeatures#softwareAssuranceEndDate */
	public Date getSoftwareAssuranceEndDate(){
	    return softwareAssuranceEndDate;
	}

	/** True if this server acts as a central manager without being licensed to do this */
	public boolean getCentralManagerBreach() {
		return centralManagerBreach;
	}

	/** True if it's been detected that we are trying to stream from a machine which is not licensed to do this */
	public boolean getStreamingBreach() {
		return streamingBreach;
	}

	/** True if computer analysis is enabled without being licensed for assisted redaction */
	public boolean getComputerAnalysisBreach() {
		return computerAnalysisBreach;
	}

	public GlobalLicenceExpiryState getGlobalLicenceExpiryState() {
		return expiryState;
	}

	/** Sets the total object storage space used */
	public synchronized void setObjectStorageSpaceUsed(long totalObjectStorageMaxSize) {
		objectStorageSpaceUsed = totalObjectStorageMaxSize;

		// See if a breach status has changed
		checkForLicenceBreaches();
	}

	/** True if the amount of media being stored is too large for our licence */
	public boolean getObjectStorageSpaceBreach() {
		return objectStorageBreach;
	}

    /**
     * Returns true if the asset import feature is running and
     * if we have exceeded the allotted number of allocated concurrent
     * asset import users.
     * @return see summary
     */
    public boolean isAssetImportUserBreach() {
        // This check must come first, because the capacity lookup below may hit the database when
        // nothing is cached.
        if (!runningFeatures.contains(PssOptionalFeature.ASSET_IMPORT)) { // Without this, the 'getAssetImportUserCapacityUsed' will query the DB
            return false;
        }

        // A capacity of -1 means unlimited and is never a breach. A capacity of 0 still allows
        // exactly one user, so 1 user is fine and 2 users are a breach. Any other value N allows
        // up to N users, e.g. N=5 breaches at 6.
        if (assetImportUserCapacity == -1) { // special value to indicate unlimited capacity
            return false;
        } else if (assetImportUserCapacity == 0){ // special value allowing a single user
            return getAssetImportUserCapacityUsed() > 1;
        }
        return getAssetImportUserCapacityUsed() > assetImportUserCapacity;
    }

	public void setIsCentralManager(boolean isCentralManager) {
		this.isCentralManager = isCentralManager;

		// See if a breach status has changed
		checkForLicenceBreaches();
	}

    public void setStreamingEnabled(boolean streamingEnabled) {
        this.streamingEnabled = streamingEnabled;

        // See if a breach status has changed
        checkForLicenceBreaches();
    }

	/** Call this if we've tried to connect devices, and all licences were used.  Feature use will be disabled
	 * until we are deployed against a licence that support the number of components desired*/
    public void setDeviceLicenceViolation(boolean deviceCountExceeded) {
        this.deviceCountExceeded = deviceCountExceeded;

        // See if a breach status has changed
        checkForLicenceBreaches();
    }

	public void setClearanceExportEnabled(boolean clearanceExportEnabled) {
        this.clearanceExportEnabled = clearanceExportEnabled;

        // See if a breach status has changed
        checkForLicenceBreaches();
	}

    public void setComputerAnalysisEnabled(boolean computerAnalysisEnabled) {
        this.computerAnalysisEnabled = computerAnalysisEnabled;

        // See if a breach status has changed
        checkForLicenceBreaches();
    }

    public void setMiddlewareExportEnabled(boolean middlewareExportEnabled) {
        this.middlewareExportEnabled = middlewareExportEnabled;

        // See if a breach status has changed
        checkForLicenceBreaches();

    }

	/**
	 * @return True if changing the address will break a web address licence.
	 */
	public boolean willChangingPublicAddressAffectLicencing() {
	    return getLicences()
	            .stream()
	            .anyMatch(l -> l.valid && !l.expired && l.hasWebAddressScope);
	}

    /** Applies the features enabled according to the grid manager, without actually triggering the
     * licence system. */
    public synchronized void applyWorkerLicenceState(WorkerLicenceState sls) {
        if (sls != null) {
            objectStorageBreach 	= sls.objectStorageBreach;
            // The feature sets are rebuilt only when the running features differ. New copies are
            // made so that they do not share the incoming set. Breach flags other than object
            // storage are not replicated.
            if (!runningFeatures.equals(sls.runningFeatures)) {
                runningFeatures = new HashSet<>(sls.runningFeatures);
                licensedFeatures = new HashSet<>(sls.runningFeatures);
                PssOptionalFeature.initLicencedFeatures(runningFeatures);
                PssOptionalFeature.initEnabledFeatures(runningFeatures);
            }
        }
    }

	/** Returns a WorkerLicenceState object that describes the current licensed features of this server
	 * which can be applied by calling the applyWorkerLicenceState()
     */
    public WorkerLicenceState getWorkerLicenceState() {
        WorkerLicenceState sls = new WorkerLicenceState();
        sls.objectStorageBreach = objectStorageBreach;

        // Only features marked for replication are sent to workers.
        sls.runningFeatures = runningFeatures
                .stream()
                .filter(f -> f.replicateToGridWorkers)
                .collect(Collectors.toSet());

        return sls;
    }

	/** Checks and, unless this is a dry run or the licence can't be imported, imports a licence.
	 * @return an object modeling whether the licence can be applied and details about it. Note: if the licence
	 * was imported, its status after re-evaluating all licences is returned instead */
	public synchronized PssLicenceStatus addLicence(String licenceEnvelope, String customerName, boolean dryRun, AuditSession auditSession) {
		if (!logic.gridLogic().isDbCore()) {
			throw new Error("Cannot addLicence() on grid worker");
		}

		// Determine if the licence is valid
		PssLicenceStatus result = null;
		PssLicence l = null; // Valid if non-null

		// Use an outer context, separate from any context of the caller
		try (PssHibernateThreadContext ctxt = logic.getOuterContext(false)) {

			PssLicenceRecord lr = null;
			ScopeCheckResult scr = null;
			InvalidLicenceReason invalidReason = null;
			List<String> invalidReasonArgs = null;

			// Any InvalidLicenceException from parsing, verification or record checks ends up as a
			// status holding the reason, not as an exception for the caller. The record is marked
			// invalid when one was already found or created.
			try {
				// String comparison for tests.
				if (licenceEnvelope.equals(InvalidLicenceReason.FILE_TOO_LARGE.toString())) {
				    // This branch lets tests trigger the FILE_TOO_LARGE path by passing the reason
				    // name as the envelope text.
				    throw new InvalidLicenceException(InvalidLicenceReason.FILE_TOO_LARGE,
				            "File exceeds maximum license size", List.of("1048576"));
				}

				// Convert the string to a licence envelope. Anything that can't be parsed is reported as an
				// invalid licence file.
				PssLicenceEnvelope le;
				try {
				    Gson gson = MetadataGsonBuilder.createSimpleGson();
					le = gson.fromJson(licenceEnvelope, PssLicenceEnvelope.class);
				} catch (Throwable t) {
					throw new InvalidLicenceException(InvalidLicenceReason.INVALID_FILE, "Invalid licence file");
				}

				// This class handles cryptographic validation of the licence
				l = licenceEvaluator.verifyLicenseEnvelope(le);

				// Is there a record of this licence?
				lr = ctxt.db.pssLicenceRecords.findById(l.id);

				// An existing record may be reused only if it has not expired, holds exactly the
				// same envelope text, did not come from the central manager, and has been deleted.
				// Reusing it clears the deletion and invalid dates.
				if (lr != null) {
					if (lr.isExpired()) {
						throw new InvalidLicenceException(InvalidLicenceReason.ALREADY_USED, "This licence has already been used and has expired");
					} else if (!StringUtil.areEqual(lr.getLicenceEnvelope(), licenceEnvelope)) { // Must be the same envelope
						throw new InvalidLicenceException(InvalidLicenceReason.ID_ALREADY_IMPORTED, "A licence with this ID has already been imported");
					} else if (lr.isFromCvm()) {
					    throw new InvalidLicenceException(InvalidLicenceReason.ALREADY_IMPORTED, "This licence is imported at the central manager");
                    } else if (lr.getDeletionDate() == null) {
                        throw new InvalidLicenceException(InvalidLicenceReason.ALREADY_IMPORTED, "This licence has already been imported");
					} else {
						// Reuse existing deleted record
						lr.setDeletionDate(null); // No longer deleted
						lr.setInvalidDate(null);
					}
				} else {
					// Completely fresh record
					lr = new PssLicenceRecord();
					lr.setLicenceId(l.id);
					lr.setLicenceEnvelope(licenceEnvelope);
					lr.setImportDate(DateUtil.getNow());
					lr.setCustomerName(StringUtil.defaultIfEmpty(customerName,""));
				}

				// This deals with whether it is in scope and its time limitations
				PssLicenceMachineInfo machineInfo = getMachineInfo(lr.getCustomerName());
				scr = licenceEvaluator.checkIfLicenseInScopeAndComputeExpiryDate(l, lr, machineInfo, dryRun);

				lr.setValidity(scr.validity);
				lr.setInvalidDate(scr.invalidDate);

				// Expiry fields are written only when the licence has expired. Because of that,
				// setExpiryDate here always receives null.
				if (scr.expired) {
					lr.setExpired(scr.expired);
					lr.setExpiryDate(scr.expired ? null : scr.expiryDate);
				}
			} catch (InvalidLicenceException e) {
				if (lr != null) { // Record that the licence is invalid
					lr.setValidity(PssLicenceRecord.LicenceValidityState.INVALID);
				}

				// Let the user know why the licence is invalid
				invalidReason = e.reason;
				invalidReasonArgs = e.invalidReasonArgs;
			}

			PssLicenceGrant grant = l == null ? null : l.grant;

			// Work out the features of the system as a whole with this grant added
			GrantedFeatures globalGrantedFeatures = grantedFeatures.clone();
			if (grant != null) {
				globalGrantedFeatures.addGrant(grant, false);
			}

			// Update PssLicenceStatus with granted features from this grant only.
			GrantedFeatures newGrantedFeatures = new GrantedFeatures(grant, false);
			newGrantedFeatures.evaluateFromGlobal(globalGrantedFeatures, grantedFeatures);

			result = new PssLicenceStatus(lr, l, scr, invalidReason, invalidReasonArgs, newGrantedFeatures, grant == null ? null : grant.type);

			// If we can't apply anyway, always do a dry run
			if (!result.canImport()) {
				dryRun = true;
			}

			if (dryRun) {
				ctxt.rollback(); // Undo any changes
			} else {
				// The row hash is refreshed after all fields have been set and before saving, so
				// the stored record matches its hash.
				LicenceEvaluatorImpl.updateLicenseRowHash(lr);

				// Only save the entity if it's transient
				if (lr.isTransient()) {
					ctxt.db.pssLicenceRecords.save(lr);
				}

				log(AuditLog.event(auditSession,AuditEntry.EventType.LICENCE_IMPORT,String.format("Imported licence %s",l.id)));
				ctxt.commit(); // Remember to commit
			}

		}

		// Here l is non-null, because a null l means the licence failed and was forced into a dry
		// run. If the re-evaluated list has no entry with this ID, the status from before the
		// import is returned.
		if (!dryRun) {
			// For a non-dry import, re-evaluate all licences to pick up on adjustments the evaluator might have
			// made due to the import
			evaluateLicences();

            // Return the re-evaluated status of this licence
			String licenceId = l.id;
			result = licences.stream()
					.filter(ls -> StringUtil.areEqual(licenceId, ls.licenceId))
					.findFirst()
					.orElse(result);
		}

		return result;
	}

	/** Delete an imported licence */
	public synchronized void deleteLicence(long id, AuditSession auditSession) {
	    if (!logic.gridLogic().isDbCore()) {
            throw new Error("Cannot deleteLicence() on grid worker");
        }

		// We pessimistically lock the licence record while the deletion occurs.
		try (PssHibernateThreadContext ctxt = logic.getContext()) {
			PssLicenceRecord r = ctxt.db.pssLicenceRecords.getLocked(id);
			// A missing or already-deleted record is a no-op. The commit still runs so that the
			// pessimistic lock is released.
			if (r == null || r.getDeletionDate() != null) {
			    ctxt.commit(); // Make sure lock is released on empty entity
				return;
			} else {
                r.setDeletionDate(DateUtil.getNow());

                // A licence that came from the central manager is also cleared from the replicated
                // configuration.
                if (r.isFromCvm()) {
                    // Reset the CVM licences in the configuration
                    logic.replicationLogic().updateConfiguration((cfg, context) -> {
                        cfg.resetCvmLicences();
                    });
                }

    			log(AuditLog.event(auditSession,AuditEntry.EventType.LICENCE_DELETE,String.format("Deleted licence %s", r.getLicenceId())));

                LicenceEvaluatorImpl.updateLicenseRowHash(r);
            }
			ctxt.commit(); // Remember to commit
		}

		evaluateLicences(); // Includes state changes which may alter dynamic availability of features
	}

    public synchronized void applyCvmLicences(CvmLicencesMetadata cvmLicences, CvmLicenceValidationMetadata cvmLicenceValidation) {
        Gson gson = MetadataGsonBuilder.createSimpleGson();

        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            List<PssLicenceRecord> oldLicences = ctxt.db.pssLicenceRecords.getCvmLicences();
            // Collectors.toMap throws if two stored CVM records share a licence ID.
            Map<String,PssLicenceRecord> oldLicencesById = oldLicences.stream().collect(Collectors.toMap(l -> l.getLicenceId(), l -> l));

            // If the metadata or its creation date is missing, no licences are kept, and every
            // existing CVM record is removed below.
            if (cvmLicences != null && cvmLicences.licences != null && cvmLicenceValidation != null && cvmLicenceValidation.dateCreated != null) {
                for (CvmLicencesMetadata.Entry e : cvmLicences.licences) {
                    PssLicenceEnvelope le;
                    try {
                        le = gson.fromJson(e.envelope, PssLicenceEnvelope.class);
                    } catch (Throwable t) {
                       // An envelope that cannot be decoded is skipped. Because its old record is
                       // not taken out of the map, that record is deleted below.
                       LOG.error(t, "Failed to decode CVM licence");
                       continue;
                    }

                    // A record is taken out of the map so that it survives the delete pass. If it
                    // is not a CVM record, any existing record with the same ID is taken over and
                    // turned into a CVM one.
                    PssLicenceRecord r = oldLicencesById.remove(le.licenceId);
                    if (r == null) {
                        r = ctxt.db.pssLicenceRecords.findById(le.licenceId);
                        if (r == null) {
                            r = new PssLicenceRecord();
                            r.setLicenceId(le.licenceId);
                        }
                    }

                    r.setLicenceEnvelope(e.envelope);
                    r.setCustomerName(e.customerName);
                    r.setValidity(PssLicenceRecord.LicenceValidityState.VALID);
                    r.setInvalidDate(null);
                    r.setExpired(false);
                    r.setImportDate(e.importDate);
                    r.setExpiryDate(e.expiryDate);
                    r.setDeletionDate(null);
                    r.setFromCvm(true);
                    // A per-entry validation string takes precedence. Otherwise the whole
                    // validation metadata is stored as JSON.
                    r.setCvmValidationInfo(e.cvmValidationInfo != null ? e.cvmValidationInfo : gson.toJson(cvmLicenceValidation));

                    LicenceEvaluatorImpl.updateLicenseRowHash(r);

                    if (r.isTransient()) {
                        ctxt.db.pssLicenceRecords.save(r);
                    }
                }
            }

            // Remove the licences not listed in the CVM result
            for (PssLicenceRecord r : oldLicencesById.values()) {
                ctxt.db.pssLicenceRecords.delete(r);
            }

            ctxt.commit();
        }

        // Licence state has changed
        evaluateLicences();
    }

    public synchronized void applyCvmLicenceValidationInfo(CvmLicenceValidationMetadata cvmLicenceValidation) {
        Gson gson = MetadataGsonBuilder.createSimpleGson();

        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            List<PssLicenceRecord> licences = ctxt.db.pssLicenceRecords.getCvmLicences();

            for (PssLicenceRecord r : licences) {
                r.setCvmValidationInfo(gson.toJson(cvmLicenceValidation));
                LicenceEvaluatorImpl.updateLicenseRowHash(r);
            }

            ctxt.commit();
        }

        // Licence state has changed
        evaluateLicences();
    }

    /** Evaluate the current status of all licences */
	private void evaluateLicences() {
		// Grid workers get their state from applyWorkerLicenceState and never run the evaluator.
		if (logic.gridLogic().isWorker()) {
			// Grid workers get their licence state from the grid manager, so there is nothing for us to do here
			return;
		}

	    // The address is recorded so that the settings listener can tell whether the public web
	    // URI actually changed before re-evaluating.
	    publicWebUri = logic.getSettings().getPublicWebUriOrNull();

	    LicenceEvaluator.EvaluationResult evaluationResult = licenceEvaluator.evaluateLicences();
		setLicensedFeatures(evaluationResult);
	}

	/** Accept the result of a licence evaluation as the current licence state. */
	private synchronized void setLicensedFeatures(LicenceEvaluator.EvaluationResult evaluationResult) {
	    grantedFeatures = evaluationResult.getGrantedFeatures();
	    GlobalLicenceExpiryState expiryState = evaluationResult.getGlobalLicenceState();

	    // Check if the dynamic features listed below change. This lets us fire a notification at the end of this
	    // method if necessary.
	    boolean dynamicLicenceStateChange = false;

	    licences = evaluationResult.getLicences();

	    // Add features granted by each licence to the corresponding PssLicenceStatus object
        licences.forEach(l -> l.features.evaluateFromGlobal(grantedFeatures, null));

		licensedFeatures = grantedFeatures.features;
		// These comparisons must run before the fields are overwritten below, because they test
		// the old value against the new one.
		if (!DateUtil.areEqual(softwareAssuranceEndDate, grantedFeatures.softwareAssuranceEndDate)) {
		    dynamicLicenceStateChange = true;
		}

		softwareAssuranceEndDate = grantedFeatures.softwareAssuranceEndDate;
		objectStorageCapacity = grantedFeatures.objectStorageCapacity;
		assetImportUserCapacity = grantedFeatures.assetImportUserCapacity;

		// The old evaluated map is compared against grantedFeatures.deviceLicences, but the value
		// stored afterwards is getEvaluatedDeviceLicences().
		if (!ObjectUtil.areEqual(deviceLicences, grantedFeatures.deviceLicences)) {
		    dynamicLicenceStateChange = true;
		}

		deviceLicences = grantedFeatures.getEvaluatedDeviceLicences();

		// Site licences are compared by the hash of their metadata, so a change in order or
		// content between evaluations counts as a state change.
		if (!StringUtil.areEqual(new CvmLicencesMetadata(licencesForSites).getHash(), new CvmLicencesMetadata(evaluationResult.getLicencesForSites()).getHash())) {
		    dynamicLicenceStateChange = true;
		}

		licencesForSites = evaluationResult.getLicencesForSites();

		// Recalculate running system state according to the result of these licences
		if (startingUp) {
			// This is our best bet what is running at the moment
			runningFeatures = grantedFeatures.features;
		} else {
			boolean addedFeaturesWhichRequireRestart = false;
			boolean removedFeaturesWhichRequireRestart = false;

			// Only features whose licensed state differs from their running state are handled. A
			// feature that needs a restart stays in its old running state until the server
			// restarts; every other feature is added or removed at once.
			for (PssOptionalFeature f : PssOptionalFeature.values()) {
				boolean licensed = licensedFeatures.contains(f);
				if (licensed != runningFeatures.contains(f)) {
					handleNewLicencedFeatures(f);

					if (f.getRequiresRestart()) {
						if (licensed) {
							addedFeaturesWhichRequireRestart = true;
						} else {
							removedFeaturesWhichRequireRestart = true;
						}
					} else {
						if (licensed) {
							runningFeatures.add(f); // This should be all we have to do to enable a feature which doesn't require a restart
						} else {
							runningFeatures.remove(f); // This should be all we have to do to disable a feature which doesn't require a restart
						}

						dynamicLicenceStateChange = true;
					}
				}
			}

			// A revoked restart-only feature forces a restart, which takes priority over a newly
			// granted one that merely asks for a restart. If neither happens, the restart state
			// produced by the evaluator is kept as is.
			if (removedFeaturesWhichRequireRestart) {
				expiryState.restartState = GlobalLicenceRestartState.WILL_RESTART;
			} else if (addedFeaturesWhichRequireRestart) {
				expiryState.restartState = GlobalLicenceRestartState.RESTART_REQUIRED;
			}
		}

		PssOptionalFeature.initLicencedFeatures(runningFeatures);

		if (recomputeLicenceBreaches()) {
            dynamicLicenceStateChange = true;
		}
		addBreachesToExpiryState(expiryState);

		// Store the new state only if it has changed
		if (!GlobalLicenceExpiryState.areEqual(expiryState, this.expiryState)) {
			this.expiryState = expiryState;

			// Tell all the servers
			if (!startingUp) {
				listeners.fireGlobalLicenceExpiryStateChanged(expiryState);
			}

			updateSystemWarning();
		}

		// Notify if the state of any of the above has changed
		if (dynamicLicenceStateChange && !startingUp){
            listeners.fireDynamicLicenceStateChanged();
		}

        PssPermission.setVisibilityBasedOnLicensedFeatures();
        PssPermissions.updateForSettings(logic.getSettings().get());

	    LOG.info("Global licencing status: %s [%s]",expiryState, StringUtil.cList(grantedFeatures.features));

		// If anything requires a restart, now is the time to schedule it (or cancel a previous restart scheduled
		// to run)
		if (expiryState.restartState == GlobalLicenceRestartState.WILL_RESTART) {
			if (forceRestartTimer == null) {
			    LOG.info("Licence system will force a restart in %s mins", LicenceLogic.FORCE_RESTART_TIME_MINS);

				// schedule forced restart
				forceRestartTimer = logic.scheduleLongTask(() -> {
				    LOG.info("Licence system forcing a restart");
					logic.restart();
				}, LicenceLogic.FORCE_RESTART_TIME_MINS,TimeUnit.MINUTES);
			}
		} else {
			// Cancel restart
			if (forceRestartTimer != null) {
				forceRestartTimer.cancel(false);
				forceRestartTimer = null;
			}
		}

		// Check if another evaluation of licenses is necessary (license expiry in future requires additional evaluation at that time)
		Date nextLicenceEvalTime = evaluationResult.getNextLicenceEvalTime();
		// Any pending re-evaluation timer is replaced, so at most one is ever queued.
		if (nextLicenceEvalTime != null) {
		    if (evalLicencesTimer != null) {
		        evalLicencesTimer.cancel(false);
		    }

            final int BUFFER_MS = 5000; // short delay just to make sure we are definitely after the expiry time
            Date now = DateUtil.getNow();
            // Example: if the next expiry is 1 hour away, msToReval is 3,600,000 + 5,000 ms. If
            // the expiry time has already passed, Math.max below still waits at least 5 s, so a
            // zero or negative delay is never scheduled.
            long msToReval = BUFFER_MS + (nextLicenceEvalTime.getTime() - now.getTime());
            LOG.info("%s hours to next licence evaluation", (double)msToReval / (1000 * 60 * 60));

            // For recheck after short buffer
            evalLicencesTimer = logic.scheduleLongTask(() -> {
                // The task takes the object lock, so it cannot run alongside an import, a delete
                // or a CVM apply. It clears its own handle before re-evaluating so that a new
                // timer can be set.
                synchronized(this) {
                    evalLicencesTimer = null;
                    evaluateLicences();
                }
            }, Math.max(BUFFER_MS,msToReval), TimeUnit.MILLISECONDS);
		}
	}

	/** Performs the necessary tasks when the licensed state of a feature changes.
	 */
	private void handleNewLicencedFeatures(PssOptionalFeature feature) {
	    if (feature == PssOptionalFeature.ROUTINE_RECORDING) {
	        logic.customFieldsLogic().updateMediaStatusFieldOnRoutineRecordingLicence();
	    }
	}

	/** Performs the startup logic of a grid worker server */
    private synchronized void setWorkerLicenceState() {
        // Both sets are cleared before the manager's state is applied. The running set is cleared
        // only during startup.
        licensedFeatures.clear();
        if (startingUp) {
            runningFeatures.clear();
        }

        // At startup, initialise the features from an empty set before applying the grid manager's state
        if (startingUp) {
            PssOptionalFeature.initLicencedFeatures(runningFeatures);
            PssOptionalFeature.initEnabledFeatures(runningFeatures);
        }

        applyWorkerLicenceState(logic.gridLogic().getWorkerInitialLicenceState());
    }

	/** Returns true iff the licence state has been affected within. */
	private boolean recomputeLicenceBreaches() {
	    if (!logic.gridLogic().isDbCore()) {
	        // Only the database core computes breaches. Elsewhere the flags keep whatever
	        // applyWorkerLicenceState last set.
	        return false; // Worker manager nodes should never get to set their licence breach states
	    }

	    boolean result = false;
        // Each breach flag is compared with its previous value and reassigned in the same
        // expression, so the result is true only when some flag actually flips. This lets callers
        // skip notifications when a recompute changes nothing. Capacity is not special-cased here,
        // so a zero capacity with any stored media counts as a breach.
        if (objectStorageBreach != (objectStorageBreach = objectStorageSpaceUsed > objectStorageCapacity    )) {
            result = true;
        }
        if (centralManagerBreach != (centralManagerBreach = isCentralManager && !licensedFeatures.contains(PssOptionalFeature.CENTRAL_MANAGER))) {
            result = true;
        }
        if (streamingBreach != (streamingBreach = streamingEnabled && !licensedFeatures.contains(PssOptionalFeature.STREAMING))) {
            result = true;
        }
        // Clearance export is checked against the STREAMING feature, not a feature of its own, so
        // a streaming licence also covers clearance export.
        if (clearanceExportBreach != (clearanceExportBreach = clearanceExportEnabled && !licensedFeatures.contains(PssOptionalFeature.STREAMING))) { // Streaming is a superset of Clearance Export
            result = true;
        }
        if (deviceLicenceBreach != (deviceLicenceBreach = deviceCountExceeded)) {
            result = true;
        }
        // Computer analysis is checked against ASSISTED_REDACTION, so only that licence clears
        // this breach.
        if (computerAnalysisBreach != (computerAnalysisBreach = computerAnalysisEnabled && !licensedFeatures.contains(PssOptionalFeature.ASSISTED_REDACTION))) { // Assisted Redaction is a superset of Computer Analysis
            result = true;
        }
        if (middlewareExportBreach != (middlewareExportBreach = middlewareExportEnabled && !licensedFeatures.contains(PssOptionalFeature.MIDDLEWARE_EXPORT))) {
            result = true;
        }

        return result;
	}

	/**
	 * GLOBAL BREACH CHECK: Calculate whether we have any breaches of the current licences, and notify if this
	 * has changed.
	 */
	private void checkForLicenceBreaches() {
	    if (!logic.gridLogic().isDbCore()) {
	        return;     // Non-core nodes don't calculate this state
	    }

        // Notifications are sent only when a breach flag flips. Setters called during startup
        // update the flags but notify nothing.
        if (!recomputeLicenceBreaches()) {
            return;
        }

        // Notify of the changed breach state both in the licence UI and as a system warning.
		if (!startingUp) {
		    GlobalLicenceExpiryState newExpiryState = expiryState;
		    // A copy of the expiry state is changed, so the shared state is replaced only when it
		    // differs and is never mutated in place.
		    if (newExpiryState != null) {
		        newExpiryState = newExpiryState.clone();
		        addBreachesToExpiryState(newExpiryState);

		        if (!GlobalLicenceExpiryState.areEqual(newExpiryState, expiryState)) {
		            this.expiryState = newExpiryState;
	                listeners.fireGlobalLicenceExpiryStateChanged(newExpiryState);
		        }
		    }

		    updateSystemWarning();
	        listeners.fireDynamicLicenceStateChanged();
		}
	}

	/**
	 * Contingent on the status of the local expiry state, add or clear the existing licence system warning
	 */
	private void updateSystemWarning(){
	    List<LicenceSystemWarning> licenceWarnings = logic.getWarnings(LicenceSystemWarning.class);

	    // At most one licence warning is added, and all of them are cleared once there are no
	    // warnings left.
	    if (expiryState.hasWarnings()) {
	        if (licenceWarnings.isEmpty()) {
	            logic.addWarning(new LicenceSystemWarning(UiBundle.Key.SystemWarningLicenceSystemTitle, UiBundle.Key.SystemWarningLicenceSystemDesc));
	        }
	    } else {
            for (LicenceSystemWarning warning : licenceWarnings) {
                logic.clearWarning(warning);
            }

	    }
	}

	/** Augment a licence 'global expiry state' with the breaches recorded in this object. */
	private void addBreachesToExpiryState(GlobalLicenceExpiryState expiryState) {
        expiryState.objectStorageBreach = objectStorageBreach;
        expiryState.centralManagerBreach = centralManagerBreach;
        expiryState.streamingBreach = streamingBreach;
        expiryState.clearanceExportBreach = clearanceExportBreach;
        expiryState.deviceCountBreach = deviceLicenceBreach;
        expiryState.compAnalysisBreach = computerAnalysisBreach;
	    expiryState.middlewareExportBreach = middlewareExportBreach;
	}

	/**
	 * Can be used by the UI to display start of warning banner before the software assurance expires, or is about to.
	 * @return the number of days until the current software assurance expires
	 */
	public Long getDaysUntilSoftwareAssuranceExpires() {
	    // A missing end date is reported as 0 days, the same as an expired one.
	    if (softwareAssuranceEndDate == null) {
	        return 0L;
	    }

	    LocalDateTime now = DateUtil.getLocalDateTime();
	    LocalDateTime endDate = DateUtil.UtcDateToLocalDateTime(softwareAssuranceEndDate);

	    // ChronoUnit.DAYS counts whole days only, so 36 hours left reports 1.
	    long daysLeft = now.until(endDate, ChronoUnit.DAYS);

	    if (daysLeft < 0L) {
	        // Do not return a negative value as this might appear in the UI
	        return 0L;
	    }

	    return Long.valueOf(daysLeft);
	}

	/**
	 * Can be used by the UI to display start of warning banner before the next licence expires, or is about to.
	 * @return the number of days until the next unexpired licence expires
	 */
	public Long getDaysUntilNextLicenseExpires() {
	    // Returns 0 when there are no licences or none expire in the future. Licences without an
	    // expiry date are ignored.
	    if (licences == null || licences.isEmpty()) {
	        return 0L;
	    }

	    List<LocalDateTime> licencesNotExpired = new ArrayList<>();

	    LocalDateTime now = DateUtil.getLocalDateTime();

	    for (PssLicenceStatus licence : licences) {
	        LocalDateTime licenceExpiry = DateUtil.UtcDateToLocalDateTime(licence.expiryDate);
	        if (licenceExpiry != null && now.isBefore(licenceExpiry)) {
	            licencesNotExpired.add(licenceExpiry);
	        }
	    }

	    if (licencesNotExpired.size() < 1) {
	        // No licence is still to expire
	        return 0L;
	    }

	    return now.until(licencesNotExpired.stream().min(LocalDateTime::compareTo).get(), ChronoUnit.DAYS);
	}

    /**
     * Counts the users with the asset import permission and caches the result.
     *
     * Note: We use permissions to avoid double counting of users in the total count.
     */
    public void computeAssetImportUserCapacityUsed() {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            // This writes the cache without taking the mutex. The cache is only guarded when this
            // is reached through getAssetImportUserCapacityUsed.
            cachedAssetImportUserCapacityUsed = (long)logic.userAndGroupLogic().countUsersWithPermissions(PssPermission.ASSET_IMPORT);
        }
    }

    public void licenceStateChangeAtActiveCore() {
        evaluateLicences();
        listeners.fireDynamicLicenceStateChanged();
    }

    /**
     * For unit tests only.  This hacks the device licences to test particular scenarios
     */
    public void unitTest_adjustDeviceLicences(HashMap<PssDeviceLicenceGroup, Integer> counts) {
        deviceLicences = counts;
    }

    /**
     * For unit tests only.  This hacks the asset import capacity in to testing particular scenarios.
     */
    public void unitTest_adjustAssetImportCapacity(long assetImportUserCapacity) {
        this.assetImportUserCapacity = assetImportUserCapacity;
    }
}
