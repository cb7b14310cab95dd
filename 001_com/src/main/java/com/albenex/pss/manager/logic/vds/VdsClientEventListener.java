/*
 * Declares a handler for each kind of task the DOCK side can send: export creation, retry and
 * deletion, configuration import, platform change requests, HTTP proxying, web session setup,
 * footage deletion, device and dock controller updates, estate replication, incident state, device
 * assignment, authentication, and the end of a metadata export. Methods that return a
 * VdsClientEventResponse or AuthProcessResponseDto produce the reply for that task. Void methods
 * only apply the change locally.
 */
package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.authprocess.AuthProcessRequestDto;
import com.albenex.pss.authprocess.AuthProcessResponseDto;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.metadata.AuditSessionMetadata;
import com.albenex.pss.manager.metadata.BasestationMetadata;
import com.albenex.pss.manager.metadata.ConfigurationMetadata;
import com.albenex.pss.manager.model.IncidentControlState;
import com.albenex.pss.manager.model.vds.proxy.VdsProxyHttpData;
import com.albenex.pss.manager.model.vds.proxy.WebSessionSetupRequest;
import com.albenex.pss.manager.webserver.data.ExportRequest;
import com.albenex.pss.platform.PlatformChangeRequestSubmission;

/**
 * Interface of event types to be processed.
 */
public interface VdsClientEventListener
{
    VdsClientEventResponse clientExportDeleted(String signature, AuditSessionMetadata auditSessionMeta);

    VdsClientEventResponse export(ExportRequest exportRequest);

    VdsClientEventResponse retryExport(String signature, AuditSessionMetadata auditSessionMeta);

    /**
     * Implementers may throw when the scramble key is missing or encryption fails. The import is
     * then abandoned, and the caller has to deal with the checked exception.
     */
    void importConfigurationMetadata(ConfigurationMetadata configurationMetadata) throws ScrambleKeyMissingException, EncryptionFailureException;

    void applyChangeRequest(PlatformChangeRequestSubmission changeRequest);

    void performProxyHttp(VdsProxyHttpData httpData);

    VdsClientEventResponse setupWebSession(WebSessionSetupRequest request);

    void deleteFootage(VdsFootageDeletionController.VdsFootageDeletionRequest request);

    void updateSiteDevice(VdsDockDeviceMetadata vdsDockDeviceMetadata);

    void updateSiteDockController(VdsDockDeviceMetadata vdsDockDeviceMetadata);

    void updateSiteEstateReplication(boolean enable);

    VdsClientEventResponse localIncidentStateChanged(String incidentSignature, BasestationMetadata basestationMetadata, IncidentControlState newState, AuditSessionMetadata auditSessionMeta);

    /**
     * deviceTypes is a bit mask of device types, not a count. The implementation passes it
     * unchanged as the allowed assignment mask.
     */
    void enableSiteDeviceAssignment(int deviceTypes);

    AuthProcessResponseDto authenticationRequest(AuthProcessRequestDto request);

    void metadataExportComplete();
}
