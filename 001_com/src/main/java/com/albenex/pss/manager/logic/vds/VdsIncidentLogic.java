/*
 * Keeps the local control and sync state of incidents that come from VDS sites in step with the
 * control state each site reports. Site replications and successful replies to state requests both
 * go through syncLocalStatesFromSite, while requests from the centre change the local state and
 * then ask the site to follow through requestControlChangeAtSite. The sync state moves from
 * COMMIT_UNSYNCED or SYNCED to TRANSFERRING when the site reports CENTRE. It becomes
 * TRANSFERRED_UNSYNCED once all footage is local, and SYNCED when the site reports GONE. An
 * incident whose control state is GONE and whose sync state is SYNCED is deleted, and
 * synchroniseIncidentStates re-sends the requests that are still pending for a site session.
 */
package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.metadata.AuditSessionMetadata;
import com.albenex.pss.manager.metadata.BasestationMetadata;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentControlState;
import com.albenex.pss.manager.model.IncidentSyncState;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.util.Log;

import java.util.Collections;
import java.util.List;

public class VdsIncidentLogic extends BaseLogic {

    private static final Log LOG = Log.makeLog();

    public VdsIncidentLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    /**
     * Applies a state update to an incident replicated from a VDS site.
     * For new incidents the local control state is set according to the site account's settings;
     * for existing incidents the local states are synced from the site's control state.
     * @param incident Incident replicated from the site or site replying to a status update request
     * @param newIncident true if this is for a new incident, false if for an updated incident
     * @param siteControlState Control state on the site
     * @param siteAccount The VDS site account that has sent the update
     * @return true if the incident control state has changed
     */
    public boolean centreReplicationUpdate(Incident incident,
            boolean newIncident, IncidentControlState siteControlState, VdsSiteAccount siteAccount) {
        boolean controlStateChanged = false;

        /** for new incidents first set the control state according to user policy */
        if (newIncident) {
            // The source basestation must be set first, because requestControlChangeAtSite finds
            // the site account through getSourceBasestation.
            incident.setSourceBasestation(siteAccount.getBasestation());
            switch (siteControlState) {
                case SITE:
                case LOCAL:
                    // When the account deletes footage after upload, the centre takes the incident
                    // straight away and asks the site to give up control. COMMIT_UNSYNCED marks
                    // that request as pending, so synchroniseIncidentStates sends CENTRE again if
                    // the site has not confirmed it.
                    if (siteAccount.getDeleteFootageAfterUpload()) {
                        incident.setControlState(IncidentControlState.LOCAL);
                        incident.setSyncState(IncidentSyncState.COMMIT_UNSYNCED);
                        // The site request is registered with onCommit rather than called here,
                        // and requestControlChangeAtSite reloads the incident by id before
                        // sending.
                        try (PssHibernateThreadContext ctxt = logic.getContext()) {
                            ctxt.onCommit(() -> requestControlChangeAtSite(incident, IncidentControlState.CENTRE, AuditSession.SYSTEM));
                            ctxt.commit();
                        }
                    }
                    else {
                        // The site keeps control and no request is sent.
                        incident.setControlState(IncidentControlState.SITE);
                    }
                    controlStateChanged = true;
                    break;
                // The site has already handed control over, so the footage transfer starts at
                // once; checkIncidentTransferalState later moves TRANSFERRING on.
                case CENTRE:
                    /** GONE incidents from site are ignored - if we don't know about them
                     * there is no point in removing them */
                    incident.setControlState(IncidentControlState.LOCAL);
                    controlStateChanged = true;
                    incident.setSyncState(IncidentSyncState.TRANSFERRING);
                    logControlState(incident);
                    logic.log(AuditLog.incidentEvent(AuditEntry.EventType.INCIDENT_STATE_CHANGE_FROM_SITE, AuditSession.SYSTEM, incident, "incident is local"), false);
                    break;
            }
        }
        else {
            controlStateChanged = syncLocalStatesFromSite(incident, siteControlState);
        }

        return controlStateChanged;
    }

 /**
  * Applies the control state reported by the site to sync the state of the local incident.
  * This can be called in two ways:
  * 1. when the site replicates an updated incident
  * 2. when the site replies successfully to a state update request
  * @param incident the local incident
  * @param siteControlState control state on the site
  * @return true if incident control status has changed
  */
    private boolean syncLocalStatesFromSite(Incident incident, IncidentControlState siteControlState) {
        boolean controlStateChanged = false;

        // Site states SITE and LOCAL change nothing here and return false.
        switch (siteControlState) {
            case CENTRE:
                // Incidents already TRANSFERRING or TRANSFERRED_UNSYNCED are skipped, so a
                // repeated CENTRE report does not restart the transfer. For example, a
                // LOCAL/COMMIT_UNSYNCED incident left by pullControlFromSite keeps LOCAL, becomes
                // TRANSFERRING and returns false.
                if (incident.getControlState() == IncidentControlState.SITE ||
                        incident.getSyncState() == IncidentSyncState.SYNCED ||
                        incident.getSyncState() == IncidentSyncState.COMMIT_UNSYNCED) {
                    if (incident.getControlState() == IncidentControlState.SITE) {
                        incident.setControlState(IncidentControlState.LOCAL);
                        controlStateChanged = true;
                        logic.log(AuditLog.incidentEvent(AuditEntry.EventType.INCIDENT_STATE_CHANGE_FROM_SITE, AuditSession.SYSTEM, incident, "incident is local"), false);
                    }
                    incident.setSyncState(IncidentSyncState.TRANSFERRING);
                    logControlState(incident);
                    // If all footage is already local, this can move the incident on to
                    // TRANSFERRED_UNSYNCED straight away.
                    checkIncidentTransferalState(incident);
                }
                break;
            case GONE:
                // A GONE report confirms a GONE request, and only TRANSFERRED_UNSYNCED is promoted
                // to SYNCED.
                if (incident.getSyncState() == IncidentSyncState.TRANSFERRED_UNSYNCED) {
                        incident.setSyncState(IncidentSyncState.SYNCED);
                        logControlState(incident);
                }
                // The incident is deleted only when the centre has also marked it GONE; otherwise
                // it stays as a local incident.
                if (incident.getControlState() == IncidentControlState.GONE) {
                    logic.incidentLogic().deleteIncidents(Collections.singletonList(incident.getId()), null, AuditSession.SYSTEM, "Transfer complete");
                }
                break;
        }

        return controlStateChanged;
    }

    private void logControlState(Incident incident) {
        LOG.info("Incident " + incident.getSignature() + " state updated : " + incident.getControlState() + "/" + incident.getSyncState());
    }

    /**
     * Handles a centre's request to set an incident to CENTRE or GONE, finding the incident by
     * basestation and signature. The response fails when either lookup fails and is ok otherwise,
     * even if nothing changed. Any deletion happens only after the context has committed and
     * closed.
     */
    public VdsClientEventResponse stateChangeRequestFromCentre(AuditSessionMetadata auditSessionMeta, BasestationMetadata basestationMetadata, String incidentSignature, IncidentControlState newState) {
        AuditSession auditSession = null;
        Incident incident = null;
        VdsClientEventResponse response = null;
        boolean shouldDelete = false;

        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            /** we are passed metadata so retrieve the audit session */
            auditSession = logic.getAuditSession(auditSessionMeta, null, true);

            //find incident using basestation and incident signature
            Basestation basestation = ctxt.db.basestation.find(basestationMetadata.getRandomId(), basestationMetadata.getUuid());
            if (basestation == null) {
                response = VdsClientEventResponse.failed("could not find basestation");
            }

            // A null response means no failure so far; once a failure is set, the later steps are
            // skipped.
            if (response == null) {
                incident = ctxt.db.incidents.findBySignature(basestation, incidentSignature);
                if (incident == null) {
                    response = VdsClientEventResponse.failed("count not find incident");
                }
            }

            /** now apply updates if needed */
            if (response == null) {
                boolean incidentUpdated = false;
                boolean controlStateChange = false;
                // Effectively final copies for use in the onCommit lambdas.
                Incident i = incident;
                AuditSession a = auditSession;
                switch (newState) {
                    case CENTRE:
                        // While the site holds control, the site is asked to yield after commit,
                        // and pushControlToCentre then sets CENTRE locally.
                        if (incident.getControlState() == IncidentControlState.SITE) {
                            ctxt.onCommit(() -> requestControlChangeAtSite(i, IncidentControlState.CENTRE, a));
                        }
                        incidentUpdated = pushControlToCentre(incident, auditSession);
                        controlStateChange = incidentUpdated;
                        break;
                    case GONE:
                        // For example, a CENTRE/SYNCED incident skips this block, becomes GONE and
                        // is deleted below. A SITE incident becomes TRANSFERRED_UNSYNCED and GONE,
                        // and it is deleted only when the site's GONE reply reaches
                        // syncLocalStatesFromSite.
                        if (incident.getControlState() == IncidentControlState.SITE || incident.getSyncState() != IncidentSyncState.SYNCED) {
                            /** make sure it's uploaded before we action this */
                            incident.setSyncState(IncidentSyncState.TRANSFERRED_UNSYNCED);
                            ctxt.onCommit(() -> requestControlChangeAtSite(i, IncidentControlState.GONE, a));
                            incidentUpdated = true;
                        }
                        if (incident.getControlState() != IncidentControlState.GONE) {
                            incident.setControlState(IncidentControlState.GONE);
                            if (incident.getSyncState() == IncidentSyncState.SYNCED) {
                                shouldDelete = true;
                            }
                            incidentUpdated = true;
                            controlStateChange = true;
                        }
                        break;
                }
                // A sync-only change is just logged, and an audit entry is written only when the
                // control state changed.
                if (incidentUpdated) {
                    logControlState(incident);
                    if (controlStateChange) {
                        logic.log(AuditLog.incidentEvent(AuditEntry.EventType.INCIDENT_STATE_CHANGE_FROM_CENTRE, auditSession, incident,
                                "incident is " + incident.getControlState().toString().toLowerCase()), false);
                    }
                }
                response = VdsClientEventResponse.ok("incident updated");
            }
            ctxt.commit();
        }

        // Runs outside the closed context and uses the incident found inside it.
        if (shouldDelete) {
            logic.incidentLogic().deleteIncidents(Collections.singletonList(incident.getId()), null, AuditSession.SYSTEM, "Transfer complete");
        }

        return response;
    }

    /**
     * Acts only when the site holds control. The new LOCAL/COMMIT_UNSYNCED state is saved through
     * updateIncident before the request, which reloads the incident by id, and the request is sent
     * directly rather than on commit.
     */
    public void pullControlFromSite(Incident incident, AuditSession auditSession) {
        if (incident.getControlState() == IncidentControlState.SITE) {
            incident.setControlState(IncidentControlState.LOCAL);
            incident.setSyncState(IncidentSyncState.COMMIT_UNSYNCED);
            logControlState(incident);
            logic.updateIncident(incident, null, auditSession, null, null, null);
            requestControlChangeAtSite(incident, IncidentControlState.CENTRE, auditSession);
        }
    }

    /**
     * Moves a SITE or LOCAL incident to CENTRE; only a SITE incident is also marked
     * COMMIT_UNSYNCED. CENTRE and GONE incidents are left as they are and false is returned.
     * Saving and auditing are left to the caller.
     */
    public boolean pushControlToCentre(Incident incident, AuditSession auditSession) {
        boolean stateModified = false;

        if (incident.getControlState() == IncidentControlState.SITE ||
                incident.getControlState() == IncidentControlState.LOCAL) {
            if (incident.getControlState() == IncidentControlState.SITE) {
                incident.setSyncState(IncidentSyncState.COMMIT_UNSYNCED);
            }
            incident.setControlState(IncidentControlState.CENTRE);
            stateModified = true;
        }

        if (stateModified) {
            logControlState(incident);
        }

        return stateModified;
    }

    /**
     * Does nothing when there is no site account for the source basestation, no site controller or
     * no session. The pending sync state then remains for synchroniseIncidentStates to retry.
     */
    public void requestControlChangeAtSite(Incident incident, IncidentControlState newState, AuditSession auditSession) {
        /** only valid if an edge controller - that is there is an account for the basestation */
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            VdsSiteAccount siteAccount = ctxt.db.vdsSiteAccounts.findForBasestation(incident.getSourceBasestation());
            if (siteAccount != null) {
                VdsSiteController siteController = logic.vdsLogic().getSiteManager().getSiteById(siteAccount.getId());
                if (siteController != null) {
                    VdsClientSession session = siteController.getSession();
                    if (session != null) {
                        // The request is built from the stored incident rather than the object
                        // passed in.
                        incident = ctxt.db.incidents.get(incident.getId().longValue());
                        requestSessionControlStateChange(session, incident, newState, auditSession);
                    }
                }
            }
        }
    }

    /**
     * When the site replies ok, the incident is reloaded in a new outer context and the requested
     * state is applied as if the site had reported it. For example, a confirmed CENTRE request
     * moves COMMIT_UNSYNCED to TRANSFERRING. A failed reply is only logged, so the sync state
     * stays unsynced, and events without a result are ignored.
     */
    public void requestSessionControlStateChange(VdsClientSession session, Incident incident, IncidentControlState newState, AuditSession auditSession) {
        if (session != null) {
            session.updateSiteIncident(incident, newState, auditSession, event -> {
                if (event.hasResult()) {
                    if (event.getResult().isOk()) {
                        try(PssHibernateThreadContext ctxt = getOuterContext(true)) {
                            Incident inc = ctxt.db.incidents.get(incident.getId().longValue());
                            syncLocalStatesFromSite(inc, newState);
                            ctxt.commit();
                        }
                    }
                    else {
                        LOG.info("Site update failed with '%s'", event.getResult().getResultMessage());
                    }
                }
            });
        }
    }

    /**
     * Re-sends pending requests for the session's basestation: COMMIT_UNSYNCED asks for CENTRE,
     * and any other unsynced state asks for GONE. Each request uses a new system audit session.
     */
    public void synchroniseIncidentStates(VdsClientSession session) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            List<Incident> incidents = ctxt.db.incidents.findUnsynced(session.getSite().getBasestationEntity());
            incidents.forEach(incident -> {
                requestSessionControlStateChange(session, incident,
                        incident.getSyncState() == IncidentSyncState.COMMIT_UNSYNCED ?
                                IncidentControlState.CENTRE : IncidentControlState.GONE, new AuditSession(AuditUser.SYSTEM_USER, null));

            });
        }
    }

    /**
     * Reloads the video file and rechecks every incident with a clip in it, so the file that
     * completes a TRANSFERRING incident moves that incident on.
     */
    public void videoFileImportedFromSite (VideoFile videoFile) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            videoFile = ctxt.db.videoFiles.get(videoFile.getId().longValue());
            List<IncidentVideoClip> clips = videoFile.getClips();
            if (clips != null) {
                clips.forEach(clip -> {
                    Incident incident = ctxt.db.incidents.get(clip);
                    checkIncidentTransferalState(incident);
                });
            }
            ctxt.commit();
        }
    }

    /**
     * Moves a TRANSFERRING incident to TRANSFERRED_UNSYNCED once hasOnlyLocalVideoFiles is true,
     * and after commit asks the site for GONE. Any other state commits without a change.
     */
    public void checkIncidentTransferalState(Incident incident) {
        try (PssHibernateThreadContext ctxt = getContext()) {
            if (incident.getSyncState() == IncidentSyncState.TRANSFERRING &&
                    ctxt.db.incidents.hasOnlyLocalVideoFiles(incident)) {

                LOG.info("All footage for incident " + incident.getSignature() + " transferred.");

                incident.setSyncState(IncidentSyncState.TRANSFERRED_UNSYNCED);
                ctxt.onCommit(() -> requestControlChangeAtSite(incident, IncidentControlState.GONE, AuditSession.SYSTEM));
            }
            ctxt.commit();
        }
    }

}
