/*
 * Tracks external agents, their sessions and one device controller per device id, and routes each
 * device status report from an agent session either to an attachment record on that session or to
 * the device's controller. Registrations and sessions live in maps guarded by sessionMutex, which
 * getSessionMutex exposes. The constructor builds the upgrade, push-upload and status-logging
 * helpers and hooks a config-change monitor; logicInitComplete adds a VDS monitor; shutdown
 * removes both and shuts the controllers down. Config and VDS events are passed to every
 * controller on the executor, and device and session changes go out to listeners kept in one
 * EventListenerList.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.logic.vds.VdsClient;
import com.albenex.pss.manager.model.AuditLocation;
import com.albenex.pss.manager.model.DeviceStatus;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.rfid.device.TouchAssignInitiator;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceLocationAdto;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceStatus;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentDeviceStatusChangeReason;
import com.albenex.pss.manager.webserver.api.external_agent.dto.ExternalAgentType;
import com.albenex.pss.manager.webserver.api.external_agent.dto.PssDeviceMode;
import com.albenex.pss.manager.webserver.auth.ClientSecurityInfo;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.TracingExecutor;
import com.albenex.pss.util.TracingExecutorWithContext;

import java.util.Collection;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.event.EventListenerList;

import org.apache.commons.lang3.mutable.MutableBoolean;

/**
 * Manages external agent and device controller interactions.
 */
public class ExternalAgentDeviceManager implements ExternalAgentDeviceController.Listener {
    private static final Log LOG = Log.makeLog();
    
    private final Logic logic;
    private final TracingExecutorWithContext executor;
    private final EventListenerList listenerList = new EventListenerList();
    /**
     * Latest registration per agent id, written by register under sessionMutex; getAgentSession
     * reads it to seed a newly created session.
     */
    private final Map<String, ExternalAgentAdto> registrations = new HashMap<>();

    private final Map<String, ExternalAgentSession> sessions = new HashMap<>();   // guarded by sessionMutex
    private final Object sessionMutex = new Object();
    /**
     * Device controllers by device id. Entries are added only by a full, non-incremental status in
     * updateAgentDeviceStatus, and removed only when a controller reports itself defunct.
     */
    private final Map<String, ExternalAgentDeviceController> devices = new HashMap<>();
    
    private final ExternalAgentDeviceUpgradeManager upgradeManager;
    private final ExternalAgentDeviceAutoUpgradeManager autoUpgradeManager;
    private final ExternalAgentStatusLogger statusLogger;
    private final ExternalAgentConfigChangeMonitor configChangeListener;
    private final ExternalAgentFilePushUploadManager pushUploadManager;
    
    /**
     * Set only by logicInitComplete when a VDS client exists, so shutdown must allow for it being
     * null.
     */
    private ExternalAgentVdsMonitor vdsListener;
    
    /**
     * Copied once from the init settings at construction, so later settings changes do not reach
     * it.
     */
    int configCommandAckDelayMs;
    
    /**
     * Besides building the helpers, registers configChangeListener with logic; shutdown removes
     * that listener, so the two calls are meant to be paired.
     */
    public ExternalAgentDeviceManager(Logic logic, TracingExecutorWithContext executor) {
        this.logic = logic;
        this.executor = executor;
        upgradeManager = new ExternalAgentDeviceUpgradeManager(logic.getInitSettings(), executor, this);
        autoUpgradeManager = new ExternalAgentDeviceAutoUpgradeManager(logic, executor, this);
        pushUploadManager = new ExternalAgentFilePushUploadManager(logic, executor);
        statusLogger = new ExternalAgentStatusLogger(logic.getInitSettings(), executor);
        configCommandAckDelayMs = logic.getInitSettings().getConfigCommandAckDelayMs();
        configChangeListener = new ExternalAgentConfigChangeMonitor(logic, this::systemConfigChanged);
        logic.addServerListener(configChangeListener);

    }
    
    /**
     * Must run after logic has its VDS client. Without a client no monitor is attached, and
     * vdsCvmConnected is never triggered.
     */
    public void logicInitComplete(Logic logic) {
        VdsClient vdsClient = logic.getVdsClient();
        if (vdsClient != null) {
            vdsListener = new ExternalAgentVdsMonitor(
                    this::vdsCvmConnected);
            vdsClient.getVdsStatusMonitor().addListener(vdsListener);
        }        
    }
    
    /**
     * Listeners are detached before controllers are shut down. The catch wraps the whole loop, so
     * an exception stops the loop at that controller and is logged, not rethrown.
     */
    public void shutdown() {
        logic.removeServerListener(configChangeListener);
        if (vdsListener != null) {
            VdsClient vdsClient = logic.getVdsClient();
            if (vdsClient != null) {
                vdsClient.getVdsStatusMonitor().removeListener(vdsListener);
            }
        }
        try {
            for (ExternalAgentDeviceController controller : devices.values()) {
                controller.shutdown();
            }
        } catch (Throwable t) {
            LOG.error(t, "Error shutting down agent controllers");
        }
        LOG.info("shut down agent executor complete");
    }
    
    /**
     * Both listener kinds share one EventListenerList keyed by class, so adding or removing one
     * kind never touches the other.
     */
    public void addListener(ExternalAgentDeviceManagerListener listener) {
        listenerList.add(ExternalAgentDeviceManagerListener.class, listener);
    }
    
    public void removeListener(ExternalAgentDeviceManagerListener listener) {
        listenerList.remove(ExternalAgentDeviceManagerListener.class, listener);
    }

    public void addListener(AgentSessionListener listener) {
        listenerList.add(AgentSessionListener.class, listener);
    }
    public void removeListener(AgentSessionListener listener) {
        listenerList.remove(AgentSessionListener.class, listener);
    }

    //////////////////////////////////////////////////////////////////////
    // ExternalAgentStatusLogger
    //////////////////////////////////////////////////////////////////////
    public ExternalAgentStatusLogger getStatusLogger() {
        return statusLogger;
    }

    //////////////////////////////////////////////////////////////////////
    // ExternalAgentConfigChangeMonitor notification
    //////////////////////////////////////////////////////////////////////
    private void systemConfigChanged(ExternalAgentSystemConfigChange changed) {
        // Called by the config monitor. The controller loop is posted to the executor rather than
        // run on the notifying thread.
        execute("sys-config-changed", () -> {
            for (ExternalAgentDeviceController controller : devices.values()) {
                controller.systemConfigChanged(changed);
            }
        });
    }

    //////////////////////////////////////////////////////////////////////
    // ExternalAgentVdsMonitorNotification
    //////////////////////////////////////////////////////////////////////
    private void vdsCvmConnected() {
        // Same hand-off as systemConfigChanged: each controller is told on the executor that the
        // VDS connection state changed.
        execute("vds-cvm-connection-changed", () -> {
            for (ExternalAgentDeviceController controller : devices.values()) {
                controller.vdsCvmConnected();
            }
        });
    }

    public TracingExecutor getExecutor() {
        return executor;
    }
    /**
     * The reason string labels the task for the tracing executor. It has no effect on what runs.
     */
    public void execute(String reason, Runnable runnable) {
        executor.execute(reason, runnable);
    }

    //////////////////////////////////////////////////////////////////////
    // external-agent map
    //////////////////////////////////////////////////////////////////////
    public ExternalAgentSession getAgentSession(String agentId) {
        // Get-or-create under sessionMutex. The new session takes its feed grace period and first
        // registration from registrations, so register is expected to have stored an entry for
        // this id first.
        assert agentId != null && !agentId.isEmpty();
        synchronized(sessionMutex) {
            ExternalAgentSession session = sessions.get(agentId);
            if (session == null) {
                ExternalAgentAdto registration = registrations.get(agentId);
                int feedGracePeriod = evaluateFeedGracePeriod(registration.agentType);
                session = new ExternalAgentSession(this, feedGracePeriod, agentId);
                session.register(registration);
                sessions.put(agentId, session);
            }
            return session;
        }
    }
    
    /**
     * Only dock controllers get a nonzero period. For example, dock_controller returns
     * getDockFeedGracePeriod(), while any other type, a null type or any run under JUnit returns
     * 0.
     */
    private int evaluateFeedGracePeriod(ExternalAgentType agentType) {
        if (OsUtil.RUNNING_IN_JUNIT) {
            return 0;
        } else if (agentType == null) {
            return 0;
        } else 
            switch (agentType) {
                case dock_controller: return logic.getInitSettings().getDockFeedGracePeriod();
                default: return 0;
        }
    }

    /**
     * A null agent or null agentId is ignored. A later registration for the same id replaces the
     * stored one and is also pushed into the live session if one exists.
     */
    public void register(ExternalAgentAdto agent) {
        if (agent != null && agent.agentId != null) {
            synchronized(sessionMutex) {
                registrations.put(agent.agentId, agent);
                ExternalAgentSession session = sessions.get(agent.agentId);
                if (session != null) {
                    session.register(agent);
                }
            }
        }
    }

    /**
     * The added event fires on every call, including when getAgentSession returned a session that
     * already existed.
     */
    public void subscribed(String agentId) {
        // get or create an agent session
        ExternalAgentSession session = getAgentSession(agentId);

        fireAgentSessionAdded(session);
    }

    //////////////////////////////////////////////////////////////////////
    // update device status
    //////////////////////////////////////////////////////////////////////
    public void updateDeviceStatus(ExternalAgentSession agentSession, ExternalAgentDeviceAdto agentDevice,
            boolean incremental, long now, ClientSecurityInfo clientSecurityInfo) {
        // Decides whether the report describes a device attached to this session or the session
        // acting as the device's own agent. If this session already drives the controller, it is
        // always a direct status. Otherwise a discovery block decides by its mode. Without one,
        // the device keeps its existing classification. For example, with no controller, no
        // discovery and an existing attachment, it is treated as an attachment update.
        ExternalAgentAttachment attachment = agentSession.getAttachment(agentDevice.did);
        ExternalAgentDeviceController device = devices.get(agentDevice.did);
        // Always false here. Only updateAgentDeviceStatus sets its own copy when it creates a
        // controller.
        boolean newDevice = false;
        
        boolean isAttachmentMessage;
        if (device != null && device.getAgentSession() == agentSession)  {
            // the device controller is driven by this session,
            // so treat the message as a direct agent status
            isAttachmentMessage = false;
        } else {
            // does this message report a discovered device?
            if (agentDevice.discovery != null) {
                // Mode agent means the session reports the device as its agent. Any other mode
                // counts as an attachment report.
                isAttachmentMessage = agentDevice.discovery.mode != PssDeviceMode.agent;
            } else {
                // no, so default behavior to repeating what was already there
                isAttachmentMessage = attachment != null;
            }
        }
        
        if (isAttachmentMessage) {
            // update attachment status
            updateAttachedDeviceStatus(agentSession, agentDevice, attachment, now);
        } else {
            // ensure device removed from any attachment map
            if (attachment != null) {
                // A device that is now reported directly must not also stay listed as an
                // attachment of this session.
                agentSession.removeAttachment(agentDevice.did);
            }
            updateAgentDeviceStatus(agentSession, agentDevice, 
                    incremental, device, newDevice, clientSecurityInfo);
        }
    }

    private void updateAttachedDeviceStatus(ExternalAgentSession agentSession, ExternalAgentDeviceAdto agentDevice, 
            ExternalAgentAttachment attachment, long now) {
        // A disconnect removes the attachment. The controller is told only if its current location
        // is the same specific location as the attachment, so a detach from any other location
        // leaves the controller alone.
        if (agentDevice.status == ExternalAgentDeviceStatus.DISCONNECTED) {
            // handle a detach of the device
            if (attachment != null) {
                LOG.info("DEV %s: detached from %s", agentDevice.did,
                        attachment.location);
                agentSession.removeAttachment(agentDevice.did);
                ExternalAgentDeviceController device = devices.get(agentDevice.did);
                if (device != null && ExternalAgentDeviceLocationAdto.areSameSpecificLocation(
                        attachment.location,
                        device.getLocation())) {
                    notifyDeviceDetached(device, agentDevice.statusChangeReason);
                }
            }
        } else {
            // handle an attach of the device
            if (attachment == null) {
                // An attachment can exist without a location until a report carries one. A later
                // report with a null location keeps the previous location.
                attachment = new ExternalAgentAttachment();
                agentSession.addAttachment(agentDevice.did, attachment);
            }
            if (agentDevice.location != null) {
                attachment.location = agentDevice.location;
                LOG.info("DEV %s: attached to %s", agentDevice.did,
                        attachment.location);
            }
        }

    }

    /**
     * There are three cases. A disconnect releases the session. An incremental update applies only
     * from the controller's current session and never creates a controller. A full status may
     * create the controller, and maybeSetAgentSession then decides whether this session may drive
     * it.
     */
    private void updateAgentDeviceStatus(ExternalAgentSession agentSession, ExternalAgentDeviceAdto agentDevice, 
            boolean incremental, ExternalAgentDeviceController device, boolean newDevice,
            ClientSecurityInfo clientSecurityInfo) {
        if (agentDevice.status == ExternalAgentDeviceStatus.DISCONNECTED) {
            if (device != null) {
                // Read before removeAgentSession, because removing the session would change the
                // answer.
                boolean updateDevice = device.isCurrentAgentSession(agentSession);
                device.removeAgentSession(agentSession);
                if (updateDevice) {
                    // send update so device-controller can forget the agent session
                    device.updateStatusFromAgent(agentDevice, clientSecurityInfo, true);
                } else {
                    LOG.info("DEV %s: ignoring disconnect from ignored session %s", agentDevice.did,
                            agentSession.getAgentId());
                }
            }
        } else if (incremental) {
            if (device != null && device.isCurrentAgentSession(agentSession)) {
                device.updateStatusFromAgent(agentDevice, clientSecurityInfo, true);
            } else {
                LOG.info("DEV %s: ignoring inc status from ignored session %s", agentDevice.did,
                        agentSession.getAgentId());
            }
        } else {
            if (device == null) {
                // The controller is stored in devices even if maybeSetAgentSession then rejects
                // this session. In that case no added event fires.
                device = new ExternalAgentDeviceController(agentDevice, logic, executor, this);
                devices.put(agentDevice.did, device);
                newDevice = true;
            }
            // now make sure the device controller is using the correct agent session
            if (device.maybeSetAgentSession(agentSession, agentDevice)) {
                // The last argument is false here, while the incremental and disconnect paths pass
                // true.
                device.updateStatusFromAgent(agentDevice, clientSecurityInfo, false);
                if (newDevice) {
                    // Listeners hear of a new controller only after its first status has been
                    // applied.
                    fireDeviceAdded(device);
                }
            } else {
                LOG.info("DEV %s: ignoring status from wrong session %s", agentDevice.did,
                        agentSession.getAgentId());
            }
        }
    }

    private void notifyDeviceDetached(ExternalAgentDeviceController device, ExternalAgentDeviceStatusChangeReason reason) {
        // A USB reset is passed on as re-enumeration. Any other reason, including null, is treated
        // as a detach.
        if (reason == ExternalAgentDeviceStatusChangeReason.USB_RESET) {
            device.reenumerated();
        } else {
            device.deviceDetached(true);
        }
    }


    //////////////////////////////////////////////////////////////////////
    // session support
    //////////////////////////////////////////////////////////////////////
    public void removeDeviceStatuses(ExternalAgentSession agentSession, 
            Collection<String> removeDeviceIds, long now) {      
        // Each id becomes a synthetic DISCONNECTED report sent through updateDeviceStatus, so it
        // is routed to an attachment or a controller just like a real report. The incremental flag
        // does not matter because both paths test DISCONNECTED before it, and the security info is
        // null.
        for (String deviceId: removeDeviceIds) {
            // ensure any logging is flushed
            statusLogger.flushLogging(deviceId);
            
            // remove the device
            ExternalAgentDeviceAdto device = new ExternalAgentDeviceAdto();
            device.did = deviceId;
            device.status = ExternalAgentDeviceStatus.DISCONNECTED;
            updateDeviceStatus(agentSession, device, true/*irrelevant*/, now, null);
        }
        
        // if there is a device list to send to DCC, then send it
        updateDockControllerDeviceListIfRequired(agentSession);
    }
    
    /**
     * Sends only when clearDeviceIdsDirty returns true. Even then, the agent must be registered as
     * a dock_controller with hardware info, and the list is keyed by that hardware did.
     */
    public void updateDockControllerDeviceListIfRequired(ExternalAgentSession agentSession) {
        if (agentSession.clearDeviceIdsDirty()) {
            ExternalAgentAdto session = agentSession.getRegisteredAgent();    // can be null
            if (session != null && session.agentType == ExternalAgentType.dock_controller
                    && session.hardware != null) {
                logic.dockControllerLogic().updateDeviceList(session.hardware.did, agentSession.getDeviceIds());
            }
        }
        
    }

    /**
     * The controller is looked up on the caller's thread, and the detach runs later on the
     * executor. The null reason leads to deviceDetached(true).
     */
    public void usbAgentConnectionServerDeviceDisconnected(String did) {
        ExternalAgentDeviceController device = devices.get(did);
        if (device != null) {
            execute("acs-dev-disconnect", () -> {
                notifyDeviceDetached(device, null);
            });
        }
    }
    
    //////////////////////////////////////////////////////////////////////
    // ExternalAgentDeviceController.Listener
    //////////////////////////////////////////////////////////////////////
    
    /**
     * Removes the device from {@link #devices}
     */
    @Override
    public void controllerDefunct(ExternalAgentDeviceController dc) {
        // The entry is removed before listeners are told, so they no longer find the controller in
        // devices.
        devices.remove(dc.getDid());
        fireDeviceRemoved(dc);
    }

    //////////////////////////////////////////////////////////////////////
    // Go through sessionMutex to get at ExternalAgentSession 
    //  - provides safe interface to ExternalAgentSession
    //////////////////////////////////////////////////////////////////////
    public Object getSessionMutex() {
        // Lets callers hold the same lock that getAgentSession and register use.
        return sessionMutex;
    }
    
    //////////////////////////////////////////////////////////////////////
    // ExternalAgentSession
    //////////////////////////////////////////////////////////////////////
    public void sessionDisconnected(ExternalAgentSession agentSession) {
        // remove the session from the map
        if (sessions.remove(agentSession.getAgentId()) != null) {
            // it was known, so tell listeners
            fireAgentSessionRemoved(agentSession);
        }
    }

    //////////////////////////////////////////////////////////////////////
    // listener support
    //////////////////////////////////////////////////////////////////////
    private void fireDeviceAdded(ExternalAgentDeviceController device) {
        // now notify listeners
        for (ExternalAgentDeviceManagerListener listener : listenerList.getListeners(ExternalAgentDeviceManagerListener.class)) {
            // getListeners returns an array, so listeners added or removed during dispatch do not
            // change this loop.
            listener.deviceControllerAdded(device);
        }
    }
    
    private void fireDeviceRemoved(ExternalAgentDeviceController device) {
        for (ExternalAgentDeviceManagerListener listener : listenerList.getListeners(ExternalAgentDeviceManagerListener.class)) {
            listener.deviceControllerRemoved(device);
        }
    }

    private void fireAgentSessionAdded(ExternalAgentSession session) {
        for (AgentSessionListener listener : listenerList.getListeners(AgentSessionListener.class)) {
            listener.agentSessionAdded(session);
        }
        
    }
    private void fireAgentSessionRemoved(ExternalAgentSession session) {
        for (AgentSessionListener listener : listenerList.getListeners(AgentSessionListener.class)) {
            listener.agentSessionRemoved(session);
        }        
    }

    //////////////////////////////////////////////////////////////////////
    // touch assign
    //////////////////////////////////////////////////////////////////////
    public void touchAssignScan(String input, TouchAssignInitiator<DeviceController> touchAssignInitiator, String clientName, DockControllerController controller) {
        // Passed unchanged to the RFID logic, which handles the scan.
        logic.rfidLogic().processScanEvent(input, touchAssignInitiator, clientName, controller);
    }

    //////////////////////////////////////////////////////////////////////
    // Firmware upgrade manager
    //////////////////////////////////////////////////////////////////////
    public ExternalAgentDeviceUpgradeManager getUpgradeManager() {
        return upgradeManager;
    }
    
    public ExternalAgentDeviceAutoUpgradeManager getAutoUpgradeManager() {
        return autoUpgradeManager;
    }
    
    public ExternalAgentFilePushUploadManager getPushUploadManager() {
        return pushUploadManager;
    }

    /**
     * False means no controller exists for the did. True means only that the request was handed to
     * the controller, not that the upgrade worked.
     */
    boolean initiateFirmwareUpgradeRequest(String did) {
        ExternalAgentDeviceController controller = devices.get(did);
        if (controller == null) {
            return false;
        }
        // send request via ExternalAgentDeviceController
        controller.initiateFirmwareUpgradeRequest();
        
        return true;
    }
    
    /**
     * Looks the device up through device logic, not the devices map. It records an audit entry
     * under a system session with the device's last audit location and the error text.
     */
    void deviceUpgradeFailed(String did, String error)  {
        // find the controller
        DeviceController controller = logic.deviceLogic().findDeviceController(did);
        // get the last location of the device
        AuditLocation location = controller.getAuditLocation();
        // log the audit
        logic.auditLogic().logAudit(AuditEntryBuilder.createWithSystemSession()
            .withSafeAffectedDevice(controller.getDevice())
            .withLocation(location), 
            AuditTemplateType.DEVICE_UPGRADE_FAILED, 
            error);
        
    }
    
    //////////////////////////////////////////////////////////////////////
    // Unit Test Support
    //////////////////////////////////////////////////////////////////////

    public boolean unitTest_waitForDeviceUpdated(String did, boolean block) throws InterruptedException {
        // Uses a default wait of 5000 ms.
        return unitTest_waitForDeviceUpdated(did, block, 5000);
    }
    
    /**
     * finished serves as both flag and lock. The executor task calls done, which sets result and
     * wakes this thread. The loop guards against early wakeups and stops after maxWait. For
     * example, with maxWait 5000 and done never called, it returns false after about 5 s. Device
     * changes are persisted either way.
     */
    public boolean unitTest_waitForDeviceUpdated(String did, boolean block, long maxWait) throws InterruptedException {
        MutableBoolean finished = new MutableBoolean(false);
        MutableBoolean result  = new MutableBoolean(false);
        synchronized(finished) {
            Consumer<Boolean> done = (v)-> {
                synchronized(finished) {
                    result.setValue(v);
                    finished.setTrue();
                    finished.notifyAll();
                };
            };
            // jump onto an agent thread
            executor.execute("ut-devwait1", ()-> {
                // With no controller, the wait just cycles through the executor several times and
                // then reports true.
                ExternalAgentDeviceController c = devices.get(did);
                if (c == null) {
                    unitTest_drainDevAgentThread(
                            "unitTest_waitForDeviceUpdated: no device controller for" + did, 0, done);
                } else {
                    c.unitTest_waitForDeviceUpdated(0, 0, block, done);
                }
            });
            // wait for work to complete or time out
            long start = System.currentTimeMillis();
            while (finished.isFalse() && System.currentTimeMillis() < start + maxWait) {
                finished.wait(maxWait + 100);
            }
            // now - make sure everything is flushed
            DeviceController dc = logic.deviceLogic().findDeviceController(did);
            if (dc != null) {
                    dc.persistDeviceChangesIfAny();
            }
            return result.isTrue();
        } 
    }
    
    /**
     * Re-posts itself until count passes 5. Starting at 0, it runs at counts 0 to 5, six hops in
     * all, and done(true) fires at count 6, giving other queued executor tasks several turns
     * first.
     */
    public void unitTest_drainDevAgentThread(String message, int count, Consumer<Boolean> done) {
        if (count > 5) {
            if (message != null) {
                LOG.info(message);
            }
            done.accept(true);
        } else {
            executor.execute("ut-drain", ()-> {
                unitTest_drainDevAgentThread(message, count + 1, done);
            });
        }
    }

    /**
     * Clears the temporary status only when the device's current session status matches the
     * expected one. It returns whether it did.
     */
    public boolean unitTest_clearTempStatus(String did, DeviceStatus.Session expectedStatus) {
        ExternalAgentDeviceController controller = devices.get(did);
        DeviceController dc = logic.deviceLogic().findDeviceController(did);
        if (expectedStatus == dc.getSessionStatus()) {
            controller.unitTest_clearTempStatus();
            return true;
        } else {
            return false;
        }
    }
    
    ////////////////////////////////////////////
    // Listener Classes
    ////////////////////////////////////////////
    public interface AgentSessionListener extends EventListener {
        /**
         * Fired by subscribed and sessionDisconnected, through the listener list shared with
         * device events.
         */
        void agentSessionAdded(ExternalAgentSession session);
        void agentSessionRemoved(ExternalAgentSession session);
        
    }

}
