/*
 * Serves playback, thumbnails, downloads, snapshots and analysis for one clip of one incident, and
 * checks each request against the incident's allowed actions. getPlaybackClipInfo and
 * checkSnapshotPermission both load the incident in a read-only context and move to its outer
 * incident. They then search its clips, child clips included, for the requested clip id. Missing
 * incidents or clips give 404, and each permission failure gives 403. The playback path builds a
 * clip buffer and may switch it to unredacted or change its streams. The snapshot path also
 * accepts the recording's next video after a trailing prerecording.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.logic.VideoFileClipBuffer;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.util.ObjectUtil;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

public class IncidentClipResource extends PlayableResource {
    /**
     * The incident id from the request, which may name an inner incident; permissions are taken
     * from its outer incident.
     */
    private final long incidentId;
    private final long clipId;

    public IncidentClipResource(PssResourceContext ctxt, long incidentId, long clipId) {
        super(ctxt);
        this.incidentId = incidentId;
        this.clipId = clipId;
    }

    @Override
    protected PlaybackClipInfo getPlaybackClipInfo(PlayAction action, boolean unredact,
            Integer audioStreamIndex, Integer videoStreamIndex) {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            // Loads the incident with its joins so the clip lists and the related data used below
            // are available inside this context.
            Incident i = ctxt.db.incidents.getWithJoins(incidentId);
            if (i == null) {
                throw notFound();
            }

            // Permissions and the clip search both use the outer incident, so a clip of a child
            // incident is found through its parent.
            i = i.getOuterIncident();
            IncidentAllowedActions actions = getAllowedActionsForExistingVisibleIncident(i);

            IncidentVideoClip clip = null;
            for (IncidentVideoClip c : i.getClipsIncludingChildClips()) {
                if (clipId == c.getId()) {
                    clip = c;
                    break;
                }
            }

            if (clip == null) {
                throw new WebApplicationException(Response.status(Response.Status.NOT_FOUND).build());
            }

            // Later checks read the first video file, so a clip with none is rejected here with
            // 500 rather than failing further down.
            if (clip.getVideoFiles().isEmpty()) {
                throw webException(Response.Status.INTERNAL_SERVER_ERROR, "No video file associated with clip");
            }

            // Each action has its own permission test. Download and view also need the first
            // file's media type to allow download in the player. Any action not listed only needs
            // the incident to be visible.
            switch (action) {
            case PLAY:
                if (!actions.canPlayClipNow(clip)) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }
                break;
            case THUMBNAIL:
                if (!actions.canShowClipThumbnailNow(clip, IncidentAllowedActions.ClipEditMode.EXISTING)) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }
                break;
            case GET_LOCATIONS:
                if (!actions.canViewLocation()) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }
                break;
            case COMPUTER_ANALYSIS:
                if (!actions.canCreateCompAnalysis()) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }
                break;
            case COMPUTER_ANALYSIS_FETCH:
                if (!actions.canUseCompAnalysis()) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }
                break;
            case DOWNLOAD:
                if (!actions.canPlayClipNow(clip) || !clip.getVideoFiles().get(0).getMediaType().allowDownloadInPlayer()) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }
                break;
            case VIEW:
                // The first file's canViewFile result is passed as the second argument to
                // canViewFileNow.
                boolean redactedLocation = clip.getVideoFiles().get(0).canViewFile();
                if (!actions.canViewFileNow(clip, redactedLocation) || !clip.getVideoFiles().get(0).getMediaType().allowDownloadInPlayer()) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }
                break;
            default:
                if (!actions.isVisible()) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }
                break;
            }

            PlaybackClipInfo pci = new PlaybackClipInfo();
            pci.savedClip = new VideoFileClipBuffer(clip);
            // Sets requireAddToClipPermission to true on every clip info returned by this
            // resource.
            pci.requireAddToClipPermission = true;

            // Unredacting needs its own permission and replaces the buffer with an unredacted
            // copy. It also makes the watermark optional.
            if (unredact) {
                if (!actions.canUnredactClip(clip)) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }

                pci.savedClip = pci.savedClip.unredact();
                pci.watermarkOptional = true;
            }

            // A stream index equal to the clip's own is not a change, so it needs no
            // stream-selection permission.
            if (audioStreamIndex != null && audioStreamIndex != clip.getAudioStreamIndex()) {
                if (!actions.canSelectClipStreamsNow(clip)) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }

                pci.savedClip = pci.savedClip.changeAudioStream(audioStreamIndex);
            }

            if (videoStreamIndex != null && videoStreamIndex != clip.getVideoStreamIndex()) {
                if (!actions.canSelectClipStreamsNow(clip)) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }

                // Some annotation configs need unredact rights before the video stream can change;
                // without them the request fails with 403.
                if (!actions.canUnredactClip(clip) && IncidentVideoClip.streamSelectRequiresUnredact(clip.getAnnotationConfig(), true)) {
                    throw new WebApplicationException(Response.Status.FORBIDDEN);
                }

                pci.savedClip = pci.savedClip.changeVideoStream(videoStreamIndex);
            }

            // Stores the id the caller requested, not the outer incident's id.
            pci.parentIncidentId = incidentId;

            return pci;
        }
    }

    @Override
    protected boolean checkSnapshotPermission(VideoFile vf, double offset, boolean extended, boolean unredacted) {
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            // Uses a plain get, unlike the joined load in getPlaybackClipInfo.
            Incident i = ctxt.db.incidents.get(incidentId);
            if (i == null) {
                throw notFound();
            }

            i = i.getOuterIncident();
            IncidentAllowedActions actions = getAllowedActionsForExistingVisibleIncident(i);

            IncidentVideoClip clip = null;
            for (IncidentVideoClip c : i.getClipsIncludingChildClips()) {
                if (clipId == c.getId()) {
                    clip = c;
                    break;
                }
            }

            if (clip == null) {
                throw notFound();
            }

            // Every snapshot needs permission to play the clip now; unredacted snapshots also need
            // unredact permission.
            if (!actions.canPlayClipNow(clip)) {
                throw forbidden();
            }

            if (unredacted && !actions.canUnredactClip(clip)) {
                throw forbidden();
            }

            // allow extended snapshots as long as the user can play the video as well
            if (extended && VideoFileResource.getAllowedActionsForVisibleVideo(vf, getVisit(), getLogic()).canPlayNow()) {
                return unredacted;
            }

            // is the video file in the incident at the moment?
            if (!clip.getVideoFiles().contains(vf)) {
                // the player may be playing on a prerecording video that
                // actually follows the last video file in the clip so allow this
                // as well
                boolean allowed = false;
                // Example: if the clip holds files A and B and B is a prerecording, the snapshot
                // may target the first non-prerecording file after B in the same recording.
                VideoFile lastFileInClip = !clip.getVideoFiles().isEmpty() ?
                        clip.getVideoFiles().get(clip.getVideoFiles().size() - 1) : null;
                if (lastFileInClip != null && lastFileInClip.isPreRecording()) {
                    VideoFile firstNonPrAfterClip =
                            ctxt.db.videoFiles.getNextNonPrerecordVideoInRecording(lastFileInClip);
                    if (ObjectUtil.areEqual(firstNonPrAfterClip, vf)) {
                        allowed = true;
                    }
                }

                if (!allowed) {
                    throw forbidden("Video " + vf.getId() + " not found in clip");
                }
            }

            // The return value echoes the unredacted flag once every check has passed.
            return unredacted;
        }
    }

    @Override
    protected void prepareAuditBuilder(AuditEntryBuilder builder) {
        // Adds the incident as the affected incident in the audit entry; a missing incident is
        // passed on as null.
        try (PssHibernateThreadContext ctxt = getLogic().getReadOnlyContext()) {
            Incident i = ctxt.db.incidents.get(incidentId);
            builder.withAffectedIncident(i);
        }
    }
}
