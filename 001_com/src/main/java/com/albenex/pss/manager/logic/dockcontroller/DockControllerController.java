/*
 * Keeps the live in-memory view of one dock controller around its persisted DockController entity,
 * and merges state arriving from the local connection, the external agent and replicated site
 * metadata. Nearly every change is packaged as a DockControllerStatusUpdate and passed to update.
 * update calls applyUpdate to copy fields into the entity and into transient fields such as
 * addresses, capabilities and the temporary state, saves the entity if it changed, and fires
 * listener events. A scheduled task clears a temporary state after a timeout, except while state
 * is accepted from a remote site. The class also serves as a download bandwidth manager, taking
 * the lower of a rate-limit profile and the interface bandwidth, and it works out whether the dock
 * should be auto-upgraded to a firmware image.
 */
package com.albenex.pss.manager.logic.dockcontroller;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.logic.RateLimitEvaluator;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.DeviceImageLogic;
import com.albenex.pss.manager.logic.device.ExternalAgentSession;
import com.albenex.pss.manager.logic.download.DownloadBandwidthManager;
import com.albenex.pss.manager.logic.download.DownloadManagerDockControllerRegistration;
import com.albenex.pss.manager.logic.vds.EstateReplicationUtil;
import com.albenex.pss.manager.logic.vds.VdsClientSession;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.metadata.DockControllerStateMetadata;
import com.albenex.pss.manager.metadata.MetadataImportCache;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.DeviceDeleted;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.DockController;
import com.albenex.pss.manager.model.DockControllerBasState;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.StaticNetworkOptions;
import com.albenex.pss.manager.model.TouchAssignChargeCriteria;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;
import com.albenex.pss.manager.webserver.api.dto.DockControllerDeviceSettingsAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDockAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssFirmwareAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.UpgradeStatusAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.Progress;
import com.albenex.pss.util.StringUtil;
import com.google.gson.annotations.SerializedName;

import jakarta.persistence.OptimisticLockException;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Most code that changes state locks this instance: update, updateFromSiteMetadata, the rate-limit
 * and RFID methods, and the scheduled temp-state clear. Nested calls such as setBandwidthRule from
 * inside bandwidthRuleUpdated work because Java monitors are reentrant.
 */
public class DockControllerController implements DownloadBandwidthManager {
    /**
     * getLogFileName uses this prefix. For a did of "X" it builds "dc_X_logs.zip" and then passes
     * the name through FileUtil.sanitizeFilename.
     */
    public static final String LOG_PREFIX = "dc_";
    public static final long TIMEOUT_MS = 15000;
    
    /**
     * The Gson annotation writes CONFIGURED and, when reading, also maps the alternate value
     * "ASSOCIATED" to CONFIGURED.
     */
    public static enum Mode {
        OPEN, @SerializedName(value="CONFIGURED", alternate={"ASSOCIATED"}) CONFIGURED;
    }
    
    public static enum DockFamily {
    	GENERIC,
    	DOCK_CONTROLLER,
    	SMART_DOCK
    }
    
    /**
     * getMaximumBandwidth compares the second constructor argument against bits-per-second values,
     * so 100*1000*1000 for OLIMEX_OLINUXINO_A20 acts as 100,000,000 bps. The long suffix keeps
     * 1000*1000*1000L in long arithmetic.
     */
    public static enum DockType {
    	GENERIC(DockFamily.GENERIC, 1000*1000*1000L),
        OLIMEX_OLINUXINO_A20(DockFamily.DOCK_CONTROLLER, 100*1000*1000L),
        E048(DockFamily.DOCK_CONTROLLER, 360*1000*1000L),
        V500_SMART_DOCK(DockFamily.SMART_DOCK, 1000*1000*1000L),
        V200_SMART_DOCK(DockFamily.SMART_DOCK, 1000*1000*1000L),
        VX650_SMART_DOCK(DockFamily.SMART_DOCK, 1000*1000*1000L);
        
        private final DockFamily dockFamily;
        private final long interfaceBandwidth;
        public DockFamily getFamily() {
        	return dockFamily;
        }
        
        private DockType(DockFamily dockFamily, long interfaceBandwidth) {
        	this.dockFamily = dockFamily;
        	this.interfaceBandwidth = interfaceBandwidth;
        }
        
        public long getInterfaceBandwidth() {
        	return this.interfaceBandwidth;
        }
        
        /**
         * Matches on the start of the reported hardware revision, and the first matching prefix
         * wins. For example, "e048..." gives E048 and "e085..." gives VX650_SMART_DOCK. It returns
         * null for a null revision or an unrecognised prefix, and never returns GENERIC.
         */
        public static DockType forHwRevision(String hwRev) {
        	if (hwRev == null) {
        		return null;
        	} else if (hwRev.startsWith("A20-OLinuXino-MICRO")) {
        		return DockType.OLIMEX_OLINUXINO_A20;
        	} else if (hwRev.startsWith("e048")) {
        		return DockType.E048;
        	} else if (hwRev.startsWith("e082")) {
        		return DockType.V500_SMART_DOCK;
        	} else if (hwRev.startsWith("e083")) {
        		return DockType.V200_SMART_DOCK;
        	} else if (hwRev.startsWith("e085")) {
        		return DockType.VX650_SMART_DOCK;
        	}
        	return null;
        }
    }
    
    /**
     * isConfigureSupported compares characters 1 to 3 of the software URL tail against this list.
     * A tail such as "v5.1x" yields "5.1", so that dock reports configuration as unsupported.
     */
    private static final List<String> unconfigurableDevices = new ArrayList<>(Arrays.asList("5.1", "6.0"));

    private static final Log LOG = Log.makeLog();

    private final Logic logic;
    private final PssServerListenerSet listeners;
    private final DockControllerManager dcManager;
    /**
     * This is the persisted state. applyUpdate changes it through entity.update, and saveEntity
     * writes it back only when that call reports a change.
     */
    private DockController entity;
    /**
     * The profile comes from the bandwidth rule's rate-limit profile, or is null when there is no
     * rule. applyRateLimit asks it for the current limit in bits per millisecond.
     */
    private RateLimitEvaluator rateLimiter;
    /**
     * Starts at Integer.MAX_VALUE, so the constructor's applyRateLimit only pushes a limit to the
     * agent and the download registration when the evaluator returns a different value.
     */
    private int currentRateLimit = Integer.MAX_VALUE;
    /**
     * applyUpdate sets these flags and update reads them. update clears each flag before acting on
     * it, so a save or config-change event happens once per change.
     */
    private boolean entityDirty;
    private boolean timeZoneChanged;


    /**
     * The basestation fields are only ever replaced by a non-null, different value, so an update
     * can never clear them.
     */
    private String basestationUuid;
    private String basestationHost;

    /**
     * The temporary state is transient and not stored in the entity. It ends when the scheduled
     * timeout fires, when an update cancels that exact state or asks to clear any state, when the
     * connection flips, or when the dock stops being VISIBLE.
     */
    private DockControllerTempState tempState;

    private String clientName;
    private InetAddress ipV4Address;
    private InetAddress ipV6Address;
    private List<String> upgradeExtraHwRevs;
    private DockControllerConfiguration.NetworkingType networkType;
    private StaticNetworkOptions staticNetworkOptions;
    private String imgUuid;
    /**
     * updateDeviceList replaces this list by reference. applyUpdate iterates over a copy so that a
     * concurrent replacement does not affect the loop.
     */
    private List<DeviceController> attachedDevices = new ArrayList<>();
    private String agentId;
    private String apiHost;
    private Integer apiPort;
    private Boolean apiSsl;
    private String apiKey;
    /**
     * These raw capability flags come from status updates. The public is...Supported getters also
     * require the dock to be local.
     */
    private boolean configureSupported;
    private boolean restartSupported;
    private boolean uploadLogsSupported;
    private boolean upgradeSupported;
    private DockControllerExternalAgentController agent;
    /**
     * Holds a percentage from 0 to 100 fed by firmwareDownloadProgressChange. applyUpdate resets
     * it to 0 each time the temporary state becomes UPGRADING.
     */
    private long upgradeDownloadProgress;
    /**
     * This is the site session whose replicated state is currently accepted. While it is non-null,
     * rescheduleTempStateClear schedules no timeout, because the site owns the temporary state. It
     * is cleared when an elsewhere push is made or when the site goes offline.
     */
    private VdsClientSession acceptedDcInfoFrom;
    private Long maxUploadSpeed_bps;
    private DownloadManagerDockControllerRegistration downloadRegistration;
    private DcAutoUpgradeStatus autoUpgradeStatus;
    /**
     * Set when the dock is queued for auto-upgrade. checkIfUpgraded compares it with the image id
     * the dock later reports, then clears it.
     */
    private String autoUpgradeImageUuid;
    /**
     * Set for one hour after a failed auto-upgrade. While it is set, evaluateAutoUpgradeStatus
     * reports UpgradeFailed.
     */
    private boolean autoUpgradeFailedRecently;
    /**
     * This is a generation counter for scheduled clear tasks. Each reschedule increments it, so an
     * older task that still runs sees a different index and does nothing.
     */
    private int tempStateClearIndex;
    private ScheduledFuture<?> clearTempStateTask;

    /**
     * Reported through updateDockStatus. It is reset to null whenever the dock connects or
     * disconnects. While it is non-null, local download progress is ignored.
     */
    private UpgradeStatusAdto upgradeStatus;


    /**
     * The order matters. The profile must be set before applyRateLimit reads it, and
     * downloadRegistration must exist before applyRateLimit calls setRateLimit on it.
     */
    public DockControllerController(Logic logic, PssServerListenerSet listeners, DockControllerManager dcManager,
            DockController entity) {
        this.logic = logic;
        this.listeners = listeners;
        this.dcManager = dcManager;
        this.entity = entity;
        rateLimiter = new RateLimitEvaluator(null);
        rateLimiter.setProfile(entity.getBandwidthRule() == null ? null : entity.getBandwidthRule().getRateLimitProfile());
        downloadRegistration = logic.getDownloadManager().registerDockController(this);
        applyRateLimit(false, System.currentTimeMillis());
    }

    public DockController getDockController() {
        return entity;
    }

    public String getDid() {
        return entity.getDid();
    }

    public String getShortId() {
        return entity.getShortId();
    }

    public String getSerial() {
        return entity.getSerial();
    }

    public Mode getMode() {
        return entity.getMode();
    }

    public boolean isVisible() {
        return entity.getDeleted() == DeviceDeleted.VISIBLE;
    }
    
    public boolean isConnected() {
        return entity.isConnected();
    }

    public Date getFirstSeenTime() {
        return entity.getFirstSeenTime();
    }

    public boolean isElsewhere() {
        return entity.getDeleted() == DeviceDeleted.ELSEWHERE;
    }

    public Date getLastSeenTime() {
        return entity.getLastSeenTime();
    }

    public AuditLocation getLastKnownLocation() {
        return entity.getLocation();
    }

    public String getBasestationUuid() {
        return basestationUuid;
    }

    public String getBasestationHost() {
        return basestationHost;
    }

    public VdsSiteBandwidthRule getBandwidthRule() {
        return entity.getBandwidthRule();
    }

    public String getUseRfidReaderFrom() {
        return entity.getUseRfidReaderFrom();
    }

    public String getTimeZone() {
        return entity.getTimeZone();
    }

    public DockControllerTempState getTempState() {
        return tempState;
    }


    /**
     * Resolves the did stored as the RFID reader source through the manager. It returns null when
     * no dock with that did is known.
     */
    public String getRfidReaderFromShortId() {
        DockControllerController dc = dcManager.getDockController(getUseRfidReaderFrom());
        return dc != null ? dc.getShortId() : null;
    }

    public DockControllerBasState getBasState() {
        return entity.getBasState();
    }

    /**
     * Temporary states shown to the user take precedence; for example, RESTARTING gives Restarting
     * even while the dock is disconnected. Any temporary state not listed here falls through to
     * the mode and connection combination.
     */
    public DockControllerStatus getStatus() {
        if (tempState != null) {
            switch (tempState) {
                case CONFIGURATION_STARTED:
                    return DockControllerStatus.ConfigStarted;
                case CONFIGURATION_COMPLETE:
                    return DockControllerStatus.ConfigComplete;
                case CONFIGURATION_FAILED:
                    return DockControllerStatus.ConfigFailed;
                case RESTARTING:
                    return DockControllerStatus.Restarting;
                case RESTART_FAILED:
                    return DockControllerStatus.RestartFailed;
                case UPGRADING:
                    return DockControllerStatus.FirmwareUpgrade;
                default:
                    break;
            }
        }
        Mode mode = getMode();
        if (mode == Mode.OPEN) {
            return isConnected() ? DockControllerStatus.OpenConnected : DockControllerStatus.OpenDisconnected;
        } else {
            return isConnected() ? DockControllerStatus.ConfiguredConnected : DockControllerStatus.ConfiguredDisconnected;
        }
    }


    /**
     * Allows a management action only on a connected dock that is either idle or in a temporary
     * state where an earlier action has already completed or failed. Started, restarting and
     * upgrading states block it.
     */
    public boolean isReadyForManagementAction() {
        return (entity.isConnected() && (tempState == null || tempState == DockControllerTempState.CONFIGURATION_COMPLETE ||
                tempState == DockControllerTempState.CONFIGURATION_FAILED || tempState == DockControllerTempState.RESTART_FAILED));

    }

    public DockControllerConfiguration.NetworkingType getNetworkType() {
        return networkType;
    }

    public StaticNetworkOptions getStaticNetworkOptions() {
        return staticNetworkOptions;
    }

    public String getHardwareRevision() {
        return entity.getHardwareRevision();
    }

    public List<String> getUpgradeExtraHwRevs() {
        return upgradeExtraHwRevs;
    }

    public String getSvnUrlTail() {
        return entity.getSvnUrlTail();
    }

    public String getBareSoftwareVersion() {
        return entity.getSvnUrlTail(); // TODO for now they're identical
    }

    public String getImgUuid() {
        return imgUuid;
    }

    /**
     * Prefers IPv4 and falls back to IPv6. It returns null when neither address is known.
     */
    public InetAddress getBestAddress() {
        return ipV4Address == null ? ipV6Address : ipV4Address;
    }

    /**
     * Returns the rule only when it is flagged as a bandwidth group. A plain rule gives null here
     * even though getBandwidthRule returns it.
     */
    public VdsSiteBandwidthRule getGroup() {
        VdsSiteBandwidthRule bandwidthRule = entity.getBandwidthRule();
        if (bandwidthRule != null && bandwidthRule.getBandwidthGroup()) {
            return bandwidthRule;
        }
        return null;
    }

    public boolean isSlowDownloadDockController() {
        if (entity.getBandwidthRule() == null) {
            return false;
        }
        return entity.getBandwidthRule().getSlow();
    }


    @Override
    public boolean isHighPriorityDownload() {
        return entity.getHighPriority();
    }

    /**
     * The client name wins whenever it is set. Otherwise, with both addresses known, the result is
     * the IPv4 text followed by the IPv6 text in parentheses. It is null when nothing is known.
     */
    public String getDisplayAddress() {
        if (clientName != null) {
            return clientName;
        }
        if (ipV6Address != null && ipV4Address != null) {
            return ipV4Address.getHostAddress() + " (" + ipV6Address.getHostAddress() + ")";
        } else if (ipV4Address != null) {
            return ipV4Address.getHostAddress();
        } else if (ipV6Address != null) {
            return ipV6Address.getHostAddress();
        }
        return null;
    }

    public List<DeviceController> getAttachedDevices() {
        return attachedDevices;
    }

    /**
     * This bypasses update, so nothing is saved. Only a status-changed event fires, and the
     * caller's list is kept as given.
     */
    public void updateDeviceList(List<DeviceController> attachedDevices) {
        this.attachedDevices = attachedDevices;
        listeners.fireDockControllerStatusChanged(this);
    }

    public String getAgentId() {
        return agentId;
    }

    public String getApiHost() {
        return apiHost;
    }

    public Integer getApiPort() {
        return apiPort;
    }

    public Boolean getApiSsl() {
        return apiSsl;
    }

    public String getApiKey() {
        return apiKey;
    }

    /**
     * All four conditions must hold: the agent reports support, a software tail is known, its
     * version part is not listed in unconfigurableDevices, and the dock is local.
     */
    public boolean isConfigureSupported() {
        String svnTail = getSvnUrlTail();
        return configureSupported
                && svnTail != null
                && !unconfigurableDevices.contains(svnTail.substring(1, 4))
                && isLocal();
    }

    public boolean isRestartSupported() {
        return restartSupported && isLocal();
    }

    public boolean isUploadLogsSupported() {
        return uploadLogsSupported && isLocal();
    }

    /**
     * Once the agent has sent an upgrade status, upgrading is offered only while that status has
     * the 'i' flag set. Before any status arrives, the capability flag and locality decide.
     */
    public boolean isUpgradeSupported() {
        return upgradeSupported && isLocal()
                && (upgradeStatus == null || upgradeStatus.isFlagSet('i'));
    }

    public DockControllerExternalAgentController getAgent() {
        return agent;
    }

    public void setAgent(DockControllerExternalAgentController agent) {
        this.agent = agent;
    }

    /**
     * Reads the agent field into a local once, so a concurrent delete or setAgent(null) cannot
     * turn it null between the check and its use. Each link in the chain may be absent, and any
     * gap yields null.
     */
    private ExternalAgentAdto getAgentAdto() {
        DockControllerExternalAgentController agent = this.agent;
        if (agent == null) {
            return null;
        }
        ExternalAgentSession session = agent.getAgentSession();
        if (session == null) {
            return null;
        }
        return session.getRegisteredAgent();
    }

    public PssFirmwareAdto getFirmware() {
        ExternalAgentAdto agentInfo = getAgentAdto();
        if (agentInfo == null) {
            return null;
        }
        return agentInfo.firmware;
    }

    public long getUpgradeDownloadProgress() {
        return upgradeDownloadProgress;
    }

    public DockControllerConfiguration getConfiguration() {
        ExternalAgentAdto agentInfo = getAgentAdto();
        if (agentInfo == null) {
            return null;
        }
        return agentInfo.dockControllerConfiguration;
    }
    
    /**
     * The audit entry is written before the update is applied. The setBandwidthRule flag makes
     * applyUpdate reprogram the rate limiter even when the rule is null, which is how a rule is
     * cleared.
     */
    public void setBandwidthRule(VdsSiteBandwidthRule bandwidthRule, boolean highPriority, AuditSession auditSession) {
        String verb = bandwidthRule == null ? "cleared bandwidth rule" : String.format("applied bandwidth rule %s", bandwidthRule.getName());
        logic.log(AuditLog.dockControllerEvent(AuditEntry.EventType.DOCKCONTROLLER_APPLY_BANDWIDTH_RULE, auditSession, verb, getSerial()));
        DockControllerStatusUpdate update = new DockControllerStatusUpdate(null);
        update.highPriority = highPriority;
        update.bandwidthRule = bandwidthRule;
        update.setBandwidthRule = true;
        update(update, true);
    }

    
    /**
     * The setRfidConfig flag lets a null reader source clear the configuration rather than being
     * read as "no change".
     */
    public void setRFIDConfig(String useRfidReaderFrom, AuditSession auditSession) {
        String verb = useRfidReaderFrom == null ? "cleared RFID Configuration" : String.format("applied RFID configuration %s", useRfidReaderFrom);
        logic.log(AuditLog.dockControllerEvent(AuditEntry.EventType.DOCKCONTROLLER_APPLY_RFID_CONFIGURATION, auditSession, verb, getSerial()));
        DockControllerStatusUpdate update = new DockControllerStatusUpdate(null);
        update.useRfidReaderFrom = useRfidReaderFrom;
        update.setRfidConfig = true;
        update(update, true);
    }

    /**
     * Charge criteria are only built when custom settings are chosen. The text list cache is
     * updated with the old and new offload defaults before update replaces the entity's map, so
     * the old values are still readable at that point.
     */
    public void setDeviceSettings(DockControllerDeviceSettingsAdto adto, PssUserOrGroup autoChangeOwner, Map<CustomField, Variant> offloadDefaults) {
        DockControllerStatusUpdate update = new DockControllerStatusUpdate(null);
        update.useDefaultDeviceSettings = adto.useDefaultSettings;
        update.timeZone = adto.timeZone;
        if (!update.useDefaultDeviceSettings) {
            update.touchAssignChargeCriteria = new TouchAssignChargeCriteria(adto.touchAssignFullBatteryRequired, adto.touchAssignMinChargeTimeMinutes);
        }
        update.autoChangeOwner = autoChangeOwner;
        if (offloadDefaults != null) {
            update.offloadDefaults = offloadDefaults;
            logic.dockControllerLogic().getTextListCache().update(entity.getOffloadDefaults(), offloadDefaults);
        }
        update(update, true);
    }

    /**
     * The agent is detached first so no other thread can reach it through this controller, and
     * then its session is torn down. Because update is called as local with FORGOTTEN, the
     * deletion time is also pushed to the site whose state was accepted, if there is one.
     */
    public void delete() {
        DockControllerExternalAgentController agent = this.agent;
        this.agent = null;
        if (agent != null) {
            ExternalAgentSession session = agent.getAgentSession();
            if (session != null) {
                session.tearDown();
            }
        }
        DockControllerStatusUpdate update = new DockControllerStatusUpdate(null);
        update.setConnected(false, true);
        update.deleted = DeviceDeleted.FORGOTTEN;
        update(update, true);
    }
    
    /**
     * Does nothing unless applyUpdate reports a change. Only local updates push deletion state to
     * a site, so state received from a site is never echoed back. The status-changed event fires
     * last, after the save and any time zone config change.
     */
    public synchronized void update(DockControllerStatusUpdate statusUpdate, boolean local) {
        if (applyUpdate(statusUpdate)) {
            if (local) {
                if (statusUpdate.deleted == DeviceDeleted.VISIBLE) {
                    pushDcStateToDataSourceSite(null, true, null);
                } else if (statusUpdate.deleted == DeviceDeleted.FORGOTTEN) {
                    pushDcStateToDataSourceSite(null, false, entity.getDeletedTime());
                }
            }
            if (entityDirty) {
                entityDirty = false;
                saveEntity();
            }
            if (timeZoneChanged) {
                timeZoneChanged = false;
                ConfigChangeInfo cci = new ConfigChangeInfo();
                cci.dockControllerTimeZoneChanged = this;
                listeners.fireConfigurationChanged(cci);
            }
            listeners.fireDockControllerStatusChanged(this);
        }
    }
    
    /**
     * A transient entity is inserted and a persisted one is updated. On an optimistic lock
     * conflict with a persisted entity, the in-memory copy wins: the database version number is
     * copied onto it, the freshly loaded instance is evicted so the session does not hold two
     * copies, and the update is retried. Any failure is logged rather than thrown.
     */
    private void saveEntity() {
        try {
            try (PssHibernateThreadContext ctxt = logic.getContext()) {
                if (entity.isTransient()) {
                    ctxt.db.dockControllers.save(entity);
                } else {
                    ctxt.db.dockControllers.update(entity);
                }
                ctxt.commit();
            } catch (OptimisticLockException e) {
                if (entity.isTransient()) {
                    throw e;
                }
                LOG.warn("DC entity for %s changed in DB - overwriting", entity.getDid());
                try (PssHibernateThreadContext ctxt = logic.getContext()) {
                    DockController dbEntity = ctxt.db.dockControllers.get(entity);
                    if (dbEntity != null) {
                        entity.setVersion(dbEntity.getVersion());
                    }
                    ctxt.db.dockControllers.evict(dbEntity);
                    ctxt.db.dockControllers.update(entity);
                    ctxt.commit();
                }
            }
        } catch (Throwable t) {
            LOG.error(t, "Failed to save DC entity %s %s", entity.getId(), entity.getDid());
        }
    }
    
    /**
     * EstateReplicationUtil returns a bitmask, and each bit is tested separately. For example, 0x9
     * means accept the site's info and copy its deletion state. The old site is told the dock is
     * elsewhere before acceptedDcInfoFrom is replaced, because that push targets the previously
     * accepted session.
     */
    public synchronized void updateFromSiteMetadata(DockControllerStateMetadata dsm, VdsClientSession session, MetadataImportCache importCache) {
        int replication = EstateReplicationUtil.computeIfSiteDataValid(acceptedDcInfoFrom, entity.getDeleted(), entity.getLocation(), 
                entity.isConnected(), entity.getLastSeenTime(), entity.getDeletedTime(), session, 
                dsm.deleted, dsm.isConnected(), dsm.lastSeen);
        boolean acceptSiteDcInfo = (replication & 1) != 0;
        boolean rejectSiteDcInfo = (replication & 2) != 0;
        boolean elsewhereDcAtOldSite = (replication & 4) != 0;
        boolean copySiteDeletion = (replication & 8) != 0;
        boolean pushDeletionToSite = (replication & 0x10) != 0;

        if (elsewhereDcAtOldSite) {
            // Site is jumping in - tell old site
            pushDcStateToDataSourceSite(null, true, null);
        }
        
        if (acceptSiteDcInfo) {
            acceptedDcInfoFrom = session;
            session.getSite().setHasReplicatedEstateState();
        }
        
        if (rejectSiteDcInfo || pushDeletionToSite) {
            pushDcStateToDataSourceSite(session, rejectSiteDcInfo, pushDeletionToSite ? entity.getDeletedTime() : null);
        }

        // State accepted from a site is applied as a non-local update, so it is not pushed back to
        // any site.
        if (acceptSiteDcInfo || copySiteDeletion) {
            DockControllerStatusUpdate update = new DockControllerStatusUpdate(getDid());
            if (acceptSiteDcInfo) {
                copyStateReplicationFieldsToUpdate(update, dsm, session.getSite().getBasestationEntity(), importCache);
            }
            if (copySiteDeletion) {
                copyStateReplicationDeletionToUpdate(update, dsm);
            }
            update.setCapabilities(false, false, false, false); // kick capabilities
            update(update, false);
        }
    }
    
    /**
     * A null session means the currently accepted one, and without one nothing is sent. After an
     * elsewhere push, the session is forgotten, so the temporary-state timeout can run locally
     * again.
     */
    private void pushDcStateToDataSourceSite(VdsClientSession session, boolean elseWhere, Date forgetTime) {
        if (session == null) {
            session = acceptedDcInfoFrom;
        }
        if (session != null) {
            LOG.info("%s: Update site %s - %s %s", getDid(), session.getSite(), elseWhere ? "elsewhere" : "", forgetTime != null ? "push deletion" : "");
            session.updateSiteDockController(getDid(), elseWhere, forgetTime);
            if (elseWhere) {
                acceptedDcInfoFrom = null;
            }
        }        
    }

    /**
     * Checks without the lock first, then rechecks under the lock that the same offline session is
     * still accepted. That way, a newer session accepted in between is left alone. Losing the site
     * marks the dock disconnected as a local update.
     */
    void expireReplicatedEstateInfoIfSiteOffline() {
        VdsClientSession s = acceptedDcInfoFrom;
        if (s != null && s.getSite().getSession() == null) {
            synchronized (this) {
                if (s == acceptedDcInfoFrom) {
                    acceptedDcInfoFrom = null;
                    DockControllerStatusUpdate update = new DockControllerStatusUpdate(getDid());
                    update.setConnected(false, true);
                    update(update, true);
                }
            }
        }
    }
    
    /**
     * The location is imported only when it differs from the current one. clearAnyTempState
     * ensures that when the site reports no temporary state, the local one is dropped as well.
     */
    private void copyStateReplicationFieldsToUpdate(DockControllerStatusUpdate update, DockControllerStateMetadata dcsm, Basestation siteBasestation, MetadataImportCache importCache) {
        update.shortId = dcsm.dc.getShortId();
        update.serial = dcsm.serial;
        update.connected = dcsm.isConnected();
        update.tempState = dcsm.getTempState();
        update.clearAnyTempState = true;
        update.mode = dcsm.mode;
        if (dcsm.location != null && !dcsm.location.isSameAs(entity.getLocation())) {
            update.location = logic.importAuditLocation(dcsm.location, siteBasestation, importCache);
        }
        update.svnUrlTail = dcsm.svnUrlTail;
        update.firstSeen = dcsm.firstSeen;
        update.lastSeen = dcsm.lastSeen;
        update.type = dcsm.type;
        update.hwRev = dcsm.hwRev;
        update.timeZone = dcsm.timeZone;
    }

    /**
     * Turns the site's boolean deletion flag into FORGOTTEN or VISIBLE, and carries the site's
     * deletion time with it.
     */
    private void copyStateReplicationDeletionToUpdate(DockControllerStatusUpdate update, DockControllerStateMetadata dsm) {
        update.deleted = dsm.deleted ? DeviceDeleted.FORGOTTEN : DeviceDeleted.VISIBLE;
        update.deletionTime = dsm.deletedTime;
    }

    /**
     * Ignored while the dock is connected locally. Elsewhere takes precedence over a forget time.
     * The same state is then relayed to the accepted site, if there is one.
     */
    public void handleCvmPushedStateUpdate(boolean elsewhere, Date forgetTime) {
        if (!entity.isConnected()) {
            DockControllerStatusUpdate update = new DockControllerStatusUpdate(getDid());
            if (elsewhere) {
                update.deleted = DeviceDeleted.ELSEWHERE;
            } else if (forgetTime != null) {
                update.deleted = DeviceDeleted.FORGOTTEN;
                update.deletionTime = forgetTime;
            }
            update(update, false);
            pushDcStateToDataSourceSite(null, elsewhere, forgetTime);
        }
    }

    /**
     * Returns true when the entity or any transient field changed. The serial is captured before
     * entity.update so that a disconnect is audited with the serial the dock had while connected,
     * and a connect with the new one.
     */
    private boolean applyUpdate(DockControllerStatusUpdate statusUpdate) {
        if (statusUpdate.timeZone != null && !StringUtil.areEqual(statusUpdate.timeZone, entity.getTimeZone())) {
            timeZoneChanged = true;
        }
        boolean connected = entity.isConnected();
        String serial = connected ? entity.getSerial() : statusUpdate.serial;
        boolean entityUpdated = entity.update(statusUpdate);
        entityDirty |= entityUpdated;
        boolean connectedChanged = entity.isConnected() != connected;
        if (connectedChanged) {
            if (entity.isConnected()) {
                logic.auditLogic().logAudit(AuditEntryBuilder.createWithSystemSession(), AuditTemplateType.DOCKCONTROLLER_CONNECT, entity.getSerial());
            } else {
                logic.auditLogic().logAudit(AuditEntryBuilder.createWithSystemSession(), AuditTemplateType.DOCKCONTROLLER_DISCONNECT, serial);
            }
            upgradeStatus = null;
        }
        boolean updated = entityUpdated;
        // The three address blocks work as a group: an update carrying any of them replaces the
        // named ones, including with null. For example, an update holding only ipV4Address
        // replaces IPv4, leaves IPv6 untouched and sets clientName to null.
        if ((statusUpdate.clearIPAddress || statusUpdate.ipV4Address != null || statusUpdate.clientName != null) &&  
                !ObjectUtil.areEqual(ipV4Address, statusUpdate.ipV4Address)) {
            ipV4Address = statusUpdate.ipV4Address;
            updated = true;
        }
        if ((statusUpdate.clearIPAddress || statusUpdate.ipV6Address != null || statusUpdate.clientName != null) && 
                !ObjectUtil.areEqual(ipV6Address, statusUpdate.ipV6Address)) {
            ipV6Address = statusUpdate.ipV6Address;
            updated = true;
        }
        if ((statusUpdate.clearIPAddress || statusUpdate.ipV4Address != null || statusUpdate.ipV6Address != null 
        		|| statusUpdate.clientName != null) && !StringUtil.areEqual(clientName, statusUpdate.clientName)) {
        	clientName = statusUpdate.clientName;
        	updated = true;
        }
        if (statusUpdate.basestationUuid != null && !StringUtil.areEqual(basestationUuid, statusUpdate.basestationUuid)) {
            basestationUuid = statusUpdate.basestationUuid;
            updated = true;
        }
        if (statusUpdate.basestationHost != null && !StringUtil.areEqual(basestationHost, statusUpdate.basestationHost)) {
            basestationHost = statusUpdate.basestationHost;
            updated = true;
        }
        // A new reported image id may be the one queued for auto-upgrade, so checkIfUpgraded runs
        // here.
        if (statusUpdate.imgUuid != null && !StringUtil.areEqual(statusUpdate.imgUuid, imgUuid)) {
            imgUuid = statusUpdate.imgUuid;
            updated = true;
            checkIfUpgraded();
        }
        // Re-sending the same temporary state still reschedules its timeout, which extends it.
        // Auto-upgrade is re-evaluated only for a connected dock or when the update carries
        // connection info.
        if (statusUpdate.tempState != null) {
            if (tempState != statusUpdate.tempState) {
                tempState = statusUpdate.tempState;
                if (statusUpdate.connected != null || entity.isConnected()) {
                    evaluateAutoUpgradeStatus(null, false);
                }
                if (tempState == DockControllerTempState.UPGRADING) {
                    upgradeDownloadProgress = 0;
                }
                updated = true;
            }
            rescheduleTempStateClear();
        } else if (tempState != null && 
                (tempState == statusUpdate.cancelTempState || statusUpdate.clearAnyTempState || connectedChanged)) {
            tempState = null;
            updated = true;
            if (statusUpdate.connected != null || entity.isConnected()) {
                evaluateAutoUpgradeStatus(null, false);
            }
            rescheduleTempStateClear();
        } else if (statusUpdate.connected != null) {
            if (evaluateAutoUpgradeStatus(null, false)) {
                updated = true;
            }
        }
        // A dock that is not visible keeps no temporary state. rescheduleTempStateClear then only
        // cancels any pending task.
        if (entity.getDeleted() != DeviceDeleted.VISIBLE) {
            tempState = null;
            rescheduleTempStateClear();
        }
        if (statusUpdate.networkType != null && !ObjectUtil.areEqual(networkType, statusUpdate.networkType)) {
            networkType = statusUpdate.networkType;
            updated = true;
        }
        if (statusUpdate.staticNetworkOptions != null && !ObjectUtil.areEqual(staticNetworkOptions, statusUpdate.staticNetworkOptions)) {
            staticNetworkOptions = statusUpdate.staticNetworkOptions;
            updated = true;
        }
        if (statusUpdate.agentId != null && !StringUtil.areEqual(agentId, statusUpdate.agentId)) {
            agentId = statusUpdate.agentId;
            updated = true;
        }
        if (statusUpdate.apiHost != null && !StringUtil.areEqual(apiHost, statusUpdate.apiHost)) {
            apiHost = statusUpdate.apiHost;
            updated = true;
        }
        if (statusUpdate.apiPort != null && !ObjectUtil.areEqual(apiPort, statusUpdate.apiPort)) {
            apiPort = statusUpdate.apiPort;
            updated = true;
        }
        if (statusUpdate.apiSsl != null && !ObjectUtil.areEqual(apiSsl, statusUpdate.apiSsl)) {
            apiSsl = statusUpdate.apiSsl;
            updated = true;
        }
        if (statusUpdate.apiKey != null && !StringUtil.areEqual(apiKey, statusUpdate.apiKey)) {
            apiKey = statusUpdate.apiKey;
            updated = true;
        }
        if (statusUpdate.configureSupported != null && statusUpdate.configureSupported != configureSupported) {
            configureSupported = statusUpdate.configureSupported;
            updated = true;
        }
        if (statusUpdate.restartSupported != null && statusUpdate.restartSupported != restartSupported) {
            restartSupported = statusUpdate.restartSupported;
            updated = true;
        }
        if (statusUpdate.uploadLogsSupported != null && statusUpdate.uploadLogsSupported != uploadLogsSupported) {
            uploadLogsSupported = statusUpdate.uploadLogsSupported;
            updated = true;
        }
        if (statusUpdate.upgradeSupported != null && statusUpdate.upgradeSupported != upgradeSupported) {
            upgradeSupported = statusUpdate.upgradeSupported;
            updated = true;
        }
        if (updated) {
        	LOG.info("DC %s, applied update %s", getDid(), statusUpdate);
        }
        // The setBandwidthRule flag does not mark the update as changed here. It reprograms the
        // limiter, pushes the resulting limit and tells the download manager that its
        // configuration changed.
        if (statusUpdate.setBandwidthRule) {
        	rateLimiter.setProfile(statusUpdate.bandwidthRule == null ? null : statusUpdate.bandwidthRule.getRateLimitProfile());
        	applyRateLimit(false, DateUtil.currentTimeMillis());
        	downloadRegistration.configChanged();
        }
        if (statusUpdate.maxUploadSpeed_bps != null && !ObjectUtil.areEqual(statusUpdate.maxUploadSpeed_bps, maxUploadSpeed_bps)) {
            maxUploadSpeed_bps = statusUpdate.maxUploadSpeed_bps;
            updated = true;
        }
        // Since && binds tighter than ||, chargers are notified when the defaults flag is present,
        // or when custom settings are in use and new criteria arrive.
        if (statusUpdate.useDefaultDeviceSettings != null || !useDefaultDeviceSettings() && statusUpdate.touchAssignChargeCriteria != null) {
            new ArrayList<>(attachedDevices).forEach(dc -> dc.getChargeStatus().chargeCriteriaChanged());
        }
        // Any hardware revision info replaces the extra revision list wholesale, so it can become
        // null.
        if (statusUpdate.rawHardwareRevision != null || statusUpdate.hwRev != null || statusUpdate.upgradeExtraHwRevs != null) {
            upgradeExtraHwRevs = statusUpdate.upgradeExtraHwRevs;
        }
        return updated;
    }

    /**
     * The upgrade status is only replaced by a non-null, different value. Certificate state is not
     * fed to the agent while a firmware upgrade is in progress, and the agent's state machine is
     * kicked only when the security or certificate state changed.
     */
    public void updateDockStatus(ExternalAgentDockAdto dockStatus) {
        boolean updates = false;
        if (dockStatus.upgradeStatus != null && !ObjectUtil.areEqual(upgradeStatus, dockStatus.upgradeStatus)) {
            upgradeStatus = dockStatus.upgradeStatus;
            updates = true;
        }
        if (agent != null) {
            boolean agentUpdates = false;
            if (dockStatus.security != null) {
                agentUpdates |= agent.updateSecurityState(dockStatus.security);
            }
            if (!isFirmwareUpgradeInProgress(dockStatus.upgradeStatus)) {
                agentUpdates |= agent.updateCertificatesState(dockStatus.certificates);
            }
            if (agentUpdates) {
                agent.kickStateMachine();
            }
        }
        if (updates) {
            listeners.fireDockControllerStatusChanged(this);
        }
    }

    /**
     * Treats the upgrade as in progress when the 'd' or 'r' flag is set or any step key or text is
     * present. A null status counts as no upgrade.
     */
    private boolean isFirmwareUpgradeInProgress(UpgradeStatusAdto upgradeStatus) {
        if (upgradeStatus == null) {
            return false;
        }
        return upgradeStatus.isFlagSet('d') || upgradeStatus.isFlagSet('r') || 
                upgradeStatus.stepKey != null || upgradeStatus.stepText != null;
    }

    /**
     * Cancels without interrupting a running task. The captured state and generation id let a late
     * task see that it is stale. For example, a task scheduled with id 5 does nothing once a
     * reschedule has moved the index to 6, even if the state is unchanged.
     */
    private void rescheduleTempStateClear() {
        if (clearTempStateTask != null) {
            clearTempStateTask.cancel(false);
            clearTempStateTask = null;
        }
        if (tempState != null && acceptedDcInfoFrom == null) {  // Don't run this task at all if the info is from the site
            // Reschedule a 'kick' job
            DockControllerTempState clearState = tempState;
            int clearStateId = ++tempStateClearIndex;
            // The delay comes from the temporary state's own getStateTimeoutSecs. When the task
            // fires, it clears that state through a normal local update.
            clearTempStateTask = dcManager.getExecutor().schedule(() -> {
                synchronized (this) {
                    if (clearState == tempState && tempStateClearIndex == clearStateId) {
                        clearTempStateTask = null;
                        DockControllerStatusUpdate statusUpdate = new DockControllerStatusUpdate(getDid());
                        statusUpdate.clearTempState(clearState);
                        update(statusUpdate, true);
                    }
                }
            }, clearState.getStateTimeoutSecs(), TimeUnit.SECONDS);
        }
    }

    @Override
    public String toString() {
        return entity.toString();
    }

    /**
     * currentRateLimit is in bits per millisecond, so multiplying by 1000 gives bits per second.
     * For example, 50,000 gives 50,000,000, and on an E048 the minimum with 360,000,000 is
     * 50,000,000. An explicit maxUploadSpeed_bps overrides the type's interface bandwidth. The
     * long multiply keeps Integer.MAX_VALUE from overflowing.
     */
    @Override
    public long getMaximumBandwidth() {
        long rateLimitBpms = currentRateLimit * 1000L;
        long interfaceBandwidth = maxUploadSpeed_bps != null ? maxUploadSpeed_bps : entity.getType().getInterfaceBandwidth();
        return Math.min(rateLimitBpms, interfaceBandwidth);
    }
    
    public static String getLogFileName(String did) {
        return FileUtil.sanitizeFilename(LOG_PREFIX + did + "_logs.zip");
    }

    /**
     * Only acts when the changed rule equals this dock's rule. A deleted rule is cleared through
     * setBandwidthRule, keeping the current priority. Otherwise the entity takes the new rule
     * instance without a save, and the limit is re-evaluated at the given time.
     */
    void bandwidthRuleUpdated(VdsSiteBandwidthRule bandwidthRule, long now, AuditSession auditSession) {
        synchronized (this) {
            if (bandwidthRule != null && ObjectUtil.areEqual(bandwidthRule, entity.getBandwidthRule())) {
                if (bandwidthRule.isDeleted()) {
                    // Fake a setBandwidthRule update to clear it
                    setBandwidthRule(null, entity.getHighPriority(), auditSession);
                } else {
                    rateLimiter.setProfile(bandwidthRule.getRateLimitProfile());
                    entity.setBandwidthRule(bandwidthRule);
                    applyRateLimit(false, now);
                    downloadRegistration.configChanged();
                }
            }
        }
    }

    /**
     * Asks the evaluator for the limit at the given time. The agent and the download registration
     * receive it only when it changed or a resend is forced. The registration receives
     * getMaximumBandwidth, which already includes the interface cap.
     */
    void applyRateLimit(boolean forceResend, long now) {
        synchronized (this) {
            int newLimit = rateLimiter.getBitsPerMillisecond(0, now);
            if (newLimit != currentRateLimit || forceResend) {
                currentRateLimit = newLimit;
                if (agent != null) {
                    agent.setRateLimit(newLimit);
                }
                downloadRegistration.setRateLimit(getMaximumBandwidth());
            }
        }
    }
    
    /**
     * Sends the current global RFID configuration to the agent. Without an agent this does
     * nothing.
     */
    void applyRfidConfig() {
    	synchronized (this) {
    		if (agent != null) {
    			agent.setRfidConfig(logic.rfidLogic().getRfidConfig());
    		}
    	}
    }

    /**
     * Ignored once the agent reports its own upgrade status. The value is rounded to a percent, so
     * 1 of 3 done gives 33. Repeats are dropped, and each new percent during UPGRADING pushes the
     * temporary-state timeout back.
     */
    public synchronized void firmwareDownloadProgressChange(Progress p) {
        if (upgradeStatus != null) {
            return;
        }
        long newProgress = Math.round((double)p.getDone() / p.getTotal() * 100.0);
        if (upgradeDownloadProgress == newProgress) {
            return;
        }
        upgradeDownloadProgress = newProgress;
        if (tempState == DockControllerTempState.UPGRADING) {
            rescheduleTempStateClear();
        }
        listeners.fireDockControllerStatusChanged(this);
    }

    /**
     * A dock with no recorded location counts as local.
     */
    public boolean isLocal() {
        return entity.getLocation() == null || Basestation.LOCAL.equals(entity.getLocation().getBasestation());
    }

    

    public static enum DcAutoUpgradeStatus {
        Disabled, // Auto upgrade disabled globally
        Offline,
        NotEligible, // Don't have a firmware image to correspond to this DC's hardware revision
        PendingSubscription, // DC eligible for upgrade but not subscribed to agent yet
        NotDowngrading,
        AwaitingImage,
        ReadyForUpgrade,
        Upgrading,
        UpgradeFailed, // Couldn't upgrade recently
        Upgraded
    }

    /**
     * For API output, both an unset status and Disabled are hidden as null. Internal callers get
     * the raw value.
     */
    public DcAutoUpgradeStatus getAutoUpgradeStatus(boolean forAdto) {
        if (forAdto) {
            if (autoUpgradeStatus != null && autoUpgradeStatus != DcAutoUpgradeStatus.Disabled) {
                return autoUpgradeStatus;
            }
            return null;
        }
        return autoUpgradeStatus;
    }

    /**
     * Once the dock reports the image it was queued for, the logic layer is notified, and clearing
     * the id keeps that notification to one.
     */
    private void checkIfUpgraded() {
        if (autoUpgradeImageUuid != null && StringUtil.areEqual(autoUpgradeImageUuid, imgUuid)) {
            logic.dockControllerLogic().dockControllerUpgraded(this);
            autoUpgradeImageUuid = null;
        }
    }

    /**
     * Checks run in priority order and the first match wins. For example, a dock whose version
     * compares newer than the image gets NotDowngrading even while an upgrade is running. Side
     * effects happen only on a change of status: entering ReadyForUpgrade records the image and
     * queues the dock, and entering AwaitingImage starts fetching the image. Staying
     * ReadyForUpgrade just kicks the auto-upgrader. The method returns whether the status changed,
     * and fires an event only if fire is true.
     */
    public boolean evaluateAutoUpgradeStatus(String targetImageVersion, boolean fire) {
        boolean requiresFire = false;
        DeviceImage upgradeImage = logic.dockControllerLogic().getDockControllerImageForRevision(getHardwareRevision(), getUpgradeExtraHwRevs());
        DcAutoUpgradeStatus autoUpgradeStatus;
        if (upgradeImage == null) {
            autoUpgradeStatus = DcAutoUpgradeStatus.NotEligible;
        } else if (!logic.getSettings().isDcAutoUpgradeEnabled()) {
            autoUpgradeStatus = DcAutoUpgradeStatus.Disabled;
        } else if (autoUpgradeFailedRecently) {
            autoUpgradeStatus = DcAutoUpgradeStatus.UpgradeFailed;
        } else if (agent == null) {
            autoUpgradeStatus = DcAutoUpgradeStatus.Offline;
        } else if (DeviceImageLogic.isNewerFirmwareVersion(getBareSoftwareVersion(), upgradeImage.getBareSoftwareVersion())) {
            autoUpgradeStatus = DcAutoUpgradeStatus.NotDowngrading; // Not downgrading - this overrides anything else
        } else if (isUpgradeInProgress() || agent.hasUpgradeImage()) {
            if (targetImageVersion != null && DeviceImageLogic.isNewerFirmwareVersion(targetImageVersion, upgradeImage.getBareSoftwareVersion())) {
                autoUpgradeStatus = DcAutoUpgradeStatus.NotDowngrading;
            } else {
                autoUpgradeStatus = DcAutoUpgradeStatus.Upgrading;
            }
        } else if (targetImageVersion != null ? 
                    false :
                    (imgUuid != null ? StringUtil.areEqual(upgradeImage.getImageId(), imgUuid) : StringUtil.areEqual(upgradeImage.getBareSoftwareVersion(), getBareSoftwareVersion()))) {
            autoUpgradeStatus = DcAutoUpgradeStatus.Upgraded;
        } else if (!readyToUpgrade()) {
            autoUpgradeStatus = DcAutoUpgradeStatus.PendingSubscription;
        } else if (upgradeImage.getImageFile() == null) {
            autoUpgradeStatus = DcAutoUpgradeStatus.AwaitingImage;
        } else {
            autoUpgradeStatus = DcAutoUpgradeStatus.ReadyForUpgrade;
        }
        if (setAutoUpgradeStatus(autoUpgradeStatus)) {
            if (autoUpgradeStatus == DcAutoUpgradeStatus.ReadyForUpgrade) {
                autoUpgradeImageUuid = upgradeImage.getImageId();
                logic.dockControllerLogic().queueAutoUpgrade(this);
            } else if (autoUpgradeStatus == DcAutoUpgradeStatus.AwaitingImage) {
                logic.deviceLogic().images().initiateFetchFromCvm(upgradeImage);
            }
            requiresFire = true;
        } else if (autoUpgradeStatus == DcAutoUpgradeStatus.ReadyForUpgrade) {
            logic.dockControllerLogic().kickAutoUpgrader();
        }

        if (requiresFire && fire) {
            listeners.fireDockControllerStatusChanged(this);
        }
        return requiresFire;
    }

    /**
     * Synchronized compare-and-set. Its true result is what triggers the one-time side effects in
     * evaluateAutoUpgradeStatus.
     */
    private synchronized boolean setAutoUpgradeStatus(DcAutoUpgradeStatus status) {
        if (status != autoUpgradeStatus) {
            autoUpgradeStatus = status;
            return true;
        }
        return false;
    }

    /**
     * Requires an agent whose session exists and is subscribed. Otherwise the status is
     * PendingSubscription.
     */
    private boolean readyToUpgrade() {
        return agent != null && agent.getAgentSession() != null && agent.getAgentSession().isSubscribed();
    }

    private boolean isUpgradeInProgress() {
        return tempState == DockControllerTempState.UPGRADING;
    }

    /**
     * Clears UPGRADING through a normal local update so listeners see it. After an error,
     * auto-upgrade is held at UpgradeFailed, and one hour later the flag is reset and the status
     * re-evaluated.
     */
    public void autoUpgradeComplete(String error) {
        if (isUpgradeInProgress()) {
            DockControllerStatusUpdate completeUpdate = new DockControllerStatusUpdate(getDid());
            completeUpdate.clearTempState(DockControllerTempState.UPGRADING);
            update(completeUpdate, true);
        }
        if (error == null) {
            LOG.info("Dock controller %s auto upgrade complete", getDid());
        } else {
            LOG.error("Dock controller %s failed to upgrade: %s", getDid(), error);
            autoUpgradeFailedRecently = true;
            logic.scheduleLongTask(() -> {
                autoUpgradeFailedRecently = false;
                evaluateAutoUpgradeStatus(null, true);
            }, 1L, TimeUnit.HOURS);
            // Re-evaluating immediately publishes the UpgradeFailed status.
            evaluateAutoUpgradeStatus(null, true);
        }
    }

    /**
     * Non-null only while state from a site is being accepted. It gives that site's controller.
     */
    public VdsSiteController getRemoteSiteController() {
        VdsClientSession s = acceptedDcInfoFrom;
        if (s != null) {
            return s.getSite();
        }
        return null;
    }

    public boolean useDefaultDeviceSettings() {
        return entity.getUseDefaultDeviceSettings();
    }

    public TouchAssignChargeCriteria getTouchAssignChargeCriteria() {
        return entity.getTouchAssignChargeCriteria();
    }

    public PssUserOrGroup getAutoChangeOwner() {
        return entity.getAutoChangeOwner();
    }

    public boolean getBasEnabled() {
        return entity.getBasEnabled();
    }

    /**
     * A dock with no recorded bootstrap request counts as expired. For example, with a 300 s
     * expiry, a request made at time T expires once the current time is past T + 300 s.
     */
    public boolean bootstrapRequestExpired() {
        return entity.getBasBootstrapRequestTime() == null || DateUtil.plusMillis(entity.getBasBootstrapRequestTime(), 
                logic.getInitSettings().getBasBootstrapKeyExpiryTimeSecs() * 1000L).before(DateUtil.getNow());
    }

    public DockType getType() {
        return entity.getType();
    }
    
    public DockFamily getFamily() {
    	return entity.getType().dockFamily;
    }

    public UpgradeStatusAdto getUpgradeStatus() {
        return upgradeStatus;
    }

    public String getMacAddress() {
        return entity.getMacAddress();
    }

    /**
     * Returns a new map holding only the entry for the configured offload defaults field. It is
     * null when that field is not configured or the entity has no defaults.
     */
    public Map<CustomField, Variant> getOffloadDefaults() {
        CustomField offloadDefaultsField;
        return (offloadDefaultsField = logic.customFieldsLogic().getOffloadDefaultsField()) != null && entity.getOffloadDefaults() != null ?
                entity.getOffloadDefaults().entrySet().stream()
                                            .filter(entry -> entry.getKey().equals(offloadDefaultsField))
                                            .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
                    : null;
    }

    /**
     * Delegates to the agent controller, read once into a local. Without an agent this does
     * nothing.
     */
    public void clearConnectionInfo() {
        DockControllerExternalAgentController agentController = agent;
        if (agentController != null) {
            agentController.clearConnectionInfo();
        }
    }
}
