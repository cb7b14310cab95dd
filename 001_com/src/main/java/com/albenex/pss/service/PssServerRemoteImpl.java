/*
 * Implements the remote service interface for the server process. It owns the lifecycle of the
 * core logic object and forwards most remote calls to it. initialiseServer builds a LogicImpl on a
 * background server-init thread, and serverInitialised or serverSessionInitFailed record the
 * outcome in initResult, which getStatus and getServerInitialiseResult report to polling clients.
 * Most other methods dereference logic, so they assume initialisation has finished. shutdownNow
 * waits for any running init, quits the logic, then stops RMI and the platform monitor; the
 * volatile flags let getStatus report shutdown progress without locking.
 */
package com.albenex.pss.service;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.licence.model.PssLicenceMachineInfo;
import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.Site;
import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.clientserver.ClientConnectInfo;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.clientserver.RestartRequiredException;
import com.albenex.pss.manager.clientserver.RmiHelper;
import com.albenex.pss.manager.clientserver.RmiResponse;
import com.albenex.pss.manager.clientserver.ServerConnectionException;
import com.albenex.pss.manager.clientserver.ServiceResource;
import com.albenex.pss.manager.clientserver.ServiceStatus;
import com.albenex.pss.manager.db.PssPostgresDatabaseServer;
import com.albenex.pss.manager.db.PssSqlServerDatabaseServer;
import com.albenex.pss.manager.db.dao.PssUserOrGroupDao;
import com.albenex.pss.manager.hibernate.DatabaseType;
import com.albenex.pss.manager.logic.authentication.PssSubject;
import com.albenex.pss.manager.logic.grid.GridNodeType;
import com.albenex.pss.manager.logic.grid.GridStandbyStatus;
import com.albenex.pss.manager.logic.grid.GridWorkerConfigResult;
import com.albenex.pss.manager.logic.licence.PssLicenceStatus;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.InitialSetupMode;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.LogicImpl;
import com.albenex.pss.manager.model.LoginByEmailSettings;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerSession;
import com.albenex.pss.manager.model.RealmSettings;
import com.albenex.pss.manager.model.RealmsSettings;
import com.albenex.pss.manager.model.SecureProtocolPolicy;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.TemporaryAccessUrl;
import com.albenex.pss.manager.model.TwoFactorAuthenticationType;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.filesystem.InitFileSpaceError;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.vds.DefaultWebServerConfigProvider;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.util.ShutdownWatcher;
import com.albenex.pss.manager.webserver.auth.LoginType;
import com.albenex.pss.platform.PlatformMonitor;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.PssLog;
import com.albenex.pss.util.Stoppable;
import com.albenex.pss.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class PssServerRemoteImpl implements PssServerRemote {
    private static final Log LOG = Log.makeLog();
    private Site site;
    private final Stoppable serviceStopper;
    /**
     * Non-null only while an init run is pending or in progress. It is cleared on success or
     * failure, so a later initialiseServer call can start a fresh attempt.
     */
    private LogicImpl initialisingLogic;
    /**
     * The live logic. It is set once init succeeds and cleared again near the end of shutdownNow,
     * and most remote methods dereference it without a null check.
     */
    private Logic logic;
    /**
     * Set once under shutdownMutex and never reset. It is volatile so that getStatus and
     * findServiceResource see it from other threads without synchronizing.
     */
    private volatile boolean shuttingDown;
    /**
     * Becomes true only when shutdownNow gets past its failure hooks. getStatus checks it before
     * shuttingDown.
     */
    private volatile boolean shutdownComplete;
    /**
     * This lock is separate from the instance monitor. A shutdown that waits for init therefore
     * does not block the synchronized init methods that must run for the wait to end.
     */
    private final Object shutdownMutex = new Object();
    /**
     * Null until the first initialiseServer call, and reset to null at the start of each call
     * before a new value is set.
     */
    private PssServerRemoteImpl.ServerInitResult initResult = null;
    /**
     * Sticky: once any initialiseServer call passes true, later calls passing false leave it true.
     */
    private boolean externallyManagedServer;
    ManageServiceTFA tfaService = new ManageServiceTFA();

    public PssServerRemoteImpl(Site site, Stoppable serviceStopper) {
        this.site = site;
        this.serviceStopper = serviceStopper;
        // ShutdownWatcher is set up at construction, before any shutdownNow can call
        // ShutdownWatcher.go.
        ShutdownWatcher.setup();
    }

    /**
     * Builds an instance with no site or stopper and a ready logic, skipping initialiseServer.
     * Because serviceStopper is null, shutdown on this instance goes straight to shutdownNow.
     */
    public static PssServerRemoteImpl createForUnitTest(Logic logic) {
        PssServerRemoteImpl impl = new PssServerRemoteImpl(null, null);
        impl.logic = logic;
        return impl;
    }

    @Override
    public synchronized PssServerRemoteImpl.ServerInitResult getServerInitialiseResult() {
        // While init is still running, replaces the stored snapshot with a fresh one carrying the
        // current InitDetails, so each poll shows progress. Finished or failed results are
        // returned as stored.
        if (this.initResult != null && this.initialisingLogic != null && this.initResult.result == PssServerRemoteImpl.ServerInitResult.InitResult.INITIALISING) {
            this.initResult = PssServerRemoteImpl.ServerInitResult.initialising(this.initialisingLogic.getInitDetails());
        }

        return this.initResult;
    }

    @Override
    public void check() {
        LOG.info("PssLogicServiceImpl received call to check().");
    }

    @Override
    public void logState() {
        LOG.info("Logging state...");
        LOG.info("Threads...");
        // Dumps the stack of every live JVM thread and marks each as daemon or non-daemon.
        // waitForInit calls this before forcing an exit.
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread thread = e.getKey();
            LOG.info("Stack trace for " + (thread.isDaemon() ? "" : "non-") + "daemon thread [" + thread.getName() + "]:");
            for (StackTraceElement ste : e.getValue()) {
                LOG.info("    " + ste);
            }
        }

        LOG.info("Logging state done");
    }

    @Override
    public void shutdown() {
        // With a stopper, stopping is delegated to it; otherwise the shutdown runs here on the
        // calling thread.
        if (this.serviceStopper != null) {
            this.serviceStopper.stop();
        } else {
            this.shutdownNow();
        }

    }

    public void shutdownNow() {
        try {
            synchronized(this.shutdownMutex) {
                // Makes the shutdown body run at most once. A second caller blocks on the mutex
                // until the first finishes, then returns at once.
                if (this.shuttingDown) {
                    return;
                }

                this.shuttingDown = true;
                ShutdownWatcher.go();
                // Waiting here keeps the logic from being quit while the init thread may still be
                // building it. If init never produces an outcome, including when initResult is
                // still null because initialiseServer was never called, the wait runs out and the
                // JVM exits.
                this.waitForInit();
                LOG.info("Shutting down...");
                // The field is read once into a local, so the null check and quit act on the same
                // reference.
                Logic logicInstance = this.logic;
                if (logicInstance != null) {
                    logicInstance.quit();
                }

                // These two site flags force shutdown failures: a zombie thread, or an Error
                // caught below. The Error leaves shutdownComplete false and the RMI server
                // running.
                if (this.site.getFailShutdown_thread()) {
                    ShutdownWatcher.startZombieThread();
                }

                if (this.site.getFailShutdown_exception()) {
                    throw new Error("Artificial shutdown error");
                }

                // State is marked complete before RMI is stopped. A getStatus answered in this
                // window therefore reports SERVER_SHUTDOWN_COMPLETE.
                this.logic = null;
                this.shutdownComplete = true;
                Log.flush();
                RmiHelper.stopServer();
                PlatformMonitor.shutdown();
                LOG.info("Shut down.");
            }
        } catch (Throwable e) {
            LOG.error(e, "Shutdown error");
        }

    }

    private void waitForInit() {
        try {
            // Polls once a second for up to 120 tries, about two minutes. Any initResult other
            // than INITIALISING, including FAILED, counts as done.
            for(int i = 0; i < 120; ++i) {
                if (this.initResult != null && this.initResult.result != PssServerRemoteImpl.ServerInitResult.InitResult.INITIALISING) {
                    return;
                }

                LOG.warn("Init in progress...");
                Thread.sleep(1000L);
            }

            LOG.error("Init did not complete 2 mins after shutdown request.");
        } catch (InterruptedException e) {
            LOG.error("Wait for init interrupted");
        }

        // Reached only on timeout or interrupt. The thread dump and a log flush come before
        // System.exit(1), which never returns.
        this.logState();
        LOG.error("Terminating the JVM without prejudice.");
        Log.flush();
        System.exit(1);
    }

    @Override
    public synchronized void initialiseServer(final String loadDataPath, final boolean confirmFixFolderPermissions, boolean externallyManaged) {
        if (!this.externallyManagedServer) {
            this.externallyManagedServer = externallyManaged;
        }

        // Clearing the result first means that, in the third branch, initResult stays null until
        // the init thread reports. Meanwhile getStatus answers SERVER_NOT_READY and
        // getServerInitialiseResult returns null.
        this.initResult = null;
        LOG.info("call to initialiseServer");
        // There are three cases. If logic is already built, the initialised result is simply
        // restored. If init is in progress, a progress snapshot is stored without starting another
        // run. Otherwise a new LogicImpl is built on a background thread.
        if (this.logic != null) {
            this.serverInitialised();
        } else if (this.initialisingLogic != null) {
            LOG.info("Server is currently being initialised");
            this.initResult = PssServerRemoteImpl.ServerInitResult.initialising(this.initialisingLogic.getInitDetails());
        } else {
            LOG.info("Logic is not initialised - initialising...");
            this.initialisingLogic = new LogicImpl(this.site, this);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        // If initialiseLogic returns false, initialisingLogic stays set and
                        // initResult stays null. Later initialiseServer calls then report init as
                        // in progress, and getStatus keeps answering SERVER_NOT_READY.
                        if (PssServerRemoteImpl.this.initialisingLogic.initialiseLogic(loadDataPath, confirmFixFolderPermissions)) {
                            // serverInitialised is synchronized on this instance. If the thread
                            // finishes quickly, it waits until initialiseServer has returned and
                            // released the monitor.
                            PssServerRemoteImpl.this.serverInitialised();
                        }
                    } catch (Throwable t) {
                        // Any throwable from the init run, Errors included, is turned into a
                        // FAILED result instead of ending the thread with nothing recorded.
                        PssServerRemoteImpl.this.serverSessionInitFailed(t);
                    }

                }
            };
            (new Thread(runnable, "server-init")).start();
        }

    }

    private synchronized void serverInitialised() {
        LOG.info("Server is initialised");
        // When called from initialiseServer with logic already set, the existing logic is kept and
        // only the result is reset. Otherwise the instance comes from the logic that just finished
        // initialising.
        if (this.logic == null) {
            this.logic = this.initialisingLogic.getInstance();
        }

        this.initialisingLogic = null;
        this.initResult = PssServerRemoteImpl.ServerInitResult.initialised();
    }

    private synchronized void serverSessionInitFailed(Throwable t) {
        ServerConnectionException sce;
        // A ServerConnectionException is reused as is, so its own error code reaches the client.
        // Anything else is wrapped with SERVER_INIT_FAILED and the original as cause.
        if (t instanceof ServerConnectionException) {
            sce = (ServerConnectionException)t;
        } else {
            sce = new ServerConnectionException(ServerConnectionException.ConErr.SERVER_INIT_FAILED, "Error initialising server logic", t);
        }

        this.initialisingLogic = null;
        LOG.error(sce, "ServerInitFailed");
        this.initResult = PssServerRemoteImpl.ServerInitResult.failed(sce);
        // For a RestartRequiredException, a background thread waits 6 seconds and then asks the OS
        // to restart the service. The FAILED result stays readable to polling clients during that
        // wait, and an interrupt only cuts the wait short.
        if (t instanceof RestartRequiredException) {
            (new Thread() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(6000L);
                    } catch (InterruptedException e) {
                    }

                    PssServerRemoteImpl.LOG.info("RUNTIME SHUTDOWN - kicking off restart");
                    OsUtil.restartService(PssServerRemoteImpl.this);
                }
            }).start();
        }

    }

    @Override
    public String getServerOsName() {
        return OsUtil.getOsName();
    }

    @Override
    public PssServerSession getServerSession(Credentials credentials, ClientConnectInfo clientConnectInfo) throws PssLoginException {
        // Grid workers refuse client logins outright. On other nodes, the session from logic is
        // exported through RMI and the exported result is returned.
        if (this.logic.gridLogic().isWorker()) {
            throw new PssLoginException(ServerConnectionException.ConErr.GRID_WORKER_ERROR, "Cannot login to a grid worker");
        } else {
            PssServerSession session = this.logic.getServerSession(credentials, clientConnectInfo);
            return RmiHelper.exportServerObject(session);
        }
    }

    @Override
    public boolean changePassword(Credentials oldCredentials, Credentials newCredentials) throws PssLoginException {
        // The old-password check and change run under the Windows SSO login type when the
        // preferred realm type is Windows auth, and under the PSS login type otherwise.
        return this.logic.changePssUserPassword(this.getPreferredAuthType() == RealmSettings.RealmAuthType.WINDOWS_AUTH ? LoginType.WIN_SSO : LoginType.PSS, oldCredentials, newCredentials, null);
    }

    @Override
    public RmiResponse getStatus() {
        // Order matters: shutdown states take precedence over init state. A null logic is then
        // split by initResult: FAILED or NEED_IPV6_INSTALL_CONFIRM give SERVER_STARTUP_FAILED,
        // while null, INITIALISING or INITIALISED give SERVER_NOT_READY.
        if (this.shutdownComplete) {
            return new RmiResponse(RmiResponse.ResponseCode.SERVER_SHUTDOWN_COMPLETE);
        } else if (this.shuttingDown) {
            return new RmiResponse(RmiResponse.ResponseCode.SERVER_SHUTDOWN_IN_PROGRESS);
        } else if (this.logic == null) {
            if (this.initResult != null && this.initResult.result != PssServerRemoteImpl.ServerInitResult.InitResult.INITIALISING && this.initResult.result != PssServerRemoteImpl.ServerInitResult.InitResult.INITIALISED) {
                LOG.info("Server failed to start");
                return new RmiResponse(RmiResponse.ResponseCode.SERVER_STARTUP_FAILED);
            } else {
                LOG.info("Server not ready to serve yet - logic is null");
                return new RmiResponse(RmiResponse.ResponseCode.SERVER_NOT_READY);
            }
        } else {
            return new RmiResponse(RmiResponse.ResponseCode.OK);
        }
    }

    @Override
    public String getServiceInformation() {
        return Brand.getProductName() + "<br/>" + Version.desc(null);
    }

    @Override
    public String getLogEntries() {
        return PssLog.getLogEntries(this);
    }

    @Override
    public ServiceResource.ServiceLogResource createServiceLogResource(String name) {
        return this.createServiceLogResource(name, PssLog.LogType.PSS_LOG);
    }

    @Override
    public ServiceResource.ServiceLogResource createServiceLogResource(String name, PssLog.LogType logType) {
        return PssLog.createServiceResource(name, logType);
    }

    @Override
    public ServiceResource.ServiceResourceChunk getServiceResourceChunk(ServiceResource resource, int offset, int length) {
        // The client's descriptor is resolved again by type and signature, so it works only while
        // the server still knows that resource. Only LOG resources yield chunks, read by PssLog
        // with the given length.
        ServiceResource serviceResource = this.findServiceResource(resource, true);
        if (serviceResource == null) {
            return ServiceResource.ServiceResourceChunk.makeFail("No such service resource found: %s", resource.getSignature());
        } else {
            switch(serviceResource.getType()) {
            case LOG:
                return PssLog.getServiceLogChunk((ServiceResource.ServiceLogResource)serviceResource, length);
            default:
                return ServiceResource.ServiceResourceChunk.makeFail("Unsupported ServiceResource: %s", serviceResource.getSignature());
            }
        }
    }

    private ServiceResource findServiceResource(ServiceResource lookFor, boolean mustExist) {
        // During shutdown every lookup returns null. getServiceResourceChunk turns that into a
        // failure chunk, and deleteServiceResource into a silent no-op.
        if (this.shuttingDown) {
            return null;
        } else {
            ServiceResource.ServiceResourceType type = lookFor.getType();
            switch(lookFor.getType()) {
            case LOG:
                return PssLog.findServiceLogResource(lookFor.getSignature());
            default:
                LOG.error("Unsupported ServiceResourceType: %s", type);
                return null;
            }
        }
    }

    @Override
    public void deleteServiceResource(ServiceResource resource) throws ServiceResource.UnsupportedServiceResource {
        ServiceResource serviceResource = this.findServiceResource(resource, false);
        // A missing resource is not an error here; deleting an unknown signature simply returns.
        if (serviceResource == null) {
            return;
        }

        switch(serviceResource.getType()) {
        case LOG:
            PssLog.deleteServiceResource((ServiceResource.ServiceLogResource)serviceResource);
            return;
        default:
            throw new ServiceResource.UnsupportedServiceResource(serviceResource);
        }
    }

    @Override
    public InitialSetupMode getInitialSetupRequired() {
        return this.logic.getInitialSetupRequired();
    }

    @Override
    public void completeInitialSetup(String username, String password, boolean encryptFileSpaces, String storageLocation, Map<Filesystem.FileSpaceCategory, Long> fileSpaceCategorySizes) {
        LOG.info("Creating User and completing initial setup");

        try {
            // The fixed extra arguments are false, null and the provider-default secure protocol
            // policy. A filespace init failure is logged and rethrown to the remote caller as an
            // unchecked Error.
            this.logic.completeInitialSetup(username, password, encryptFileSpaces, storageLocation, fileSpaceCategorySizes, false, null, SecureProtocolPolicy.PROVIDER_DEFAULT);
        } catch (InitFileSpaceError e) {
            LOG.error(e, "Failed to init filespaces");
            throw new Error(e);
        }
    }

    @Override
    public int setupInitialSystemForExternalDatabase(String connectionString, boolean managedDb, DatabaseType sqlType) throws Exception {
        // For SQL Server with a JDBC connection string already stored, returns 0 and changes
        // nothing. Otherwise the connection is tested for SQL Server or PostgreSQL, and any
        // exception from the test propagates before setup. Other types skip the test, and 2 is
        // returned once setup completes.
        if (DatabaseType.SQLSERVER == sqlType) {
            if (!StringUtil.isEmpty(this.logic.getInitSettings().getJdbcConnectionString())) {
                return 0;
            }

            LOG.info("Configuring SQL Server database connection");
            PssSqlServerDatabaseServer.testConnection(connectionString);
        } else if (DatabaseType.POSTGRES == sqlType) {
            LOG.info("Configuring PostgreSQL database connection");
            PssPostgresDatabaseServer.testConnection(connectionString);
        }

        this.logic.setupInitialSystemForDatabaseServer(connectionString, managedDb, sqlType);
        return 2;
    }

    @Override
    public String getMainWebUriStr() {
        return this.logic.getWebServerController().getServerUri("/");
    }

    @Override
    public boolean isExternallyManaged() {
        return this.externallyManagedServer;
    }

    @Override
    public WebServerConfig getWebServerSettings() {
        // Returns a clone of the held web server config rather than the stored object.
        return this.logic.getSettings().get().getWebServerConfig().clone();
    }

    @Override
    public WebServerConfig getDefaultWebServerSettingsForManageService() {
        // Defaults are computed fresh on each call from init settings and site, with false passed
        // to the provider's get.
        DefaultWebServerConfigProvider defaultWebServerConfigProvider = new DefaultWebServerConfigProvider(this.logic.getInitSettings(), this.logic.getSite());
        return defaultWebServerConfigProvider.get(false);
    }

    @Override
    public void setWebServerSettings(PssServiceAuditSession auditSession, WebServerConfig config) {
        // This pattern is shared by the settings writers here: lock for update, edit the new copy,
        // then commit it through settingsLogic with an audit session. Try-with-resources releases
        // the lock even when the update throws.
        try (SettingsController.SettingsUpdateLock lockedSettings = this.logic.getSettings().lockForUpdate()) {
            Settings settings = lockedSettings.getNew();
            settings.updateVdsServerSettings(config, null);
            this.logic.settingsLogic().updateSettings(lockedSettings, this.getAuditSession(auditSession));
            LOG.info(String.format("Updated web server config: %s", config));
        }
    }

    @Override
    public String getLicensingMachineInfo() {
        PssLicenceMachineInfo mi = this.logic.licenceLogic().getMachineInfo(null);
        // Serialises the machine info to JSON with the incident-metadata Gson configuration.
        return MetadataGsonBuilder.getIncidentMetadataExportGson().toJson(mi);
    }

    @Override
    public PssLicenceStatus addLicence(PssServiceAuditSession auditSession, String licenseEnvelope, String customerName, boolean dryRun) {
        return this.logic.licenceLogic().addLicence(licenseEnvelope, customerName, dryRun, this.getAuditSession(auditSession));
    }

    @Override
    public ServiceStatus getServiceStatus() {
        ServiceStatus status = new ServiceStatus();
        status.uptime = this.logic.getServiceUptime();
        status.listenWebUri = this.logic.getSettings().getListenWebUri();
        // An absent public URI is reported as an empty string rather than null.
        status.publicWebUri = this.logic.getSettings().getPublicWebUri().orElse("");
        status.warnings = this.logic.getAppMonitor().getWarnings();
        return status;
    }

    private AuditSession getAuditSession(PssServiceAuditSession auditSession) {
        // Audit entries are attributed to the client OS user and machine name sent with the call,
        // not to a logged-in product user.
        AuditUser auditUser = this.logic.getAuditEntryUser(null, auditSession.getClientOsUser());
        return new AuditSession(auditUser, auditSession.getClientMachineName());
    }

    @Override
    public String createAdminCookie(PssServiceAuditSession auditSession) {
        AuditUser auditUser = this.logic.getAuditEntryUser(null, auditSession.getClientOsUser());
        // Creates a web session as the admin subject and returns its cookie header. The audit user
        // is the client's OS user.
        return this.logic.getWebServerController().createAuthenticatedSession_getCookieHeader(auditUser, null, PssSubject.ADMIN_USER, null);
    }

    @Override
    public String getTfaUsersJson(String username, String role) throws Exception {
        // Needs a username or a role. When both are given, only the username is used.
        if (StringUtil.isEmpty(username) && StringUtil.isEmpty(role)) {
            throw new Exception("A username or role is required to find users in the database");
        } else {
            try (PssHibernateThreadContext ctxt = this.logic.getReadOnlyContext()) {
                List<PssUserOrGroup> users = new ArrayList<>();
                if (!StringUtil.isEmpty(username)) {
                    PssUserOrGroup user = ctxt.db.pssUsers.findUserByName(username, false);
                    if (user == null) {
                        throw new Exception("Cannot find user: " + username);
                    }

                    users.add(user);
                    LOG.info(String.format("Added user: %s to export user json", username));
                } else if (!StringUtil.isEmpty(role)) {
                    PssRole pssRole = ctxt.db.pssRoles.find(role);
                    if (pssRole == null) {
                        throw new Exception("Cannot find role: " + role);
                    }

                    // The role lookup keeps active, non-deleted plain users whose roles include
                    // this role id. The id is passed as a one-element list inside a list.
                    PssUserOrGroupDao.UserFilter filter = (new PssUserOrGroupDao.UserFilter()).type(PssUserOrGroup.PssUserType.USER).includeDeleted(false).includeDisabled(false).roleIds(CollectionUtil.list(new List[]{CollectionUtil.list(new Long[]{pssRole.getId()})}));
                    users = ctxt.db.pssUsersAndGroups.findAllWithJoins(filter);
                    if (users == null) {
                        throw new Exception("Cannot find users in role: " + role);
                    }

                    users.forEach((x) -> {
                        LOG.info(String.format("Added user: %s to export user json", username));
                    });
                }

                // Both branches end here, so a role with no matching users also throws instead of
                // returning empty JSON.
                if (users.size() == 0) {
                    throw new Exception("No users were found from the database");
                }

                return this.tfaService.userListToJson(users);
            }
        }
    }

    @Override
    public void updateUsersFromJson(String userJson) throws Exception {
        LOG.info("Starting to update users");
        // Every listed user must exist and not be deleted. The first failure throws before the
        // commit, so commit runs only after all users have been updated in this context.
        List<ManageServiceTFA.TFAUser> tfaUsers = this.tfaService.userListFromJson(userJson);

        try (PssHibernateThreadContext ctxt = this.logic.getContext()) {
            for(int i = 0; i < tfaUsers.size(); ++i) {
                ManageServiceTFA.TFAUser tfaUser = tfaUsers.get(i);
                PssUserOrGroup user = ctxt.db.pssUsers.findUserByName(tfaUser.username, false);
                if (user == null) {
                    throw new Exception("Cannot find user: " + tfaUser.username + " from the database");
                }

                if (user.isDeleted()) {
                    throw new Exception("Will not update user: " + tfaUser.username + " as it is deleted");
                }

                // Replaces both the password and the two-factor key with the values from the JSON
                // before writing the user back.
                user.setPassword(tfaUser.password, true);
                user.setTwoFactorAuthenticationKey(tfaUser.totpKey);
                ctxt.db.pssUsers.update(user);
                LOG.info("updated user: " + tfaUser.username);
            }

            ctxt.commit();
        }
    }

    @Override
    public void createAdminUser(PssServiceAuditSession auditSession, String username, String password) throws Exception {
        this.logic.userAndGroupLogic().createAdminUser(this.getAuditSession(auditSession), username, password);
    }

    @Override
    public GridWorkerConfigResult configureAsWorker(String coreWsUri, String password) throws Exception {
        // Allowed only on an island node with no worker connect address. It also requires initial
        // setup to still be pending, meaning getInitialSetupRequired is non-null.
        if (GridNodeType.ISLAND == this.logic.getInitSettings().getGridNodeType() && this.logic.getInitSettings().getGridWorkerConnectAddress() == null) {
            if (this.logic.getInitialSetupRequired() == null) {
                return GridWorkerConfigResult.make(GridWorkerConfigResult.GridWorkerConfigResultType.SERVICE_ALREADY_SETUP, "VideoManager has already been setup, cannot configure as a worker");
            } else {
                // Without an explicit password the default grid websocket password is used
                GridWorkerConfigResult result = this.logic.gridLogic().testCoreConnection(coreWsUri, password == null ? "GRID_DEFAULT_PASSWORD_PLACEHOLDER" : password);
                // Settings are written only after the core connection test succeeds; any other
                // result is returned unchanged and nothing is stored. The password key is written
                // only when a password was passed.
                if (result.type == GridWorkerConfigResult.GridWorkerConfigResultType.SUCCESS) {
                    HashMap<String, String> newSettings = new HashMap<>();
                    newSettings.put("grid.nodeType", GridNodeType.WORKER.name());
                    newSettings.put("grid.worker.coreHost", coreWsUri);
                    if (password != null) {
                        newSettings.put("grid.websocket.password", password);
                    }

                    this.logic.getInitSettings().updateSettings(newSettings);
                    // The restart runs as a scheduled task one second later, so this call returns
                    // its result to the client before the service goes down.
                    this.logic.scheduleLongTask(() -> {
                        LOG.info("Service has been configured as a grid worker, restarting the service");
                        this.logic.restart();
                    }, 1L, TimeUnit.SECONDS);
                }

                return result;
            }
        } else {
            LOG.error("Node already has a type");
            return GridWorkerConfigResult.make(GridWorkerConfigResult.GridWorkerConfigResultType.ALREADY_CONFIGURED_AS_WORKER, String.format("VideoManager is already configured as a grid %s", this.logic.getInitSettings().getGridNodeType()));
        }
    }

    @Override
    public GridWorkerConfigResult clearWorkerConfig() throws Exception {
        // Clears only when the node is a worker with a non-empty connect address. The four grid
        // keys are removed and a restart is scheduled a second later, as in configureAsWorker.
        if (GridNodeType.WORKER == this.logic.getInitSettings().getGridNodeType() && !StringUtil.isEmpty(this.logic.getInitSettings().getGridWorkerConnectAddress())) {
            ArrayList<String> clearSettings = new ArrayList<>();
            clearSettings.add("grid.nodeType");
            clearSettings.add("grid.worker.coreHost");
            clearSettings.add("grid.websocket.password");
            clearSettings.add("grid.worker.id");
            this.logic.getInitSettings().updateSettings(null, clearSettings);
            this.logic.scheduleLongTask(() -> {
                LOG.info("Service has had it's grid worker configuration cleared, restarting the service");
                this.logic.restart();
            }, 1L, TimeUnit.SECONDS);
            return GridWorkerConfigResult.make(GridWorkerConfigResult.GridWorkerConfigResultType.SUCCESS, null);
        } else {
            LOG.error("Node is not currently configured as a worker");
            return GridWorkerConfigResult.make(GridWorkerConfigResult.GridWorkerConfigResultType.NOT_CONFIGURED_AS_WORKER, null);
        }
    }

    @Override
    public String getLoginEmailUrl(String username) throws Exception {
        try (PssHibernateThreadContext ctxt = this.logic.getReadOnlyContext()) {
            // Returns null for an unknown user, or when no login-by-email URL exists or it has
            // expired. Otherwise returns the full server URI of the access path.
            PssUserOrGroup user = ctxt.db.pssUsers.findUserByNameLocked(username, false);
            if (user == null) {
                return null;
            }

            TemporaryAccessUrl accessUrl = ctxt.db.temporaryAccessUrls.findByUserAndType(user, TemporaryAccessUrl.AccessUrlType.LOGIN_BY_EMAIL);
            if (accessUrl != null && !accessUrl.isExpired()) {
                return this.logic.getWebServerController().getServerUri("/access/" + accessUrl.getUrlPath());
            }

            return null;
        }
    }

    @Override
    public void updateLoginByEmailSettings(PssServiceAuditSession auditSession, boolean disabled) {
        try (SettingsController.SettingsUpdateLock lockedSettings = this.logic.getSettings().lockForUpdate()) {
            Settings settings = lockedSettings.getNew();
            LoginByEmailSettings loginByEmailSettings = settings.getLoginByEmailSettings();
            // This can only turn login by email off. With disabled false, or when it is already
            // disabled, it returns without saving, and the try still releases the lock.
            if (loginByEmailSettings.type == TwoFactorAuthenticationType.DISABLED || !disabled) {
                return;
            }

            loginByEmailSettings.type = TwoFactorAuthenticationType.DISABLED;
            settings.setLoginByEmailSettings(loginByEmailSettings);
            this.logic.settingsLogic().updateSettings(lockedSettings, this.getAuditSession(auditSession));
            LOG.info("Login by email disabled");
        }

    }

    @Override
    public GridStandbyStatus getStandbyStatus() {
        return this.logic.gridLogic().getStandbyStatus();
    }

    @Override
    public RealmSettings.RealmAuthType getPreferredAuthType() {
        return this.logic.getVdsAuthenticationManagerLogic().getPreferredRealmAuthType();
    }

    @Override
    public String normalLoginUrl() {
        RealmsSettings realmsSettings = this.logic.getSettings().getRealmsSettings();
        if (realmsSettings == null) {
            LOG.error("There are no realms available");
            return null;
        } else {
            // Picks the first realm whose auth type matches the user-and-password constant. It
            // then builds the app URI with that realm's identifier as the realm query parameter.
            RealmSettings realmSummary = realmsSettings.realmsSettings.stream().filter((rs) -> {
                return rs.authType == RealmSettings.RealmAuthType.VIDEO_MANAGER;
            }).findFirst().orElse(null);
            if (realmSummary == null) {
                LOG.error("There is no user and password login available");
                return null;
            } else {
                return this.logic.getWebServerController().getServerUri("/app?realm=" + realmSummary.identifier);
            }
        }
    }

    @Override
    public void uploadHelpFile(PssServiceAuditSession auditSession, String locale, String helpFileName, long helpFileLength, RemoteInputStream ris) throws Exception {
        // The remote stream is wrapped as a local InputStream and passed to locale logic along
        // with the declared length.
        this.logic.localeLogic().uploadHelpFile(this.getAuditSession(auditSession), locale, helpFileName, helpFileLength, RemoteInputStreamImpl.toInputStream(ris));
    }

    @Override
    public void deleteHelpFile(PssServiceAuditSession auditSession, String locale) {
        this.logic.localeLogic().removeHelpFile(this.getAuditSession(auditSession), locale);
    }

    @Override
    public void setEnabledFips(PssServiceAuditSession auditSession, boolean enable) throws Exception {
        // Enabling needs the FIPS licence feature; disabling is allowed without it.
        if (enable && !PssOptionalFeature.hasFips()) {
            throw new Exception("FIPS must be licenced before it can be enabled.");
        } else {
            try (SettingsController.SettingsUpdateLock lockedSettings = this.logic.getSettings().lockForUpdate()) {
                Settings settings = lockedSettings.getNew();
                settings.setEnabledFips(enable);
                this.logic.settingsLogic().updateSettings(lockedSettings, this.getAuditSession(auditSession));
            }
        }
    }

    @Override
    public String getVehicleAdminPassword() throws Exception {
        return this.logic.settingsLogic().getVehicleAdminPassword();
    }

    /**
     * Serializable snapshot of init state sent to clients. The three factories set details only
     * for INITIALISING and error only for FAILED.
     */
    public static class ServerInitResult implements Serializable {
        private static final long serialVersionUID = -1759285966565507209L;
        public final InitResult result;
        public final LogicImpl.InitDetails details;
        /**
         * Not final because the failed factory sets it after construction.
         */
        private ServerConnectionException error;

        private ServerInitResult(InitResult result) {
            this.result = result;
            this.details = null;
        }

        private ServerInitResult(InitResult result, LogicImpl.InitDetails details) {
            this.result = result;
            this.details = details;
        }

        public static PssServerRemoteImpl.ServerInitResult initialised() {
            return new PssServerRemoteImpl.ServerInitResult(InitResult.INITIALISED);
        }

        public static PssServerRemoteImpl.ServerInitResult initialising(LogicImpl.InitDetails details) {
            return new PssServerRemoteImpl.ServerInitResult(InitResult.INITIALISING, details);
        }

        public static PssServerRemoteImpl.ServerInitResult failed(ServerConnectionException x) {
            PssServerRemoteImpl.ServerInitResult result = new PssServerRemoteImpl.ServerInitResult(InitResult.FAILED);
            result.error = x;
            return result;
        }

        public ServerConnectionException getError() {
            return this.error;
        }

        public enum InitResult {
            INITIALISING,
            INITIALISED,
            FAILED,
            /**
             * getStatus treats this value the same as FAILED and reports it as a startup failure.
             */
            NEED_IPV6_INSTALL_CONFIRM
        }
    }
}
