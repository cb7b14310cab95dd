/*
 * Keeps the in-memory controller for one device: it wraps the persisted Device entity and adds
 * transient state reported while connected, such as location, capabilities, geo fix, board options
 * and streaming. Almost every setter compares the new value with the current one and, on a change,
 * calls deviceUpdated with a PERSISTENT, PERSISTENT_DEFERRED or TRANSIENT change type; the
 * DeviceControllerPersister then writes the entity now or at the end of an open DeviceUpdateBatch.
 * Commands to the device go through the attached ExternalAgentDeviceController; with no agent
 * attached they are logged and ignored. When a remote site session owns the device state
 * (acceptedDeviceInfoFrom), site metadata and CVM pushes are merged using last-writer-wins
 * timestamps, and changes made here are pushed back to that site. Most mutators synchronize on the
 * controller instance, and auto-upgrade status is recomputed whenever firmware, visibility or
 * ownership changes.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.licence.model.PssDeviceLicenceGroup;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.DeviceUpgradeAllowedStatus;
import com.albenex.pss.manager.clientserver.DeviceUpgradeError;
import com.albenex.pss.manager.clientserver.DeviceUpgradeError.DeviceUpgradeException;
import com.albenex.pss.manager.json.BatteryStatus;
import com.albenex.pss.manager.json.BoardOptions;
import com.albenex.pss.manager.logic.ccaware.config.CCAwareConfig;
import com.albenex.pss.manager.logic.device.DeviceControllerPersister.DeviceChangeType;
import com.albenex.pss.manager.logic.device.ExternalAgentDeviceAutoUpgradeManager.UpgradeResult;
import com.albenex.pss.manager.logic.device.ExternalAgentDeviceController.SimStatus;
import com.albenex.pss.manager.logic.device.security.DeviceSecurityStatusEvaluation;
import com.albenex.pss.manager.logic.device.security.ExternalAgentSecurityEvaluator.ExternalAgentSecurityEvaluation;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.logic.download.DownloadBandwidthManager;
import com.albenex.pss.manager.logic.download.DownloadImpl;
import com.albenex.pss.manager.logic.download.DownloadStatus;
import com.albenex.pss.manager.logic.vds.EstateReplicationUtil;
import com.albenex.pss.manager.logic.vds.EstateReplicationUtil.VehicleConfigUpdateState;
import com.albenex.pss.manager.logic.vds.VdsClientSession;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.logic.vma.VmaConfigurationAdaptor;
import com.albenex.pss.manager.metadata.AuditLocationMetadata;
import com.albenex.pss.manager.metadata.DeviceStateMetadata;
import com.albenex.pss.manager.metadata.MetadataImportCache;
import com.albenex.pss.manager.metadata.VehicleConfigMetadata;
import com.albenex.pss.manager.metadata.VehicleConfigMetadataAndSeqNo;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.AuditEntry.EventType;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditLocationType;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceAssignmentAction;
import com.albenex.pss.manager.model.DeviceAssignmentMode;
import com.albenex.pss.manager.model.DeviceAssignmentState;
import com.albenex.pss.manager.model.DeviceConnectedState;
import com.albenex.pss.manager.model.DeviceDeleted;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.DeviceProfile;
import com.albenex.pss.manager.model.DeviceSelfDiagnosedErrors;
import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.model.DeviceStatus.AutoUpgradeStatus;
import com.albenex.pss.manager.model.DeviceStatus.Disconnected;
import com.albenex.pss.manager.model.DeviceStatus.Session;
import com.albenex.pss.manager.model.DeviceStatus.SimpleWebStatus;
import com.albenex.pss.manager.model.DeviceStatusFilter.DeviceType;
import com.albenex.pss.manager.model.Key;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.StaticIpAddressConfig;
import com.albenex.pss.manager.model.VehicleNetworkProfile;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.WifiProfile;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.manager.model.monitor.DeviceDownloadFailWarning;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.Silo;
import com.albenex.pss.manager.rfid.device.Controller;
import com.albenex.pss.manager.rfid.device.TouchAssignInitiator;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.dto.AdditionalFirmwareAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceGpioAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileM500ConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileM500EConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileSvxConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.DeviceProfileV700ConfigAdto;
import com.albenex.pss.manager.webserver.api.dto.GeoFixEntryAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.AgentDeviceType;
import com.albenex.pss.manager.webserver.api.external_agent.dto.EsimInfoAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceCameraAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceLocationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceMicrophoneAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.LteLocationAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.TracingExecutor;

import java.io.File;
import java.io.PrintWriter;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.logging.Logger;

/** Each connected device can be controlled via the associated DeviceController.
 * The class also determines the connected/disconnected status via {@link DeviceStatus}
 * and persists transient state to the {@link Device}
 * entity via the provided {@link DeviceControllerPersister}
 *
 */
public class DeviceController implements Comparable<DeviceController>, DeviceStatus.Listener, Controller {

    /**
     * Chooses the audit entry written by requestRestart: MAINTENANCE is logged with the system
     * session and the DEVICE_MAINTENANCE template, and API is logged with the caller's session and
     * the DEVICE_RESTART template.
     */
    public enum DeviceRestartReason {API, MAINTENANCE};

    /**
     * Device id matched by isBootstrapDevice through a plain equals on getDid().
     */
    public static final String BOOTSTRAP_DID = "BOOTSTRAP";

    /**
     * Storage description reported by the agent; setStorageInfo keeps the first entry of the
     * reported list, and getStorageDescription returns its one-line text.
     */
    public interface StorageInfo {
        String getShortDescription(); // 1 line description
    }

    /**
     * One logger for the class; each instance wraps it in its own Log tagged with the device log
     * id.
     */
    private static final Logger CLASS_LOGGER = Log.makeClassLogger();

    /**
     * CSV file shared by every controller in the process; the constructor creates it once the log
     * folder is known, and setStorageInfo appends to it under the class lock; while it is null, SD
     * card reporting is skipped.
     */
    private static File sdCardCsvFile;

    private final Log log;
    /**
     * The persisted entity that this controller mirrors; getDevice forces its database record into
     * existence first if it is still transient.
     */
    private final Device device;
    private final ChargeStatusController chargeStatus;
    /**
     * Receives every change through deviceUpdated and decides whether to write now or defer to the
     * end of a batch.
     */
    private final DeviceControllerPersister persister;
    private final Logic logic;
    private final ExternalAgentDeviceUpgradeManager eaUpgradeManager;
    private final PssServerListenerSet listenerSet;

    /**
     * Values reported by the agent and held only in memory; copyDeviceInfoFromSite nulls these
     * when a remote site takes over, because values from the local connection no longer apply.
     */
    private String hwIds;
    private List<String> upgradeExtraHwRevs;
    private String batteryId;
    /**
     * Image id reported by the device; when it is set, evaluateAutoUpgradeStatus compares it with
     * the default image id instead of comparing firmware version strings.
     */
    private String imgUuid;
    private List<AdditionalFirmwareAdto> additionalFirmware;
    private StorageInfo storageInfo;
    private BoardOptions boardOptions;
    private String chassisType;
    private DeviceCapabilities capabilities;
    private String externalId;

    /**
     * Constructed with this controller as both owner and listener, so status changes come back
     * through deviceStatusChanged.
     */
    private final DeviceStatus status;
    /**
     * Drives computeDeviceConnectedState; it is taken from status.isDevicePresent while the device
     * is local and from dsm.connected while a remote site owns the device.
     */
    private boolean statusIsConnected;

    /**
     * Non-null exactly while the device is seen connected; isConnected and the audit location both
     * read this field.
     */
    private AuditLocation currentLocation;
    private DockControllerController dockController;
    private GeoFixEntryAdto currentGeoFix;
    private DeviceAlertLevel alertLevel = DeviceAlertLevel.NONE;
    private List<DeviceGpioAdto> gpioStates;
    private boolean docked;
    private boolean streaming;
    private Instant streamingSince;
    /**
     * Set by deviceUpdated and consumed by fireDeviceUpdatedIfRequired, so listeners hear about a
     * batch of changes once.
     */
    private boolean pendingStatusChange;
    private long lastMaintenanceTime;
    private boolean scheduledMaintenanceRequired;
    /**
     * At most one download-failure warning is held; later warnings only update its metadata-only
     * flag.
     */
    private DeviceDownloadFailWarning cannotDownloadWarning = null;
    /**
     * Null while no agent is attached; methods copy it to a local first so the null check and the
     * call use the same reference.
     */
    private ExternalAgentDeviceController eaController;
    private TouchAssignInitiator<DeviceController> touchAssignInitiator;
    /**
     * Pending auto-return task for a touch assign in progress; a non-null value also makes
     * isAvailableForTouchAssign return false.
     */
    private TimerTask touchAssignTimerTask;
    private Long lastRfidUserRejectionTime;
    private DeviceProfileSummary profiles;
    /**
     * Non-null while a remote site session owns this device's state; it stops local auto-upgrade
     * evaluation and is the default target of pushDeviceStateToDataSourceSite.
     */
    private VdsClientSession acceptedDeviceInfoFrom;
    /**
     * Computed lazily by getAutoUpgradeStatus on first read and then kept current by
     * evaluateAutoUpgradeStatus.
     */
    private AutoUpgradeStatus autoUpgradeStatus;
    /**
     * Set after a failed auto-upgrade and cleared one hour later, on disconnection, or when the
     * device is hidden or taken over by a remote site.
     */
    private boolean autoUpgradeFailedRecently;
    private boolean isRecordingLive;
    PssDeviceLicenceGroup licenceGroup;
    /**
     * Count of assignments in flight; any value above zero makes getRequiresLicence true even
     * before an operator is stored.
     */
    final AtomicInteger pendingAssignmentCount = new AtomicInteger();
    /**
     * Starts from the init settings and is switched off by the first real geo fix, so mock
     * movement stops once the device reports GPS.
     */
    private boolean mockMovementEnabled;
    /**
     * When non-null, getStreamAvailability returns this value instead of asking the agent.
     */
    private DeviceStreamAvailability mockStreamAvailability;
    private Long downloadRoundRobinOrder;
    private EsimInfoAdto.EsimState deviceEsimState;
    private SimStatus deviceSimStatus;

    /**
     * The persister is created from the same log and device as this controller; capabilities start
     * as disconnected capabilities for the stored device type until an agent reports real ones.
     */
    public DeviceController(Device device, Logic logic, PssServerListenerSet listenerSet,
        ExecutorService devicePersistenceExecutor, TracingExecutor scheduler) {
        this.log = Log.makeLog(CLASS_LOGGER, device.getLogId());
        this.device = device;
        this.logic = logic;
        this.persister = new DeviceControllerPersister(logic, devicePersistenceExecutor, device, this, log);
        this.eaUpgradeManager = logic.deviceLogic().getExternalAgentDeviceManager().getUpgradeManager();
        this.listenerSet = listenerSet;
        // The charge controller calls back into deviceStatusChanged, so charge changes reach
        // listeners the same way status changes do.
        this.chargeStatus = new ChargeStatusController(logic.deviceLogic()::getGlobalTouchAssignChargeCriteria,
            this::deviceStatusChanged, scheduler);
        this.status = new DeviceStatus(this, this);
        status.setDisconnectedStatus(getNotPresentDisconnectedState());
        // A transient device without a short id shows its serial number as its short id until one
        // is set.
        if(device.getShortId() == null && device.isTransient()) {
            device.setShortId(device.getSerialNumber());
        }
        // The CSV file is static, so only the first controller created after the log folder exists
        // sets it.
        if(sdCardCsvFile == null && Log.getLogFolder() != null) {
            sdCardCsvFile = new File(Log.getLogFolder(), "sd-cards.csv");
        }
        this.mockMovementEnabled = logic.getInitSettings().getMockDeviceMovement();
        this.capabilities = new DisconnectedDeviceCapabilities(device.getDeviceType());
        // Vehicles build their profile summary from the assigned profiles here; other devices get
        // one later through setProfileInfo.
        if(isVehicle()) {
            this.profiles = DeviceProfileSummary.forWatchguard(device.getDeviceType().getDeviceFamily(),
                    device.getAssignedDeviceProfile(), device.getAssignedVehicleNetworkProfile());
        }
    }

    public Logic getLogic() {
        return logic;
    }

    public PssServerListenerSet getListenerSet() {
        return listenerSet;
    }

    public ExternalAgentDeviceController getExternalAgentController() {
        return eaController;
    }

    public Long getId() {
        return device.getId();
    }

    public String getDid() {
        return device.getLongId();
    }

    public DeviceStatus getStatus() {
        return status;
    }

    /**
     * Acts only on a VISIBLE device: it force-unassigns the operator, clears service required
     * under the system session, marks the device FORGOTTEN, clears vehicle configuration, persists
     * and pushes the deletion to the source site. One forgetTime value is used for both the local
     * deletedTime and the pushed deletion, so both sites record the same instant.
     */
    public synchronized void forget() {
        if(device.getDeleted() == DeviceDeleted.VISIBLE) {
            forceUnassignOperator();
            setServiceRequired(false, AuditSession.SYSTEM);
            Date forgetTime = DateUtil.getNow();
            device.setDeleted(DeviceDeleted.FORGOTTEN);
            device.setDeletedTime(forgetTime);
            // The device is no longer visible here, so getNotPresentDisconnectedState now yields
            // Deleted.
            getStatus().updateDisconnectedStatus(getNotPresentDisconnectedState(), true, false, false);
            getStatus().restoreDisconnectedStatus(true);
            clearVehicleConfiguration();
            deviceUpdated(DeviceChangeType.PERSISTENT);
            pushDeviceStateToDataSourceSite(null, false, null, null, forgetTime, null, null, null);
            // auto-reject any oustanding upgrades on the device
            cleanupUpgradeStateForHiddenDevice();
        }
    }

    /**
     * Clears vehicle profile and network profile, and assigns the next change sequence number
     */
    private synchronized void clearVehicleConfiguration() {
        // Non-vehicle devices keep their profiles; only vehicles carry a vehicle configuration.
        if(!isVehicle()) {
            return;
        }
        device.setAssignedVehicleNetworkProfile(null);
        device.setAssignedDeviceProfile(null);
        // A fresh sequence number orders this cleared configuration after any earlier change when
        // sites and the CVM compare configurations.
        device.vehicleConfigUpdated(null, logic.deviceLogic().assignNextVehicleConfigChangeSeqNo());
    }

    /**
     * Persists only when doMakeVisible changed something, so repeated calls write nothing.
     */
    public synchronized void makeVisible() {
        if(doMakeVisible()) {
            deviceUpdated(DeviceChangeType.PERSISTENT);
        }
    }

    /**
     * Changes the entity without persisting, so callers already inside a batch (preAssign,
     * setupNewVehicle) can fold it into their own write; it returns whether the device was hidden
     * before.
     */
    synchronized boolean doMakeVisible() {
        if(!isVisible()) {
            device.setDeleted(DeviceDeleted.VISIBLE);
            device.setDeletedTime(null);
            // Only the Deleted status is replaced; another disconnected status set elsewhere is
            // left as it is.
            if(status.getDisconnectedStatus() == DeviceStatus.Disconnected.Deleted) {
                getStatus().updateDisconnectedStatus(getNotPresentDisconnectedState(), false, true, false);
            }
            // Hidden devices evaluate to Disabled, so visibility changes require a fresh
            // auto-upgrade status.
            evaluateAutoUpgradeStatus(false);
            return true;
        }
        return false;
    }

    /**
     * This clears any connected state for the device.
     */
    public synchronized void cleanupConnectedDeviceState(Date lastShutdownTime) {
        // Runs only for devices still recorded as connected, for example after an unclean
        // shutdown.
        if(device.getConnectedState() != DeviceConnectedState.NOT_CONNECTED) {
            // The last-seen time only moves forward: with last seen at 09:00 and a shutdown at
            // 09:30 it becomes 09:30, while a 08:00 shutdown leaves 09:00 unchanged; a null
            // shutdown time keeps the stored value.
            if(lastShutdownTime != null
                    && (device.getLastSeenTime() == null
                        || DateUtil.isAfter(lastShutdownTime, device.getLastSeenTime()))) {
                device.setLastSeenTime(lastShutdownTime);
            }
            device.setConnectedState(DeviceConnectedState.NOT_CONNECTED);
            deviceUpdated(DeviceChangeType.PERSISTENT);
        }
    }

    public synchronized void setMockStreamAvailability(DeviceStreamAvailability avail) {
        if(avail != mockStreamAvailability) {
            mockStreamAvailability = avail;
            deviceUpdated(DeviceChangeType.TRANSIENT);
        }
    }

    /**
     * A real fix disables mock movement, a non-null fix is also written to the entity with
     * deferred persistence, and a null fix clears only the in-memory value, so getMostRecentGeoFix
     * still returns the last stored fix.
     */
    public synchronized void setCurrentGeoFix(GeoFixEntryAdto fix, boolean fake) {
        if(!ObjectUtil.areEqual(fix, currentGeoFix)) {
            currentGeoFix = fix;
            if((fix != null) && !fake) {
                // real GPS fix from device, then disable mock movements
                mockMovementEnabled = false;
            }
            if(fix != null) {
                device.setGeoFix(fix);
            }
            deviceUpdated(fix != null ? DeviceChangeType.PERSISTENT_DEFERRED : DeviceChangeType.TRANSIENT);
        }
    }

    /**
     * Clears the current fix once its timestamp is older than expiryTime; with expiryTime at 10:00
     * a fix taken at 09:58 is cleared and one taken at 10:01 is kept.
     */
    void cleanupExpiredGeoFix(long expiryTime) {
        GeoFixEntryAdto fix = currentGeoFix; // racey read but fine here
        if(fix != null && fix.timeStamp.getTime() < expiryTime) {
            // looks like it needs cleaning up, first check then lock
            synchronized(this) {
                // The identity check under the lock keeps a newer fix that arrived between the
                // unlocked read and taking the lock.
                if(currentGeoFix == fix) {
                    currentGeoFix = null; // needs cleaning up
                    deviceUpdated(DeviceChangeType.TRANSIENT);
                }
            }
        }
    }

    public GeoFixEntryAdto getCurrentGeoFix() {
        return currentGeoFix;
    }

    public GeoFixEntryAdto getMostRecentGeoFix() {
        return device.getGeoFix();
    }

    /**
     * A null level is treated as NONE, so the field is never null.
     */
    public synchronized void setAlertLevel(DeviceAlertLevel l) {
        if(l == null)
            l = DeviceAlertLevel.NONE;
        if(l != alertLevel) {
            alertLevel = l;
            deviceUpdated(DeviceChangeType.TRANSIENT);
        }
    }

    public DeviceAlertLevel getAlertLevel() {
        return alertLevel;
    }

    /**
     * The list is compared by value, so an equal new list triggers no update.
     */
    public synchronized void setGpioStates(List<DeviceGpioAdto> newStates) {
        if(!ObjectUtil.areEqual(gpioStates, newStates)) {
            gpioStates = newStates;
            deviceUpdated(DeviceChangeType.TRANSIENT);
        }
    }

    public List<DeviceGpioAdto> getGpioStates() {
        return gpioStates;
    }

    public boolean allowMockMovement() {
        return mockMovementEnabled;
    }

    /**
     * Updates when any of the operator, wifi profile or assignment mode differs; a null operator
     * clears the pre-assign time. A non-null operator also moves the device into the operator's
     * silo, makes it visible and notifies the agent, all persisted by one deviceUpdated.
     */
    public synchronized void preAssign(PssUserOrGroup operator, WifiProfile wifiProfile, DeviceAssignmentMode assignmentMode) {
        if(!ObjectUtil.areEqual(operator, device.getPreAssignOperator())
                || !ObjectUtil.areEqual(wifiProfile, device.getPreAssignWifiProfile())
                || !ObjectUtil.areEqual(assignmentMode, device.getPreAssignAssignmentMode())) {
            device.setPreAssignOperator(operator);
            device.setPreAssignWifiProfile(wifiProfile);
            device.setPreAssignAssignmentMode(assignmentMode);
            device.setPreAssignTime(operator == null ? null : new Date());
            if(operator != null) {
                device.setSilo(operator.getSilo());
                doMakeVisible();
                ExternalAgentDeviceController ea = eaController;
                if(ea != null) {
                    ea.preAssigned();
                }
            }
            deviceUpdated(DeviceChangeType.PERSISTENT);
        }
    }

    /**
     * Passing three nulls clears the pre-assignment through preAssign's change detection.
     */
    public synchronized void cancelPreAssign() {
        preAssign(null, null, null);
    }

    /** check if the device is pre-assigned */
    public boolean isPreAssigned() {
        return device.isPreAssigned();
    }

    /** get the pending assignment built from the device's pre-assignment */
    public synchronized PendingOperatorAssignment getPendingOperatorPreAssignment() {
        if(device.isPreAssigned()) {
            AssignDeviceIntent adi = logic.deviceLogic().getLicenceManager().tryGetLicenceToAssignDevice(this);
            if(adi == null) {
                return null; // no licence available to assign the device
            }
            DeviceProfile defaultProfile = logic.deviceLogic().selectDefaultProfile(device.getPreAssignOperator(), device.getDeviceType().getDeviceFamily(), true);
            WifiProfile preAssignedWifiProfile = device.getPreAssignWifiProfile();
            // The stored wifi profile is reloaded by id in a read-only context so the assignment
            // carries its current database state.
            try(PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
                 // reload the wifi profiles
                if(preAssignedWifiProfile != null) {
                    preAssignedWifiProfile = ctxt.db.wifiProfiles.get(preAssignedWifiProfile.getId());
                }
            }
            boolean blePairing = false;
            // BLE pairing is requested only when the profile requires the operator pairing mutex,
            // the device supports BLE pairing and no other device already holds the mutex for this
            // operator.
            if(defaultProfile.getParsedConfiguration().requiresOperatorPairingMutex() && this.capabilities.supportBlePairing()) {
                DeviceController bleOwner = logic.deviceLogic().findDeviceWithOperatorPairingMutex(device.getPreAssignOperator().getId(), this);
                if(bleOwner != null) {
                    log.info("%s: ble pairing disabled when applying pre-assign; BLE MAC assigned to device %s", this, bleOwner);
                } else {
                    blePairing = true;
                }
            }
            return new PendingOperatorAssignment(
                device.getPreAssignOperator()          /* operator */
                , defaultProfile                 /* deviceProfile */
                , true                                           /* defaultDeviceProfile*/
                , blePairing                     /* acquireOperatorPairingMutex */
                , preAssignedWifiProfile             /* wifiProfile */
                , preAssignedWifiProfile != null
                   && ObjectUtil.areEqual(logic.getDefaultWifiProfile(), preAssignedWifiProfile) /* defaultWifiProfile */
                , DeviceAssignmentState.computeManualAssignState(device.getPreAssignAssignmentMode()) /* newAssignmentState */
                , true                                    /* preAssigned */
                , adi                                  /* assignDeviceIntent */
                , device.getPreAssignAssignmentMode() == DeviceAssignmentMode.SINGLE ? DeviceAssignmentAction.SINGLE : DeviceAssignmentAction.PERMANENT
            );
        }
        return null;
    }

    /** get the pre-assigned operator */
    public PssUserOrGroup getPreAssignedOperator() {
        return device.getPreAssignOperator();
    }

    /**
     * Hides the device as elsewhere without a deleted time, unlike forget, which records the time.
     */
    public synchronized void setElsewhere() {
        if(device.getDeleted() != DeviceDeleted.ELSEWHERE) {
            device.setDeleted(DeviceDeleted.ELSEWHERE);
            device.setDeletedTime(null);
            getStatus().updateDisconnectedStatus(getNotPresentDisconnectedState(), true, false, false);
            deviceUpdated(DeviceChangeType.PERSISTENT);
        }
    }

    /** check if device should be shown in the devices view */
    public boolean isVisible() {
        return device.getDeleted() == DeviceDeleted.VISIBLE;
    }

    /** get the pre-assigned/assigned operator */
    public PssUserOrGroup getEffectiveOperator() {
        // A pre-assignment takes precedence over the actual assigned operator.
        return isPreAssigned() ? getPreAssignedOperator() : getAssignedOperator();
    }

    /** check if device is elsewhere */
    public boolean isElsewhere() {
        return device.getDeleted().isElsewhere();
    }

    /** check if the device has been forgotton / had all state cleared */
    public boolean isForgotten() {
        return device.getDeleted().isForgotten();
    }

    /** get actual assigned operator */
    public PssUserOrGroup getAssignedOperator() {
        return device.getAssignedOperator();
    }

    public PssUserOrGroup getAssignedDefaultOwner() { return device.getAssignedDefaultOwner(); }

    public synchronized void setAssignedDefaultOwner(PssUserOrGroup owner) {
        device.setAssignedDefaultOwner(owner);
        deviceUpdated(DeviceChangeType.PERSISTENT);
    }

    public WifiProfile getAssignedWifiProfile() {
        return device.getAssignedWifiProfile();
    }

    public synchronized void setAssignedWifiProfile(WifiProfile wifiProfile) {
        device.setAssignedWifiProfile(wifiProfile);
        deviceUpdated(DeviceChangeType.PERSISTENT);
    }

    /**
     * Applies up to four independent changes and persists them with a single deviceUpdated. Any
     * call clears a stored force-unassign time, so an explicit assignment replaces an earlier
     * forced unassignment.
     */
    public synchronized void setAssignedOperator(PssUserOrGroup operator
                                               , DeviceAssignmentState assignmentState) {
        boolean updated = false;
        if(!ObjectUtil.areEqual(device.getAssignedOperator(), operator)) {
            device.setAssignedOperator(operator);
            // Losing the operator means the disconnected status can no longer be InUse, so it is
            // recomputed.
            if(operator == null) {
                getStatus().updateDisconnectedStatus(getNotPresentDisconnectedState(), true, false, false);
            }
            updated = true;
        }
        // The pairing mutex is released when the device is unassigned or when only allocated,
        // since ALLOCATED carries no device profile.
        if(device.getHasOperatorPairingMutex() && (operator == null || assignmentState == DeviceAssignmentState.ALLOCATED)) {
            device.setHasOperatorPairingMutex(false);
            updated = true;
        }
        if(assignmentState != device.getAssignmentState()) {
            device.setAssignmentState(assignmentState);
            updated = true;
        }
        if(device.getForceUnassignTime() != null) {
            device.setForceUnassignTime(null);
            updated = true;
        }
        if(updated)
            deviceUpdated(DeviceChangeType.PERSISTENT);
    }

    public boolean getHasOperatorPairingMutex() {
        return device.getHasOperatorPairingMutex();
    }

    public synchronized void setHasOperatorPairingMutex(boolean hasOperatorPairingMutex) {
        if(device.getHasOperatorPairingMutex() != hasOperatorPairingMutex) {
            device.setHasOperatorPairingMutex(hasOperatorPairingMutex);
            deviceUpdated(DeviceChangeType.PERSISTENT);
        }
    }

    /** unassigns the device from operator without notifying device.
     * Note device is still allocated
     */
    public synchronized void forceUnassignOperator() {
        if(device.getAssignedOperator() != null) {
            Date forceUnassignTime = new Date();
            device.setAssignedOperator(null);
            device.setHasOperatorPairingMutex(false);
            device.setForceUnassignTime(forceUnassignTime);
            // Only an InUse disconnected status depends on the operator, so other statuses are
            // kept.
            if(status.getDisconnectedStatus() == DeviceStatus.Disconnected.InUse) {
                getStatus().updateDisconnectedStatus(getNotPresentDisconnectedState(), true, false, false);
            }
            deviceUpdated(DeviceChangeType.PERSISTENT);
            pushDeviceStateToDataSourceSite(null, false, null, null, null, forceUnassignTime, null, null);
        }
    }

    /** check if the device requires an assignment licence */
    public boolean getRequiresLicence() {
        if(isVehicle()) {
            return !StringUtil.isEmpty(getSerialNumber());
        }
        return (getAssignedOperator() != null || getPreAssignedOperator() != null)
                || pendingAssignmentCount.get() > 0;
    }


    /** return a key to identify the device */
    public ApiKey getApiKey() {
        return device.getApiKey();
    }

    public synchronized void setApiKey(ApiKey key) {
        if(!ObjectUtil.areEqual(device.getApiKey(), key)) {
            device.setApiKey(key);
            deviceUpdated(DeviceChangeType.PERSISTENT);
        }
    }

    /** return the id displayed for the device */
    public String getDisplayId() {
        return device.getDisplayId();
    }

    public Silo getSilo() {
        return device.getSilo();
    }

    public synchronized void setSilo(Silo silo) {
        if(!ObjectUtil.areEqual(device.getSilo(), silo)) {
            device.setSilo(silo);
            deviceUpdated(DeviceChangeType.PERSISTENT);
        }
    }

    public AuditDeviceType getAuditDeviceType() {
        return device.getDeviceType();
    }

    /** checks if the device is a source device */
    public boolean isSource() {
        return device.isSource();
    }

    /** get the current audit location, if connected, otherwise null */
    public AuditLocation getAuditLocation() {
        return currentLocation;
    }

    public AuditLocation getCurrentDeviceLocation() {
        return currentLocation;
    }

    /**
     * Read from the entity, so it survives disconnection, unlike getCurrentDeviceLocation.
     */
    public AuditLocation getLastKnownDeviceLocation() {
        return device.getLocation();
    }

    /**
     * Prefers the live location and falls back to the last stored one.
     */
    public String getMostRecentKnownLocation(UiBundle.Accessor uiResources) {
        if(getCurrentDeviceLocation() != null)
            return AuditLocation.toString(uiResources, getCurrentDeviceLocation());
        return AuditLocation.toString(uiResources, getLastKnownDeviceLocation());
    }

    /**
     * Checks in order: not connected, replicated from a remote site, docked, in use. A docked
     * device whose state comes from a remote site therefore reports CONNECTED_REMOTE.
     */
    DeviceConnectedState computeDeviceConnectedState() {
        if(!statusIsConnected) {
            return DeviceConnectedState.NOT_CONNECTED;
        }
        if(acceptedDeviceInfoFrom != null) {
            return DeviceConnectedState.CONNECTED_REMOTE;
        }
        if(docked) {
            return DeviceConnectedState.DOCKED;
        }
        return DeviceConnectedState.CONNECTED_IN_USE;
    }

    /** called on disconnection so that devices get to retry the fw update */
    void clearAutoUpdateFailureForDisconnectedDevice() {
        if(autoUpgradeFailedRecently) {
            autoUpgradeFailedRecently = false;
            evaluateAutoUpgradeStatus(false);
        }
    }

    /**
     * Dock controller changes are compared by reference; the charge controller is told the new
     * dock state and whether a location is present.
     */
    public synchronized void setCurrentDeviceLocation(AuditLocation currentLocation
            , DockControllerController dockController, boolean docked) {
        if(!ObjectUtil.areEqual(currentLocation, this.currentLocation)
                || (dockController != this.dockController) || (docked != this.docked)) {
            this.currentLocation = currentLocation;
            this.docked = docked;
            this.dockController = dockController;
            chargeStatus.setLocation(docked, dockController, currentLocation != null);
            deviceUpdated(DeviceChangeType.TRANSIENT);
            // A local connection while a remote site owns the state takes ownership back.
            if(currentLocation != null && acceptedDeviceInfoFrom != null) {
                // the device is connected here while its state was replicated from a remote site,
                // so tell that site the device is now elsewhere
                pushDeviceStateToDataSourceSite(null, true, null, null, null, null, null, null);
                // upgrades are controlled locally again, so re-evaluate auto upgrade
                evaluateAutoUpgradeStatus(true);
            }
        }
    }


    public String getSerialNumber() {
        return device.getSerialNumber();
    }

    public String getAdvertisedShareableKeyFingerprint() {
        return device.getAccessControlKeyFingerprint();
    }

    public String getAdvertisedShareableKeyDescription() {
        return device.getAccessControlKeyDescription();
    }

    /**
     * Both key fields are stored together, so a change to either persists both.
     */
    public synchronized void setAdvertisedShareableKey(String advertisedSharebleKeyDescription,
            String advertisedSharebleKeyFingerprint) {
        if(!StringUtil.areEqual(advertisedSharebleKeyDescription, device.getAccessControlKeyDescription())
                || !StringUtil.areEqual(advertisedSharebleKeyFingerprint, device.getAccessControlKeyFingerprint())) {
            device.setAccessControlKeyDescription(advertisedSharebleKeyDescription);
            device.setAccessControlKeyFingerprint(advertisedSharebleKeyFingerprint);
            deviceUpdated(DeviceChangeType.PERSISTENT);
        }
    }

    /**
     * Forwarded only when an agent is attached; there is nothing to update on a disconnected
     * device.
     */
    void shareableKeyDeleted() {
        ExternalAgentDeviceController eaController = this.eaController;
        if(eaController != null) {
            eaController.shareableKeyDeleted();
        }
    }

    public ChargeStatusController getChargeStatus() {
        return chargeStatus;
    }

    public DeviceCapabilities getCapabilities() {
        return capabilities;
    }

    /**
     * A null argument resets to disconnected capabilities only if they are not already in place,
     * avoiding a redundant update; a non-null value always replaces the current one.
     */
    public synchronized void setCapabilities(DeviceCapabilities caps) {
        if(caps == null) {
            if(!(capabilities instanceof DisconnectedDeviceCapabilities)) {
                capabilities = new DisconnectedDeviceCapabilities(device.getDeviceType());
                deviceUpdated(DeviceChangeType.TRANSIENT);
            }
        } else {
            capabilities = caps;
            deviceUpdated(DeviceChangeType.TRANSIENT);
        }
    }

    /**
     * Reads the per-type section of the assigned profile's parsed configuration; a missing
     * profile, missing section or another device type gives false.
     */
    public boolean isRatfEnabled() {
        DeviceProfile dp = getAssignedDeviceProfile();
        if(dp == null)
            return false;
        switch(getAuditDeviceType()) {
        case M500: {
            DeviceProfileM500ConfigAdto m500Config = dp.getParsedConfiguration().m500;
            return m500Config != null && m500Config.cameraRatf;
        }
        case M500E: {
            DeviceProfileM500EConfigAdto m500eConfig = dp.getParsedConfiguration().m500e;
            return m500eConfig != null && m500eConfig.cameraRatf;
        }
        case V700: {
            DeviceProfileV700ConfigAdto v700Config = dp.getParsedConfiguration().v700;
            return v700Config != null && v700Config.cameraRatf;
        }
        case SVX: {
            DeviceProfileSvxConfigAdto svxConfig = dp.getParsedConfiguration().svx;
            return svxConfig != null && svxConfig.cameraRatf;
        }
        default:
            return false;
        }
    }

    /**
     * Same lookup as isRatfEnabled but returns the configured locale, or null when the profile,
     * the section or the device type does not provide one.
     */
    public String getAssignedLocale() {
        DeviceProfile dp =getAssignedDeviceProfile();
        if(dp == null)
            return null;
        switch(getAuditDeviceType()) {
        case M500: {
            DeviceProfileM500ConfigAdto m500Config = dp.getParsedConfiguration().m500;
            return m500Config != null ? m500Config.locale : null;
        }
        case M500E: {
            DeviceProfileM500EConfigAdto m500eConfig = dp.getParsedConfiguration().m500e;
            return m500eConfig != null ? m500eConfig.locale : null;
        }
        case V700: {
            DeviceProfileV700ConfigAdto v700Config = dp.getParsedConfiguration().v700;
            return v700Config != null ? v700Config.locale : null;
        }
        case SVX: {
            DeviceProfileSvxConfigAdto svxConfig = dp.getParsedConfiguration().svx;
            return svxConfig != null ? svxConfig.locale : null;
        }
        default:
            return null;
        }
    }

    public boolean getTouchAssignEnabled() { return device.getTouchAssignEnabled(); }

    public synchronized void setTouchAssignEnabled(boolean enabled) {
        if(enabled != device.getTouchAssignEnabled()) {
            device.setTouchAssignEnabled(enabled);
            deviceUpdated(DeviceChangeType.PERSISTENT);
        }
    }

    public boolean isFirmwareAutoUpgradeEnabled() {
        return device.isFirmwareAutoUpgradeEnabled();
    }

    public DeviceImage getFirmwareAutoUpgradeTarget() {
        return device.getFirmwareAutoUpgradeTarget();
    }

    /**
     * The entity reports whether either value changed; only then is the status recomputed and
     * persisted.
     */
    public synchronized void updateFirmwareAutoUpgrade(boolean enabled, DeviceImage target) {
        if(device.updateFirmwareAutoUpgrade(enabled, target)) {
            evaluateAutoUpgradeStatus(false);
            deviceUpdated(DeviceChangeType.PERSISTENT);
        }
    }

    /**
     * True only when an agent is attached and reports automatic reassignment.
     */
    private boolean isAutoReassigned() {
        ExternalAgentDeviceController eaController = this.eaController;
        return eaController != null && eaController.getAgentAutoReassign();
    }

    /**
     * Unassigned and Allocated devices can be upgraded; a Ready device can be upgraded only if the
     * agent will reassign it afterwards.
     */
    private boolean isAutoUpgradeableState() {
        SimpleWebStatus status = getStatus().getSimpleWebStatus();
        return status == SimpleWebStatus.Unassigned || status == SimpleWebStatus.Allocated
                || (status == SimpleWebStatus.Ready && isAutoReassigned());
    }

    /**
     * Computes the status on first read; later reads return the value kept current by
     * evaluateAutoUpgradeStatus.
     */
    public AutoUpgradeStatus getAutoUpgradeStatus() {
        if(autoUpgradeStatus == null) {
            evaluateAutoUpgradeStatus(false);
        }
        return autoUpgradeStatus;
    }

    /**
     * Returns true only on a change, which gates the fetch and queue actions in
     * evaluateAutoUpgradeStatus.
     */
    private synchronized boolean setAutoUpgradeStatus(AutoUpgradeStatus status) {
        if(status != autoUpgradeStatus) {
            autoUpgradeStatus = status;
            deviceUpdated(DeviceChangeType.TRANSIENT);
            return true;
        }
        return false;
    }

    public boolean getDownloadOldestFilesFirst() {
        return logic.getSettings().getDownloadOldestFilesFirst();
    }

    /** evaluates the auto upgrade status of the device.
     * When the status changes, or when requested, this starts fetching a missing default image
     * or queues the device for auto upgrade.
     * Only visible devices are eligible for auto upgrade.
     **/
    public void evaluateAutoUpgradeStatus(boolean reinitiateUpgradeIfReady) {
        // While a remote site owns the device, the status comes from the site metadata instead.
        if(acceptedDeviceInfoFrom != null) {
            // not in control of upgrades, owned remotely so we maintain viewing state only
            // that's mainly a proxy representing the remote upgrade status
            return;
        }
        AutoUpgradeStatus autoUpgradeStatus = null;
        DeviceImage defaultImage = logic.deviceLogic().images().getDefaultDeviceImage(getDeviceImageHwRequirements());
        // In a Recovery session the Upgrading, Upgraded and AwaitingUpgrade cases are skipped, so
        // a recovering device reaches AwaitingImage or one of the Ready states even when its
        // version matches.
        boolean recovery = getStatus().getSessionStatus() == Session.Recovery;
        boolean allowDowngrade = getLogic().getInitSettings().getAllowAutoDowngrade();
        if (!logic.getSettings().isFirmwareAutoUpgradeEnabled()) {
            autoUpgradeStatus = AutoUpgradeStatus.DisabledGlobally;
        } else if (!isFirmwareAutoUpgradeEnabled() || !isVisible()) {
            autoUpgradeStatus = AutoUpgradeStatus.Disabled;
        } else if (!recovery && isUpgradeInProgress()) {
            autoUpgradeStatus = AutoUpgradeStatus.Upgrading;
        } else if (StringUtil.isEmpty(getFirmwareVersion())) {
            autoUpgradeStatus = AutoUpgradeStatus.Unknown;
        } else if (defaultImage == null) {
            autoUpgradeStatus = AutoUpgradeStatus.NotEligible;
        } else if (DeviceImageLogic.isAllowedUpgrade(device.getDeviceType()
                , device.getFirmwareVersion(), defaultImage.getBareSoftwareVersion()
                , Set.of(device.getCapabilities()), Set.of(device.getRequiredCapabilities())
                , Set.of(defaultImage.getCapabilities()), Set.of(defaultImage.getRequiredCapabilities())
                , logic.getInitSettings().getFirmwareUpgradeCompatibilityCheckEnabled()) != DeviceUpgradeAllowedStatus.ALLOWED) {
            autoUpgradeStatus = AutoUpgradeStatus.IncompatibleImage;
        } else if (autoUpgradeFailedRecently) {
            autoUpgradeStatus = AutoUpgradeStatus.UpgradeFailed;
        } else if (!allowDowngrade && DeviceImageLogic.isNewerFirmwareVersion(getFirmwareVersion(), defaultImage.getBareSoftwareVersion())) {
            autoUpgradeStatus = AutoUpgradeStatus.NotDowngrading;
        } else if (!recovery && (imgUuid != null ? StringUtil.areEqual(defaultImage.getImageId(), imgUuid)
                : StringUtil.areEqual(defaultImage.getBareSoftwareVersion(), getFirmwareVersion()))) {
            autoUpgradeStatus = AutoUpgradeStatus.Upgraded;
        } else if (!recovery && !isAutoUpgradeableState()) {
            autoUpgradeStatus = AutoUpgradeStatus.AwaitingUpgrade;
        } else if(defaultImage.getImageFile() == null) {
            autoUpgradeStatus = AutoUpgradeStatus.AwaitingImage;
        } else if(capabilities.willSelfUpgrade()) {
            autoUpgradeStatus = AutoUpgradeStatus.ReadyForSelfUpgrade;
        } else {
            autoUpgradeStatus = AutoUpgradeStatus.ReadyForUpgrade;
        }
        boolean statusChanged = setAutoUpgradeStatus(autoUpgradeStatus);
        // AwaitingImage starts a fetch of the default image and ReadyForUpgrade queues the device;
        // ReadyForSelfUpgrade needs neither here.
        if(statusChanged || reinitiateUpgradeIfReady) {
            if (autoUpgradeStatus == AutoUpgradeStatus.AwaitingImage) {
                logic.deviceLogic().images().initiateFetchFromCvm(defaultImage);
            } else if (autoUpgradeStatus == AutoUpgradeStatus.ReadyForUpgrade) {
                logic.deviceLogic().getExternalAgentDeviceManager().getAutoUpgradeManager().addDeviceForAutoUpgrade(this);
            }
        }
    }

    /**
     * A failure sets the flag once and schedules it to be cleared after an hour; a second failure
     * within that hour schedules no further task. The final evaluation with reinitiate set either
     * reports UpgradeFailed or queues the device again.
     */
    public void autoUpgradeCompleted(UpgradeResult result) {
        log.info("auto-upgrade complete: %s %s", result, getDid());
        if (result == UpgradeResult.FAILED && !autoUpgradeFailedRecently) {
            autoUpgradeFailedRecently = true;
            // only retry after an hour
            logic.scheduleLongTask(() -> {
                autoUpgradeFailedRecently = false;
                evaluateAutoUpgradeStatus(false);
            }, 1, TimeUnit.HOURS);
        }
        evaluateAutoUpgradeStatus(true);
    }

    /**
     * Used when the device is hidden; it abandons any upgrade the manager holds and clears the
     * failure flag before recomputing, so the hidden device evaluates to Disabled.
     */
    private void cleanupUpgradeStateForHiddenDevice() {
        // auto-reject any oustanding upgrades on the device
        logic.deviceLogic().getExternalAgentDeviceManager().getUpgradeManager().upgradeDone(getDid(), UpgradeResult.ABANDONED);
        autoUpgradeFailedRecently = false;
        evaluateAutoUpgradeStatus(false);
    }

    /**
     * Compares bare versions only, unlike evaluateAutoUpgradeStatus, which prefers the image id
     * when the device reports one.
     */
    public boolean isRunningDefaultImage() {
        DeviceImage image = logic.deviceLogic().images().getDefaultDeviceImage(getDeviceImageHwRequirements());
        return image != null && StringUtil.areEqual(image.getBareSoftwareVersion(), getFirmwareVersion());
    }

    /**
     * The charge controller reports whether anything changed; a full charge clears a user
     * affinity, and that path persists through setUserAffinity, while otherwise a transient update
     * is enough.
     */
    public synchronized void setBatteryStatus(BatteryStatus status) {
        if(chargeStatus.setBatteryStatus(status)) {
            if(status != null && status.isCharged() && device.getUserAffinity() != null) {
                clearUserAffinity("battery is fully charged");
            } else {
                deviceUpdated(DeviceChangeType.TRANSIENT);
            }
        }
    }

    public Long getLastRfidUserRejectionTime() {
        return lastRfidUserRejectionTime;
    }
    public void setLastRfidUserRejectionTime(Long dt) {
        lastRfidUserRejectionTime = dt;
    }

    /**
     * Compared by value, so an equal summary causes no update.
     */
    public void setProfileInfo(DeviceProfileSummary profiles) {
        if(!ObjectUtil.areEqual(profiles, this.profiles)) {
            this.profiles = profiles;
            deviceUpdated(DeviceChangeType.TRANSIENT);
        }
    }

    /** get a summary of the device profiles */
    public DeviceProfileSummary getProfiles() {
        return isWatchguard()
            ? DeviceProfileSummary.forWatchguard(getAuditDeviceType().getDeviceFamily()
                , getAssignedDeviceProfile(), getAssignedVehicleNetworkProfile())
            : profiles;
    }

    public Session getSessionStatus() {
        return status.getSessionStatus();
    }

    /** computes not-connected status based on the data-model state */
    public Disconnected getNotPresentDisconnectedState() {
        if(!device.isVisible()) {
            return Disconnected.Deleted;
        }
        if(isVehicle() && device.getSerialNumber().isBlank()) {
            return Disconnected.New;
        }
        if(device.getAssignedOperator() != null) {
            return Disconnected.InUse;
        }
        if(device.getAssignmentState() == DeviceAssignmentState.ESIM_PROVISIONING) {
            return Disconnected.EsimProvisioning;
        }
        return null; // idle
    }

    public String getHardwareRevision() {
        return device.getHwRev();
    }

    /** get device image hw requirements */
    public DeviceImageHwRequirements getDeviceImageHwRequirements() {
        return new DeviceImageHwRequirements(device.getHwRev(), upgradeExtraHwRevs);
    }

    public String getHwIds() {
        return hwIds;
    }

    public String getBatteryId() {
        return batteryId;
    }

    /**
     * Appends an upgrading marker while either upgrade path reports progress.
     */
    public String getDisplayVersion() {
        String version = device.getFirmwareVersion();
        if(isUpgradeInProgress()) {
            version += " (upgrading)";
        }
        return version;
    }

    public String getFirmwareVersion() {
        return device.getFirmwareVersion();
    }

    /**
     * Checks both the upgrade manager's record for this device id and the attached agent.
     */
    public boolean isUpgradeInProgress() {
        ExternalAgentDeviceController eaController = this.eaController;
        return eaUpgradeManager.isUpgradeInProgress(getDid())
            || (eaController != null && eaController.isUpgradeInProgress());
    }

    public StorageInfo getStorageInfo () {
        return storageInfo;
    }

    public synchronized String getStorageDescription() {
        return storageInfo == null ? null : storageInfo.getShortDescription();
    }

    public synchronized BoardOptions getBoardOptions() {
        return boardOptions;
    }

    /**
     * Configurable board options override the reported chassis type; otherwise, or when the
     * options give no type, the reported type is used.
     */
    public synchronized String getChassisType() {
        // configurable board options take priority over the reported chassis type
        String chassisType = null;
        if(boardOptions != null && boardOptions.isChassisTypeConfigurable()) {
            chassisType = boardOptions.getChassisType();
        }
        if(chassisType == null) {
            chassisType = this.chassisType;
        }
        return chassisType;
    }

    public synchronized String getExternalId() {
        return externalId;
    }
    /**
     * A null id is ignored; clearExternalId is the only way to clear it, and that does not notify
     * listeners.
     */
    public synchronized void setExternalId(String externalId) {
        if(externalId != null && !StringUtil.areEqual(externalId, this.externalId)) {
            this.externalId = externalId;
            deviceUpdated(DeviceChangeType.TRANSIENT);
        }
    }

    /**
     * Hardware revision, device type and wifi MAC changes are persistent; the other values are
     * held in memory only. Null chassis type, battery id, board options or MAC keep the previous
     * value, while hwIds is replaced even with null.
     */
    public synchronized void setHardwareInfo(String hardwareRevision, AgentDeviceType agentDeviceType,
            String hwIds, String chassisType, String batteryId, BoardOptions boardOptions
            , List<String> upgradeExtraHwRevs, String wifiMacAddress) {
        // The device type is derived from the hardware revision together with the agent type.
        AuditDeviceType deviceType = AuditDeviceType.fromHwRev(hardwareRevision, agentDeviceType);
        boolean change = false;
        boolean persistentChange = false;
        if (!StringUtil.areEqual(device.getHwRev(), hardwareRevision)) {
            device.setHwRev(hardwareRevision);
            persistentChange = true;
            change = true;
        }
        if (device.getDeviceType() != deviceType) {
            device.safeSetDeviceType(deviceType);
            // Disconnected capabilities depend on the device type, so they are updated in place.
            if (capabilities instanceof DisconnectedDeviceCapabilities) {
                ((DisconnectedDeviceCapabilities) capabilities).setDeviceType(deviceType);
            }
            persistentChange = true;
            change = true;
        }
        if (!StringUtil.areEqual(hwIds, this.hwIds)) {
            this.hwIds = hwIds;
            change = true;
        }
        if (chassisType != null && !StringUtil.areEqual(chassisType, this.chassisType)) {
            this.chassisType = chassisType;
            change = true;
        }
        if (batteryId != null && !StringUtil.areEqual(batteryId, this.batteryId)) {
            this.batteryId = batteryId;
            chargeStatus.setBatteryId(batteryId);
            change = true;
        }
        if (boardOptions != null && !BoardOptions.areEqual(boardOptions, this.boardOptions)) {
            this.boardOptions = boardOptions;
            change = true;
        }
        if (wifiMacAddress != null && !StringUtil.areEqual(device.getWifiMacAddress(), wifiMacAddress)) {
            device.setWifiMacAddress(wifiMacAddress);
            persistentChange = true;
            change = true;
        }
        // Always overwritten without a change notification; it only affects image selection
        // through getDeviceImageHwRequirements.
        this.upgradeExtraHwRevs = upgradeExtraHwRevs;
        if (change) {
            deviceUpdated(persistentChange ? DeviceChangeType.PERSISTENT : DeviceChangeType.TRANSIENT);
        }
    }

    public String getIccid() {
        return device.getIccid();
    }

    public String getImei1() {
        return device.getImei1();
    }

    public String getImei2() {
        return device.getImei2();
    }

    public String getESimEid() {
        return device.getESimEid();
    }

    /**
     * Any change persists, including the eSIM state and SIM status, which are held in fields
     * rather than in the entity.
     */
    public synchronized void setGsmStatus(String iccid, String imei1, String imei2, EsimInfoAdto eSimInfo, SimStatus simStatus) {
        boolean changed = false;
        if(!StringUtil.areEqual(device.getIccid(), iccid)) {
            device.setIccid(iccid);
            changed = true;
        }
        if(!StringUtil.areEqual(device.getImei1(), imei1)) {
            device.setImei1(imei1);
            changed = true;
        }
        if(!StringUtil.areEqual(device.getImei2(), imei2)) {
            device.setImei2(imei2);
            changed = true;
        }
        if(eSimInfo != null) {
            if(deviceEsimState != eSimInfo.state) {
                deviceEsimState = eSimInfo.state;
                changed = true;
            }
            // only set a non null eSIM EID, so a missing EID does not clear a known one
            if(eSimInfo.eid != null && !StringUtil.areEqual(device.getESimEid(), eSimInfo.eid)) {
                device.setESimEid(eSimInfo.eid);
                changed = true;
            }
        }
        if(deviceSimStatus != simStatus) {
            deviceSimStatus = simStatus;
            changed = true;
        }

        if(changed) {
            deviceUpdated(DeviceChangeType.PERSISTENT);
        }
    }

    public synchronized void clearExternalId() {
        externalId = null;
    }

    /**
     * Version and capability changes are persistent and trigger auto-upgrade evaluation; an image
     * id change triggers evaluation only; additional firmware is a transient change.
     */
    public synchronized void setFirmwareInfo(String svnUrlTail, String imgUuid
            , List<AdditionalFirmwareAdto> additionalFirmware, Set<String> upgradeSwCaps, Set<String> upgradeRequiredSwCaps) {
        boolean change = false;
        boolean persistentChange = false;
        boolean changeAutoUp = false;
        if(!StringUtil.areEqual(device.getFirmwareVersion(), svnUrlTail)) {
            device.setFirmwareVersion(svnUrlTail);
            changeAutoUp = true;
            persistentChange = true;
            change = true;
        }
        // Null capability sets become empty arrays so Arrays.equals against the stored arrays
        // stays stable and a missing set does not cause a write on each report.
        String[] firmwareCaps = upgradeSwCaps == null ? new String[0] : upgradeSwCaps.toArray(new String[0]);
        if(!Arrays.equals(device.getCapabilities(), firmwareCaps)) {
            device.setCapabilities(firmwareCaps);
            changeAutoUp = true;
            persistentChange = true;
            change = true;
        }
        String[] upgradeFirmwareCaps = upgradeRequiredSwCaps == null ? new String[0] : upgradeRequiredSwCaps.toArray(new String[0]);
        if(!Arrays.equals(device.getRequiredCapabilities(), upgradeFirmwareCaps)) {
            device.setRequiredCapabilities(upgradeFirmwareCaps);
            changeAutoUp = true;
            persistentChange = true;
            change = true;
        }
        if(!StringUtil.areEqual(this.imgUuid, imgUuid)) {
            this.imgUuid = imgUuid;
            changeAutoUp = true;
        }
        if(!ObjectUtil.areEqual(additionalFirmware, this.additionalFirmware)) {
            this.additionalFirmware = additionalFirmware;
            change = true;
        }
        if(change) {
            deviceUpdated(persistentChange ? DeviceChangeType.PERSISTENT : DeviceChangeType.TRANSIENT);
        }
        if(changeAutoUp) {
            evaluateAutoUpgradeStatus(false);
        }
    }

    /**
     * Get additional firmware information itemised for this device.
     * This is nullable
     */
    public List<AdditionalFirmwareAdto> getAdditionalFirmware() {
        return additionalFirmware;
    }

    public synchronized void setBoardOptions(BoardOptions boardOptions) {
        // Compared by reference; clearing the options copies their chassis type into the reported
        // field so getChassisType keeps returning it.
        if(this.boardOptions != boardOptions) {
            if(boardOptions == null && this.boardOptions != null) {
                // keep the chassis type of the options being cleared
                chassisType = this.boardOptions.getChassisType();
            }
            this.boardOptions = boardOptions;
            deviceUpdated(DeviceChangeType.TRANSIENT);
        }
    }

    /**
     * A null or empty list, or no CSV file, leaves everything unchanged including the stored
     * storage info. Otherwise the first entry is kept, SdCardId entries are appended to the shared
     * CSV under the class lock, and write failures are logged rather than thrown.
     */
    public void setStorageInfo(List<? extends StorageInfo> storageInfo) {
        if(storageInfo == null || storageInfo.isEmpty() ||  sdCardCsvFile == null)
            return;
        this.storageInfo = storageInfo.get(0);
        // The file is static and shared by all controllers, so the lock is the class rather than
        // this instance.
        synchronized(getClass()) {
            try(PrintWriter writer = IoUtil.utf8PrintWriter(sdCardCsvFile, true)) {
                for(StorageInfo id : storageInfo) {
                    if(id instanceof SdCardId)
                        writer.println(((SdCardId) id).toCsv(getDevice().getSerialNumber()));
                }
            } catch (Throwable t) {
                log.error(t, "Failed to record SD card IDS ");
            }
        }
        deviceUpdated(DeviceChangeType.TRANSIENT);
    }

    /** checks if device is peristed to database */
    public boolean isInDatabase() {
        return !device.isTransient();
    }

    /** get the device, creating its database record if it is transient */
    public Device getDevice() {
        if(device.isTransient()) {
            forceDbDeviceRecordCreation();
        }
        return device;
    }

    public String getNotes() {
        return device.getNotes();
    }

    /**
     * The change time is set here and both are pushed to the source site; a cleared note is pushed
     * as an empty string, because null in that call means no change, and
     * handleCvmPushedStateUpdate maps the empty string back to null.
     */
    public synchronized void setNotes(String notes) {
        if(!StringUtil.areEqual(notes, device.getNotes())) {
            device.setNotes(notes);
            device.setNotesChangedTime(new Date());
            deviceUpdated(DeviceChangeType.PERSISTENT);
            pushDeviceStateToDataSourceSite(null, false, notes == null ? "" : getNotes() , device.getNotesChangedTime(), null, null, null, null);
        }
    }

    public boolean isMaintenanceRequired() {
        return device.isMaintenanceRequired(logic.getInitSettings().getDeviceSelfTestMaintenanceRequiredErrorCodes());
    }

    public boolean isServiceRequired() {
        return device.isServiceRequired();
    }

    /**
     * Updates whether service is required for this device, and logs corresponding audit event.
     * It will also clear the user affinity of the device.
     * @param serviceRequired whether this device requires service.
     * @param auditSession auditing session required to update service required status. Can be null to not log an audit event.
     */
    public synchronized void setServiceRequired(boolean serviceRequired, AuditSession auditSession) {
        if(serviceRequired != device.isServiceRequired()) {
            if(auditSession != null) {
                logic.log(AuditLog.deviceEvent(EventType.DEVICE_SERVICE_REQUIRED, auditSession, getDevice(), null,
                        serviceRequired ? "Service required set" : "Service required cleared", this.currentLocation));
            }
            try(DeviceUpdateBatch batch = startUpdateBatch()) {
                device.setServiceRequired(serviceRequired);
                device.setServiceRequiredStatusChangedTime(DateUtil.getNow());
                clearUserAffinity("service required");
                requestSetServiceRequired();
                deviceUpdated(DeviceChangeType.PERSISTENT);
            }
            pushDeviceStateToDataSourceSite(null, false, null, null, null, null, isServiceRequired(), device.getServiceRequiredStatusChangedTime());
        }
    }

    public StaticIpAddressConfig getStaticIpAddressConfig() {
        return device.getStaticIpAddressConfig();
    }

    public synchronized void setStaticIpAddressConfig(StaticIpAddressConfig config) {
        if(!ObjectUtil.areEqual(config, device.getStaticIpAddressConfig())) {
            device.setStaticIpAddressConfig(config);
            deviceUpdated(DeviceChangeType.PERSISTENT);
        }
    }

    /**
     * Only the Unassigned web status counts; a null status gives false.
     */
    public boolean isAssignableAtSite() {
        DeviceStatus deviceStatus = getStatus();
        if (deviceStatus != null) {
            SimpleWebStatus simpleWebStatus = deviceStatus.getSimpleWebStatus();
            return simpleWebStatus == SimpleWebStatus.Unassigned;
        }
        return false;
    }

    /**
     * Returns whether the device can be assigned to the given operator.
     * It does not consider device allocation state.
     * Prefer using {@link DeviceController#isAssignable(PssUserOrGroup)}
     * @param forOperator for whom the device is to be assigned
     * @return true if device can be assigned to this operator, false otherwise
     */
    public boolean isAssignableIgnoringAllocation(PssUserOrGroup forOperator) {
        ExternalAgentDeviceController eaController = this.eaController;
        return eaController != null
            && eaController.isAssignable(forOperator);
    }

    /**
     * Same agent check as isAssignableIgnoringAllocation, but an allocated device is not
     * assignable.
     */
    public boolean isAssignable(PssUserOrGroup forOperator) {
        ExternalAgentDeviceController eaController = this.eaController;
        boolean assignable = eaController != null
            && eaController.isAssignable(forOperator);
        return assignable && !isAllocated();
    }

    /**
     * Vehicles are never returnable, and without an agent nothing is.
     */
    public boolean isReturnable() {
        ExternalAgentDeviceController eaController = this.eaController;
        return !isVehicle() && eaController != null
            && eaController.isReturnable();
    }

    public boolean isConnected() {
        return currentLocation != null;
    }

    public boolean isDocked() {
        return docked;
    }

    /** check if connected over a WiFi connection */
    public boolean isConnectedOverWifi() {
        return currentLocation != null && currentLocation.getType() == AuditLocationType.WiFi;
    }

    public boolean isBootstrapDevice() {
        return BOOTSTRAP_DID.equals(getDid());
    }

    /**
     * Only New, InUse and Unknown devices can be deleted, and only when not pre-assigned.
     */
    public boolean isDeletable() {
        switch (status.getSimpleWebStatus()) {
            case New:
            case InUse:
            case Unknown:
                return !isPreAssigned();
            default:
                return false;
        }
    }
    /**
     * An agent that does not know its recording state returns null, which is reported as not
     * recording, as is a disconnected device.
     */
    public boolean isRecording() {
        ExternalAgentDeviceController eaController = this.eaController;
        if(eaController != null) {
            Boolean recording = eaController.isRecording();
            if(recording != null) {
                return recording.booleanValue();
            }
        }
        return false;
    }

    /** this is called when streaming is started or stopped */
    public void setStreaming(boolean streaming) {
        if(this.streaming != streaming) {
            this.streaming = streaming;
            if(eaController != null) {
                eaController.streamingStateChanged();
            }
        }
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasStreamAvailable() {
        return getStreamAvailability() != DeviceStreamAvailability.NONE;
    }

    public boolean canLiveStream() {
        return getStreamAvailability() == DeviceStreamAvailability.WS;
    }

    public Instant getStreamingSince() {
        return streamingSince;
    }

    /**
     * A mock value wins; otherwise the agent's WS and WebRTC flags decide. With both available,
     * WEBRTC is chosen when the aware feature is ready or streaming to vmex is not allowed, and WS
     * otherwise; for example aware off and vmex allowed gives WS. streamingSince is set on the
     * first call that finds a stream and reset when none is found.
     */
    public DeviceStreamAvailability getStreamAvailability() {
        if(mockStreamAvailability != null) {
            return mockStreamAvailability;
        }
        ExternalAgentDeviceController eaController = this.eaController;
        if(eaController != null) {
            boolean wsStreamAvailability = eaController.isWsStreamAvailability();
            boolean webRtcStreamAvailability = eaController.isWebRtcStreamAvailability();
            if(wsStreamAvailability || webRtcStreamAvailability) {
                if(streamingSince == null) {
                    streamingSince = Instant.now();
                }
                if(wsStreamAvailability) {
                    if(webRtcStreamAvailability) {
                        // both types of streaming are supported on the device for this device type
                        boolean awareReady = PssOptionalFeature.hasCCAware() && CCAwareConfig.isEnabled(logic.getSettings().getCcAwareConfig());
                        boolean vmexReady = logic.getInitSettings().getAllowM500StreamingToVmex();
                        return awareReady || !vmexReady ?
                            DeviceStreamAvailability.WEBRTC : DeviceStreamAvailability.WS;
                    }
                    return DeviceStreamAvailability.WS;
                }
                return DeviceStreamAvailability.WEBRTC;
            }
        }
        streamingSince = null;
        return DeviceStreamAvailability.NONE;
    }

    public AlbenexStreamInitiator getAlbenexStreamInitiator() {
        return eaController;
    }

    /**
     * Returns an initiator only when the agent currently reports WebRTC availability.
     */
    public WebRtcStreamInitiator getWebRtcStreamInitiator() {
        ExternalAgentDeviceController eaController = this.eaController;
        if(eaController != null && eaController.isWebRtcStreamAvailability()) {
            return eaController.getWebRtcStreamInitiator();
        }
        return null;
    }

    public boolean isEscalated() {
        ExternalAgentDeviceController externalAgentController = eaController;
        return externalAgentController != null && externalAgentController.isEscalated();
    }

    public boolean isFactoryResettable() {
        ExternalAgentDeviceController eaController = this.eaController;
        return eaController != null
            && eaController.isFactoryResettable();
    }

    public boolean isUpgradable() {
        ExternalAgentDeviceController eaController = this.eaController;
        return eaController != null
            && eaController.isUpgradable();
    }

    public boolean isRestartable() {
        ExternalAgentDeviceController eaController = this.eaController;
        return eaController != null
            && eaController.isRestartable();
    }

    public void prioritiseDownload(DownloadImpl download) {
        ExternalAgentDeviceController eaController = this.eaController;
        if(eaController != null) {
            eaController.prioritiseDownload(download);
        }
    }

    public void cancelDownload(DownloadImpl download, AuditSession auditSession) {
        ExternalAgentDeviceController eaController = this.eaController;
        if(eaController != null) {
            eaController.cancelDownload(download, auditSession);
        }
    }

    /**
     * The retry is audited even when no agent is attached, though it then has no effect on the
     * device.
     */
    public void retryDownloads(AuditSession audit) {
        if(audit != null) {
            logic.log(AuditLog.deviceEvent(EventType.DEVICE_RETRY_DOWNLOADS, audit, getDevice(), null
                                         , "Downloads retried by user", currentLocation));
        }
        ExternalAgentDeviceController eaController = this.eaController;
        if(eaController != null) {
            eaController.retryDownloads();
        }
    }

    public void abandonFailedDownloads(AuditSession audit) {
        if(audit != null) {
            logic.auditLogic().logAudit(AuditEntryBuilder.create(audit)
                    .withSafeAffectedDevice(getDevice()).withLocation(currentLocation), AuditTemplateType.DEVICE_ABANDON_DOWNLOADS);
        }
        ExternalAgentDeviceController eaController = this.eaController;
        if(eaController != null) {
            eaController.abandonFailedDownloads();
        }
    }

    /** cancels any outstanding downloads */
    public void cancelDownloads(AuditSession audit) {
        ExternalAgentDeviceController eaController = this.eaController;
        if(eaController != null) {
            eaController.cancelDownloads(audit);
        }
    }

    public void requestSetShareableKey(Key key) {
        ExternalAgentDeviceController eaController = this.eaController;
        if(eaController != null) {
            eaController.requestSetShareableKey(key);
        } else {
            log.info("requestSetShareableKey ignored for disconnected device");
        }
    }

    /** request the device is returned to base */
    public void requestReturnToBase(boolean touchAssignAutoReturn, boolean unassign, boolean unallocate) {
        touchAssignComplete(false);
        if (touchAssignAutoReturn) {
            setLastRfidUserRejectionTime(System.currentTimeMillis());
        }

        if(capabilities.willFetchConfig()) {
            updateAssignmentConfiguration(DeviceAssignmentState.UNASSIGNED, null, null, null);
        }
        ExternalAgentDeviceController eaController = this.eaController;
        if(eaController != null) {
            eaController.requestReturnToBase(touchAssignAutoReturn, unassign, unallocate);
        } else {
            log.info("requestReturnToBase ignored for disconnected device");
        }
    }

    private void requestSetServiceRequired() {
        ExternalAgentDeviceController eaController = this.eaController;
        if(eaController != null) {
            eaController.serviceRequiredChanged();
        }
    }

    /** call by touch assign initator */
    public synchronized void touchAssignInitiated(TouchAssignInitiator<DeviceController> touchAssignInitiator) {
        // cancel any existing task
        if(touchAssignTimerTask != null) {
            touchAssignTimerTask.cancel();
        }
        touchAssignTimerTask = new TimerTask() {
            @Override
            public void run() {
                requestReturnToBase(true, true, false);
            }
        };
        this.touchAssignInitiator = touchAssignInitiator;
        logic.getSystemEventTimer().schedule(touchAssignTimerTask, touchAssignInitiator.getCollectBadgeTimeoutMs());
        if(!isConnected()) {
            // complete immediately
            touchAssignComplete(false);
        }
    }

    /**
     * Restarts the timeout from now, but only while a touch assign is still in progress.
     */
    public synchronized void extendTouchAssignTime() {
        // cancel any existing task, requires TA still to be in progress
        if(touchAssignTimerTask != null && touchAssignInitiator != null) {
            touchAssignTimerTask.cancel();
            touchAssignTimerTask = new TimerTask() {
                @Override
                public void run() {
                    requestReturnToBase(true, true, false);
                }
            };
            logic.getSystemEventTimer().schedule(touchAssignTimerTask, touchAssignInitiator.getCollectBadgeTimeoutMs());
        }
    }

    public void auditTouchAssignAutoReturn() {
        logic.auditLogic().logAudit(AuditEntryBuilder.createWithSystemSession().withSafeAffectedDevice(device)
                .withLocation(currentLocation), AuditTemplateType.DEVICE_RETURNED_AUTO);
    }

    /**
     * Audited and the affinity cleared even when no agent is attached and the reset itself is
     * ignored.
     */
    public void requestFactoryReset(boolean eSimDeletionRequired, AuditSession auditSession) {
        getLogic().log(AuditLog.deviceEvent(EventType.DEVICE_RESET, auditSession, this, null
                , "Reset Device " + getDid(), currentLocation));
        ExternalAgentDeviceController eaController = this.eaController;
        if(eaController != null) {
            eaController.factoryResetRequested(eSimDeletionRequired);
        } else {
            log.info("requestFactoryReset ignored for disconnected device");
        }
        clearUserAffinity("factory reset requested");
    }

    /**
     * Checks compatibility first and maps a refusal to a specific error: downgrade incompatible,
     * upgrade incompatible, or incompatible image for any other status. Without an agent the
     * requested callback still runs, so the caller is not left waiting.
     */
    public void requestFirmwareUpgrade(DeviceImageFile img, boolean forceImmediateUpgrade, Runnable requested, AuditSession auditSession) throws DeviceUpgradeException {
        DeviceUpgradeAllowedStatus allowedUpgrade = DeviceImageLogic.isAllowedUpgrade(device.getDeviceType()
                , device.getFirmwareVersion(), img.getBareSoftwareVersion()
                , Set.of(device.getCapabilities()), Set.of(device.getRequiredCapabilities())
                , img.getCapabilities(), img.getRequiredCapabilities()
                , logic.getInitSettings().getFirmwareUpgradeCompatibilityCheckEnabled());
        if (allowedUpgrade != DeviceUpgradeAllowedStatus.ALLOWED) {
            switch (allowedUpgrade) {
                case DOWNGRADE_INCOMPATIBLE:
                    throw new DeviceUpgradeException(DeviceUpgradeError.DeviceDowngradeNotAllowed);
                case UPGRADE_INCOMPATIBLE:
                    throw new DeviceUpgradeException(DeviceUpgradeError.DeviceUpgradeNotAllowed);
                default:
                    throw new DeviceUpgradeException(DeviceUpgradeError.DeviceIncompatibleImage);
            }
        }

        ExternalAgentDeviceController eaController = this.eaController;
        if(eaController != null) {
            eaController.requestFirmwareUpgrade(img, forceImmediateUpgrade, requested, auditSession);
        } else {
            log.info("requestFirmwareUpgrade ignored for disconnected device");
            requested.run();
        }
    }

    public void requestRestart(AuditSession auditSession, DeviceRestartReason reason) {
        if(reason == DeviceRestartReason.MAINTENANCE) {
            getLogic().auditLogic().logAudit(AuditEntryBuilder.createWithSystemSession()
                .withSafeAffectedDevice(getDevice()).withLocation(currentLocation)
                ,AuditTemplateType.DEVICE_MAINTENANCE, getDid());
        } else {
            getLogic().auditLogic().logAudit(AuditEntryBuilder.create(auditSession)
                .withLocation(currentLocation).withSafeAffectedDevice(getDevice())
                ,AuditTemplateType.DEVICE_RESTART, getDid());
        }

        ExternalAgentDeviceController eaController = this.eaController;
        if(eaController != null) {
            eaController.restartRequested();
        } else {
            log.info("requestRestart ignored for disconnected device");
        }
    }

    public void remoteControlToggleRecording(boolean record, AuditSession auditSession) {
        ExternalAgentDeviceController eaController = this.eaController;
        if(eaController != null) { // this doesn't set the recording state, toggle will come back from the device
            eaController.remoteControlToggleRecording(record, auditSession);
        } else {
            log.info("Ignored %s.remoteControlToggleRecording(%s) - device not connected", device, record);
        }
    }

    public void boardOptionsConfigure(BoardOptions boardOptions) {
        ExternalAgentDeviceController eaController = this.eaController;
        if(eaController != null) {
            eaController.boardOptionsConfigure(boardOptions);
        } else {
            log.info("boardOptionsConfigure ignored for disconnected device");
        }
    }

    /**
     * Idempotent: the timer and initiator are cleared, so a second call finds nothing to do.
     * Success notifies badge removal; failure notifies the badge as returned and clears the
     * affinity.
     */
    private synchronized void touchAssignComplete(boolean success) {
        // cancel any existing task
        if(touchAssignTimerTask != null) {
            touchAssignTimerTask.cancel();
            touchAssignTimerTask = null;
        }
        if(touchAssignInitiator != null) {
            if(success) {
                touchAssignInitiator.notifyBadgeRemoved(this);
            } else {
                touchAssignInitiator.notifyBadgeReturned(this);
                clearUserAffinity("returned from touch assign");
            }
            touchAssignInitiator = null;
        }
    }

    public SimStatus getSimStatus() {
        return deviceSimStatus;
    }

    public String getShortId() {
        return device.getShortId();
    }

    public synchronized void setShortIdInDatabase(String shortId) {
        if(!StringUtil.areEqual(shortId, device.getShortId())) {
            device.setShortId(shortId);
            deviceUpdated(DeviceChangeType.PERSISTENT);
        }
    }

    /**
     * A device with wifi gets a disable profile when none is given, and a device without wifi gets
     * none. ALLOCATE sends only the operator and state with no profiles; without an agent the
     * pending assignment is released rather than dropped.
     */
    void assignDevice(PssUserOrGroup operator
            , DeviceAssignmentState newAssignmentState
            , DeviceProfile deviceProfile
            , boolean defaultDeviceProfile
            , boolean acquireOperatorPairingMutex
            , WifiProfile wifiProfile
            , boolean defaultWifiProfile
            , AssignDeviceIntent assignDeviceIntent
            ,DeviceAssignmentAction assignmentAction) {
        assert deviceProfile != null;
        if (capabilities.hasWifi()) {
            if(wifiProfile == null)
                wifiProfile = WifiProfile.createDisable();
        } else {
            wifiProfile = null; // don't send wifi config info to the agent
        }
        PendingOperatorAssignment pendingAssignment = null;
        if (assignmentAction == DeviceAssignmentAction.ALLOCATE) {
            pendingAssignment = new PendingOperatorAssignment(operator //operator
                    , null // deviceProfile
                    , false//defaultDeviceProfile
                    , false // acquireOperatorPairingMutex
                    , null // wifiProfile
                    , false // defaultWifiProfile
                    , newAssignmentState // newAssignmentState
                    , false // preAssigned
                    , assignDeviceIntent
                    , assignmentAction);
        } else {
            pendingAssignment = new PendingOperatorAssignment(operator //operator
                    , deviceProfile
                    , defaultDeviceProfile
                    , acquireOperatorPairingMutex
                    , wifiProfile
                    , defaultWifiProfile
                    , newAssignmentState // newAssignmentState
                    , false // preAssigned
                    , assignDeviceIntent
                    , assignmentAction);
        }

        ExternalAgentDeviceController eaController = this.eaController;
        if(eaController != null) {
            eaController.assignDeviceRequested(pendingAssignment);
        } else {
            log.info("Ignore assignDevice - device disconnected");
            pendingAssignment.release();
        }
    }

    /** change the short ID associated with this device */
    public void changeShortId(String shortId) {
        if(!StringUtil.areEqual(device.getShortId(), shortId)) {
            ExternalAgentDeviceController eaController = this.eaController;
            setShortIdInDatabase(shortId);
            if(eaController != null) {
                eaController.requestSetShortId(device.getShortId());
            }
        }
    }

    public void videoAdded(VideoFile videoFile) {

    }

    public void processLatestVideos() {

    }

    public void setDownloadStatus(DownloadStatus downloadStatus) {
        getStatus().setDownloadStatus(downloadStatus);
    }

    public boolean hasCannotDownloadWarning() {
        return cannotDownloadWarning != null;
    }

    /**
     * The first warning is registered with logic; when one is already held, only its metadata-only
     * flag is updated from the new warning.
     */
    public synchronized void addCannotDownloadWarning(DeviceDownloadFailWarning warning) {
        if(cannotDownloadWarning == null) {
            cannotDownloadWarning = warning;
            getLogic().addWarning(warning);
            deviceUpdated(DeviceChangeType.TRANSIENT);
        } else { // warning already present, update the metadata flag only
            updateCannotDownloadWarning(warning.isMetadataOnly());
        }
    }

    /**
     * The warning is cleared, changed and re-added so the registry holds the updated form rather
     * than a stale one.
     */
    public synchronized void updateCannotDownloadWarning(boolean metadataOnly) {
        if(cannotDownloadWarning != null && cannotDownloadWarning.isMetadataOnly() != metadataOnly) {
            getLogic().clearWarning(cannotDownloadWarning);
            cannotDownloadWarning.setMetadataOnly(metadataOnly);
            getLogic().addWarning(cannotDownloadWarning);
            deviceUpdated(DeviceChangeType.TRANSIENT);
        }
    }

    public synchronized void clearCannotDownloadWarning() {
        if(cannotDownloadWarning != null) {
            getLogic().clearWarning(cannotDownloadWarning);
            cannotDownloadWarning = null;
            deviceUpdated(DeviceChangeType.TRANSIENT);
        }

    }

    public boolean hasIssue() {
        return hasCannotDownloadWarning();
    }

    public DeviceDownloadFailWarning getIssue() {
        return cannotDownloadWarning;
    }

    public DeviceStatusControlLock getDeviceStatusControlLock() {
        ExternalAgentDeviceController eaController = this.eaController;
        DeviceStatusControlLock lock = null;
        if(eaController != null) {
            lock = eaController.getDeviceStatusControlLock();
        }
        return lock;
    }

    @Override
    public String toString() {
        return device.toString();
    }

    @Override
    public int hashCode() {
        // Equality, hashing and ordering all use the device id, so they agree with one another.
        return getDid().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o == this
            || (o instanceof DeviceController && getDid().equals(((DeviceController)o).getDid()));
    }

    @Override
    public int compareTo(DeviceController other) {
        return getDid().compareTo(other.getDid());
    }

    /**
     * While a remote site owns the device, connection state comes from site metadata and is not
     * overwritten from local status.
     */
    @Override
    public void deviceStatusChanged() {
        if(acceptedDeviceInfoFrom == null) {
            // update the connection status but only if not connected through remote site
            statusIsConnected = status.isDevicePresent();
        }
        deviceUpdated(DeviceChangeType.TRANSIENT);
    }

    /** the devices changes state, the implementation will
     * either update the database immediately or schedule this
     * to happen in a batch
     * @param changeType indicates whether devices is persistent or transient, used to optimise behaviour
     */
    private void deviceUpdated(DeviceChangeType changeType) {
        synchronized(this) {
            pendingStatusChange = true;
            persister.deviceChanged(changeType);
            persister.applyDeviceUpdatesIfNotInBatch();
        }
    }

    /** starts and returns a DeviceUpdateBatch whereby the persisting of the device fields is deferred
     * until a DeviceUpdateBatch is finished
     */
    public DeviceUpdateBatch startUpdateBatch() {
        return persister.startUpdateBatch(false);
    }

    /** starts and returns a DeviceUpdateBatch whereby the persisting of the device fields is synchronously writes to the db
     */
    public DeviceUpdateBatch startSynchronousPersistUpdateBatch() {
        return persister.startUpdateBatch(true);
    }

    /**
     * Notifies listeners once per batch of changes and resets the flag afterwards.
     */
    void fireDeviceUpdatedIfRequired() {
        if(pendingStatusChange) {
            listenerSet.deviceUpdated(this);
            pendingStatusChange = false;
        }
    }

    public boolean isPersistRequired() {
        return persister.isPersistRequired();
    }


    public void persistDeviceChangesIfAny() {
        persister.persistDeviceChangesIfAny();
    }

    public void persistDeferredDeviceChangesIfAny() {
        persister.persistDeferredDeviceChangesIfAny();
    }

    /** needed to ensure changes that refer to deviceController are picked up from the deviceController within a batch when device is a transient instance */
    public void forceDbDeviceRecordCreation() {
        persister.forceDbDeviceRecordCreation();
    }


    /**
     * Remote means the last stored location belongs to a basestation other than the local one.
     */
    public boolean isRemote() {
        AuditLocation l = device.getLocation();
        return l != null && !ObjectUtil.areEqual(l.getBasestation().getId(), Basestation.LOCAL.getId());
    }
    public VdsSiteController getRemoteSiteController() {
        VdsClientSession s = acceptedDeviceInfoFrom;
        if(s != null)
            return s.getSite();
        return null;
    }

    /**
     * Disabled touch assign or one already in progress excludes the device. An UNASSIGNED device
     * needs permission for free devices; an ALLOCATED device needs permission to find allocated
     * devices and must be allocated to this operator; other states are excluded.
     */
    public boolean isAvailableForTouchAssign(PssUserOrGroup forOperator
        , boolean operatorCanTouchAssignFreeDevices, boolean operatorCanFindAllocatedDevices) {

        // Extra trace output for one serial number when running under JUnit only.
        if(OsUtil.RUNNING_IN_JUNIT && "4444".equals(getSerialNumber())) {
            log.info("4444.isAvailableForTouchAssign(%s, %s, %s) enabled=%s task=%s astate=%s sess=%s"
                    , forOperator, operatorCanTouchAssignFreeDevices, operatorCanFindAllocatedDevices
                    , getTouchAssignEnabled(), touchAssignTimerTask != null, device.getAssignmentState(), status.getSessionStatus()
                    );
        }

        if(!getTouchAssignEnabled() || touchAssignTimerTask != null) {
            return false;
        }

        final boolean operatorHasAffinity = forOperator != null && ObjectUtil.areEqual(forOperator, getUserAffinity());
        boolean isAllocated = false;
        switch(device.getAssignmentState()) {
            case UNASSIGNED:
                if(!operatorCanTouchAssignFreeDevices) {
                    return false;
                }
                break;
            case ALLOCATED:
                if(!operatorCanFindAllocatedDevices || !ObjectUtil.areEqual(device.getAssignedOperator(), forOperator)) {
                    return false;
                }
                isAllocated = true;
                break;
            default:
                return false;
        }

        // The session may be interrupted when the operator has affinity with the device or the
        // device is allocated to them.
        return isSessionStatusReadyForAssignment(status.getSessionStatus(), operatorHasAffinity || isAllocated);
    }

    /**
     * The listed sessions are ready at once; any other session is ready only if interruption is
     * allowed and it is not upgrading. A null session is never ready.
     */
    public static boolean isSessionStatusReadyForAssignment(Session session, boolean canInterrupt) {
        if(session == null)
            return false;
        // these sessions are always ready; others only if they may be interrupted and are not upgrading
        switch(session) {
            case AwaitingOperatorAssignment:
            case AllocatedUnassigned:
            case RoamingOffloadOnlyIncompatible:
            case RoamingOffloadOnlyIsolated:
                return true;
            default:
                return canInterrupt && !session.isUpgrading();
        }
    }

    public boolean isUnallocatedAvailableForTouchAssignNow() {
        return isAvailableForTouchAssign(null, true, false);
    }

    /** notify the controller that the badge has been removed */
    public void notifyBadgeRemoved() {
        touchAssignComplete(true);
        // reset to disconnected capabilities until the next connection
        capabilities = new DisconnectedDeviceCapabilities(getAuditDeviceType());
    }

    /** called by the external agent controller */
    public void attachExternalAgentController(ExternalAgentDeviceController controller) {
        if(eaController != null) {
            detachExternalAgentController();
        }
        eaController = controller;
        if(controller != null)
            controller.attachController(this);
    }

    /** called by the external agent controller */
    void detachExternalAgentController() {
        if(eaController != null) {
            eaController.detachController();
            eaController = null;
        }
        notifyBadgeRemoved();
    }

    /**
     * Merges state reported by a remote site. computeIfSiteDataValid returns a bitmask that is
     * split into named flags; notes, service required and assignment then each use
     * last-writer-wins timestamps. Rejected values are pushed back to the site, accepted values
     * are copied in one batch, and connection-only state follows.
     */
    public synchronized void handleSiteDeviceStateMetadata(DeviceStateMetadata dsm
            , VdsClientSession session, MetadataImportCache importCache) {

        int repl = EstateReplicationUtil.computeIfSiteDataValid(acceptedDeviceInfoFrom
                    , device.getDeleted() , device.getLocation() , device.getConnectedState().isConnected()
                    , device.getLastSeenTime() , device.getDeletedTime()
                    , session, dsm.deleted, dsm.connected, dsm.lastSeen);
        EstateReplicationUtil.VehicleConfigUpdateState acceptVehicleConfig = EstateReplicationUtil.acceptSiteVehicleConfig(logic.getSettings(), dsm, device);
        boolean useVehicleConfig = acceptVehicleConfig != VehicleConfigUpdateState.NOT_VEHICLE;
        // Example: a result of 0x11 sets acceptSiteDeviceInfo and, for a non-vehicle,
        // pushDeletionToSite.
        boolean acceptSiteDeviceInfo = (repl & 1) != 0;
        boolean rejectSiteDeviceInfo = (repl & 2) != 0;
        boolean elsewhereDeviceAtOldSite = (repl & 4) != 0;
        boolean copySiteDeletion = (repl & 8) != 0;
        // Vehicle configuration has its own replication path, so deletion is not pushed this way
        // for vehicles.
        boolean pushDeletionToSite = (repl & 0x10) != 0 && !useVehicleConfig;
        if(log.doTrace()) {
            log.trace("%s: local (vis:%s loc:%s conn:%s ls:%s del:%s) remote (del:%s con:%s, ls:%s) result %x"
                    , getDid()
                    , device.getDeleted(), device.getLocation(), device.getConnectedState(),device.getLastSeenTime(), device.getDeletedTime()
                    , dsm.deleted , dsm.connected, dsm.lastSeen, repl);
        }

        /* notes are replicated using last writer wins */
        boolean notesDiscrepancy = !StringUtil.areEqual(dsm.notes, device.getNotes());
        // Site notes are copied only when they differ, carry a change time, and that time is later
        // than the local one or no local time exists; local notes changed at 10:00 lose to site
        // notes changed at 10:05.
        boolean copySiteDeviceNotes = notesDiscrepancy && acceptSiteDeviceInfo
                && dsm.notesChangedTime != null
                && (device.getNotesChangedTime() == null || DateUtil.isAfter(dsm.notesChangedTime, device.getNotesChangedTime()));
        // The reverse case: local notes with a later time, or a site with no time, are pushed back
        // to the site.
        boolean rejectSiteDeviceNotes = notesDiscrepancy && acceptSiteDeviceInfo
                && device.getNotesChangedTime() != null
                && (dsm.notesChangedTime == null || DateUtil.isAfter(device.getNotesChangedTime(), dsm.notesChangedTime));

        /* service required is replicated using last writer wins */
        boolean serviceRequiredDiscrepancy = dsm.serviceRequired != device.isServiceRequired();
        // Same last-writer-wins rule as notes, applied to the service-required flag and its change
        // time.
        boolean copySiteDeviceServiceRequiredStatus = serviceRequiredDiscrepancy && acceptSiteDeviceInfo
                && dsm.serviceRequiredStatusChangedTime != null
                && (device.getServiceRequiredStatusChangedTime() == null || DateUtil.isAfter(dsm.serviceRequiredStatusChangedTime, device.getServiceRequiredStatusChangedTime()));

        boolean rejectSiteDeviceServiceRequiredStatus = serviceRequiredDiscrepancy && acceptSiteDeviceInfo
                && device.getServiceRequiredStatusChangedTime() != null
                && (dsm.serviceRequiredStatusChangedTime == null || DateUtil.isAfter(device.getServiceRequiredStatusChangedTime(), dsm.serviceRequiredStatusChangedTime));

        /*  assignment configuration is replicated using last writer wins where the timestamp
            is the force unassign time, or the last seen time at the site
        */
        boolean acceptSiteAssignmentInfo = acceptSiteDeviceInfo && !useVehicleConfig
                && (dsm.connected || device.getForceUnassignTime() == null
                 || (dsm.forceUnassignTime != null && DateUtil.isAfter(dsm.forceUnassignTime, device.getForceUnassignTime()))
                 || (dsm.lastSeen != null && DateUtil.isAfter(dsm.lastSeen, device.getForceUnassignTime())));
        boolean copySiteAssignmentInfo = acceptSiteAssignmentInfo &&
                ((dsm.operator == null ? device.getAssignedOperator() != null : !dsm.operator.isEquivalentTo(device.getAssignedOperator()))
                || dsm.getAssignmentState() != device.getAssignmentState());

        // The site still holds an operator that the local force-unassign overrides, so the
        // unassignment is pushed to the site.
        boolean forceUnassignToSite = acceptSiteDeviceInfo && dsm.operator != null && dsm.vehicleConfig == null && !acceptSiteAssignmentInfo;

        // A differing non-empty vehicle serial is accepted only if the clash with other devices
        // can be resolved; otherwise the vehicle config is ignored.
        if(acceptVehicleConfig == VehicleConfigUpdateState.ACCEPT && !StringUtil.areEqual(dsm.vehicleConfig.serial, device.getSerialNumber())
        && StringUtil.isNotEmpty(dsm.vehicleConfig.serial)) {
            if(!logic.deviceLogic().tryResolveSerialNumberClashesForReplicatedVehicle(this, dsm)) {
                acceptVehicleConfig = VehicleConfigUpdateState.IGNORE;
            }
        }

        if(elsewhereDeviceAtOldSite) {
            pushDeviceStateToDataSourceSite(null, true, null, null, null, null, null, null);
        }
        // Checked before acceptedDeviceInfoFrom is set, so only a newly accepted site causes local
        // upgrades to be abandoned.
        if(acceptSiteDeviceInfo && acceptedDeviceInfoFrom == null) {
            // the remote site now controls upgrades, abandon any local ones
            logic.deviceLogic().getExternalAgentDeviceManager().getUpgradeManager().upgradeDone(
              getDid(), UpgradeResult.ABANDONED);
        }
        if(acceptSiteDeviceInfo) {
            acceptedDeviceInfoFrom = session;
            session.getSite().setHasReplicatedEstateState();
        }
        if(rejectSiteDeviceInfo || rejectSiteDeviceNotes
                || pushDeletionToSite || forceUnassignToSite
                || rejectSiteDeviceServiceRequiredStatus) {
            // Each value is sent only when it is being rejected or pushed, and null means leave as
            // is; notes use an empty string for cleared notes.
            pushDeviceStateToDataSourceSite(session, rejectSiteDeviceInfo
                , rejectSiteDeviceNotes ? getNotes() == null ? "" : getNotes() : null
                , rejectSiteDeviceNotes ? device.getNotesChangedTime() : null
                , pushDeletionToSite ? device.getDeletedTime() : null
                , forceUnassignToSite ? device.getForceUnassignTime() : null
                , rejectSiteDeviceServiceRequiredStatus ? device.isServiceRequired() : null
                , rejectSiteDeviceServiceRequiredStatus ? device.getServiceRequiredStatusChangedTime() : null
            );
        }

        boolean copySiteDeviceInfo = acceptSiteDeviceInfo && !isSiteDeviceInfoIdentical(dsm);
        // All copies go into one batch so the entity is written once.
        try(DeviceUpdateBatch b = startUpdateBatch()) {
            if(copySiteDeviceInfo
                    || copySiteDeviceNotes
                    || copySiteDeletion
                    || copySiteAssignmentInfo
                    || copySiteDeviceServiceRequiredStatus
                    || acceptVehicleConfig == VehicleConfigUpdateState.ACCEPT) {
                if(copySiteAssignmentInfo) {
                    copyDeviceAssignmentFromSite(dsm, importCache);
                }
                if(copySiteDeletion) {
                    copyDeviceDeletedFromSite(dsm);
                }
                if(acceptSiteDeviceInfo) {
                    copyDeviceInfoFromSite(dsm, session, importCache, acceptVehicleConfig != VehicleConfigUpdateState.NOT_VEHICLE);
                }
                if(copySiteDeviceNotes) {
                    copyDeviceNotesFromSite(dsm);
                }
                if(copySiteDeviceServiceRequiredStatus) {
                    copyDeviceServiceRequiredStatusFromSite(dsm);
                }
                if(acceptVehicleConfig == VehicleConfigUpdateState.ACCEPT) {
                    applyVehicleConfigMetadata(dsm.vehicleConfig);
                }
                deviceUpdated(DeviceChangeType.PERSISTENT);
            }

            // Docked state and disconnected status follow the site; remote web and auto-upgrade
            // status are adopted unless assignment or deletion was just pushed back, in which case
            // the local disconnected status is restored.
            if(acceptSiteDeviceInfo) {
                if(docked != dsm.docked) {
                    docked = dsm.docked;
                    deviceUpdated(DeviceChangeType.TRANSIENT);
                }
                getStatus().setDisconnectedStatus(getNotPresentDisconnectedState());
                if(pushDeletionToSite || forceUnassignToSite) {
                     // we've pushed assignment state or deletion back to site so update this locally too
                    getStatus().restoreDisconnectedStatus(true);
                } else {
                    status.setRemoteStatus(dsm.swStatus);
                    autoUpgradeFailedRecently = false;
                    // A site that sends no auto-upgrade status is shown as DisabledGlobally.
                    setAutoUpgradeStatus(dsm.auStatus == null ? AutoUpgradeStatus.DisabledGlobally : dsm.auStatus);
                }
            }
        }
    }

    /**
     * A null session means the current source site; with no source site nothing is sent. Sending
     * elsewhere also drops the source, so control returns to this site.
     */
    private void pushDeviceStateToDataSourceSite(VdsClientSession session, boolean elseWhere, String notes, Date notesChangedTime, Date forgetTime, Date forceUnassignTime, Boolean serviceRequired, Date serviceRequiredStatusChangedTime) {
        if(session == null) {
            session = acceptedDeviceInfoFrom;
        }
        if(session != null) {
            log.info("Push device state back to site %s - %s %s %s %s %s %s", this.getDid(), session.getSite(), elseWhere ? "elsewhere" : "",
                     notes != null ? "set notes" : "", forgetTime != null ? "push deletion" : "", forceUnassignTime != null ? "force unassign" : "",
                     serviceRequired != null ? "set service required" : "");
            session.updateSiteDevice(this.getDid(), elseWhere, notes, notesChangedTime, forgetTime, forceUnassignTime, serviceRequired, serviceRequiredStatusChangedTime);
            if(elseWhere) {
                acceptedDeviceInfoFrom = null;
            }
        }
    }

    /**
     * When the source site has lost its session, ownership is dropped and the device is shown as
     * disconnected here; the identity check under the lock skips the work if another site took
     * over in between.
     */
    void expireReplicatedEstateInfoIfSiteOffline() {
        VdsClientSession s = acceptedDeviceInfoFrom;
        if(s != null && s.getSite().getSession() == null) {
            synchronized(this) {
                if(s == acceptedDeviceInfoFrom) {
                    acceptedDeviceInfoFrom = null;
                    getChargeStatus().setRemoteStatus(null);
                    setCurrentDeviceLocation(null, null, false);
                    getStatus().setDisconnectedStatus(getNotPresentDisconnectedState());
                    getStatus().restoreDisconnectedStatus(true);
                    evaluateAutoUpgradeStatus(false);     // acceptedDeviceInfoFrom =  null so this actually applies autoupgradestatus
                }
            }
        }
    }

    /**
     * The operator is imported only when it is not equivalent to the current one, so an equivalent
     * local operator object is kept; the force-unassign time and state are copied in all cases.
     */
    private void copyDeviceAssignmentFromSite(DeviceStateMetadata dsm, MetadataImportCache importCache) {
        if(dsm.operator != null) {
            if(!dsm.operator.isEquivalentTo(device.getAssignedOperator())) {
                device.setAssignedOperator(logic.importDeviceOperatorMetadata(dsm.operator, importCache));
                device.setHasOperatorPairingMutex(false);
            }
        } else {
            device.setAssignedOperator(null);
            device.setHasOperatorPairingMutex(false);
        }
        device.setForceUnassignTime(dsm.forceUnassignTime);
        device.setAssignmentState(dsm.getAssignmentState());
    }

    /**
     * A deleted site device becomes FORGOTTEN and also loses the pairing mutex; otherwise the
     * device becomes VISIBLE.
     */
    private void copyDeviceDeletedFromSite(DeviceStateMetadata dsm) {
        device.setDeleted(dsm.deleted ? DeviceDeleted.FORGOTTEN : DeviceDeleted.VISIBLE);
        device.setDeletedTime(dsm.deletedTime);
        if(dsm.deleted) {
            device.setHasOperatorPairingMutex(false);
        }
    }

    private void copyDeviceNotesFromSite(DeviceStateMetadata dsm) {
        device.setNotes(dsm.notes);
        device.setNotesChangedTime(dsm.notesChangedTime);
    }

    private void copyDeviceServiceRequiredStatusFromSite(DeviceStateMetadata dsm) {
        device.setServiceRequired(dsm.serviceRequired);
        device.setServiceRequiredStatusChangedTime(dsm.serviceRequiredStatusChangedTime);
    }

    /**
     * Also merges first-seen into the metadata as the earlier of the two, so a later copy keeps
     * the earliest time. Locally reported additional firmware or hardware ids make the result
     * false, so the copy that clears them runs.
     */
    private boolean isSiteDeviceInfoIdentical(DeviceStateMetadata dsm) {
        if (device.getFirstSeenTime() != null && dsm.firstSeen != null) {
            dsm.firstSeen = DateUtil.min(device.getFirstSeenTime(), dsm.firstSeen);
        }
        return StringUtil.areEqual(device.getShortId(), dsm.device.getShortId())
            && device.getConnectedState() == DeviceConnectedState.fromBoolRemote(dsm.connected)
            && (dsm.serialNumber == null || StringUtil.areEqual(device.getSerialNumber(), dsm.serialNumber))
            && (dsm.firstSeen == null || DateUtil.isOnOrBefore(device.getFirstSeenTime(), dsm.firstSeen))
            && DateUtil.areEqual(device.getLastSeenTime(), dsm.lastSeen)
            && AuditLocationMetadata.areSame(dsm.connected ? dsm.location : null, currentLocation)
            && (dsm.location == null || AuditLocationMetadata.areSame(dsm.location, device.getLocation()))
            && dsm.deviceType == device.getDeviceType()
            && StringUtil.areEqual(device.getHwRev(), AuditDeviceType.upgradeHwRev(dsm.hwRev))
            && StringUtil.areEqual(device.getFirmwareVersion(), dsm.firmwareVersion)
            && StringUtil.areEqual(device.getAccessControlKeyDescription(), dsm.keyDescription)
            && StringUtil.areEqual(device.getAccessControlKeyFingerprint(), dsm.keyFingerprint)
            && additionalFirmware == null && hwIds == null
            && chargeStatus.getRemoteStatus() == dsm.getCharge()
            && ObjectUtil.areEqual(device.getSelfDiagnosedErrors(), dsm.selfDiagnosedErrors)
            && ObjectUtil.areEqual(dsm.geoFix, device.getGeoFix());
    }

    /**
     * Overwrites the device with the site's view; vehicles keep their own short id and serial
     * because vehicle config sets those.
     */
    private void copyDeviceInfoFromSite(DeviceStateMetadata dsm, VdsClientSession session
            , MetadataImportCache importCache, boolean isVehicle) {
        Basestation siteBasestation = session.getSite().getBasestationEntity();
        // Nulling these makes isSiteDeviceInfoIdentical true on the next identical report.
        imgUuid = null; // none of these can be accepted from a remote site, current values from this site, if any are irrelevant
        additionalFirmware = null;
        hwIds = null;
        upgradeExtraHwRevs = null;
        chargeStatus.setRemoteStatus(dsm.getCharge());
        capabilities = new DisconnectedDeviceCapabilities(dsm.deviceType);
        if (!isVehicle) {
            device.setShortId(dsm.device.getShortId());
            if(dsm.serialNumber != null) {
                device.setSerialNumber(dsm.serialNumber);
            }
        }
        device.setConnectedState(DeviceConnectedState.fromBoolRemote(dsm.connected));
        if(dsm.firstSeen != null) {
            device.setFirstSeenTime(device.getFirstSeenTime() == null ? dsm.firstSeen : DateUtil.min(device.getFirstSeenTime(), dsm.firstSeen));
        }
        device.setLastSeenTime(dsm.lastSeen);
        AuditLocation newLocation;
        // An unchanged location keeps the existing entity object; a new one is imported against
        // the site's basestation.
        if (dsm.location == null) {
            newLocation = null;
        } else if (dsm.location.isSameAs(device.getLocation())) {
            newLocation = device.getLocation();
        } else {
            newLocation = logic.importAuditLocation(dsm.location, siteBasestation, importCache);
        }

        // A missing site location keeps the last stored location, but currentLocation becomes null
        // unless the site reports the device connected.
        if(newLocation != null) {
            device.setLocation(newLocation);
        }
        currentLocation = dsm.connected ? newLocation : null;
        statusIsConnected = dsm.connected;
        // An UNKNOWN type from the site does not overwrite a known local type.
        if(dsm.deviceType != AuditDeviceType.UNKNOWN) {
            // safe set which does not change source
            device.safeSetDeviceType(dsm.deviceType);
        }
        device.setHwRev(AuditDeviceType.upgradeHwRev(dsm.hwRev));
        device.setFirmwareVersion(dsm.firmwareVersion);
        device.setAccessControlKeyDescription(dsm.keyDescription);
        device.setAccessControlKeyFingerprint(dsm.keyFingerprint);
        device.setSelfDiagnosedErrors(dsm.selfDiagnosedErrors);
        device.setGeoFix(dsm.geoFix);
        device.setCapabilities(dsm.capabilities);
        device.setRequiredCapabilities(dsm.requiredCapabilities);
    }

    /** apply state pushed down from CVM */
    public synchronized void handleCvmPushedStateUpdate(boolean elsewhere, Date forgetTime, Date forceUnassignTime,
                                                        String notes, Date notesChangedTime, Boolean serviceRequired, Date serviceRequiredStatusChangedTime) {
        try(DeviceUpdateBatch b = startUpdateBatch()) { // this set of updates can be applied alone or together if some value set
            // the device is connected here, so the pushed hide/unassign state no longer applies
            if(isConnected()) {
                elsewhere = false;
                forgetTime = null;
                forceUnassignTime = null;
            }

            if(elsewhere || forgetTime != null || forceUnassignTime != null || serviceRequiredStatusChangedTime != null) {
                if(elsewhere) {
                    // A vehicle that is or is being forgotten becomes FORGOTTEN_ELSEWHERE rather
                    // than ELSEWHERE.
                    if(this.isVehicle() && (forgetTime != null || isForgotten())) {
                        device.setDeleted(DeviceDeleted.FORGOTTEN_ELSEWHERE);
                    } else {
                        device.setDeleted(DeviceDeleted.ELSEWHERE);
                    }
                    device.setHasOperatorPairingMutex(false);
                } else if(forgetTime != null) {
                    device.setDeleted(DeviceDeleted.FORGOTTEN);
                    device.setDeletedTime(forgetTime);
                    device.setHasOperatorPairingMutex(false);
                }
                if(forceUnassignTime != null) {
                    device.setAssignedOperator(null);
                    device.setHasOperatorPairingMutex(false);
                    device.setForceUnassignTime(forceUnassignTime);
                }
                getStatus().setDisconnectedStatus(getNotPresentDisconnectedState());

                getStatus().restoreDisconnectedStatus(true);
            }

            // always apply notes so we are always in sync
            if(notes != null) {
                // An empty string clears the notes, matching the value sent by setNotes for
                // cleared notes.
                device.setNotes("".equals(notes) ? null : notes);
                device.setNotesChangedTime(notesChangedTime);
            }

            if(serviceRequired != null) {
                device.setServiceRequired(serviceRequired);
                device.setServiceRequiredStatusChangedTime(serviceRequiredStatusChangedTime);
                requestSetServiceRequired();
            }

            if(elsewhere || forgetTime != null || forceUnassignTime != null || notes != null) {
                // propagate the change to the site the device state is replicated from
                pushDeviceStateToDataSourceSite(null, elsewhere, notes, notesChangedTime, forgetTime, forceUnassignTime, serviceRequired, serviceRequiredStatusChangedTime);
            }
            if(elsewhere || forgetTime != null) {
                // auto-reject any oustanding upgrades on the device
                cleanupUpgradeStateForHiddenDevice();
            }
            // this data is always persistent
            deviceUpdated(DeviceChangeType.PERSISTENT);
        }
    }

    /** apply vehicle config state pushed down from CVM */
    public synchronized void handleCvmPushedVehicleConfigMetadata(VehicleConfigMetadata config){
        try(DeviceUpdateBatch b = startUpdateBatch()) { // this set of updates can be applied alone or together if some value set
            if(EstateReplicationUtil.acceptCvmVehicleConfig(config, device)) {
                log.info("Applying CVM vehicle config %s", config);
                if(!this.isVehicle()) {
                    this.setVehicleType(config.auditDeviceType != null ? config.auditDeviceType : AuditDeviceType.M500);
                }
                applyVehicleConfigMetadata(config);
                deviceUpdated(DeviceChangeType.PERSISTENT);
            } else {
                log.info("Ignoring CVM vehicle config %s", config);
            }
        }
    }

    /**
     * The type change also hides the device as ELSEWHERE, and refreshes disconnected capabilities
     * for the new type.
     */
    private void setVehicleType(AuditDeviceType type) {
        device.safeSetDeviceType(type);

        if(this.capabilities instanceof DisconnectedDeviceCapabilities) {
            this.setCapabilities(new DisconnectedDeviceCapabilities(type));
        }

        device.setDeleted(DeviceDeleted.ELSEWHERE);
    }

    /**
     * Resolves the config into local objects and overwrites naming, assignment and profiles, with
     * empty serial and short id stored as empty strings. A forget time makes an ELSEWHERE device
     * FORGOTTEN_ELSEWHERE and a VISIBLE one FORGOTTEN; no forget time on a forgotten device brings
     * it back as ELSEWHERE.
     */
    private void applyVehicleConfigMetadata(VehicleConfigMetadata config) {
        DeviceAssignmentInfo assignmentInfo = logic.deviceLogic().resolveVehicleConfigMetadata(device, config);

        // vehicle naming can be changed from the vehicle config
        device.setSerialNumber(StringUtil.defaultIfEmpty(config.serial, ""));
        device.setShortId(StringUtil.defaultIfEmpty(config.shortId, ""));

        device.setAssignedOperator(assignmentInfo.assignedOperator);
        device.setAssignedDefaultOwner(assignmentInfo.defaultOwner);
        device.setAssignedDeviceProfile(assignmentInfo.deviceProfile);
        device.setAssignedVehicleNetworkProfile(assignmentInfo.vehicleNetworkProfile);
        // A new sequence number orders this applied config after earlier ones.
        device.vehicleConfigUpdated(config.changeTime, logic.deviceLogic().assignNextVehicleConfigChangeSeqNo());

        if (config.forgetTime != null) {
            switch (device.getDeleted()) {
                case ELSEWHERE:
                    device.setDeleted(DeviceDeleted.FORGOTTEN_ELSEWHERE);
                    device.setDeletedTime(Date.from(config.forgetTime));
                    break;
                case VISIBLE:
                    device.setDeleted(DeviceDeleted.FORGOTTEN);
                    device.setDeletedTime(Date.from(config.forgetTime));
                    break;
                default:
                    break;
            }
        } else if (device.getDeleted().isForgotten()) {
            device.setDeleted(DeviceDeleted.ELSEWHERE);
            device.setDeletedTime(null);
        }
    }

    /**
     * The request is handled by the persister, and a persistent update makes sure it is processed.
     */
    public void logDeviceInfo() {
        persister.requestLogDeviceInfo();
        deviceUpdated(DeviceChangeType.PERSISTENT);
    }

    public String getLogId() {
        return device.getLogId();
    }

    public Date getFirstSeenTime() {
        return device.getFirstSeenTime();
    }

    /**
     * While connected there is no last-seen time to show, so null is returned.
     */
    public Date getLastSeenTime() {
        if (device.getConnectedState().isConnected()) {
            return null;
        } else {
            return device.getLastSeenTime();
        }
    }

    public Date getForgottenTime() {
        return device.getDeletedTime();
    }

    /**
     * The dock controller doubles as the bandwidth manager; both are null when not connected
     * through one.
     */
    public DownloadBandwidthManager getBandwidthManager() {
        return dockController;
    }

    /** get the dockcontroller that may be used to interact with devices when docked */
    public DockControllerController getDockController() {
        return dockController;
    }

    public void setIsRecordingLive(boolean isRecordingLive) {
        if (isRecordingLive != this.isRecordingLive) {
            this.isRecordingLive = isRecordingLive;
            deviceUpdated(DeviceChangeType.PERSISTENT);
        }
    }

    public boolean isRecordingLive() {
        return isRecordingLive;
    }

    public DownloadImpl findDownloadForFile(VideoFile vf) {
        ExternalAgentDeviceController eaController = this.eaController;
        if(eaController != null) {
            return eaController.findDownloadForFile(vf);
        }
        return null;
    }

    public Long getDownloadRoundRobinOrder() {
        return downloadRoundRobinOrder;
    }

    public void setDownloadRoundRobinOrder(Long order) {
        downloadRoundRobinOrder = order;
    }

    /**
     * Turns the device into a source named sourceName and hides it as elsewhere.
     */
    public void setupSource(String sourceName) {
        device.setDeviceType(AuditDeviceType.SOURCE);
        setShortIdInDatabase(sourceName);
        setElsewhere();
    }

    public boolean isAllocated() {
        return device.getAssignmentState().isAllocated();
    }

    public DeviceAssignmentState getAssignmentState() {
        return device.getAssignmentState();
    }

    /**
     * Only meant for transient devices, as the assert states.
     */
    public void setDeviceAsSource() {
        assert device.isTransient();
        if(device.getDeviceType() != AuditDeviceType.SOURCE) {
            device.setDeviceType(AuditDeviceType.SOURCE);
            deviceUpdated(DeviceChangeType.PERSISTENT);
        }
    }

    public PssUserOrGroup getUserAffinity() {
        return device.getUserAffinity();
    }

    public Instant getUserAffinityStartTime() {
        return device.getUserAffinityStartTime();
    }

    /**
     * Affinity operator and start time are updated separately, but one log line and one persist
     * cover both. A non-null operator's latest affinity time is recorded so
     * checkForExpiredUserAffinity can expire that operator's affinity on other devices.
     */
    public synchronized void setUserAffinity(PssUserOrGroup operator, Instant time, String reason) {
        boolean updated = false;
        if(!ObjectUtil.areEqual(operator, device.getUserAffinity())) {
            device.setUserAffinity(operator);
            updated = true;
        }
        if(!ObjectUtil.areEqual(time, device.getUserAffinityStartTime())) {
            device.setUserAffinityStartTime(time);
            updated = true;
        }
        if(updated) {
            log.info("User affinity set to %s starting at %s (%s)", operator, time, reason);
            if(operator != null) {
                // record the operator's latest affinity
                logic.deviceLogic().updatedAffinity(operator.getId(), time);
            }
            deviceUpdated(DeviceChangeType.PERSISTENT);
        }
    }

    public void clearUserAffinity(String reason) {
        setUserAffinity(null, null, reason);
    }

    /** resets the user affinity for the device if
     * - the affinity started before the earliest shift start
     * - the user has had a more recent affinity with a different device
     * @param earliestShiftStart the earliest shift start
     * @param recentAffinity returns the time for the latest affinity for a device; key is the operator id
     */
    synchronized void checkForExpiredUserAffinity(Instant earliestShiftStart, Map<Long, Instant> recentAffinity) {
        PssUserOrGroup userAffinity = getUserAffinity();
        if(userAffinity != null) {
            Instant affinityStartTime = getUserAffinityStartTime();
            Instant userLatestAffinity = recentAffinity.get(userAffinity.getId());
            // Relies on the start time being set whenever an affinity is set.
            if(affinityStartTime.isBefore(earliestShiftStart)) {
                clearUserAffinity("maximum shift time has passed");
            } else if(userLatestAffinity != null && userLatestAffinity.isAfter(affinityStartTime)) {
                clearUserAffinity("user has recently been assigned to another device");
            }
        }
    }

    void checkBusyMissing(Instant expiry) {
        status.resetIfExpired(expiry);
    }

    public DeviceSelfDiagnosedErrors getDeviceSelfDiagnosedErrors() {
        return device.getSelfDiagnosedErrors();
    }

    public void setDeviceSelfDiagnosedErrors(DeviceSelfDiagnosedErrors reportedErrors) {
        device.setSelfDiagnosedErrors(reportedErrors);
    }

    public boolean isVehicle() {
        return getAuditDeviceType().isVehicle();
    }

    public boolean isWatchguard() { return getAuditDeviceType().isWatchguard(); }

    /** refreshes the assigned device profile, vehicle network profile and wifi profile
     * from the updated profiles in the given config change
     */
    public synchronized void checkForAssignedProfileChanges(ConfigChangeInfo cci) {
        boolean profilesUpdated = false;
        DeviceProfile currentDp = getAssignedDeviceProfile();
        if(currentDp != null && cci.updatedDeviceProfiles != null) {
            DeviceProfile updatedDp = cci.updatedDeviceProfiles.get(currentDp.getId());
            if(updatedDp != null) {
                assert device.getAssignedDeviceProfile().equals(updatedDp) : "We should only be refreshing the previously assigned profile, *not* changing the assignment.";
                device.setAssignedDeviceProfile(updatedDp);
                profilesUpdated = true;
            }
        }
        VehicleNetworkProfile currentVnp = getAssignedVehicleNetworkProfile();
        if(currentVnp != null && cci.updatedVehicleNetworkProfiles != null) {
            VehicleNetworkProfile updatedVnp = cci.updatedVehicleNetworkProfiles.get(currentVnp.getId());
            if(updatedVnp != null) {
                assert device.getAssignedVehicleNetworkProfile().equals(updatedVnp) : "We should only be refreshing the previously assigned profile, *not* changing the assignment.";
                device.setAssignedVehicleNetworkProfile(updatedVnp);
                profilesUpdated = true;
            }
        }
        WifiProfile currentWp = getAssignedWifiProfile();
        if(currentWp != null && cci.updatedWifiProfiles != null) {
            WifiProfile updatedWp = cci.updatedWifiProfiles.get(currentWp.getId());
            if(updatedWp != null) {
                assert device.getAssignedWifiProfile().equals(updatedWp) : "We should only be refreshing the previously assigned profile, *not* changing the assignment.";
                device.setAssignedWifiProfile(updatedWp);
                profilesUpdated = true;
            }
        }

        if(profilesUpdated) {
            deviceUpdated(DeviceChangeType.TRANSIENT);
        }
    }

    /**
     * Set a single vehicle assignment, including a DeviceProfile and VehicleNetworkProfile, and possibly an
     * Operator and/or Owner assignment.
     * Changed values are persisted; if both audit parameters are set, the assignment is audited.
     * @param deviceProfile new device profile
     * @param vehicleNetworkProfile new vehicle network profile
     * @param operator assigned operator
     * @param defaultOwner assigned default owner
     * @param auditEventType audit event type for vehicle config changes
     * @param auditSession optional audit system - null to not audit changes
     * @param vehicleConfigChangeTime time the vehicle config change should be applied
     */
    public synchronized void setVehicleAssignment(
            DeviceProfile deviceProfile,
            VehicleNetworkProfile vehicleNetworkProfile,
            PssUserOrGroup operator,
            PssUserOrGroup defaultOwner,
            EventType auditEventType,
            AuditSession auditSession,
            Instant vehicleConfigChangeTime) {

        assert this.isVehicle();
        boolean updates = false;

        if (!ObjectUtil.areEqual(this.device.getAssignedDeviceProfile(), deviceProfile)) {
            device.setAssignedDeviceProfile(deviceProfile);
            updates = true;
        }

        if (!ObjectUtil.areEqual(this.device.getAssignedVehicleNetworkProfile(), vehicleNetworkProfile)) {
            device.setAssignedVehicleNetworkProfile(vehicleNetworkProfile);
            updates = true;
        }

        if (!ObjectUtil.areEqual(this.device.getAssignedOperator(), operator)) {
            device.setAssignedOperator(operator);
            updates = true;
        }

        if (!ObjectUtil.areEqual(this.device.getAssignedDefaultOwner(), defaultOwner)) {
            device.setAssignedDefaultOwner(defaultOwner);
            updates = true;
        }

        if (updates) {
            device.vehicleConfigUpdated(vehicleConfigChangeTime, logic.deviceLogic().assignNextVehicleConfigChangeSeqNo());
            deviceUpdated(DeviceChangeType.PERSISTENT);
        }

        if (auditEventType != null && auditSession != null) {
            String auditMessage = String.format("Vehicle device profile = %s, vehicle network profile = %s", deviceProfile.getName(), vehicleNetworkProfile.getName());
            if (device.getAssignedDefaultOwner()!= null) {
                auditMessage = auditMessage + String.format(", default owner %s", device.getAssignedDefaultOwner().getUsername());
            }
            logic.log(AuditLog.deviceEvent(auditEventType, auditSession, getDevice(), persister.getOperatorAuditUser(), auditMessage, currentLocation));
        }
    }

    /**
     * Forwarded only when the agent allows the assign capability.
     */
    public synchronized void resetVehicleConfiguration() {
        ExternalAgentDeviceController eaController = this.eaController;
        if(eaController == null) {
            log.info("Ignore resetVehicleConfiguration for disconnected device");
            return;
        }
        if(eaController.isCapabilityAllowed(ExternalAgentCapability.assign)) {
            eaController.resetVehicleConfiguration();
        }
    }

    /**
     * Gets the vehicle configuration change sequence number, used for ordering of
     * configuration changes received from sites and the CVM.
     * @return vehicle configuration change sequence number
     */
    public int getVehicleConfigChangeSequenceNumber() {
        return device.getVehicleConfigChangeSequenceNumber();
    }

    /**
     * @return VehicleConfigMetadata populated from the current assigned profile, network profile, operators etc.
     */
    public synchronized VehicleConfigMetadata getVehicleConfigMetadata() {
        VehicleConfigMetadata vam = new VehicleConfigMetadata();
        vam.did = this.device.getLongId();
        vam.shortId = this.device.getShortId();
        vam.serial = this.device.getSerialNumber();
        vam.profile = this.device.getAssignedDeviceProfile()!= null? this.device.getAssignedDeviceProfile().getUuid():null;
        vam.vnProfile = this.device.getAssignedVehicleNetworkProfile()!= null ? this.device.getAssignedVehicleNetworkProfile().getUuid():null;
        vam.operator = this.device.getAssignedOperator() != null ? this.device.getAssignedOperator().getUsername() : null;
        vam.defaultOwner = this.device.getAssignedDefaultOwner()!= null ? this.device.getAssignedDefaultOwner().getUsername() : null;
        vam.changeTime = this.device.getVehicleConfigChangedTime();
        vam.auditDeviceType = this.device.getDeviceType();
        if(device.getDeleted().isForgotten()) {
            vam.forgetTime = this.device.getDeletedTime() != null ? this.device.getDeletedTime().toInstant() : Instant.ofEpochSecond(1); // ensure non-null
        }

        return vam;
    }

    /**
     * @return VehicleConfigMetadata populated from the current assigned profile, network profile, operators etc.
     * together with the vehicle config change sequence number
     */
    public synchronized VehicleConfigMetadataAndSeqNo getVehicleConfigMetadataAndSeqNo(){
        return new VehicleConfigMetadataAndSeqNo(getVehicleConfigMetadata(), device.getVehicleConfigChangeSequenceNumber());
    }


    public DeviceProfile getAssignedDeviceProfile() {
        return device.getAssignedDeviceProfile();
    }

    public VehicleNetworkProfile getAssignedVehicleNetworkProfile() {
        return device.getAssignedVehicleNetworkProfile();
    }

    /**
     * Only use this carefully... it's a mutable field of the vehicle.
     * @param serialNumber serial number to set
     */
    public void setSerialNumber(String serialNumber) {
        if(!StringUtil.areEqual(device.getSerialNumber(),serialNumber)){
            device.setSerialNumber(serialNumber);
            if(this.isVehicle()) {
                device.vehicleConfigUpdated(null, logic.deviceLogic().assignNextVehicleConfigChangeSeqNo());
            }
            deviceUpdated(DeviceChangeType.PERSISTENT);
        }
    }

    public void requestStateCapture(AuditSession session) {
        ExternalAgentDeviceController agentController = this.eaController;
        if(agentController == null) {
            log.warn("Unable to request state capture, agent is not connected");
        } else {
            agentController.stateCaptureRequested();
            logic.log(AuditLog.deviceEvent(EventType.DEVICE_STATE_CAPTURE_REQUEST, session,
                    getDevice(), null, "State capture request", getAuditLocation()));
        }
    }

    /**
     * Helper method to setup this vehicle such that the operator knows the device is 'initialised'.
     * This sets the serial, name and lastSeenTime, updates the vehicle config change, and makes the
     * vehicle visible.
     * @param serial vehicle serial number
     * @param vehicleName name of vehicle
     */
    public synchronized void setupNewVehicle(String serial, String vehicleName) {
        try(DeviceUpdateBatch b = startUpdateBatch()) {
            device.setSerialNumber(serial);
            device.setShortId(vehicleName);
            device.setLastSeenTime(DateUtil.getNow());
            device.vehicleConfigUpdated(null, logic.deviceLogic().assignNextVehicleConfigChangeSeqNo());
            doMakeVisible();
            deviceUpdated(DeviceChangeType.PERSISTENT);
        }
    }

    /** maps DeviceController type to the filter inclusion type */
    public DeviceType getFilterType() {
        return isVehicle()
            ? DeviceType.VEHICLE
            : DeviceType.BW;
    }

    private void setAssignedDeviceProfile(DeviceProfile deviceProfile) {
        if(!ObjectUtil.areEqual(device.getAssignedDeviceProfile(), deviceProfile)) {
            device.setAssignedDeviceProfile(deviceProfile);
            deviceUpdated(DeviceChangeType.PERSISTENT);
        }
    }

    /* All fields set as part of a single batch to prevent invalid states */
    public void updateAssignmentConfiguration(DeviceAssignmentState assignmentState
            , PssUserOrGroup operator, DeviceProfile deviceProfile, WifiProfile wifiprofile) {
        synchronized(this) {
            try(DeviceUpdateBatch batch = startUpdateBatch()) {
                setAssignedOperator(operator, assignmentState);
                setAssignedDeviceProfile(deviceProfile);
                setAssignedWifiProfile(wifiprofile);
            }
        }
        persistDeviceChangesIfAny(); // force to DB here
    }

    /**
     * Update the assignment config from roaming, and populate deviceController's
     * assigned profiles.
     *
     * @param assignedOperatorId assigned operator id
     * @param deviceProfileId device profile id
     * @param wifiProfileId wifi profile id
     * @param defaultOwnerId default owner id
     * @param vehicleNetworkProfileId vehicle network profile id
     * @param vehicleConfigChangeTime vehicle config change time covering this state
     */
    public void updateAssignmentConfigurationFromRoaming(
            long assignedOperatorId,
            long deviceProfileId,
            Long wifiProfileId,
            Long defaultOwnerId,
            Long vehicleNetworkProfileId,
            Instant vehicleConfigChangeTime
    ) {
        DeviceAssignmentInfo verifiedAssignmentInfo = logic.deviceLogic()
            .populateAssignmentInfo(isVehicle(), assignedOperatorId, deviceProfileId, defaultOwnerId, wifiProfileId, vehicleNetworkProfileId);

        if(verifiedAssignmentInfo != null) {
            if(isVehicle()) {
                if(vehicleConfigChangeTime != null &&
                        (device.getVehicleConfigChangedTime() == null || vehicleConfigChangeTime.isAfter(device.getVehicleConfigChangedTime()))) {
                    setVehicleAssignment(verifiedAssignmentInfo.deviceProfile, verifiedAssignmentInfo.vehicleNetworkProfile, verifiedAssignmentInfo.assignedOperator,
                                             verifiedAssignmentInfo.defaultOwner, null, null, vehicleConfigChangeTime); // always persist these changes to database
                }
            } else {
                updateAssignmentConfiguration(DeviceAssignmentState.PERMANENT, verifiedAssignmentInfo.assignedOperator,
                                              verifiedAssignmentInfo.deviceProfile, verifiedAssignmentInfo.wifiProfile);
            }
        } else {
            log.warn("Assignment info population failed, unable to update roaming assignment configuration");
        }
    }

    /**
     * Gets the battery percentage.
     * @return the battery percentage (0-100)
     */
    public Integer getBatteryPercentage() {
        BatteryStatus battery = this.chargeStatus.getCurrentBatteryStatus();

        Integer percentage = battery.getPercentage();
        if(percentage != null && 100 <= percentage && !battery.isCharged()) {
            // agent implies it's not charged but reports 100%
            return 99;
        }
        return percentage;
    }

    public String getBatteryPercentageSource() {
        BatteryStatus battery = this.chargeStatus.getCurrentBatteryStatus();
        return battery.getPercentageSource();
    }

    /**
     * Gets the cellular strength percentage.
     * @return the cellular strength percentage (0-100) non null iff the agent is connected over lte
     */
    public Integer getCellularStrengthPercentage() {
        ExternalAgentDeviceController eaController = this.eaController;
        if(eaController != null) {
            ExternalAgentDeviceLocationAdto location = eaController.getLocation();
            if(location != null) {
                LteLocationAdto lte = location.lte;
                if(lte != null) {
                    return lte.cellularStrengthPercentage;
                }
            }
        }
        return null;
    }

    public List<ExternalAgentDeviceCameraAdto> getConnectedCameras() {
        ExternalAgentDeviceController controller = eaController;
        return controller == null ? Collections.emptyList() : emptyIfNull(controller::getCameras);
    }

    public List<ExternalAgentDeviceMicrophoneAdto> getConnectedMics() {
        ExternalAgentDeviceController controller = eaController;
        return controller == null ? Collections.emptyList() : emptyIfNull(controller::getMics);
    }

    /**
     * Turns a null list from the agent into an empty list.
     */
    private <T> List<T> emptyIfNull(Supplier<List<T>> get) {
        List<T> actual = get.get();
        return actual != null ? actual : Collections.emptyList();
    }

    /**
     * Sends an eSIM provisioning assignment built from the wifi profile; without an agent it is
     * logged and ignored.
     */
    public void provisionEsim(WifiProfile wifiProfile) {
        assert wifiProfile != null;
        ExternalAgentDeviceController controller = eaController;
        if(controller != null) {
            controller.assignDeviceRequested(PendingOperatorAssignment.getEsimProvisionAssignment(wifiProfile));
        } else {
            log.info("Ignore provisionEsim - device disconnected");
        }
    }

    public boolean isInSpecialAssignMode() {
        return getAssignmentState() == DeviceAssignmentState.ESIM_PROVISIONING;
    }

    /**
     * Needs eSIM and wifi capabilities and an agent that can provision.
     */
    public boolean canProvisionEsim() {
        if(!capabilities.canEsimProvision()) {
            return false;
        }
        if(!capabilities.hasWifi()) {
            return false;
        }
        ExternalAgentDeviceController controller = eaController;
        return controller != null && controller.canProvisionEsim();
    }

    public boolean deviceTypeRequiresMaintenance() {
        return this.getAuditDeviceType() == AuditDeviceType.V500;
    }

    public long getLastMaintenanceTime() {
        return lastMaintenanceTime;
    }

    public void setLastMaintenanceTime(long lastMaintenanceTime) {
        this.lastMaintenanceTime = lastMaintenanceTime;
    }

    /**
     * The flag is set even when the device is disconnected and stays set until
     * clearScheduledMaintenanceFlag; a request is sent now only if connected with an agent.
     */
    public void flagForScheduledMaintenance() {
        scheduledMaintenanceRequired = true;
        if(isConnected()) {
            ExternalAgentDeviceController agentController = eaController;
            if(agentController != null) {
                agentController.requestScheduledMaintenance();
            } else {
                log.info("skipping scheduled maintenance for disconnected device " + getDid());
            }
        }
    }

    public boolean isFlaggedForScheduledMaintenance() {
        return scheduledMaintenanceRequired;
    }

    public void clearScheduledMaintenanceFlag() {
        scheduledMaintenanceRequired = false;
    }

    /**
     * Notifies listeners, audits the start or stop against the operator from the persister, then
     * fires the matching escalation event.
     */
    public void escalationStateChanged(boolean escalated) {
        deviceUpdated(DeviceChangeType.TRANSIENT); // trigger update in the UI
         // audit escalation state change for escalation
        AuditTemplateType auditTemplate = escalated ? AuditTemplateType.DEVICE_ESCALATION_STARTED :
            AuditTemplateType.DEVICE_ESCALATION_STOPPED;
        logic.auditLogic().logAudit(AuditEntryBuilder.create(AuditSession.SYSTEM)
            .withSafeAffectedDevice(this.device)
            .withLocation(getAuditLocation())
            .withAffectedUserOrGroup(persister.getOperatorAuditUser()),
            auditTemplate);
        if(escalated) {
            listenerSet.fireDeviceEscalationStarted(this);
        } else {
            listenerSet.fireDeviceEscalationStopped(this);
        }
    }

    /**
     * Combines the agent's evaluation with the configuration's warning settings; null without an
     * agent.
     */
    public DeviceSecurityStatusEvaluation getSecurityStatusEvaluation() {
        ExternalAgentDeviceController agentController = this.getExternalAgentController();
        if (agentController == null) {
            return null;
        }
        ExternalAgentSecurityEvaluation deviceEvaluation = agentController.getSecurityEvaluation();
        VmaConfigurationAdaptor configurationAdaptor = logic.vmaLogic().getConfigurationAdaptor();
        return new DeviceSecurityStatusEvaluation(deviceEvaluation, configurationAdaptor.shouldShowClientToServerVerificationWarnings(),
            configurationAdaptor.shouldShowServerToClientVerificationWarnings());
    }

    public boolean isMediaFilesPending() {
        ExternalAgentDeviceController agentController = this.getExternalAgentController();
        if (agentController == null) {
            return false;
        }
        return agentController.hasPendingMediaFiles();
    }

    /**
     * DEVELOPMENT HACK to test VMA security status without a VMA server.
     */
    public void devHackEscalationState(boolean escalated) {
        ExternalAgentDeviceController externalAgentController = this.eaController;
        if (externalAgentController != null) {
            externalAgentController.devHackEscalationState(escalated);
        }
    }

    public String getWifiMacAddress() {
        return device.getWifiMacAddress();
    }

    public void requestForceOffload(String triggeredByUsername) {
        ExternalAgentDeviceController externalAgentDeviceController = this.eaController;
        if (externalAgentDeviceController != null) {
            externalAgentDeviceController.forceOffloadFiles(triggeredByUsername);
        }
    }

    /**
     * A device without an attached agent reports false.
     */
    public boolean isTrustedBySecurity() {
        ExternalAgentDeviceController externalAgentDeviceController = this.eaController;
        if (externalAgentDeviceController != null) {
            return externalAgentDeviceController.isTrustedBySecurity();
        }
        return false;
    }
}
