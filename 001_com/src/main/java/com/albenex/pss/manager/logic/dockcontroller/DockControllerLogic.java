/*
 * Coordinates dock controllers for the manager. It turns external-agent session events into status
 * updates on a DockControllerManager, creates and deletes the API keys tied to a dock's DID or
 * serial, and drives RTA (BAS) enabling, disabling, bootstrap keys and the lazily built BAS cache.
 * The constructor wires three listeners (agent session, config change, licence change) and starts
 * a self-rescheduling rate-limit task. shutdown undoes that and clears dockControllerManager, so
 * the object must not be used after it. The image cache is guarded by synchronizing on the map
 * itself and is cleared when device images change.
 */
package com.albenex.pss.manager.logic.dockcontroller;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.logic.device.DcAutoUpgradeManager;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.DeviceImageHwRequirements;
import com.albenex.pss.manager.logic.device.ExternalAgentDeviceManager;
import com.albenex.pss.manager.logic.device.ExternalAgentDownloadInputStream;
import com.albenex.pss.manager.logic.device.ExternalAgentDownloadStreamManager;
import com.albenex.pss.manager.logic.device.ExternalAgentSession;
import com.albenex.pss.manager.logic.dockcontroller.exceptions.VmaCertificateNotFoundException;
import com.albenex.pss.manager.logic.vds.VdsClientSession;
import com.albenex.pss.manager.metadata.DockControllerMetadata;
import com.albenex.pss.manager.metadata.DockControllerStateMetadata;
import com.albenex.pss.manager.metadata.MetadataImportCache;
import com.albenex.pss.manager.model.AgentConfiguration;
import com.albenex.pss.manager.model.ApiKey;
import com.albenex.pss.manager.model.ApiKeyRole;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.DeviceImage;
import com.albenex.pss.manager.model.DockController;
import com.albenex.pss.manager.model.DockControllerBasState;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;
import com.albenex.pss.manager.webserver.api.dto.DockControllerSettingsAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentCapability;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDockAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentType;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssFirmwareAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssHardwareAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.SecurityOptionsAdto;
import com.albenex.pss.util.ArrayUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.TracingExecutorWithContext;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public class DockControllerLogic extends BaseLogic {

    private final static Log LOG = Log.makeLog();

    /**
     * One minute in milliseconds, used to round the rate-limit schedule up to the next whole
     * minute.
     */
    private static final long MILLIS_PER_MINUTE = 60000L;

    /**
     * Not final because shutdown stops the manager and then sets this field to null.
     */
    private DockControllerManager dockControllerManager;
    private final TracingExecutorWithContext agentExecutor;
    private final ExternalAgentDeviceManager.AgentSessionListener agentSessionListener;
    /**
     * Handle of the pending rate-limit run. Each run replaces it when it schedules the next one,
     * so shutdown cancels only the latest run.
     */
    private ScheduledFuture<?> rateLimitUpdateTask;
    private final DcAutoUpgradeManager autoUpgradeManager;
    private final DockControllerSettingsListener settingsListener;
    private final LicenceChangeListener licenceChangeListener;
    /**
     * Maps a hardware revision plus extra revisions to the chosen image. Reads and writes happen
     * inside synchronized(imageCache), and the config listener clears the map when device images
     * change.
     */
    private final HashMap<DcImageCacheKey, DeviceImage> imageCache = new HashMap<>();
    /**
     * Stays null until maybeInitBasCache finds BAS licensed and at least one RTA device. shutdown
     * sets it back to null.
     */
    private BasCache basCache;
	/**
	 * The same instance is handed to the default DockControllerManager and returned by
	 * getTextListCache.
	 */
	private final TextListValuesCache textListCache;



    /**
     * Passes null for the manager, upgrade manager and session listener, so the full constructor
     * builds the default for each.
     */
    public DockControllerLogic(Logic logic,
			       PssServerListenerSet listeners,
			       TracingExecutorWithContext agentExecutor,
			       ScheduledExecutorService scheduledExecutor,
			       Date lastShutdownTime) {
	this(logic, listeners, agentExecutor, scheduledExecutor, lastShutdownTime,
	     null, null, null);
    }


    /**
     * Each of the last three arguments may be null, in which case a default is built. Non-null
     * values let callers substitute their own manager, upgrade manager or session listener.
     */
    public DockControllerLogic(Logic logic,
			       PssServerListenerSet listeners,
			       TracingExecutorWithContext agentExecutor,
			       ScheduledExecutorService scheduledExecutor,
			       Date lastShutdownTime,
			       DockControllerManager dockControllerManager,
			       DcAutoUpgradeManager autoUpgradeManager,
			       ExternalAgentDeviceManager.AgentSessionListener agentSessionListener) {
	super(logic, listeners);

	// Only a DB-core node resets the connected flags left over from the previous run. This runs
	// before the manager exists, so the manager starts from disconnected records.
	if (logic.gridLogic().isDbCore()) {
	    cleanupConnectedDockControllerStates(lastShutdownTime);
	}

	// Must exist before the default DockControllerManager is built, because that manager receives
	// it.
	textListCache = new TextListValuesCache();

	this.dockControllerManager = dockControllerManager != null
	    ? dockControllerManager
	    : new DockControllerManager(logic, listeners, Basestation.LOCAL.getUuid(), scheduledExecutor, textListCache);

	this.autoUpgradeManager = autoUpgradeManager != null
	    ? autoUpgradeManager
	    : new DcAutoUpgradeManager(agentExecutor, logic);

	this.agentExecutor = agentExecutor;
	this.agentSessionListener = agentSessionListener != null ? agentSessionListener : new SessionListener();
	// Registered only after both managers and agentExecutor are set, because the session callbacks
	// use all three.
	logic.deviceLogic().getExternalAgentDeviceManager().addListener(this.agentSessionListener);

	// Starts the minute-aligned loop that reapplies rate limits.
	scheduleRateLimitUpdate();

	this.settingsListener = new DockControllerSettingsListener();
	logic.addServerListener(this.settingsListener);

	this.licenceChangeListener = new LicenceChangeListener();
	logic.addServerListener(this.licenceChangeListener);

	// Runs once at startup, so DCs with BAS enabled are disabled if the licence already lacks BAS.
	// The licence listener repeats the check on every later change.
	disableBasOnDcsWhenNotLicenced();
    }

    public void shutdown()
    {
	// Listeners are removed first, so no new session, config or licence events reach the managers
	// while they stop.
	logic.removeServerListener(settingsListener);
	logic.removeServerListener(licenceChangeListener);
	logic.deviceLogic().getExternalAgentDeviceManager().removeListener(agentSessionListener);
	autoUpgradeManager.shutdown();

	if (this.dockControllerManager != null)
	{
	    LOG.info("quit: terminating dock controller manager");
	    this.dockControllerManager.shutdown();
	    this.dockControllerManager = null;
	    LOG.info("quit: terminated dock controller manager");
	}
	if (this.rateLimitUpdateTask != null)
	{
	    // Passing false lets a run already in progress finish instead of interrupting it.
	    this.rateLimitUpdateTask.cancel(false);
	}
	if (this.basCache != null)
	{
	    LOG.info("quit: terminating rta cache");
	    this.basCache.shutdown();
	    this.basCache = null;
	    LOG.info("quit: terminated rta cache");
	}
    }

    /**
     * Builds a status update from a registered dock-controller agent. Hardware, firmware,
     * configuration and agent configuration must all be present; if any is missing, an error is
     * logged and the dock is left untouched. Capabilities are optional: when they are null,
     * setCapabilities is not called. The remote address is stored in the IPv4 or IPv6 field
     * according to its type.
     */
    private void updateAgentModeDockController(ExternalAgentSession session,
					       ExternalAgentAdto agent,
					       InetAddress addr,
					       String clientName)
    {
	assert agent.agentType == ExternalAgentType.dock_controller;

	PssHardwareAdto hardware = agent.hardware;
	if (hardware == null)
	{
	    LOG.error("DockController agent didn't report hardware");
	    return;
	}
	PssFirmwareAdto firmware = agent.firmware;
	if (firmware == null)
	{
	    LOG.error("DockController agent didn't report firmware");
	    return;
	}
	DockControllerConfiguration cfg = agent.dockControllerConfiguration;
	if (cfg == null)
	{
	    LOG.error("DockController agent didn't report configuration");
	    return;
	}
	AgentConfiguration agentCfg = cfg.getAgentConfiguration();
	if (agentCfg == null)
	{
	    LOG.error("DockController agent didn't report agent configuration");
	    return;
	}
	ExternalAgentCapability[] caps = agent.agentCapabilities;

	DockControllerStatusUpdate dc = new DockControllerStatusUpdate(hardware.did);
	dc.setConnected(true, true);

	dc.setDeviceInfo(cfg.getShortId(),
			 hardware.serial,
			 hardware.hardwareRevision,
			 firmware.upgradeExtraHwRevs,
			 DockControllerController.Mode.CONFIGURED);
	dc.setConfig(agent.agentId,
		     cfg.getStaticNetworkOptions(),
		     cfg.getAgentConfiguration());
	dc.setSoftware(firmware.svnUrlTail, firmware.imgUuid);
	dc.setMaxUploadSpeed_bps(hardware.maxUploadSpeed_bps);
	dc.macAddress = hardware.macAddress;
	if (caps != null)
	{
	    dc.setCapabilities(ArrayUtil.containsRef(caps, ExternalAgentCapability.configure_dc),
			       ArrayUtil.containsRef(caps, ExternalAgentCapability.restart),
			       ArrayUtil.containsRef(caps, ExternalAgentCapability.upload_logs),
			       ArrayUtil.containsRef(caps, ExternalAgentCapability.firmware_upgrade));
	}
	// A null address, or one of neither type, leaves both address fields unset.
	if (addr instanceof Inet4Address) {
	    dc.ipV4Address = addr;
	} else if (addr instanceof Inet6Address) {
	    dc.ipV6Address = addr;
	}
	dc.clientName = clientName;

	// The discovery path "agent" is the same string removeAgentModeDockController passes when the
	// session ends.
	DockControllerController dockController = dockControllerManager.createOrUpdateDockController(dc, "agent");
	session.setAgentLocation(dockController);
	DockControllerExternalAgentController agentController = dockController.getAgent();
	// On reconnect, the existing agent controller is kept and only its session is swapped, so a
	// dock never gets a second agent controller.
	if (agentController == null)
	{
	    agentController = new DockControllerExternalAgentController(logic, hardware.did, hardware.serial, session, agentExecutor);
	    dockController.setAgent(agentController);
	}
	else
	{
	    agentController.setAgentSession(session);
	}
	// These steps come after the session is attached, so the rate limit, RFID config and upgrade
	// check can reach the new agent. BAS status is updated last.
	dockController.applyRateLimit(true, System.currentTimeMillis());
	dockController.applyRfidConfig();
	dockController.evaluateAutoUpgradeStatus(null, true);

	dockControllerManager.updateDockControllerBasStatus(dockController);
    }

    /**
     * Only the hardware DID is needed here, so only hardware is checked for null.
     */
    private void removeAgentModeDockController(ExternalAgentAdto agent)
    {
	assert agent.agentType == ExternalAgentType.dock_controller;

	PssHardwareAdto hardware = agent.hardware;
	if (hardware == null)
	{
	    LOG.error("DockController agent didn't report hardware");
	    return;
	}
	/* The DockControllerController is only marked as disconnected
	 * here, not removed. */
	dockControllerManager.dockControllerDisconnected(hardware.did, "agent");
    }

    public void updateDockStatus(ExternalAgentDockAdto dockStatus)
    {
	dockControllerManager.updateDockStatus(dockStatus);
    }

    public DockControllerController findOrAddDockController(DockControllerStatusUpdate dockController, String discoveryPath) {
	return dockControllerManager.createOrUpdateDockController(dockController, discoveryPath);
    }

    public DockControllerController findDockController(String did) {
	return dockControllerManager.getDockController(did);
    }

    public List<DockControllerController> getAllDockControllers()
    {
	return dockControllerManager.getDockControllers();
    }

    public void dockControllerTimedOut(String did, String discoveryPath)
    {
	dockControllerManager.dockControllerDisconnected(did, discoveryPath);
    }

    /**
     * Marks BAS as disabled locally and stamps the request time. It then deletes both the
     * bootstrap keys and the named RTA keys, and finally tells the manager. The audit session may
     * be null, as it is on the licence path.
     */
    public void dockControllerDisableBas(DockControllerController dc, AuditSession auditSession) {
	DockControllerStatusUpdate update = new DockControllerStatusUpdate(dc.getDid());
	update.basEnabled = false;
	update.basDisableRequestTime = DateUtil.getNow();

	dc.update(update, true);

	removeBasKeys(dc.getDid(), auditSession, true);
	dockControllerManager.disableBas(dc, auditSession);
    }

    /**
     * The bootstrap request time is cleared with CLEAR_DATE only when the new state holds an API
     * key or is NotConfigured. Otherwise that field of the update is left unset.
     */
    public void updateBasState(DockControllerController dc, DockControllerBasState state, AuditSession auditSession) {
	DockControllerStatusUpdate update = new DockControllerStatusUpdate(dc.getDid());
	update.basState = state;
	if (state.hasApiKey() || state == DockControllerBasState.NotConfigured) {
	    update.basBootstrapRequestTime = DockControllerStatusUpdate.CLEAR_DATE;
	}

	dc.update(update, true);

	/* remove leftover bootstrap keys once a key is held but the agent is not yet active */
	if (state.hasApiKey() && state != DockControllerBasState.Active) {
	    // The lookup runs in a read-only context that is closed before the deletion, which goes
	    // through deviceLogic with the caller's audit session.
	    String bootstrapPrefix = logic.deviceLogic().getBootstrapPrefix(dc.getDid());

	    List<ApiKey> keys;
	    try (PssHibernateThreadContext ctxt = getReadOnlyContext())
	    {
		keys = ctxt.db.apiKeys.findByPrefix(bootstrapPrefix);
	    }
	    if (!keys.isEmpty())
	    {
		logic.deviceLogic().deleteApiKeys(keys, auditSession, "RTA api key removed");
	    }
	}
    }

    public void updateDockControllerSettings(DockControllerSettingsAdto settings)
    {
	// The init-setting fields are filled in first, so the manager forwards them together with the
	// caller's settings.
	populateDockControllerSettings(settings);
	dockControllerManager.updateDockControllerSettings(settings);
    }

    /**
     * Overwrites these three fields from the init settings, whatever the caller put in them.
     */
    public void populateDockControllerSettings(DockControllerSettingsAdto settings) {
	settings.basDownloadChunkDelayMs = logic.getInitSettings().getBasDownloadChunkDelayMs();
	settings.basMaxDownloadChunkSize = logic.getInitSettings().getBasMaxDownloadChunkSize();
	settings.acsConnectorPolicy = logic.getInitSettings().getAcsConnectorPolicy();
    }

    /**
     * Clears the cached connection info on every dock the manager currently holds.
     */
    public void connectionInfoReload(){
	List<DockControllerController> docks = dockControllerManager.getDockControllers();
	for (DockControllerController dock : docks){
	    dock.clearConnectionInfo();
	}
    }

    /**
     * Declared by the configuration methods below for the case where the caller may not create an
     * API key.
     */
    public static class DockControllerApiKeyCreationPermissionDeniedException extends Exception {
        private static final long serialVersionUID = 1L;
        public  DockControllerApiKeyCreationPermissionDeniedException() {
            super("Insufficient permissions to create an API key");
        }
    }

    /**
     * Prepares a configuration in place before it is sent. A key is generated only when both key
     * and secret are empty; if just one of them is set, the credentials are left alone. After that
     * it applies RTA bootstrap, then SSH, then device forwarding, then the VMA CA. Each step
     * creates the security object if it is still null. The CA check can throw after the new key
     * has already been saved.
     */
    public void createApiKeyAndApplyInitSettingsForConfiguration(String did, DockControllerConfiguration configuration, AuditSession auditSession)
	throws DockControllerApiKeyCreationPermissionDeniedException, VmaCertificateNotFoundException
    {
	AgentConfiguration agentConfiguration = configuration.getAgentConfiguration();

	if (StringUtil.isEmpty(agentConfiguration.getApiKey())
	    && StringUtil.isEmpty(agentConfiguration.getApiSecret()))
	{
	    // Auto-generate a new API key, if the config did not provide one.
	    // TODO: only autogenerate if have permission
	    ApiKey key = new ApiKey(getApiKeyNameForDc(did), ApiKeyRole.CAMERA_AGENT, null, null, null, false);

	    // The key and secret are copied into the configuration before saving, so the dock receives
	    // exactly the credentials that are stored.
	    agentConfiguration.setApiKey(key.getKey());
	    agentConfiguration.setApiSecret(key.getSecret());

	    try (PssHibernateThreadContext ctxt = getContext())
	    {
		ctxt.db.apiKeys.save(key);
		ctxt.commit();
	    }

	    // Audited only after the commit, so the log entry refers to a stored key.
	    logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession),
					AuditTemplateType.API_KEY_ADD_DOCK_CONTROLLER_AUTO_CREATED,
					key.generateKeyAuditMessage());
	}

	if (configuration.basBootstrapConfiguration != null) {
	    createBasBootstrapForConfiguration(did, configuration.basBootstrapConfiguration, auditSession);
	}

	if (logic.getInitSettings().dockControllerEnableSSH()) {
	    if (configuration.security == null) {
		configuration.security = new SecurityOptionsAdto();
	    }
	    configuration.security.enableSSH = true;
	}

	if (!logic.getInitSettings().dockControllerAllowDeviceForwarding()) {
	    if (configuration.security == null) {
		configuration.security = new SecurityOptionsAdto();
	    }
	    configuration.security.allowDeviceForwarding = false;
	}

	// Only when certificates can be signed right now; otherwise pemEncodedVmaCa stays unset and
	// nothing is thrown.
	if (logic.certificateLogic().vmaCertLogic().canSignCertificatesRightNow(false)) {
		if (configuration.security == null) {
			configuration.security = new SecurityOptionsAdto();
		}
		configuration.security.pemEncodedVmaCa = logic.certificateLogic().vmaCertLogic().getVmaRootPem();
		if (configuration.security.pemEncodedVmaCa == null) {
			throw new VmaCertificateNotFoundException("Unable to configure docks at this time, VMA CA certificate not found");
		}
	}
    }

    /**
     * Removes the bootstrap keys and any key named "dcagent-rta-<did>" first, so the new permanent
     * RTA key replaces earlier ones. The key, secret and version limits are written into the
     * caller's configuration.
     */
    public void createBasApiKeyForConfiguration(String did, DockControllerBasConfiguration configuration, AuditSession auditSession) {
	removeBasKeys(did, auditSession, true);
	ApiKey key = new ApiKey(getBasApiKeyNameForDc(did), ApiKeyRole.BAS_AGENT, null, null, null, false);

	configuration.setApiKey(key.getKey());
	configuration.setApiSecret(key.getSecret());
	configuration.setRtaVersion(logic.getInitSettings().getVideoManagerVersion());
	configuration.setMinSupportedDCVersion(logic.getInitSettings().getMinDCVersionSupportedByRta());

	try (PssHibernateThreadContext ctxt = getContext())
	{
	    ctxt.db.apiKeys.save(key);
	    ctxt.commit();
	}
	logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession), AuditTemplateType.API_KEY_ADD_RTA_CREATED, key.generateKeyAuditMessage());
    }

    /**
     * Issues a bootstrap key whose expiry comes from the init settings, instead of a permanent
     * key. If the dock is known here, it is marked BAS-enabled, key-not-installed, state Unknown,
     * with a fresh request time. The configuration always receives the key, but gets an expiry
     * only when the key has one.
     */
    public void createBasBootstrapForConfiguration(String did, DockControllerBasConfiguration configuration, AuditSession auditSession) {
	int basBootstrapExpiryTimeSecs = logic.getInitSettings().getBasBootstrapKeyExpiryTimeSecs();
	removeBasKeys(did, auditSession, true);
	ApiKey key = logic.deviceLogic().createBootstrapApiKey(did, null, auditSession, ApiKeyRole.BAS_AGENT_BOOTSTRAP,
	                 basBootstrapExpiryTimeSecs, null, null, true, "DockController RTA");

	DockControllerController dc = dockControllerManager.getDockController(did);
	if (dc != null) {
	    DockControllerStatusUpdate update = new DockControllerStatusUpdate(did);
	    update.setBasEnabled(true);
	    update.setBasKeyInstalled(false);
	    update.setBasBootstrapRequestTime(DateUtil.getNow());
	    update.setBasState(DockControllerBasState.Unknown);
	    dc.update(update, true);

	    // Enabling BAS may be the first reason to build the cache. The call returns at once if BAS
	    // is unlicensed, the cache already exists, or there are no RTA devices.
	    maybeInitBasCache();
	}
	configuration.setApiKey(key.getKey());
	configuration.setApiSecret(key.getSecret());
	if (key.getExpiryTimeStamp() != null) {
	    configuration.setExpires(key.getExpiryTimeStamp().toInstant());
	}
	configuration.setRtaVersion(logic.getInitSettings().getVideoManagerVersion());
	configuration.setMinSupportedDCVersion(logic.getInitSettings().getMinDCVersionSupportedByRta());
    }

    /**
     * Collects keys in a read-only context and deletes them after it closes. With removeBoostrap
     * false, only the key named "dcagent-rta-<did>" is removed. Every caller in this class passes
     * true.
     */
    void removeBasKeys(String did, AuditSession auditSession, boolean removeBoostrap) {
	List<ApiKey> keysToDelete = new ArrayList<>();
	try (PssHibernateThreadContext ctxt = getReadOnlyContext())
	{
	    if (removeBoostrap) {
		keysToDelete.addAll(ctxt.db.apiKeys.findByPrefix(logic.deviceLogic().getBootstrapPrefix(did)));
	    }
	    keysToDelete.addAll(ctxt.db.apiKeys.findByName(getBasApiKeyNameForDc(did)));
	}
	if (!keysToDelete.isEmpty())
	{
	    logic.deviceLogic().deleteApiKeys(keysToDelete, auditSession, "Removed RTA api key");
	}
    }

    private String getApiKeyNameForDc(String serialOrDid)
    {
	// Auto-created agent keys use the DID, but delete also looks up the serial form of this name.
	return "dcagent-" + serialOrDid;
    }

    private String getBasApiKeyNameForDc(String serialOrDid)
    {
	return "dcagent-rta-" + serialOrDid;
    }

    public void configureDockController(String did, DockControllerConfiguration configuration, AuditSession auditSession)
	throws DockControllerApiKeyCreationPermissionDeniedException, IOException, VmaCertificateNotFoundException {
	createApiKeyAndApplyInitSettingsForConfiguration(did, configuration, auditSession);
	dockControllerManager.sendConfiguration(did, configuration, auditSession);
    }

    private void basBootstrapConfigureDockController(String did, DockControllerBasConfiguration configuration, AuditSession auditSession) {
	createBasBootstrapForConfiguration(did, configuration, auditSession);
	dockControllerManager.sendBasBoostrapConfiguration(did, configuration, auditSession);
    }

    /**
     * A null controller is ignored. The agent keys are removed under both the serial and the DID
     * name, BAS is disabled if it is on (which removes the RTA keys), and the deletion is audited.
     * Only then is the controller deleted, so its DID and serial are still readable for each
     * earlier step.
     */
    public void delete(DockControllerController controller, AuditSession auditSession)
    {
	if (controller == null)
	{
	    return;
	}

	LOG.info("Deleting DockController %s %s",
		 controller.getDid(),
		 controller.getSerial());

	List<ApiKey> keys = new ArrayList<>();
	try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
	    // Searches both names because getApiKeyNameForDc accepts either a serial or a DID.
	    for (String keyName : new String[] { getApiKeyNameForDc(controller.getSerial()), getApiKeyNameForDc(controller.getDid()) })
	    {
		keys.addAll(ctxt.db.apiKeys.findByName(keyName));
	    }
	}

	if (!keys.isEmpty()) {
	    logic.deviceLogic().deleteApiKeys(keys, auditSession, String.format("Deleted API key for deleted DockController %s", controller.getDid()));
	}

	if (controller.getBasEnabled()) {
	    dockControllerDisableBas(controller, auditSession);
	}

	logic.log(AuditLog.dockControllerEvent(AuditEntry.EventType.DOCKCONTROLLER_DELETE,
					       auditSession,
					       "deleted",
					       controller.getSerial()));
	controller.delete();
    }

    public void restartDockController(String did, AuditSession auditSession)
    {
	dockControllerManager.restartDockController(did, auditSession);
    }

    /**
     * Returns a stream at once. The initiator asks the dock to upload its logs to the stream's
     * URL. A non-empty error from the upload callback, or an IOException while sending the
     * request, closes the stream with that message, so the reader stops waiting.
     */
    public InputStream getDockControllerLogs(String did)
    {
	ExternalAgentDownloadStreamManager streamManager = logic.deviceLogic().getAgentDownloadStreamManager();
	ExternalAgentDownloadInputStream.DownloadInitiator downloadInitiator = (stream) -> {
	    try {
		// Close the stream if the upload later reports an error
		dockControllerManager.uploadDockControllerLogs(did, stream.getUrl(), (dcDid, error) -> {
			if (!StringUtil.isEmpty(error)) {
			    stream.close(error);
			}
		    });

	    } catch (IOException e) {
		stream.close(e.getMessage());
	    }
	};
	return new ExternalAgentDownloadInputStream(streamManager, downloadInitiator, 0, -1);
    }

    public void requestUpgrade(String did, DeviceImageFile image, AuditSession auditSession) throws DockControllerUpgradeError.DockControllerUpgradeException
    {
	dockControllerManager.requestUpgrade(did, logic, image, auditSession);
    }

    public DeviceImageFile.DeviceImageFileSlice getUpgradeImage(String imageId)
    {
	return dockControllerManager.getUpgradeImage(imageId);
    }

    /**
     * In production mode, entries starting with the comms prefix are logged and skipped. Every
     * other entry is found or added as a device controller. The resulting list replaces the dock's
     * device list, so skipped entries are absent from it.
     */
    public void updateDeviceList(String did, Collection<String> devices)
    {
	List<DeviceController> controllers = new ArrayList<>();
	for (String device : devices)
	{
	    if (device.startsWith("00:c0:d4:d") && logic.productionMode())
	    {
		LOG.info("Ignoring device with comms DID: %s", device);
	    }
	    else
	    {
		controllers.add(logic.deviceLogic().findOrAddDeviceController(device));
	    }
	}
	dockControllerManager.updateDeviceList(did, controllers);
    }

    public void bandwidthRuleUpdated(VdsSiteBandwidthRule rule, AuditSession auditSession)
    {
	dockControllerManager.bandwidthRuleUpdated(rule, auditSession);
    }

    void scheduleRateLimitUpdate()
    {
	final long now = System.currentTimeMillis();
	// Rounds up to the next minute boundary. For example, now = 125,000 gives (125,000 + 59,999) /
	// 60,000 = 3, so the next run is at 180,000 and the delay is 55,000 + 15 = 55,015 ms. Exactly
	// 120,000 rounds to itself, giving a delay of 15 ms.
	final long nextUpdateTime = ((now + MILLIS_PER_MINUTE - 1) / MILLIS_PER_MINUTE) * MILLIS_PER_MINUTE;
	this.rateLimitUpdateTask = logic.scheduleLongTask(
	    () -> {
		this.dockControllerManager.reapplyRateLimitsIfChanged();
		// Each run schedules its successor, so only one run is pending at a time, and
		// rateLimitUpdateTask is overwritten with that run.
		scheduleRateLimitUpdate();
	    },
	    (nextUpdateTime - now) + 15, TimeUnit.MILLISECONDS);
    }

    /**
     * All DCs still recorded as connected are marked disconnected in one transaction. A missing or
     * older last-seen time is moved forward to lastShutdownTime, and a later one is kept. A null
     * shutdown time leaves every last-seen time as it was.
     */
    private void cleanupConnectedDockControllerStates(Date lastShutdownTime) {
	try (PssHibernateThreadContext ctxt = getContext())
	{
	    List<DockController> dockControllers = ctxt.db.dockControllers.getAllDockControllersRecordedAsConnected();
	    for (DockController d : dockControllers)
	    {
		// Try to set last seen time to time of last shutdown
		if (lastShutdownTime != null &&
		    (d.getLastSeenTime() == null ||
		     DateUtil.isAfter(lastShutdownTime, d.getLastSeenTime())))
		{
		    d.setLastSeenTime(lastShutdownTime);
		}
		d.setConnected(false);
	    }
	    ctxt.commit();
	}
    }

    public void handleSiteDockControllerStateMetadata(List<DockControllerStateMetadata> dcs, VdsClientSession session,
						      MetadataImportCache importCache)
    {
	dockControllerManager.handleSiteDockControllerStateMetadata(dcs, session, importCache);
    }

    /**
     * The result is memoized in the import cache, so repeated metadata in one import maps to the
     * same entity. Null metadata yields null.
     */
    public DockController importDockControllerMetadata(DockControllerMetadata dcMetadata, MetadataImportCache importCache)
    {
	if (dcMetadata == null)
	{
	    return null;
	}

	DockController dc = importCache.dockControllerMap.get(dcMetadata);
	if (dc == null)
	{
	    DockControllerController dcc = dockControllerManager.createOrFindRemoteDockController(dcMetadata);
	    dc = dcc.getDockController();
	    importCache.dockControllerMap.put(dcMetadata, dc);
	}
	return dc;
    }

    public void expireReplicatedEstateInfoForOfflineSites()
    {
	this.dockControllerManager.expireReplicatedEstateInfoForOfflineSites();
    }

    public void queueAutoUpgrade(DockControllerController dc) {
	autoUpgradeManager.queueTargetUpgrade(dc.getDid(), dc);
    }

    public void kickAutoUpgrader()
    {
	autoUpgradeManager.tryStartNextAutoUpgrade();
    }

    public void dockControllerUpgraded(DockControllerController dcc)
    {
	autoUpgradeManager.upgradeComplete(dcc.getDid());
    }

    /**
     * An empty revision returns null without touching the cache. On a miss, images are scanned for
     * each type in DOCK_PLATFORM_TYPES order. The first image found is kept unless a later default
     * image appears, so the first default image wins, or the first image if none is default. The
     * lock is held across the query, so concurrent callers wait instead of querying twice.
     */
    public DeviceImage getDockControllerImageForRevision(String hardwareRevision, List<String> upgradeExtraHwRevs)
    {
	if (StringUtil.isEmpty(hardwareRevision)) {
	    return null;
	}
	synchronized(imageCache) {
	    DcImageCacheKey cacheKey = new DcImageCacheKey(hardwareRevision, upgradeExtraHwRevs);
	    DeviceImage cachedImage = this.imageCache.get(cacheKey);
	    if (cachedImage == null) {
		DeviceImage image = null;
		try (final PssHibernateThreadContext ctxt = getReadOnlyContext()) {
		    final DeviceImageHwRequirements hwRequirements = new DeviceImageHwRequirements(hardwareRevision, upgradeExtraHwRevs);
		    for (DeviceImage.DeviceImageType type : DeviceImage.DOCK_PLATFORM_TYPES) {
			List<DeviceImage> images = ctxt.db.deviceImages.getImages(false, type, hwRequirements);
			for (DeviceImage candidateImage : images) {
			    // prefer a default image over a non-default one
			    if (image == null || (!image.getIsDefault() && candidateImage.getIsDefault())) {
				image = candidateImage;
			    }
			}
		    }
		    // When nothing matches, null is stored. get cannot tell that apart from a missing
		    // entry, so the next call for that key queries again.
		    this.imageCache.put(cacheKey, image);
		}
		cachedImage = image;
	    }
	    return cachedImage;
	}
    }

    /**
     * Re-runs the BAS licence check whenever the licensed features change.
     */
    private class LicenceChangeListener implements PssServerListener.DynamicLicenceStateListener {
        @Override
        public void licensedFeaturesChanged() {
            disableBasOnDcsWhenNotLicenced();
        }
    }

    /**
     * Acts only on the DB core and only when BAS is unlicensed. Each DC with BAS enabled is
     * disabled with a null audit session, inside the map step; toList forces that step to run for
     * every match. The DIDs of the disabled DCs are then listed in one warning.
     */
    final void disableBasOnDcsWhenNotLicenced() {
        if (logic.gridLogic().isDbCore() && !PssOptionalFeature.hasBas()) {
	    // ensure all the DCs have their BAS agent disabled
	    List<String> disabledOnDcs = dockControllerManager.getDockControllers().stream()
		.filter(DockControllerController::getBasEnabled)
		.map(dc -> {
			dockControllerDisableBas(dc, null);
			return dc.getDid();
		    })
		.toList();
	    if (!disabledOnDcs.isEmpty() && LOG.doWarning()) {
	        LOG.warn("RTA feature no longer licenced; automatically DISABLED on DCs: " +
                         disabledOnDcs.stream().collect(Collectors.joining(",")));
	    }
        }
    }

    public long getRtaDeviceCount()
    {
	return this.dockControllerManager.getRtaDeviceCount();
    }

    /**
     * Forwards only sessions whose registered agent is a dock controller. Sessions with no
     * registered agent, or with another agent type, are ignored.
     */
    private class SessionListener implements ExternalAgentDeviceManager.AgentSessionListener {

	@Override
	public void agentSessionAdded(ExternalAgentSession session)
	{
	    ExternalAgentAdto agent = session.getRegisteredAgent();
	    if (agent != null && agent.agentType == ExternalAgentType.dock_controller)
	    {
		updateAgentModeDockController(session,
					      agent,
					      session.getRegistrationRemoteIpAddr(),
					      session.getRegistrationRemoteClientName());
	    }
	}

	@Override
	public void agentSessionRemoved(ExternalAgentSession session)
	{
	    ExternalAgentAdto agent = session.getRegisteredAgent();
	    if (agent != null && agent.agentType == ExternalAgentType.dock_controller)
	    {
		removeAgentModeDockController(agent);
	    }
	}
    }

    /**
     * On an image change, the cache is cleared before the auto-upgrade reevaluation, so any image
     * lookup after that point queries the database again. A change to the image settings moves the
     * upgrade window first. An RFID change pushes the current RFID config to every dock.
     */
    private class DockControllerSettingsListener implements PssServerListener.ConfigChangeListener
    {
	@Override
	public void configurationChanged(ConfigChangeInfo changes)
	{
	    if (changes.deviceImagesUpdated)
	    {
		imageCache.clear();
	    }
	    if (changes.deviceImageSettingsUpdated)
	    {
		autoUpgradeManager.updateActiveWindow(logic.getSettings().getDcAutoUpgradeWindowStartTime(),
						      logic.getSettings().getDcAutoUpgradeWindowEndTime());
	    }
	    if (changes.deviceImageSettingsUpdated || changes.deviceImagesUpdated)
	    {
		dockControllerManager.reevaluateAutoUpgrade();
	    }
	    if (changes.rfidSettingsUpdated)
	    {
		dockControllerManager.updateRfidSettings(logic.rfidLogic().getRfidConfig());
	    }
	}
    }

    /**
     * Synchronized, so concurrent callers cannot build two caches. It returns without building
     * when BAS is unlicensed, a cache exists, or there are zero RTA devices; a later call checks
     * again. basCache is assigned before initialise runs, so even if initialise throws, later
     * calls return early. Any Throwable is logged and swallowed.
     */
    public synchronized void maybeInitBasCache()
    {
	try
	{
	    if (!PssOptionalFeature.hasBas()) {
		return;
	    } else if (basCache != null) {
	    	return; // already initialised
	    }
	    long count = getRtaDeviceCount();

	    if (count == 0L) {
	    	return;
	    }

    	    LOG.info("Initialising RTA Cache. DC : %s", count);

	    basCache = new BasCache(logic, listeners);
	    basCache.initialise();
	}
	catch (Throwable e)
	{
	    LOG.error(e, "Problem with RTA Cache initialisation.");
	}
    }

    /**
     * Null until maybeInitBasCache has built the cache, and null again after shutdown.
     */
    public BasCache getBasCache()
    {
	return basCache;
    }

    public TextListValuesCache getTextListCache()
    {
	return textListCache;
    }

    public void unitTest_resetAutoUpgrades()
    {
	autoUpgradeManager.unitTest_resetAutoUpgrades();
    }

    /**
     * Enabling sends a fresh bootstrap configuration, which creates a new bootstrap key. Disabling
     * goes through the full disable path, which also removes the keys.
     */
    public void updateBasEnable(DockControllerController dc, AuditSession auditSession, boolean enabled) {
	if (enabled) {
	    basBootstrapConfigureDockController(dc.getDid(), new DockControllerBasConfiguration(), auditSession);
	} else {
	    dockControllerDisableBas(dc, auditSession);
	}
    }

    /**
     * Returns an empty set when there is no offload-defaults field. Otherwise it returns the
     * cached text-list values for that field.
     */
    public Set<String> getOffloadDefaultsForActiveCustomField()
    {
	CustomField customField = logic.customFieldsLogic().getOffloadDefaultsField();
	if (customField == null) {
	    return Collections.emptySet();
	}
 	return textListCache.getCacheForCustomField(customField);
    }
}
