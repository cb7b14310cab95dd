package com.albenex.pss.manager.model;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.Site;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.AuditFilterUser;
import com.albenex.pss.manager.clientserver.DeviceShim;
import com.albenex.pss.manager.clientserver.ServiceEventReport;
import com.albenex.pss.manager.clientserver.ServiceResource;
import com.albenex.pss.manager.clientserver.Session;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.FileSpaceCollection;
import com.albenex.pss.manager.model.lock.Lockable;
import com.albenex.pss.manager.model.lock.UnableToLockException;
import com.albenex.pss.manager.model.lock.UnableToUnlockException;
import com.albenex.pss.manager.model.monitor.AppMonitorSession;
import com.albenex.pss.manager.model.users.passwords.PasswordComplexity;
import com.albenex.pss.manager.model.validation.FileSpaceValidationResult;
import com.albenex.pss.service.PssServiceResourceRemote;

import java.io.File;
import java.io.IOException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Set;

/**
 * This interface and its methods are exposed by the RMI server. Authentication must be called before using any of the methods
 * other than those annotated with {@link Session.NoValidSessionRequired}.
 *
 **/
public interface PssServerSession extends Remote, AppMonitorSession, PssServiceResourceRemote {

    /**
     * This can be called before authentication.
     */
    @Session.NoValidSessionRequired
    int getSessionId() throws RemoteException;

    /**
     * Checks if this session is still valid between the client and the server.
     * Does NOT prevent idle sessions from being terminated.
     *
     * @return true if the session is valid on the Server.
     */
    @Session.NoValidSessionRequired
    @Session.DoesNotPreventTimeout
    boolean checkIfStillValid() throws RemoteException;

    /**
     * Closes this session and logs out.
     */
    @Session.NoValidSessionRequired
    void logout() throws RemoteException;

    /**
     * Notifies the user that the server is shutting down.
     */
    @Session.NoValidSessionRequired
    void serverShuttingDown() throws RemoteException;

    /**
     * Notifies the Server that the user is still using the application.
     */
    void keepAliveSession() throws RemoteException;

    /**
     * Whether or not the client should run user configured hook scripts. This
     * configuration is user/server specific.
     */
    boolean getRunUserHookScripts() throws RemoteException;

    /**
     * Gets the full username including the surname.
     *
     * @return a String representing the full username
     */
    String getFullUsername() throws RemoteException;

    /**
     * Gets the Username.
     *
     * @return a String representing the username.
     */
    String getUsername() throws RemoteException;

    AuditSession getAuditSession() throws RemoteException;

    boolean hasPermission(final PssPermission permission) throws RemoteException;

    boolean canAssignPermission(final PssPermission permission) throws RemoteException;

    /**
     * Gets a list of DeviceShims, light-weight Devices representations for use
     * on the client-side.
     *
     * @return a {@code List} of DeviceShims
     */
    List<DeviceShim> getConfiguredDevices() throws RemoteException;

    /**
     * This method returns the AdminAppSettings for the Server.
     *
     * @return The AdminAppSettings for the Server.
     * @throws RemoteException
     *             if there is a problem accessing the database or retrieving
     *             the settings
     */
    AdminAppSettings getSettings() throws RemoteException;

    /**
     * Retrieves the FileSpaceCollection representing all the FileSpaces that
     * the server is currently configured with.
     *
     * @return a FileSpaceCollection containing all the configured FileSpaces.
     * @throws RemoteException if there is a problem communicating to the database.
     */
    FileSpaceCollection getFileSpaces() throws RemoteException;

    /**
     * Updates the Server settings with the provided new settings, validating
     * them before the changes are submitted to the database.
     *
     * @param adminAppSettings
     *            the new AdminAppSettings requested by the user.
     * @return a SettingsUpdateReport containing a success boolean and
     * validation data.
     * @throws RemoteException
     *             Iff there is a problem communicating with the database.
     */
    SettingsValidator.SettingsUpdateReport updateSettings(final AdminAppSettings adminAppSettings) throws RemoteException;

    /**
     * Gets the `infrastructurePath` setting directly from the server. This can be used in cases where an AdminApp
     * instance doesn't know its edge controller's infrastructure folder.
     *
     * @return The Infrastructure directory of the current server.
     */
    File getInfrastructureDir() throws RemoteException;

    /**
     * Gets the amount of disk usage for each storage directory.
     * @throws RemoteException
     */
    long[] getStorageUse() throws RemoteException;

    /**
     * This needs no session, and it does not keep the session from idling out. It does keep the
     * connection alive, which suits polling for events.
     */
    @Session.NoValidSessionRequired
    @Session.DoesNotPreventTimeout
    @Session.PreventsConnectionTimeout
    ServiceEventReport getServiceEventReport(long since, final long after) throws RemoteException;

    /**
     * Restarts the server.
     *
     * @throws RemoteException
     */
    void restart() throws RemoteException;

    /**
     * Creates a {@link ServiceResource} file for a service to deliver a database export to the client.
     *
     * @param forRecorder whether this export is for DB replication with a recorder
     * @return the exported database file
     * @throws RemoteException
     * @throws IOException
     */
    ServiceResource exportDatabase(boolean forRecorder) throws RemoteException, IOException;

    /**
     * Creates an empty {@link ServiceResource} to be used as a file upload destination.
     *
     * @param basename the basename to include in the upload destination
     * @return the empty file to upload to
     * @throws RemoteException
     * @throws IOException
     */
    ServiceResource createServiceResource(String basename) throws RemoteException, IOException;

    /**
     * Gets a chunk of some part of the file represented with the resource.
     *
     * @param resource the resource to download a chunk of
     * @param offset in the file where the chunk should come from
     * @param nChars how large the chunk should be
     * @throws RemoteException
     */
    @Override
    ServiceResource.ServiceResourceChunk getServiceResourceChunk(ServiceResource resource, int offset, int nChars) throws RemoteException;

    /**
     * Appends a chunk to the provided resource.
     *
     * @param resource the resource to append to
     * @param serviceResourceChunk A consecutive chunk of data to be written to the end of the file represented with resource
     * @throws RemoteException
     * @throws ServiceResource.UnknownServiceResource
     * @throws ServiceResource.UnsupportedServiceResource
     * @throws IOException
     */
    void appendServiceResourceChunk(ServiceResource resource, ServiceResource.ServiceResourceChunk serviceResourceChunk) throws RemoteException,
            ServiceResource.UnknownServiceResource, ServiceResource.UnsupportedServiceResource, IOException;

    /**
     * Deletes the backing file of a resource.
     *
     * @param resource - the resource to delete
     * @throws RemoteException
     * @throws ServiceResource.UnsupportedServiceResource
     */
    @Override
    void deleteServiceResource(ServiceResource resource) throws RemoteException, ServiceResource.UnsupportedServiceResource;

    /**
     * When force is false, this behaves like deleteServiceResource(resource).
     */
    void deleteServiceResource(ServiceResource resource, boolean force) throws RemoteException, ServiceResource.UnsupportedServiceResource;

    Site getSite() throws RemoteException;

    Set<PssOptionalFeature> getEnabledFeatures() throws RemoteException;

    /**
     * When performSpaceChecks is set, free space is checked as well as the status.
     */
    FileSpaceValidationResult checkFileSpaceStatus(final FileSpace fileSpace, final boolean performSpaceChecks, final boolean calledFromGui) throws RemoteException;

    boolean isServerFrozen() throws RemoteException;

    Basestation getBasestation() throws RemoteException;

    /**
     * requiredLockingAlgorithm picks the locking algorithm to use. ignoreGlobalUserLock skips the
     * lock held across all users. Throws UnableToLockException when the lock cannot be taken.
     */
    void tryLock(Set<Lockable> lockables, boolean requiredLockingAlgorithm, final boolean ignoreGlobalUserLock)
        throws RemoteException, UnableToLockException;

    /**
     * If shouldNotify is set, other sessions are told about the unlock.
     */
    void tryUnlock(Set<Lockable> lockables, boolean shouldNotify) throws RemoteException, UnableToUnlockException;

    List<AuditFilterUser> getAllAuditableUsers() throws RemoteException;

    /**
     * Throws FileStoreUnavailableException when the file space's store cannot be reached.
     */
    File getFileSpaceMarker2(long fileSpaceId) throws RemoteException, FileStoreUnavailableException;
    /**
     * This can also throw IOException when reading the marker fails.
     */
    File canReadFileSpaceMarker(long fileSpaceId) throws RemoteException, FileStoreUnavailableException, IOException;

    /**
     * Touches 'assignedToSession' to keep the entity in-scope for clients.
     * Callers typically don't need to use this.
     * @throws RemoteException
     */
    void touchAssign() throws RemoteException;

    /**
     * Gets an authentication token, e.g. when using the client as a gateway.
     *
     * @throws RemoteException
     */
    String getAuthenticationToken() throws RemoteException;

    String getEdgeControllerSerialNumber() throws RemoteException;

    /**
     * The rules returned depend on whether the caller is on premises.
     */
    PasswordComplexity getPasswordComplexity(boolean onPremise) throws RemoteException;

    /**
     * Returns true when the logged-in user must use a separate password.
     */
    boolean loggedInUserRequiresAlternatePassword() throws RemoteException;

    String getMainWebUri() throws RemoteException;

    /**
     * Helper method to try and guess the public host for accessing the web server.
     *
     * @param origin Http Origin of client trying to check its public host
     * @return the guessed public host
     */
    String guessWebServerPublicHost(String origin) throws RemoteException;

    /**
     * Tells the server what to do with a download that has failed. RETRY keeps the same method,
     * CANCEL lets a new method be chosen, and ABANDON gives up on the file.
     */
    enum DownloadResolution {
        /** Retry the download with the same Sync/DownLoad method **/
        RETRY,
        /** Cancel the download. Should allow the choice of a new method. **/
        CANCEL,
        /** Abandon the file. */
        ABANDON;
    }
}
