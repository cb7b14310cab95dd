/*
 * Carries out tasks received from the DOCK by handing each one to the matching part of the shared
 * Logic. Methods that return a VdsClientEventResponse build the reply from the outcome with ok,
 * failed or paramError, or return a specific result type. Platform change requests are queued as
 * long tasks and later applied by a dispatcher that uses the web client wrapper both to read
 * resources and to send output. The class also passes itself as the change handler when importing
 * configuration metadata. The export state tracker is only ever set to complete here.
 */
package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.authprocess.AuthProcessRequestDto;
import com.albenex.pss.authprocess.AuthProcessResponseDto;
import com.albenex.pss.manager.logic.certificates.EncryptionFailureException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.metadata.AuditSessionMetadata;
import com.albenex.pss.manager.metadata.BasestationMetadata;
import com.albenex.pss.manager.metadata.ConfigurationMetadata;
import com.albenex.pss.manager.metadata.ReplicationLogic;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportProfile;
import com.albenex.pss.manager.model.ExportProfileType;
import com.albenex.pss.manager.model.FootageFetchException;
import com.albenex.pss.manager.model.IncidentControlState;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.lock.LockException;
import com.albenex.pss.manager.model.vds.VdsSiteExport;
import com.albenex.pss.manager.model.vds.proxy.VdsProxyHttpData;
import com.albenex.pss.manager.model.vds.proxy.VdsSiteProxyManager;
import com.albenex.pss.manager.model.vds.proxy.WebSessionSetupRequest;
import com.albenex.pss.manager.webserver.data.ExportRequest;
import com.albenex.pss.manager.webserver.data.VdsVideoFileShim;
import com.albenex.pss.platform.PlatformChangeDispatcher;
import com.albenex.pss.platform.PlatformChangeRequestSubmission;
import com.albenex.pss.platform.PlatformOutputProcessor;
import com.albenex.pss.platform.PlatformResourceAccessor;
import com.albenex.pss.util.Log;

import java.util.List;
import java.util.stream.Collectors;

public class VdsClientEventListenerImpl implements VdsClientEventListener, ReplicationLogic.PlatformChangeHandler
{
    private static final Log LOG = Log.makeLog();

    private final Logic logic;

    private final ReplicationLogic replicationLogic;

    private final VdsSiteProxyManager proxyManager;

    private final VdsWebClientWrapper webClientRequest;

    private final CvmMetadataExportStateTracker cvmMetadataExportState;
    
    public VdsClientEventListenerImpl(Logic logic, 
                                      VdsSiteProxyManager proxyManager,
                                      VdsWebClientWrapper webClientRequest,
                                      CvmMetadataExportStateTracker cvmMetadataExportState)
    {
        this.logic = logic;
        // The replication logic is fetched once at construction and reused for every configuration
        // import.
        this.replicationLogic = logic.replicationLogic();
        this.proxyManager = proxyManager;
        this.webClientRequest = webClientRequest;
        this.cvmMetadataExportState = cvmMetadataExportState;
    }

    @Override
    public VdsClientEventResponse clientExportDeleted(String signature, AuditSessionMetadata auditSessionMeta)
    {
        // The audit session is resolved before the job lookup, so it is created even when the
        // signature turns out to be unknown.
        AuditSession auditSession = logic.getAuditSession(auditSessionMeta, null, true);
        
        // ignore if we already do not have a database copy
        ExportJob exportJob = logic.exportLogic().getJobBySignature(signature);
        if (exportJob == null)
        {
            // not a real error to ignore this 
            LOG.warn("No existing ExportJob found for signature '%s'", signature);
            // An unknown signature is answered with ok, not failed, so a delete for a job that is
            // already gone is not reported as an error. Only a LockException during deletion
            // produces failed.
            return VdsClientEventResponse.ok("No such export found.");
        }
        
        try
        {
            logic.exportLogic().deleteExportJob(exportJob, auditSession);
        }
        catch (LockException le)
        {
            LOG.error(le, "Error Accessing filespaces");
            return VdsClientEventResponse.failed();
        }
        return VdsClientEventResponse.ok(
            "ExportJob '" + signature + "' deleted."); 
    }

    @Override
    public VdsClientEventResponse export(ExportRequest exportRequest)
    {
        ExportProfile profile;
        // The read-only context is closed by try-with-resources, including on the early paramError
        // return. No export job is built when the profile type has no profile.
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext())
        {
            // use the standard export profile for the requested type
            profile = ctxt.db.exportProfiles.getForType(exportRequest.getExportProfileType());
            if (profile == null)
            {
                return VdsClientEventResponse.paramError("ExportProfile unavailable");
            }
        }
        ExportJob exportJob = new ExportJob(profile, null, exportRequest.getDescription(), exportRequest.getCreatedBy(),  
            exportRequest.getVaultExportSignature(),
            null);
        // Mark as auto process
        exportJob.setAutomatic(exportRequest.isWebRequest());

        // always export jobs in high quality.
        exportJob.setHighQuality(true); 

        // Whether the job is transient comes only from the default of the requested profile type.
        exportJob.setTransientJob(exportRequest.getExportProfileType().isTransientByDefault()); 
        
        // Only META_DATA_UPLOAD jobs carry the metadata version window start. Other types leave it
        // unset.
        if (exportRequest.getExportProfileType() == ExportProfileType.META_DATA_UPLOAD)
        {
            exportJob.setMetadataVersionWindowStart(exportRequest.getMetadataVersionWindowStart());
        }
        
        // fetchFile becomes true only when the chosen video is not local and this instance is the
        // central manager.
        boolean fetchFile = false;
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext())
        {
            // pick first available video
            clips:
            for (ExportRequest.ExportRequestClip clip: exportRequest.getClips())
            {
                // Included clips are walked in order, and each clip's available videos in order.
                // The first video that exists, is viewable and has a start timestamp is used, and
                // the labelled break leaves both loops. Example: clip A has videos [unknown,
                // usable] and clip B has [usable]; the second video of A is chosen and B is never
                // examined.
                if (clip.isIncluded())
                {
                    for (VdsVideoFileShim shim: clip.getAvailableVideos())
                    {
                        VideoFile file = logic.videoLogic().getVideoFile(shim);
                        // Protect against incomplete uploads
                        if (file != null && file.isViewable() && (file.getStartTimeStamp() != null))
                        {
                            LOG.info ("Added video %s", file.getUrn());
                            exportJob.setVideoFile(file);
                            fetchFile = !file.isLocal() && logic.getSettings().isCentralManager();
                            break clips; // finish with export
                        }
                        else
                        {
                            // The reason is chosen in this order: no database record, then not
                            // viewable, otherwise a null start timestamp.
                            String msg = file == null ? "not found in database" :
                                         !file.isViewable() ? "file not viewable" :
                                         "file missing start/end time";
                            LOG.info("Ignore video file %d/%s for export; %s", shim.getId(), shim.getUrn(), msg);
                            // Video upload failed?
                            if (exportRequest.getExportProfileType() == ExportProfileType.FOOTAGE_UPLOAD)
                            {
                                // For FOOTAGE_UPLOAD, the first unusable video fails the whole
                                // request and no job is created. Other profile types go on to the
                                // next video. If none is usable, the job is still added with no
                                // video and fetchFile stays false.
                                return VdsClientEventResponse.failed("Video " + shim.getUrn() + " cannot be uploaded: " + msg);
                            }

                            // else continue trying videos
                        }
                    }
                }
            }
        }
        LOG.info("Creating VdsVideo ExportJob: " + exportJob);
        // The audit session for the new job comes from the request's creating user, not from the
        // session metadata used by the other handlers.
        AuditSession auditSession = logic.getAuditSession(exportRequest.getCreatedByUser(), null, true);

        if (fetchFile)
        {
            try
            {
                // fetch the video from the site; the job waits for it
                VdsSiteExport export= logic.findOrCreateVdsFootageExport(auditSession, exportJob.getVideoFile(), true, null);
                // Only a non-null site export moves the job to AWAIT_VIDEO. A null result, or a
                // FootageFetchException that is only logged, leaves the job in its default state,
                // and it is still added below.
                if (export != null)
                {
                    exportJob.setState(ExportJob.ExportJobState.AWAIT_VIDEO);
                }
            }
            catch (FootageFetchException e)
            {
                LOG.info("Cannot fetch video: %s", e.getMessage());
            }
        }
        // addExportJob returns the job to keep, which replaces the local reference. The returned
        // job is the one embedded in the response.
        exportJob = logic.exportLogic().addExportJob(exportJob, auditSession);
        
        // this is sent back immediately to the DOCK.
        return new VdsClientJobExportResult(VdsClientEventResponse.ResponseStatus.OK, exportJob);
    }

    @Override
    public VdsClientEventResponse retryExport(String signature, AuditSessionMetadata auditSessionMeta)
    {
        AuditSession auditSession = logic.getAuditSession(auditSessionMeta, null, true);
        ExportJob job = logic.exportLogic().getJobBySignature(signature);
        // An unknown signature is answered with paramError, unlike clientExportDeleted, which
        // answers ok in the same case.
        if (job == null)
        {
            LOG.error("No existing ExportJob found for signature '%s'", signature);
            return VdsClientEventResponse.paramError("No existing ExportJob found for signature: " + signature);
        }
        // Jobs that already SUCCEEDED or were DELETED are refused. Every other state, including
        // failed or pending ones, is passed on to retryExportJob.
        if (job.getState() == ExportJob.ExportJobState.SUCCEEDED ||
            job.getState() == ExportJob.ExportJobState.DELETED)
        {
            return VdsClientEventResponse.paramError(
                "ExportJob " + signature + " is already completed."); 
        }
        logic.exportLogic().retryExportJob(job, auditSession, true);
        return VdsClientEventResponse.ok(
            "ExportJob " + signature + " retried."); 
    }
    
    /**
     * Apply configuration metadata. See ReplicationLogic.importConfigurationMetadata
     */
    @Override
    public void importConfigurationMetadata(ConfigurationMetadata configurationMetadata) throws ScrambleKeyMissingException, EncryptionFailureException
    {
        // Here is where we apply configuration metadata from a DOCK.
        replicationLogic.importConfigurationMetadata(configurationMetadata, this, ReplicationLogic.ImportMode.CVM_REPLICATION);
    }

    @Override
    public void applyChangeRequest(PlatformChangeRequestSubmission changeRequest)
    {
        LOG.info ("Apply change request: desc %s, issuer %s, expiry %s, context %s", 
            changeRequest.request.desc,
            changeRequest.request.issuer,
            changeRequest.request.expiry,
            changeRequest.submissionContext);

        // The change is queued as a long task, so this call returns before the request is applied.
        // The logger's name is passed as the logging context.
        logic.addLongTask(() -> applyPlatformChangeRequest(changeRequest, LOG.getName()));
    }

    // Applies a platform change request, using the web client both to
    // access resources and to report the output.
    @Override
    public void applyPlatformChangeRequest(PlatformChangeRequestSubmission changeRequest, String loggingContext)
    {
        // A new accessor and output processor are built for every request. The output processor
        // carries this request's submission context, so output is tied to that submission.
        PlatformResourceAccessor resourceAccessor = new VdsClientPlatformResourceAccessor(this.webClientRequest);
        PlatformOutputProcessor outputProcessor = new VdsClientPlatformOutputProcessor(this.webClientRequest, changeRequest.submissionContext);

        // Load request & apply changes
        PlatformChangeDispatcher dispatcher = new PlatformChangeDispatcher( 
            false, null, resourceAccessor, outputProcessor, this.logic, null);
        // The dispatcher applies the request's change set. Any result or progress leaves only
        // through the output processor built above.
        dispatcher.apply(changeRequest.request, loggingContext);
    }
    
    @Override
    public void performProxyHttp(VdsProxyHttpData httpData)
    {
        // Redirect HTTP requests to right destination
        proxyManager.performProxyRequests(httpData);
    }
    
    @Override
    public VdsClientEventResponse setupWebSession(WebSessionSetupRequest request)
    {
        // A null cookie list means session setup failed and is answered with failed. Otherwise the
        // cookies are returned so the DOCK side can reach the proxied session.
        List<String> cookies = proxyManager.setupWebSession(request);
        // Return cookie(s) to the DOCK by which client can do proxied access.
        if (cookies == null)
        {
            return VdsClientEventResponse.failed("failed to setup web session");
        }
        return new VdsWebSessionSetupResult(cookies);
    }

    @Override
    public void deleteFootage(VdsFootageDeletionController.VdsFootageDeletionRequest request)
    {
        // Each URN is mapped to its video file. Unknown URNs and files that already have a
        // deletion timestamp are dropped, and the rest are deleted under the SYSTEM audit session.
        // Example: for URNs [a, b, c] where b is unknown and c is already deleted, only a is
        // deleted.
        logic.deleteDeviceFiles(
            request.videoUrns.stream()
                .map (urn -> logic.videoLogic().getVideoFileFromUrn(urn))
                .filter (video -> video != null && video.getDeletionTimeStamp() == null)
                .collect (Collectors.toList()),
            AuditSession.SYSTEM, false);
    }

    @Override
    public void updateSiteDevice(VdsDockDeviceMetadata vdsDockDeviceMetadata)
    {
        // Updates with a null device id, or for a device that has no controller here, are ignored
        // without any log entry.
        if( vdsDockDeviceMetadata.did != null)
        {
            DeviceController dc = logic.deviceLogic().findDeviceController(vdsDockDeviceMetadata.did);
            if (dc != null)
            {
                // The pushed fields are forwarded unchanged. The controller decides how to merge
                // them with its own state.
                dc.handleCvmPushedStateUpdate(
                                              vdsDockDeviceMetadata.elsewhere, 
                                               vdsDockDeviceMetadata.forgetTime, 
                                               vdsDockDeviceMetadata.forceUnassignTime,
                                               vdsDockDeviceMetadata.notes,
                                               vdsDockDeviceMetadata.notesChangedTime,
                                               vdsDockDeviceMetadata.serviceRequired,
                                               vdsDockDeviceMetadata.serviceRequiredStatusChangedTime);
            }
        }

    }

    @Override
    public void updateSiteDockController(VdsDockDeviceMetadata vdsDockDeviceMetadata)
    {
        // As with devices, a null id or an unknown dock controller makes this a no-op.
        if( vdsDockDeviceMetadata.did != null)
        {
            DockControllerController dcc = logic.dockControllerLogic().findDockController(vdsDockDeviceMetadata.did);
            if (dcc != null)
            {
                // Only the elsewhere flag and forget time apply to dock controllers. The other
                // fields of the shared metadata type are not used.
                dcc.handleCvmPushedStateUpdate(
                                               vdsDockDeviceMetadata.elsewhere, 
                                               vdsDockDeviceMetadata.forgetTime);
            }
        }
    }

    @Override
    public void updateSiteEstateReplication(boolean enable)
    {
        // The flag selects a start or a stop. Repeating the same value calls the same method
        // again.
        if (enable)
        {
            logic.vdsLogic().startEstateReplication();
        }
        else
        {
            logic.vdsLogic().stopEstateReplication();
        }
    }

    @Override
    public VdsClientEventResponse localIncidentStateChanged(String incidentSignature, BasestationMetadata basestationMetadata, IncidentControlState newState, AuditSessionMetadata auditSessionMeta)
    {
        // Delegated directly. The argument order differs from this method's own: the audit session
        // metadata comes first and the signature third.
        return logic.vdsIncidentLogic().stateChangeRequestFromCentre(auditSessionMeta, basestationMetadata, incidentSignature, newState);
    }

    @Override
    public void enableSiteDeviceAssignment(int deviceTypes)
    {
        LOG.info("Updating CVM allowed device assignment %s", deviceTypes);
        // The mask replaces the previous allowed assignment mask on the licence manager.
        logic.deviceLogic().getLicenceManager().setCvmAllowedAssignmentMask(deviceTypes);
    }

    @Override
    public AuthProcessResponseDto authenticationRequest(AuthProcessRequestDto request)
    {
        // Authentication is handled locally, and the response DTO is returned as is.
        return logic.getVdsAuthenticationManagerLogic().localAuthentication(request);
    }

    @Override
    public void metadataExportComplete()
    {
        // This only ever sets the flag to true. Nothing in this class clears it.
        cvmMetadataExportState.setMetadataExportComplete(true);
    }

}
