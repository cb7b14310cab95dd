/*
 * Checks the clip, video and child-incident edits on an incident against IncidentAllowedActions
 * and the caller's visit. Each check either returns or throws a PssWebApplicationException with a
 * message key, and a video URN or incident signature as the argument when one applies. Clip edit
 * modes come from whether the incident is new. Existing clips of a new incident count as cloned.
 * Checks on video files and child incidents open a read-only context through the resource.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.logic.VideoFileAllowedActions;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentPermissionChecker;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.util.Log;

public class IncidentEditPermissionChecker implements IncidentPermissionChecker {
    private static final Log LOG = Log.makeLog();

    private PssResource resource;
    private IncidentAllowedActions allowedActions;
    private boolean newIncident;
    private IncidentAllowedActions.ClipEditMode editClipMode;

    public IncidentEditPermissionChecker(PssResource resource, IncidentAllowedActions allowedActions, boolean newIncident) {
        this.resource = resource;
        this.allowedActions = allowedActions;
        this.newIncident = newIncident;
        // In a new incident the clips being edited are copies, so they are checked as CLONED; in
        // an existing incident they are checked as EXISTING.
        this.editClipMode = newIncident ? IncidentAllowedActions.ClipEditMode.CLONED : IncidentAllowedActions.ClipEditMode.EXISTING;
    }

    @Override
    public void checkCanDeleteClip() {
        LOG.trace("IncidentEditPermissionChecker.canDeleteClip()");
        if (!allowedActions.canDeleteClips(editClipMode)) {
            throwError("errorNoPermissionToDeleteIncidentClips", null);
        }
    }

    @Override
    public void checkCanCloneClip() {
        LOG.trace("IncidentEditPermissionChecker.canCloneClip()");
        if (!allowedActions.canDuplicateClips(editClipMode)) {
            throwError("errorNoPermissionToCloneIncidentClips", null);
        }
    }

    @Override
    public void checkCanEditClip(boolean newClip, boolean cloned, boolean bounds, boolean notes,
            boolean bookmarks, boolean redactions, boolean stream) {
        LOG.trace("IncidentEditPermissionChecker.canEditClip(%s, %s %s, %s, %s, %s) %s",
                newClip, cloned, bounds, notes, bookmarks, redactions, editClipMode);
        // Adding a clip to a new incident skips the add-clips permission; only existing incidents
        // need it.
        if (newClip && !newIncident && !allowedActions.canAddClips()) {
            throwError("errorNoPermissionToAddIncidentClips", null);
        }

        // Example: newClip=true gives NEW whatever cloned is; newClip=false with cloned=true gives
        // CLONED; otherwise the constructor's mode is used.
        IncidentAllowedActions.ClipEditMode cem = newClip ? IncidentAllowedActions.ClipEditMode.NEW
                : (cloned ? IncidentAllowedActions.ClipEditMode.CLONED : editClipMode);
        // Each requested kind of change is checked on its own, and the first one refused throws,
        // so later ones are not checked.
        if (bounds && !allowedActions.canEditClipBoundsMaybeWithReason(cem)) {
            throwError("errorNoPermissionToEditIncidentClips", null);
        }

        if (notes && !allowedActions.canEditClipNotes(cem)) {
            throwError("errorNoPermissionToEditIncidentClipNotes", null);
        }

        if (redactions && !allowedActions.canRedactClipsMaybeWithReason(cem)) {
            throwError("errorNoPermissionToRedactIncidentClips", null);
        }

        if (bookmarks && !allowedActions.canEditClipBookmarks(cem)) {
            throwError("errorNoPermissionToEditIncidentClipBookmarks", null);
        }

        if (stream && !allowedActions.canSelectClipStreams(cem)) {
            throwError("errorNoPermissionToSelectIncidentClipStream", null);
        }
    }

    @Override
    public void checkCanAddVideoFile(VideoFile file) {
        LOG.trace("IncidentEditPermissionChecker.canAddVideoFile(%s)", file.getUrn());
        try (PssHibernateThreadContext ctxt = resource.getLogic().getReadOnlyContext()) {
            // A prerecording is judged by the first non-prerecording video after it in its
            // recording, and is accepted when none follows.
            if (file.isPreRecording()) {
                file = ctxt.db.videoFiles.getNextNonPrerecordVideoInRecording(file);
                if (file == null) {
                    // no non-prerecording video follows in the recording, so there is nothing to check
                    return;
                }
            }

            if (!new VideoFileAllowedActions(file, resource.getVisit()).canAddToIncident()) {
                throwError("errorNoPermissionToAddVideoToIncident", file);
            }
        }
    }

    @Override
    public void checkCanAddChildIncident(Incident incident) {
        try (PssHibernateThreadContext ctxt = resource.getLogic().getReadOnlyContext()) {
            Incident src = ctxt.db.incidents.findBySignature(incident.getCopyOfBasestation(),
                    incident.getCopyOfSignature());
            // throwIncidentError always throws, so src is not null beyond this block.
            if (src == null) {
                // source incident not found, so assume not allowed
                throwIncidentError("errorNoPermissionToAddIncidentToIncident", incident);
            }

            // Permissions are taken from the source incident's outer incident, with the visit of
            // the current caller.
            IncidentAllowedActions aa = new IncidentAllowedActions(
                    src.getOuterIncident(), resource.getVisit(), null, null);

            // A new incident needs add-to-new-incident permission, and an existing one needs
            // add-to-existing-incident permission.
            if (newIncident ? !aa.canAddToNewIncident() : !aa.canAddToExistingIncident()) {
                throwIncidentError("errorNoPermissionToAddIncidentToIncident", incident);
            }
        }
    }

    private void throwError(String key, VideoFile video) {
        throwPermissionViolation(key, video != null ? video.getUrn() : null);
    }

    private void throwIncidentError(String key, Incident i) {
        throwPermissionViolation(key, i.getDisplaySignature());
    }

    private void throwPermissionViolation(String baseEditMessage, String badSignature) {
        // The signature or URN becomes the single message argument when present; otherwise the
        // message has no arguments.
        Object[] args = (badSignature == null) ? new Object[0] : new Object[] { badSignature };
        throw new PssWebApplicationException(baseEditMessage, args);
    }
}
