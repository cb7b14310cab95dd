/*
 * Serves one connected admin client on the server: it answers the client's requests, mostly by
 * passing them to the shared Logic, and it queues change notifications for the client to collect.
 * Clients get an instance only through createPssServerSession, which wraps it in a session-check
 * proxy. While it runs, the session registers itself as a listener on the Logic, the app monitor,
 * the VDS client and the web server controller. Their callbacks become ServiceEvents in
 * ServiceStatus, which throttles and merges them until the client long-polls
 * getServiceEventReport. logout, timeout or server shutdown call closeSession, which releases
 * locks, detaches every listener and nulls the Logic reference so that later validity checks fail.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.Site;
import com.albenex.pss.manager.auth.NoAuthorisationError;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.AuditFilterUser;
import com.albenex.pss.manager.clientserver.ClientConnectInfo;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.DeviceShim;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.clientserver.RmiHelper;
import com.albenex.pss.manager.clientserver.ServiceEvent;
import com.albenex.pss.manager.clientserver.ServiceEventReport;
import com.albenex.pss.manager.clientserver.ServiceResource;
import com.albenex.pss.manager.clientserver.Session;
import com.albenex.pss.manager.clientserver.SessionUtil;
import com.albenex.pss.manager.logic.SpecificActionPermission;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.filestore.FileStorageBytes;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.logic.vds.VdsClient;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.FileSpaceCollection;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.filesystem.FilesystemEvent;
import com.albenex.pss.manager.model.lock.LockOwner;
import com.albenex.pss.manager.model.lock.Lockable;
import com.albenex.pss.manager.model.lock.UnableToLockException;
import com.albenex.pss.manager.model.lock.UnableToUnlockException;
import com.albenex.pss.manager.model.monitor.AppMonitor;
import com.albenex.pss.manager.model.monitor.AppMonitorUpdateEvent;
import com.albenex.pss.manager.model.monitor.AppMonitorUpdateListener;
import com.albenex.pss.manager.model.monitor.VdsFailWarning;
import com.albenex.pss.manager.model.monitor.Warning;
import com.albenex.pss.manager.model.users.passwords.PasswordComplexity;
import com.albenex.pss.manager.model.validation.FileSpaceValidationResult;
import com.albenex.pss.manager.model.vds.VdsListener;
import com.albenex.pss.manager.model.vds.VdsServerUtil;
import com.albenex.pss.manager.model.vds.VdsServiceEvent;
import com.albenex.pss.manager.model.vds.VdsStatus;
import com.albenex.pss.manager.model.vds.WebServerController;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.PssLog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PssServerSessionImpl extends Session implements PssServerSession,
                          PssServerListener.ServiceStatusListener,
                          PssServerListener.ErrorListener,
                          PssServerListener.FilesystemUsageListener,
                          PssServerListener.ConfigChangeListener,
                          VdsListener,
                          AppMonitorUpdateListener,
                          LockOwner,
                          UserPermissionProvider
{
  /**
   * Shared counter that each new instance pre-increments in its field initializer, so the first
   * session gets id 10001 and later ones count up from there.
   */
  private static int SESSION_ID_COUNTER = 10000;

  /**
   * Why a session stopped talking to its client. CONNECTED is the only value that keeps event
   * polling going and lets events into a report. closeSession sets each of the other three, one
   * for each of logout, timeout and serverShuttingDown.
   */
  public static enum ClientStatus
  {
    CONNECTED,
    TIMED_OUT,
    CLOSED,
    SERVER_SHUTDOWN
  }

  private static final Log LOG = Log.makeLog();
  /**
   * Identity of the session: hashCode and equals use only this value, so two session objects with
   * the same id count as equal.
   */
  private int sessionId = ++SESSION_ID_COUNTER;

  private Logic logic;
  private ClientConnectInfo clientConnectInfo;
  private AuditUser auditUser;
  private PssLoggedInUser user;
  private AuditSession auditSession;
  /**
   * Set up in the field initializer, before the constructor body registers this session as a
   * listener, so callbacks that arrive during construction already have a queue to go to.
   */
  private ServiceStatus serviceStatus = new ServiceStatus();
  private DomainUser domainOsUser;
  /**
   * Random UUID made once per session and returned unchanged by getAuthenticationToken.
   */
  private String authenticationToken;
  private AppMonitor appMonitor;
  private VdsClient vdsClient;
  private ExportJobFilter exportJobFilter;
  private WebServerController webServerController;

  /** This is the object to be sent to other processes over remote & Java RMI calls */
  private PssServerSession proxy;



  /**
   * The constructor is private, so this factory is the only way to build a session. That ensures
   * the proxy field is set before anyone calls getProxy.
   */
  public static PssServerSessionImpl createPssServerSession(Logic logic,
                                                            AppMonitor appMonitor,
                                                            VdsClient vdsClient,
                                                            AuditUser auditEntryUser,
                                                            DomainUser domainOsUser,
                                                            ClientConnectInfo clientConnectInfo,
                                                            Long timeoutDuration)
  {
    LOG.info("Creating PssServerSession");
    PssServerSessionImpl impl = new PssServerSessionImpl(logic, appMonitor,
                                                         vdsClient, auditEntryUser,
                                                         domainOsUser,
                                                         clientConnectInfo,
                                                         timeoutDuration);

    impl.proxy = SessionUtil.createSessionCheckProxy(PssServerSession.class, impl);
    return impl;
  }


  /**
   * Registers this object with the Logic, the app monitor and, if present, the VDS client and the
   * web server controller. closeSession must undo each of these registrations, or the dead session
   * would keep getting callbacks.
   */
  private PssServerSessionImpl(Logic logic,
                               AppMonitor appMonitor,
                               VdsClient vdsClient,
                               AuditUser auditEntryUser,
                               DomainUser domainOsUser,
                               ClientConnectInfo clientConnectInfo,
                               Long timeoutDuration)
  {
    super(timeoutDuration);
    this.logic = logic;
    this.clientConnectInfo = clientConnectInfo;
    this.auditUser = auditEntryUser;
    // The audit session is tied to the client machine name, so clientConnectInfo must not be null
    // here.
    this.auditSession = new AuditSession(auditUser, clientConnectInfo.getClientMachineName());
    this.user = new PssLoggedInUser(logic, auditEntryUser.getPssUser(), false);
    this.domainOsUser = domainOsUser;
    this.authenticationToken = UUID.randomUUID().toString();
    this.appMonitor = appMonitor;
    this.vdsClient = vdsClient;

    logic.addServerListener(this);
    appMonitor.addUpdateListener(this);
    // The VDS client is optional. With null, no VDS status events are ever queued and closeSession
    // skips this listener.
    if (vdsClient != null)
      vdsClient.addVdsListener(this);

    exportJobFilter = new ExportJobFilter();
    exportJobFilter.setVisibility(true, true, false, false, this);
    
    // The controller may be null, in which case no listener is added here.
    webServerController = logic.getWebServerController();
    if (webServerController != null)
      webServerController.addListener(this);
  }



  public ClientConnectInfo getClientConnectInfo()
  {
    return clientConnectInfo;
  }



  public PssServerSession getProxy()
  {
    return proxy;
  }



  @Override
  public AuditSession getAuditSession()
  {
    return auditSession;
  }



  @Override
  public int getSessionId()
  {
    return sessionId;
  }



  @Override
  public @NoValidSessionRequired int hashCode()
  {
    return sessionId;
  }



  @Override
  public @NoValidSessionRequired boolean equals(Object o)
  {
    try
    {
      // Accepts any PssServerSession, including a remote stub. getSessionId declares
      // RemoteException through the interface, but the check is meant to be local, so the
      // exception is turned into an Error instead of being declared.
      return (o instanceof PssServerSession) && (((PssServerSession)o).getSessionId() == sessionId);
    }
    catch (RemoteException rx)
    {
      throw new Error("'Impossible' RemoteException thrown.", rx);
    }
  }



  /**
   * closeSession moves the status away from CONNECTED and nulls logic. After that this returns
   * false for good, whatever the timeout state in Session says.
   */
  @Override
  public boolean checkIfStillValid()
  {
    //a closed session with no logic left is never valid
    if (!serviceStatus.isConnected() && logic == null)
    {
      return false;
    }
    else
    {
      return super.checkIfStillValid();
    }
  }



  @Override
  public boolean getRunUserHookScripts()
  {
    return logic.getInitSettings().getRunUserHookScripts();
  }



  @Override
  public void logout()
  {
    LOG.info("logout()");
    closeSession(ClientStatus.CLOSED);
  }



  @Override
  public void timeout()
  {
    closeSession(ClientStatus.TIMED_OUT);
  }



  @Override
  public void serverShuttingDown()
  {
    closeSession(ClientStatus.SERVER_SHUTDOWN);
  }



  /**
   * The order matters. Timeout tasks are cancelled first so a timeout cannot start a second close.
   * Locks are removed and the logoff is recorded while logic is still non-null. Closing
   * serviceStatus then wakes any client blocked in getServiceEventReport. Once logic is nulled,
   * checkIfStillValid is false, so addServiceEvent drops any callback still arriving. If called a
   * second time, the lock and logoff steps are skipped because logic is already null.
   */
  private void closeSession(ClientStatus newClientStatus)
  {
    cancelTimeoutTasks();

    //Remove any locks belonging to the dying session
    if (logic != null)
      logic.removeLocks(this);

    //log out user
    if (logic != null)
      logic.userLoggingOff(auditSession);

    //close serviceStatus so waiting clients see the new status
    serviceStatus.close(newClientStatus);

    //stop listening to the VDS client
    if (vdsClient != null)
    {
      LOG.info("Removing listeners from vdsClient");
      vdsClient.removeVdsListener(this);
      vdsClient = null;
    }
    
    if (webServerController != null)
    {
      webServerController.removeListener(this);
    }

    if (appMonitor != null)
    {
      appMonitor.removeUpdateListener(this);
      appMonitor = null;
    }

    if (logic != null)
    {
      LOG.info("Clearing out logic listener");
      logic.removeServerListener(this);
      logic = null;
    }

    //unexport the server stub to prevent further calls
    RmiHelper.unexportServerStub(proxy);
    proxy = null;

    //Run a full garbage collection
    System.gc();

    LOG.info("Done closing session");
  }



  @Override
  public void keepAliveSession()
  {
    //nothing to do here
  }


  /**
   * With a domain OS user the result is the two toString values joined as "auditUser
   * (domainOsUser)". Without one it is just the audit user's name.
   */
  @Override
  public String getFullUsername()
  {
    if (domainOsUser != null)
    {
      return String.format("%s (%s)", auditUser, domainOsUser);
    }
    else
    {
      return getUsername();
    }
  }


  @Override
  public String getUsername()
  {
    return auditUser.toString();
  }



  @Override
  public boolean hasPermission(PssPermission permission)
  {
    // The permission is checked against the logged-in user's subject, so role changes made on the
    // server take effect on the next call.
    return logic.havePermission(user.getSubject(), permission);
  }



  @Override
  public boolean hasSpecificPermission(SpecificActionPermission.ObjectType objectType, long id,
                                              SpecificActionPermission.ActionType action)
  {
    return false;
  }



  @Override
  public boolean canAssignPermission(PssPermission permission)
  {
    return logic.roleLogic().canAssignPermission(user.getSubject(), permission);
  }



  /**
   * getConfiguredDevices
   *
   * Get a list of securable devices that are configured, as DeviceShims
   * which indicate whether they are connected
   *
   * @return List of DeviceShim
   */
  @Override
  public List<DeviceShim> getConfiguredDevices()
  {
    // A device is reported as disconnected both when it has no controller and when its controller
    // says it is not connected.
    List<DeviceShim> shims = new ArrayList<>();

    for (Device device : logic.getConfiguredDevices())
    {
      DeviceController controller = logic.deviceLogic().findDeviceController(device);
      DeviceShim shim = DeviceShim.createFromDevice(device,
                                                    controller != null &&
                                                    controller.isConnected());

      shims.add(shim);
    }

    return shims;
  }



  @Override
  public AdminAppSettings getSettings()
  {
    // Returns a new AdminAppSettings built from the current settings rather than the settings
    // object itself.
    return new AdminAppSettings(logic.getSettings().get());
  }



  @Override
  public FileSpaceCollection getFileSpaces()
  {
    return logic.getSettings().getFileSpaceCollection();
  }



  @Override
  public SettingsValidator.SettingsUpdateReport updateSettings(AdminAppSettings newSettings)
              throws NoAuthorisationError
  {
    // try-with-resources holds the settings update lock while the client's values are copied into
    // the pending copy and the settings logic applies them. The lock is released on exit, even if
    // the update throws.
    try (SettingsController.SettingsUpdateLock lockedSettings = logic.getSettings().lockForUpdate())
    {
      newSettings.copyToSettings(lockedSettings.getNew());
      return logic.settingsLogic().updateSettings(lockedSettings, auditSession);
    }
  }



  @Override
  public File getInfrastructureDir()
  {
    try
    {
      return logic.getInitSettings().getInfrastructureDir();
    }
    catch (FileNotFoundException e)
    {
      // A missing infrastructure directory is logged and reported to the caller as null instead of
      // an exception.
      LOG.error(e, "getting infrastructure dir");
      return null;
    }
  }



  @Override
  public long[] getStorageUse()
  {
    return logic.getStorageUse();
  }



  @Override
  public FileSpaceValidationResult checkFileSpaceStatus(FileSpace fileSpace,
                                                               boolean isNewFileSpace,
                                                               boolean mayHaveNewPath)
  {
    FileSpaceValidationResult result = logic.checkFileSpaceStatus(fileSpace, isNewFileSpace,
                                                                  mayHaveNewPath);
    LOG.info("checkFileSpaceStatus(%s, %s, %s) -> %s", fileSpace, isNewFileSpace, mayHaveNewPath, result.getFileSpaceStatus());
    return result;
  }



  /**
   * Some string for debugging and logging
   *
   * @return String
   */
  @Override
  public @NoValidSessionRequired String toString()
  {
    return "PssServerSessionImpl." + sessionId + " for "+auditUser;
  }



  @Override
  public void error(Logic logic, Throwable t)
  {
    // This callback and the other listener callbacks below each just turn their notification into
    // a ServiceEvent and queue it through addServiceEvent.
    addServiceEvent(PssServiceEvent.error(t));
  }



  @Override
  public void serviceStatusUpdated(boolean serviceFrozen)
  {
    addServiceEvent(PssServiceEvent.serviceStatusUpdated(serviceFrozen));
  }



  @Override
  public void filesystemBytesAltered(Map<Filesystem.FileSpaceCategory, FileStorageBytes> storageUsed)
  {
    addServiceEvent(FilesystemEvent.bytesUpdated(storageUsed));
  }



  @Override
  public void vdsShutdown() { }



  @Override
  public void vdsStatusUpdated(VdsStatus newStatus, VdsFailWarning failWarning)
  {
    addServiceEvent(VdsServiceEvent.statusUpdated(newStatus, failWarning));
  }



  /**
   * <p>A proxy implementation that makes sure the PssServerSession session is still
   * valid before performing each of the PssServerSession's operations. If not valid
   * then a NoAuthorisationError is thrown instead. The proxy will
   * intercept all methods and so will work for RMI calls as well as in-memory
   * Java calls.</p>
   */
  public static <I> I createSessionCheckProxy(final PssServerSession session,
                                              Class<I> ifc, final I implementation)
  {
    @SuppressWarnings("unchecked")
    I proxy = (I)Proxy.newProxyInstance(ifc.getClassLoader(),
                          new Class[] {ifc},
                          new InvocationHandler()
                          {
                            @Override
                            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
                            {
                              // does the session still exist? if not the user has since logged out
                              if (!session.checkIfStillValid())
                              {
                                LOG.error("Session has expired");
                                throw new NoAuthorisationError("Session has expired");
                              }
                              try
                              {
                                return method.invoke(implementation, args);
                              }
                              catch (InvocationTargetException e)
                              {
                                //unwrap the exception so it looks like it's being thrown properly
                                Throwable cause = e.getCause();
                                if (cause instanceof NoAuthorisationError)
                                  LOG.error(cause, "NoAuthorisation to call method %s",
                                            method.getName());

                                throw cause;
                              }
                            }
                          });

    return proxy;
  }



  @Override
  public ServiceResource.ServiceLogResource createServiceLogResource(String name)
  {
    // The single-argument form defaults to the PSS_LOG log type.
    return createServiceLogResource(name, PssLog.LogType.PSS_LOG);
  }



  @Override
  public ServiceResource.ServiceLogResource createServiceLogResource(String name, PssLog.LogType logType)
  {
    return logic.createServiceLogResource(name, logType);
  }



  @Override
  public List<AuditFilterUser> getAllAuditableUsers()
  {
    return logic.getAllAuditableUsers();
  }



  /**
   * Adds the service event to the queue
   * @param serviceEvent
   */
  public void addServiceEvent(ServiceEvent serviceEvent)
  {
    // Events arriving after the session is invalid are dropped, so a closed session's queue stays
    // empty.
    if (checkIfStillValid())
    {
      serviceStatus.addEvent(serviceEvent);
    }
  }



  /**
   * Waits for service events, returning no earlier than waitAtLeast unless the
   * client is no longer connected, and after about waitAtMost if no events occur.
   *
   * @param waitAtLeast Milliseconds
   * @param waitAtMost  Milliseconds
   * @return Report of the client status and the coalesced service events
   */
  @Override
  public ServiceEventReport getServiceEventReport(long waitAtLeast,
                                                  long waitAtMost)
  {
    // Loops because waitForUpdate can return early when an event is added. Passing the time
    // already waited makes each later wait cover only the rest. For example, with waitAtLeast 500
    // and waitAtMost 30000, an event at 100 ms wakes the first wait; waited is 100, so the loop
    // waits again for 500 - 100 = 400 ms, because the queue is no longer empty. The report then
    // goes out at about 500 ms with every event merged up to then. With no events, one wait of
    // about 30000 ms ends the loop, and a disconnect ends it at once.
    long startTime = System.currentTimeMillis();
    long waited = 0;

    do
    {
      serviceStatus.waitForUpdate(waitAtLeast, waitAtMost, waited);
      waited = System.currentTimeMillis() - startTime;
    }
    while (waited <= waitAtLeast && serviceStatus.isConnected());

    return serviceStatus.createReport();
  }



  @Override
  public void appMonitorEvent(AppMonitorUpdateEvent event)
  {
    addServiceEvent(event);
  }



  @Override
  public int getAppStatusWarningCount()
  {
    return appMonitor.getWarningCount();
  }



  @Override
  public boolean hasAppStatusUnreadWarnings()
  {
    return appMonitor.hasUnreadWarnings();
  }



  @Override
  public Collection<Warning> getAppStatusWarnings()
  {
    return appMonitor.getWarnings();
  }



  @Override
  public void appStatusWarningRead(Warning warning)
  {
    appMonitor.warningRead(warning);
  }



  @Override
  public boolean hasAppStatusWarning(Warning template)
  {
    return appMonitor.hasWarning(template);
  }



  @Override
  public void restart()
  {
    logic.restart();
  }




  @Override
  public ServiceResource exportDatabase(boolean gzip) throws IOException
  {
    return logic.exportDatabase(gzip);
  }



  @Override
  public ServiceResource createServiceResource(String name) throws IOException
  {
    return logic.createServiceResource(name, null);
  }



  @Override
  public ServiceResource.ServiceResourceChunk getServiceResourceChunk(ServiceResource resource,
                                                                      int offset,
                                                                      int length)
  {
    return logic.getServiceResourceChunk(resource, offset, length);
  }



  @Override
  public void appendServiceResourceChunk(ServiceResource resource,
                                         ServiceResource.ServiceResourceChunk chunk)
    throws ServiceResource.UnknownServiceResource, ServiceResource.UnsupportedServiceResource,
           IOException
  {
    logic.appendServiceResourceChunk(resource, chunk);
  }



  @Override
  public void deleteServiceResource(ServiceResource resource)
    throws ServiceResource.UnsupportedServiceResource
  {
    // The single-argument form also deletes the resource's file.
    logic.deleteServiceResource(resource, true);
  }



  @Override
  public void deleteServiceResource(ServiceResource resource, boolean deleteFile)
    throws ServiceResource.UnsupportedServiceResource
  {
    logic.deleteServiceResource(resource, deleteFile);
  }



  @Override
  public Site getSite()
  {
    return logic.getSite();
  }



  @Override
  public Set<PssOptionalFeature> getEnabledFeatures()
  {
    // Returns a new set filled from the feature list, not the list itself.
    return new HashSet<>(PssOptionalFeature.getEnabledFeaturesList());
  }



  @Override
  public boolean isServerFrozen()
  {
    return logic.isServerFrozen();
  }



  /**
   * Receive notification of config changes.
   * @param changes
   */
  @Override
  public void configurationChanged(ConfigChangeInfo changes)
  {
    // One event is queued for each flag that is set, so a change to both roles and users sends two
    // events.
    if (changes.rolesUpdated)
    {
      addServiceEvent(PssServiceEvent.permissionsUpdated());
    }

    if (changes.usersUpdated)
    {
      addServiceEvent(PssServiceEvent.pssUsersUpdated());
    }
  }



  /**
   * Returns the local basestation.
   */
  @Override
  public Basestation getBasestation()
  {
    return Basestation.LOCAL;
  }



  @Override
  public void tryLock(Set<Lockable> lockKeys, boolean isReadLock, boolean deleted)
    throws UnableToLockException
  {
    // The session itself is passed as the lock owner, which is how closeSession's
    // removeLocks(this) finds and releases these locks.
    logic.tryLock(lockKeys, this, null, isReadLock, deleted);
  }



  @Override
  public void tryUnlock(Set<Lockable> lockKeys, boolean isReadLock)
    throws UnableToUnlockException
  {
    logic.tryUnlock(lockKeys, this, isReadLock);
  }



  /**
   * getName and getAddress identify this session as a LockOwner: the audit user's name and the
   * client's host address.
   */
  @Override
  public String getName()
  {
    return auditUser.getUserName();
  }



  @Override
  public String getAddress()
  {
    return getClientConnectInfo().getClientHostAddress();
  }



  @Override
  public File getFileSpaceMarker2(long fileSpaceId)
    throws FileStoreUnavailableException
  {
    return logic.getMarkerFile(fileSpaceId);
  }



  /**
   * Raises an RFID scan event on the server for this client's machine.
   */
  @Override
  public void touchAssign()
  {
    // Only the client's machine name is passed to the scan handler; the other arguments are null.
    logic.rfidLogic().processScanEvent(null, null,
                                       clientConnectInfo.getClientMachineName(),
                                       null);
  }



  /**
   * A unique, random token generated when the session is created. It stays
   * constant for the duration of the session.
   *
   * @return A unique, randomly generated String
   */
  @Override
  public String getAuthenticationToken()
  {
    return authenticationToken;
  }



  /**
   * Check if marker file exists and can be read.
   * @param fileSpaceId
   * @return File object for marker file
   * @throws FileStoreUnavailableException
   * @throws IOException
   */
  @Override
  public File canReadFileSpaceMarker(long fileSpaceId)
          throws FileStoreUnavailableException, IOException
  {
    // Reads the whole marker file only to prove it is readable. The contents are thrown away, and
    // a read failure reaches the caller as IOException.
    File filespaceMarker = getFileSpaceMarker2(fileSpaceId);
    IoUtil.readFile(filespaceMarker);
    return filespaceMarker;
  }



  /**
   * Grab the hardware serial number of the edge controller where this PssServer is running *
   * @return Serial number
   */
  @Override
  public String getEdgeControllerSerialNumber()
  {
    return ServerHWUtil.getSerialNumber();
  }



  @Override
  public PasswordComplexity getPasswordComplexity(boolean isAlternate)
  {
    return logic.passwordComplexityLogic().getPasswordComplexity(isAlternate);
  }



  @Override
  public String getMainWebUri()
  {
    // Unlike the constructor, this does not check for null; it asks the Logic's current web server
    // controller for the URI of the root path.
    return logic.getWebServerController().getServerUri("/");
  }



  @Override
  public String guessWebServerPublicHost(String listenHost)
  {
    return VdsServerUtil.guessPublicHost(listenHost);
  }



  @Override
  public PssLoggedInUser getLoggedInUser()
  {
    return user;
  }



  @Override
  public boolean loggedInUserRequiresAlternatePassword()
  {
    return user.getSubject().requiresAlternatePassword();
  }



  /**
   * Helper class for ServiceStatus, holds event throttling state.
   */
  private static class ServiceEventThrottle
  {
    private ServiceEvent serviceEvent;
    private long throttleWindowStart;
    private long throttleWindowEnd;
    private boolean delayed;



    public ServiceEventThrottle(ServiceEvent serviceEvent, long now)
    {
      this.serviceEvent = serviceEvent;
      setWindow(serviceEvent, now);
      delayed = false;
    }



    /**
     * The window is half-open, [now, now + minimumSpacingMillis).
     */
    private void setWindow(ServiceEvent serviceEvent, long now)
    {
      throttleWindowStart = now;
      throttleWindowEnd = throttleWindowStart + serviceEvent.minimumSpacingMillis();
    }



    public boolean matches(ServiceEvent serviceEvent)
    {
      // The incoming event decides the match, using the same canReplace test that merges events in
      // the queue.
      return serviceEvent.canReplace(this.serviceEvent);
    }



    /**
     * The incoming event always replaces the stored one, so a held event is released as the newest
     * of its kind. With a spacing of 1000: an event at 0 opens [0,1000) and is queued. Events at
     * 300 and 600 fall inside the window, so only the 600 event is held. At 1000 or later, dequeue
     * releases it and opens the next window. An event at 2500, outside any window, opens a new
     * window and returns false so the caller queues it directly.
     */
    public boolean throttle(ServiceEvent serviceEvent, long now)
    {
      this.serviceEvent = serviceEvent;

      if (inWindow(now))
      {
        delayed = true;
        return true;
      }
      else
      {
        setWindow(serviceEvent, now);
        return false;
      }
    }



    private boolean inWindow(long now)
    {
      return (now >= throttleWindowStart && now < throttleWindowEnd);
    }



    /**
     * Returns -1 when nothing is held. The value can be zero or negative once the window has
     * passed; waitForUpdate uses only positive values.
     */
    public long timeRemaining(long now)
    {
      if (!delayed)
        return -1;
      else
        return throttleWindowEnd - now;
    }



    public ServiceEvent dequeue(long now)
    {
      // A held event is released only after its window has passed. Releasing it starts a new
      // window, so events after it stay spaced out.
      if (delayed && !inWindow(now))
      {
        setWindow(serviceEvent, now);
        delayed = false;
        return serviceEvent;
      }
      else
      {
        return null;
      }
    }
  }



  /**
   * Helper class to keep track of service status and events (errors, bytes use changes etc)
   */
  private static class ServiceStatus
  {
    /**
     * All methods synchronize on this object, which is also the monitor for wait and notify
     * between the polling client thread and the threads adding events.
     */
    private ClientStatus clientStatus;
    private LinkedList<ServiceEvent> serviceEvents;
    private List<ServiceEventThrottle> throttles;

    {
      clientStatus = ClientStatus.CONNECTED;
      serviceEvents = new LinkedList<>();
      throttles = new LinkedList<>();
    }


    public synchronized boolean isConnected()
    {
      return (clientStatus == ClientStatus.CONNECTED);
    }




    /**
     * Only events with a positive minimum spacing are throttled. The first event of a kind creates
     * a throttle and is still queued at once; later ones inside its window are held by the
     * throttle and not queued here.
     */
    public synchronized void addEvent(ServiceEvent serviceEvent)
    {
      long now = System.currentTimeMillis();

      //Rate limit some notifications, only for classes where minimum spacing > 0
      if (serviceEvent.minimumSpacingMillis() > 0)
      {
        boolean found = false;

        //Look for a matching throttle window
        for (ServiceEventThrottle throttle : throttles)
        {
          //If found:
          if (throttle.matches(serviceEvent))
          {
            found = true;

            //Notify the throttle that an event of this type has occurred.
            //Returns true if it is inside of a throttle window.
            //Otherwise it starts a new throttle window and returns false.
            if (throttle.throttle(serviceEvent, now))
              return; //don't add the event since the throttle will dequeue it if necessary

            break;
          }
        }

        //If not found:
        if (!found)
        {
          //Create a new throttle and add it to the list
          throttles.add(new ServiceEventThrottle(serviceEvent, now));
        }
      }

      //replace an existing matching event so that updates coalesce
      boolean replacedExisting = false;
      ListIterator<ServiceEvent> it = serviceEvents.listIterator();

      // Merging replaces the first queued event that the new one can replace, in place, so the
      // queue holds at most one pending update of that kind and keeps its original position.
      while (it.hasNext())
      {
        if (serviceEvent.canReplace(it.next()))
        {
          it.set(serviceEvent);
          replacedExisting = true;
          break;
        }
      }

      if (!replacedExisting)
      {
        serviceEvents.add(serviceEvent);
        // Wakes the waiting poller only when the queue gains an entry. A replacement leaves the
        // size unchanged and wakes no one.
        notify();
      }
    }



    public synchronized void close(ClientStatus newClientStatus)
    {
      clientStatus = newClientStatus;
      serviceEvents.clear();
      // Clearing and notifying lets a blocked poller return at once and see the new status, which
      // ends the polling loop.
      notify();
    }



    /**
     * Blocks until an event may be ready, then moves expired throttled events into the queue. An
     * empty queue waits up to waitAtMost, a non-empty one only to waitAtLeast, both less the time
     * already waited. A delayed throttle whose window closes before waitAtMost shortens
     * waitAtMost to its remaining time. For example, with waitAtLeast 500,
     * waitAtMost 30000 and a window ending in 2000 ms, the wait drops to 2000 ms so the held event
     * is not kept back for 30 seconds.
     */
    public synchronized void waitForUpdate(long waitAtLeast, long waitAtMost,
                                           long waited)
    {
      long now = System.currentTimeMillis();

      //adjust time parameters based on current throttles
      for (ServiceEventThrottle throttle : throttles)
      {
        long remaining = throttle.timeRemaining(now);

        if (remaining > 0 && remaining < waitAtMost)
          waitAtMost = remaining;
      }

      // With nothing queued the wait can last up to waitAtMost. Once something is queued, waiting
      // only until waitAtLeast is enough to gather more updates.
      long targetWait = (serviceEvents.isEmpty()) ? waitAtMost : waitAtLeast;

      targetWait -= waited;

      //premature wake ups are tolerated, the caller loops until enough time has passed
      if (targetWait > 0)
      {
        try
        {
          // wait releases the monitor, which lets addEvent and close run and notify while this
          // thread sleeps.
          wait(targetWait);
        }
        catch (InterruptedException ix)
        {
          // ignored
        }
      }

      //dequeue any throttled events whose throttle window has expired
      //add them to the return queue
      now = System.currentTimeMillis();

      // Held events whose windows have ended are appended without the merge step that addEvent
      // performs.
      for (ServiceEventThrottle throttle : throttles)
      {
        ServiceEvent serviceEvent = throttle.dequeue(now);

        if (serviceEvent != null)
          serviceEvents.add(serviceEvent);
      }

    }



    public synchronized ServiceEventReport createReport()
    {
      // Only a CONNECTED report carries events. The queue is cleared in every case, so each queued
      // event is handed out at most once.
      ServiceEventReport report = new ServiceEventReport(clientStatus);

      switch (clientStatus)
      {
        case CONNECTED:
          report.setEvents(new ArrayList<>(serviceEvents));
          break;
        default:
          break;
      }

      serviceEvents.clear();

      return report;
    }
  }
}
