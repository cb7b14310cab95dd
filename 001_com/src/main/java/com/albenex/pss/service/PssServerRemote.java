/*
 * Declares every operation that reaches the running server remotely: initialisation and status,
 * logins and password changes, initial setup, web server, licence, user, grid worker,
 * login-by-email and help-file settings, plus the log resource methods it inherits. Each method
 * declares RemoteException, as RMI requires of a remote interface, and several also declare
 * PssLoginException or a plain Exception for failures inside the server. Callers such as
 * PssLogicServiceUtil obtain an instance through findRmiService and then call it like a local
 * object.
 */
package com.albenex.pss.service;

import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.clientserver.ClientConnectInfo;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.clientserver.RmiResponse;
import com.albenex.pss.manager.clientserver.ServiceResource;
import com.albenex.pss.manager.clientserver.ServiceStatus;
import com.albenex.pss.manager.hibernate.DatabaseType;
import com.albenex.pss.manager.logic.grid.GridStandbyStatus;
import com.albenex.pss.manager.logic.grid.GridWorkerConfigResult;
import com.albenex.pss.manager.logic.licence.PssLicenceStatus;
import com.albenex.pss.manager.model.InitialSetupMode;
import com.albenex.pss.manager.model.PssServerSession;
import com.albenex.pss.manager.model.RealmSettings;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.util.PssLog;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Map;

/**
 * The service object that the server binds in its RMI registry as "pss-server": the manage-service
 * command line, the admin client and the service wrappers reach the running server through it. Its
 * service log resources are fetched like a session's (PssLog.getLogEntries reads them through it).
 */
public interface PssServerRemote extends Remote, PssServiceResourceRemote {
    /** The default port of the RMI registry that holds the service object. */
    int RMI_PORT = 9099;

    /**
     * The result type is nested in the implementation class, so any client compiling against this
     * interface needs that class as well.
     */
    PssServerRemoteImpl.ServerInitResult getServerInitialiseResult() throws RemoteException;

    void check() throws RemoteException;

    void logState() throws RemoteException;

    /**
     * PssLogicServiceUtil.shutdownServer calls this and logs a RemoteException from it as the
     * connection closing rather than as a failure.
     */
    void shutdown() throws RemoteException;

    void initialiseServer(String loadDataPath, boolean confirmFixFolderPermissions, boolean externallyManaged)
            throws RemoteException;

    String getServerOsName() throws RemoteException;

    /**
     * A refused login surfaces as PssLoginException, separate from RemoteException, which signals
     * a failed call.
     */
    PssServerSession getServerSession(Credentials credentials, ClientConnectInfo clientConnectInfo)
            throws RemoteException, PssLoginException;

    boolean changePassword(Credentials oldCredentials, Credentials newCredentials)
            throws RemoteException, PssLoginException;

    /**
     * PssLogicServiceUtil.keepAlive polls this once a second, first while startup is in progress
     * or has failed and then until shutdown completes; isLogicServiceReady asks it once and checks
     * isOk.
     */
    RmiResponse getStatus() throws RemoteException;

    String getServiceInformation() throws RemoteException;

    String getLogEntries() throws RemoteException;

    /**
     * These resource methods repeat the signatures inherited from PssServiceResourceRemote and its
     * parent, so they add no new contract.
     */
    ServiceResource.ServiceLogResource createServiceLogResource(String name) throws RemoteException;

    ServiceResource.ServiceLogResource createServiceLogResource(String name, PssLog.LogType logType)
            throws RemoteException;

    ServiceResource.ServiceResourceChunk getServiceResourceChunk(ServiceResource resource, int offset, int length)
            throws RemoteException;

    /**
     * Besides a failed call, a resource kind the server cannot delete is reported as
     * UnsupportedServiceResource.
     */
    void deleteServiceResource(ServiceResource resource)
            throws RemoteException, ServiceResource.UnsupportedServiceResource;

    InitialSetupMode getInitialSetupRequired() throws RemoteException;

    void completeInitialSetup(String username, String password, boolean encryptFileSpaces, String storageLocation,
            Map<Filesystem.FileSpaceCategory, Long> fileSpaceCategorySizes) throws RemoteException;

    /**
     * Declaring Exception alongside RemoteException lets any server-side failure reach the caller,
     * who must catch Exception as a whole.
     */
    int setupInitialSystemForExternalDatabase(String connectionString, boolean managedDb, DatabaseType sqlType)
            throws RemoteException, Exception;

    String getMainWebUriStr() throws RemoteException;

    boolean isExternallyManaged() throws RemoteException;

    WebServerConfig getWebServerSettings() throws RemoteException;

    WebServerConfig getDefaultWebServerSettingsForManageService() throws RemoteException;

    /**
     * The audit session is built by the caller and serialized across RMI with the call.
     */
    void setWebServerSettings(PssServiceAuditSession auditSession, WebServerConfig config) throws RemoteException;

    String getLicensingMachineInfo() throws RemoteException;

    PssLicenceStatus addLicence(PssServiceAuditSession auditSession, String licenseEnvelope, String customerName,
            boolean dryRun) throws RemoteException;

    ServiceStatus getServiceStatus() throws RemoteException;

    String createAdminCookie(PssServiceAuditSession auditSession) throws RemoteException;

    String getTfaUsersJson(String username, String role) throws RemoteException, Exception;

    void updateUsersFromJson(String userJson) throws RemoteException, Exception;

    void createAdminUser(PssServiceAuditSession auditSession, String username, String password)
            throws RemoteException, Exception;

    GridWorkerConfigResult configureAsWorker(String coreWsUri, String password) throws RemoteException, Exception;

    GridWorkerConfigResult clearWorkerConfig() throws RemoteException, Exception;

    String getLoginEmailUrl(String username) throws RemoteException, Exception;

    void updateLoginByEmailSettings(PssServiceAuditSession auditSession, boolean disabled) throws RemoteException;

    GridStandbyStatus getStandbyStatus() throws RemoteException;

    RealmSettings.RealmAuthType getPreferredAuthType() throws RemoteException;

    String normalLoginUrl() throws RemoteException;

    void uploadHelpFile(PssServiceAuditSession auditSession, String locale, String helpFileName, long helpFileLength,
            RemoteInputStream ris) throws RemoteException, Exception;

    /**
     * Removal is keyed by locale alone, unlike the upload, which also names the file.
     */
    void deleteHelpFile(PssServiceAuditSession auditSession, String locale) throws RemoteException;

    void setEnabledFips(PssServiceAuditSession auditSession, boolean enable) throws RemoteException, Exception;

    String getVehicleAdminPassword() throws RemoteException, Exception;
}
