/*
 * Interface for the manager's database-backed operations. It groups device configuration and
 * listing, key export, audit entry search and counts, incident lookup, VDS site export and
 * metadata version bookkeeping, PSS user login and password changes, silo updates, server sessions
 * and replication version numbers. Only the signatures are declared here; what each one does is up
 * to the implementation.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.AuditFilterUser;
import com.albenex.pss.manager.clientserver.ClientConnectInfo;
import com.albenex.pss.manager.clientserver.PssLoginException;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.logic.authentication.AuthenticateCredentials;
import com.albenex.pss.manager.logic.authentication.AuthenticateResult;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.metadata.DeviceMetadata;
import com.albenex.pss.manager.metadata.IncidentMetadata;
import com.albenex.pss.manager.metadata.MetadataBuilder;
import com.albenex.pss.manager.model.users.Silo;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.manager.webserver.auth.LoginType;
import com.albenex.pss.util.Range;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * Database logic operations
 */
public interface DbLogic
{
    Device configureDevice (DeviceMetadata dxs);

    void exportKey (Key key, File file, AuditSession session) throws IOException;

    /**
     * Filters audit entries on many criteria: basestation, date range, device, event type, source,
     * destination, incident, digest, user, device name and detail text. firstResult and maxResults
     * are boxed, so callers may pass null for either.
     */
    List<AuditEntry> findAuditEntries (Basestation basestation, Date startDate, Date endDate, Device device,
                                       AuditEntry.EventType eventType, String eventSource, String eventDestination, IncidentReference incidentReference,
                                       Digest digest, AuditFilterUser subject, String subjectDeviceName, String detail, boolean includeSessionInfo,
                                       Integer firstResult, Integer maxResults);

    /**
     * Takes an array of event types and returns a count of devices rather than the audit entries
     * themselves.
     */
    int countDevicesWithReportAuditEntries (Date startDate, Date endDate, AuditEntry.EventType[] eventTypes);

    List<Device> getConfiguredDevices ();

    void purgeAppTempDir ();

    Incident getIncident (long incidentId);

    /**
     * Hands each incident's metadata to the processor instead of returning a list; the caller
     * supplies both the maxId limit and the builder.
     */
    void processAllIncidentMetadata (long maxId, MetadataBuilder metadataBuilder, QueryResultProcessor<IncidentMetadata> processor);

    VdsSiteAccount getVdsSiteAccountForVdsSiteExportRetry (VdsSiteExport siteExport);

    void vdsSiteExportInitiated (VdsSiteExport siteExport) throws IOException;

    VdsSiteExport findVdsSiteExport (VdsSiteController siteController, String siteAlias, String exportAlias);

    void addVdsSiteExport (VdsSiteExport siteExport, AuditSession session);

    /**
     * Returns a boxed Long. It pairs with recordVdsSiteMetadataVersionWindowAfterImport, which
     * records a Range<Long> window for the same site account.
     */
    Long getVdsSiteMetadataVersionWindowStart (VdsSiteAccount siteAccount);

    void recordVdsSiteMetadataVersionWindowAfterImport (VdsSiteAccount siteAccount, Range<Long> window);

    /**
     * Reports success as a boolean, and login failures can also surface as PssLoginException.
     */
    boolean changePssUserPassword (LoginType loginType, Credentials oldCredentials, Credentials newCredentials, String clientAddress)
            throws PssLoginException;

    boolean validateRoleElevation (AuthenticateCredentials credentials, String clientAddress)
            throws PssLoginException;

    /**
     * Besides the credentials and client address, login takes the permission to check, the real
     * basestation name, an automatic basestation group flag and a UI bundle accessor.
     */
    AuthenticateResult loginPssUser (AuthenticateCredentials credentials, String clientAddress, PssPermission permission,
                                     String realBasestationName, boolean automaticBasestationGroup, UiBundle.Accessor accessor) throws PssLoginException;

    /**
     * A separate login entry point for RTSP, taking the RTSP IP in place of a client address.
     */
    AuthenticateResult loginPssUserForRtsp (AuthenticateCredentials credentials, String rtspIp) throws PssLoginException;

    void updateSilo (Silo silo, AuditSession session);

    /**
     * Builds a server session from credentials and connection info, and can throw
     * PssLoginException.
     */
    PssServerSession getServerSession (Credentials credentials, ClientConnectInfo connectInfo) throws PssLoginException;

    List<AuditFilterUser> getAllAuditableUsers ();

    long getReplicationVersionNumberLessThanAllFutureVersionNumbers ();
}
