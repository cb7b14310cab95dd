package com.albenex.pss.manager.logic;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissions;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.SignatureVerificationResultType;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.webserver.api.CustomFieldHolderAllowedActions;

import java.time.Instant;
import java.util.Date;

/**
 * Helper class for use by JSP pages to determine what control options should be
 * presented on the screen. TODO: Refactor to not require a Boolean type for
 * hasLocationEntries and allUserLocationEntries, to encourage checking that
 * these are known.
 */
public class VideoFileAllowedActions implements CustomFieldHolderAllowedActions {

  UserPermissionProvider visit;

  boolean restricted;
  boolean routine;
  boolean owner;
  boolean shared;
  boolean superviser;
  boolean visible;
  boolean deleted;

  VideoFile vf;

  Boolean hasLocationEntries;
  Boolean allUserLocationEntries;

  boolean canViewFile;

  boolean requiresPlaybackReason;

  /**
   * A fake instance that pretends the user can do everything.
   */
  public static VideoFileAllowedActions getAllPossible(UserPermissionProvider visit) {
    VideoFile fakeVf = new VideoFile(null, null);
    fakeVf.setName("");
    fakeVf.setVideoCodec(1);
    fakeVf.setFrameHeight(1);
    fakeVf.setFrameWidth(1);
    // every relationship bit set
    fakeVf.setUserRelationship(31);
    fakeVf.setContentOkay(true);
    fakeVf.setContentLocal(true);
    // This overrides the codec of 1 set above, so the fake file ends with codec 11.
    fakeVf.setVideoCodec(11);
    return new VideoFileAllowedActions(fakeVf, visit);
  }

  /**
   * Returns true if and only if the video with all permissions, would make the
   * deleted video visible.
   */
  public static boolean canSeeDeleted(UserPermissionProvider visit) {
    VideoFile fakeVf = new VideoFile(null, null);
    // every relationship bit set
    fakeVf.setUserRelationship(31);
    fakeVf.setContentOkay(true);
    fakeVf.setContentLocal(true);
    // A deletion request timestamp makes the fake file take the DELETED_* branch, so the result
    // reflects only the deleted-access permissions.
    fakeVf.setDeletionRequestTimeStamp(new Date(1));
    return new VideoFileAllowedActions(fakeVf, visit).visible;
  }

  /**
   * @param vf
   *          The video file.
   * @param visit
   *          The user (must not be null).
   */
  public VideoFileAllowedActions(VideoFile vf, UserPermissionProvider visit) {
    // With these defaults there are no pre-recordings, location state is unknown so location set
    // and edit are denied, there is no file view and no playback reason is required.
    this(vf, visit, false, null, null, false, null);
  }

  // TODO: This should retrieve the required information from the database.
  // Currently it requires the caller to know:
  // 1. Whether the video has location data or not.
  // 2. Whether all the location data is belonging to the current user,
  // or if there is someone else's location data.
  public VideoFileAllowedActions(VideoFile vf, UserPermissionProvider visit, boolean canShowPrerecordings,
      Boolean hasLocationEntries, Boolean allUserLocationEntries, boolean canViewFile,
      Instant playbackReasonRequiredThreshold) {
    // We want the video to be visible only if the user has at least some way of
    // viewing it. Some operations, such as deleting, perhaps should only be
    // offered if the user has a way of viewing it and a way of deleting it... in
    // some situations, this violates the rule of ignoring video if user cannot
    // view it, so we allow these properties to be accessed directly to take the
    // appropriate action.
    this.restricted = vf != null && vf.isRestricted();
    this.routine = vf != null && vf.isRoutineRecording();
    this.deleted = vf != null && vf.isDeletionRequested();
    this.visit = visit;
    this.hasLocationEntries = hasLocationEntries;
    this.allUserLocationEntries = allUserLocationEntries;
    this.vf = vf; // client may need to access this for other information
                  // purposes, such as ownerID
    this.canViewFile = canViewFile;
    // The reason flag is set only for videos that started strictly before the threshold, and never
    // when the user already holds a specific PLAY permission for this video id. A null threshold
    // or a missing start time means no reason is ever required.
    this.requiresPlaybackReason = playbackReasonRequiredThreshold != null
        && vf != null
        && vf.getStartTimeStamp() != null
        && vf.getStartTimeStamp().toInstant().isBefore(playbackReasonRequiredThreshold)
        && !visit.hasSpecificPermission(SpecificActionPermission.ObjectType.VIDEO, vf.getId(),
        SpecificActionPermission.ActionType.PLAY);

    // The video must not be deleted from the system, and cannot fail content verification.
    // It must not be a preRecording unless canShowPrerecordings is true
    // It must not be restricted if the user lacks permission to view restricted files
    // It must not be routine if the user lacks permission to view routines.
    // The user must have a way of viewing the video.
    // Without satisfying all these conditions, the video is not visible to the user.
    if (vf != null && vf.getDeletionTimeStamp() == null && vf.isContentOkay()) {
      // Pre-recordings stay hidden unless the caller opts in. The public two-argument constructor
      // always passes false.
      if (vf.isPreRecording() && !canShowPrerecordings) {
        return;
      }
      if (vf.isRestricted() && !hasPerm(PssPermission.VIDEO_LIST_RESTRICTED)) {
        return;
      }
      if (vf.isRoutineRecording() && !hasPerm(PssPermission.VIDEO_LIST_ROUTINE)) {
        return;
      }

      // The relationship is a bit mask: bit 1 means owner, bit 2 means shared and bit 8 means
      // supervisor. Bit 4 is not read here. For example, 9 makes the user both owner and
      // supervisor.
      int userRelationship = OwnedItemVisibility.getRelationshipToOwnedItem(visit.getLoggedInUser(), vf);
      owner = (userRelationship & 1) != 0;
      shared = (userRelationship & 2) != 0;
      superviser = (userRelationship & 8) != 0;

      // A file with a deletion request uses the separate DELETED_* permission family. Normal
      // access permissions alone never make it visible.
      if (!vf.isDeletionRequested()) {
        // Non-deleted
        visible = hasPerm(PssPermission.VIDEO_ACCESS_ALL)
            || (owner && hasPerm(PssPermission.VIDEO_ACCESS_OWNED))
            || (shared && hasPerm(PssPermission.VIDEO_ACCESS_SHARED))
            || (superviser && hasPerm(PssPermission.VIDEO_ACCESS_SUPERVISED));
      } else {
        // Deleted
        visible = hasPerm(PssPermission.VIDEO_ACCESS_DELETED_ALL)
            || (owner && hasPerm(PssPermission.VIDEO_ACCESS_DELETED_OWNED))
            || (shared && hasPerm(PssPermission.VIDEO_ACCESS_DELETED_SHARED))
            || (superviser && hasPerm(PssPermission.VIDEO_ACCESS_DELETED_SUPERVISED));
      }
    }
  }

  private boolean hasPerm(PssPermission perm) {
    return PssPermissions.has(visit, perm);
  }

  public boolean isVisible() {
    return visible;
  }

  public boolean canViewMetadata() {
    return visible;
  }

  public boolean canPlayNow() {
    // The "Now" variants are the "MaybeWithReason" checks minus the files that still need a
    // playback reason. The "MaybeWithReason" checks are what asString reports.
    return canPlayMaybeWithReason() && !requiresPlaybackReason;
  }

  public boolean canPlayMaybeWithReason() {
    return
    // If there is some way of making us visible, and if delete permission
    // doesn't conflict with that, then play permission will do the rest.
    visible
        && (!restricted || hasPerm(PssPermission.VIDEO_PLAY_RESTRICTED))
        && (!routine || hasPerm(PssPermission.VIDEO_PLAY_ROUTINE))
        && (hasPerm(PssPermission.VIDEO_PLAY_ALL)
            || (owner && hasPerm(PssPermission.VIDEO_PLAY_OWNED))
            || (shared && hasPerm(PssPermission.VIDEO_PLAY_SHARED)) || (superviser && hasPerm(PssPermission.VIDEO_PLAY_SUPERVISED)));
  }

  public boolean canProvidePlaybackReason() {
    // This is true exactly when the user can see the file but must still enter a reason. It does
    // not itself check play permission.
    return visible && requiresPlaybackReason;
  }

  public boolean canRawDownloadNow() {
    return canRawDownloadMaybeWithReason() && !requiresPlaybackReason;
  }

  public boolean canRawDownloadMaybeWithReason() {
    return
    // If there is some way of making us visible, and if delete permission
    // doesn't conflict with that, then download permission will do the rest.
    visible
        && (!restricted || hasPerm(PssPermission.VIDEO_DOWNLOAD_RESTRICTED))
        && (!routine || hasPerm(PssPermission.VIDEO_DOWNLOAD_ROUTINE))
        && (hasPerm(PssPermission.VIDEO_DOWNLOAD_ALL)
            || (owner && hasPerm(PssPermission.VIDEO_DOWNLOAD_OWNED))
            || (shared && hasPerm(PssPermission.VIDEO_DOWNLOAD_SHARED))
            || (superviser && hasPerm(PssPermission.VIDEO_DOWNLOAD_SUPERVISED)));
  }

  public boolean canVerifyDigest() {
    return visible && (hasPerm(PssPermission.VIDEO_VERIFY_ALL)
      || (owner && hasPerm(PssPermission.VIDEO_VERIFY_OWNED))
      || (shared && hasPerm(PssPermission.VIDEO_VERIFY_SHARED)) || (superviser && hasPerm(PssPermission.VIDEO_VERIFY_SUPERVISED)));
  }

  public boolean canShowThumbnailNow() {
    // Thumbnails of files without video are shown even when a playback reason is still
    // outstanding; only video content waits for the reason.
    return canShowThumbnailMaybeWithReason() && (!requiresPlaybackReason || !vf.hasVideo());
  }

  /**
   * Restricted mode always wins in this situation: no thumbnail is shown for
   * restricted files.
   */
  public boolean canShowThumbnailMaybeWithReason() {
    // This also depends on play permission, so losing play rights hides the thumbnail too.
    return !restricted && canPlayMaybeWithReason();
  }

  public boolean canChangeOwner() {
    return canDoGenericEdit()
        && (hasPerm(PssPermission.VIDEO_CHANGE_OWNER_ALL)
            || (owner && hasPerm(PssPermission.VIDEO_CHANGE_OWNER_OWNED))
            || (shared && hasPerm(PssPermission.VIDEO_CHANGE_OWNER_SHARED)) || (superviser && hasPerm(PssPermission.VIDEO_CHANGE_OWNER_SUPERVISED)));
  }

  public boolean canShare() {
    return canDoGenericEdit()
        && canViewUserSharedWithVideo()
        && (hasPerm(PssPermission.VIDEO_SHARE_ALL)
            || (owner && hasPerm(PssPermission.VIDEO_SHARE_OWNED))
            || (shared && hasPerm(PssPermission.VIDEO_SHARE_SHARED)) || (superviser && hasPerm(PssPermission.VIDEO_SHARE_SUPERVISED)));
  }

  public boolean canDelete() {
    return
    // To delete, we must have a way to view
    // the file AND have delete permission.
    visible
        && (!restricted || hasPerm(PssPermission.VIDEO_EDIT_RESTRICTED))
        && (!routine || hasPerm(PssPermission.VIDEO_CONTROL_ROUTINE))
        && (hasPerm(PssPermission.VIDEO_DELETE_ALL)
            || (owner && hasPerm(PssPermission.VIDEO_DELETE_OWNED))
            || (shared && hasPerm(PssPermission.VIDEO_DELETE_SHARED)) || (superviser && hasPerm(PssPermission.VIDEO_DELETE_SUPERVISED)));
  }

  public boolean canUndelete() {
    return
    // To undelete, we must have a way to view the file AND have reinstate
    // permission.
    visible
        && (!restricted || hasPerm(PssPermission.VIDEO_EDIT_RESTRICTED))
        && (!routine || hasPerm(PssPermission.VIDEO_CONTROL_ROUTINE))
        && (hasPerm(PssPermission.VIDEO_REINSTATE_ALL)
            || (owner && hasPerm(PssPermission.VIDEO_REINSTATE_OWNED))
            || (shared && hasPerm(PssPermission.VIDEO_REINSTATE_SHARED)) || (superviser && hasPerm(PssPermission.VIDEO_REINSTATE_SUPERVISED)));
  }

  public boolean canExpunge() {
    return
    // To expunge, we must have a way to view the file AND have expunge
    // permission.
    visible
        && (!restricted || hasPerm(PssPermission.VIDEO_EDIT_RESTRICTED))
        && (!routine || hasPerm(PssPermission.VIDEO_CONTROL_ROUTINE))
        && (hasPerm(PssPermission.VIDEO_EXPUNGE_ALL)
            || (owner && hasPerm(PssPermission.VIDEO_EXPUNGE_OWNED))
            || (shared && hasPerm(PssPermission.VIDEO_EXPUNGE_SHARED)) || (superviser && hasPerm(PssPermission.VIDEO_EXPUNGE_SUPERVISED)));
  }

  public boolean canRestrict() {
    return visible
        && (!restricted || hasPerm(PssPermission.VIDEO_EDIT_RESTRICTED))
        && (!routine || hasPerm(PssPermission.VIDEO_CONTROL_ROUTINE))
        &&
        // To restrict, we must have a way to view the file AND have
        // restrict permission.
        (hasPerm(PssPermission.VIDEO_RESTRICT_ALL) || (owner && hasPerm(PssPermission.VIDEO_RESTRICT_OWNED))
            || (shared && hasPerm(PssPermission.VIDEO_RESTRICT_SHARED)) || (superviser && hasPerm(PssPermission.VIDEO_RESTRICT_SUPERVISED)));
  }

  public boolean canSetLocation() {
    return
    // To set location, we must have a way to edit the file AND have
    // location permission, AND the video must not already have location
    // data.
    canDoGenericEdit()
        && (hasPerm(PssPermission.VIDEO_SET_LOCATION_ALL)
            || (owner && hasPerm(PssPermission.VIDEO_SET_LOCATION_OWNED))
            || (shared && hasPerm(PssPermission.VIDEO_SET_LOCATION_SHARED)) || (superviser && hasPerm(PssPermission.VIDEO_SET_LOCATION_SUPERVISED)))
        && Boolean.FALSE.equals(hasLocationEntries);
  }

  public boolean canEditLocation() {
    return
    // To edit location, we must have a way to edit the file AND have
    // location permission, AND the video must already have location data
    // belonging to the current user.
    canDoGenericEdit()
        && (hasPerm(PssPermission.VIDEO_EDIT_LOCATION_ALL)
            || (owner && hasPerm(PssPermission.VIDEO_EDIT_LOCATION_OWNED))
            || (shared && hasPerm(PssPermission.VIDEO_EDIT_LOCATION_SHARED)) || (superviser && hasPerm(PssPermission.VIDEO_EDIT_LOCATION_SUPERVISED)))
        && Boolean.TRUE.equals(hasLocationEntries) && Boolean.TRUE.equals(allUserLocationEntries);
  }

  public boolean canEditDevice() {
    return canDoGenericEdit()
        && (hasPerm(PssPermission.VIDEO_EDIT_DEVICE_ALL)
            || (owner && hasPerm(PssPermission.VIDEO_EDIT_DEVICE_OWNED))
            || (shared && hasPerm(PssPermission.VIDEO_EDIT_DEVICE_SHARED)) || (superviser && hasPerm(PssPermission.VIDEO_EDIT_DEVICE_SUPERVISED)));
  }

  public boolean canEditOperator() {
    return canDoGenericEdit()
        && (hasPerm(PssPermission.VIDEO_EDIT_OPERATOR_ALL)
            || (owner && hasPerm(PssPermission.VIDEO_EDIT_OPERATOR_OWNED))
            || (shared && hasPerm(PssPermission.VIDEO_EDIT_OPERATOR_SHARED)) || (superviser && hasPerm(PssPermission.VIDEO_EDIT_OPERATOR_SUPERVISED)));
  }

  public boolean canEditTimestamps() {
    return canDoGenericEdit()
        && (hasPerm(PssPermission.VIDEO_EDIT_TIMESTAMPS_ALL)
            || (owner && hasPerm(PssPermission.VIDEO_EDIT_TIMESTAMPS_OWNED))
            || (shared && hasPerm(PssPermission.VIDEO_EDIT_TIMESTAMPS_SHARED)) || (superviser && hasPerm(PssPermission.VIDEO_EDIT_TIMESTAMPS_SUPERVISED)));
  }

  public boolean canViewAuditLog() {
    return
    // To view the audit log we must have a way to view the file AND have
    // permission to view the audit log.
    visible
        && (!restricted || hasPerm(PssPermission.VIDEO_VIEW_AUDIT_LOG_RESTRICTED))
        && (!routine || hasPerm(PssPermission.VIDEO_VIEW_AUDIT_LOG_ROUTINE))
        && (hasPerm(PssPermission.VIDEO_VIEW_AUDIT_LOG_ALL)
            || (owner && hasPerm(PssPermission.VIDEO_VIEW_AUDIT_LOG_OWNED))
            || (shared && hasPerm(PssPermission.VIDEO_VIEW_AUDIT_LOG_SHARED)) || (superviser && hasPerm(PssPermission.VIDEO_VIEW_AUDIT_LOG_SUPERVISED)));
  }

  // TODO: Perhaps add sharing relationship conditions.
  @Override
  public boolean isVisibleCustomField(CustomField field) {
    if (visible) {
      PssPermission requiredPerm = field.getPermissionGroup().viewPermission;
      // A permission group with no view permission makes the field visible to anyone who can see
      // the video.
      return requiredPerm == null || visit.hasPermission(requiredPerm);
    } else {
      return false;
    }
  }

  @Override
  public boolean canViewEmptyCustomFields() {
    return visible;
  }

  public boolean canEditCustomFields() {
    return canDoGenericEdit()
        && (hasPerm(PssPermission.VIDEO_EDIT_CUSTOM_FIELD_ALL)
            || (owner && hasPerm(PssPermission.VIDEO_EDIT_CUSTOM_FIELD_OWNED))
            || (shared && hasPerm(PssPermission.VIDEO_EDIT_CUSTOM_FIELD_SHARED)) || (superviser && hasPerm(PssPermission.VIDEO_EDIT_CUSTOM_FIELD_SUPERVISED)));
  }

  public boolean canRequestIncidentList() {
    return
    // To view the incident list, we must have a way to view the file and at
    // least some kind of incident permission.
    visible
        && (hasPerm(PssPermission.INCIDENT_ACCESS_ALL) || hasPerm(PssPermission.INCIDENT_ACCESS_OWNED)
            || hasPerm(PssPermission.INCIDENT_ACCESS_SHARED) || hasPerm(PssPermission.INCIDENT_ACCESS_SUPERVISED));
  }

  public boolean canAddToIncident() {
    return
    // To add to incident list, we must have a way to view the file AND
    // permission to add to the incident list, AND permission to make
    // incidents that have evidence, AND the video must not be deleted.
    visible
        && !deleted
        && (!restricted || hasPerm(PssPermission.VIDEO_ADD_TO_INCIDENT_RESTRICTED))
        && (!routine || hasPerm(PssPermission.VIDEO_ADD_TO_INCIDENT_ROUTINE))
        && (hasPerm(PssPermission.VIDEO_ADD_TO_INCIDENT_ALL)
            || (owner && hasPerm(PssPermission.VIDEO_ADD_TO_INCIDENT_OWNED))
            || (shared && hasPerm(PssPermission.VIDEO_ADD_TO_INCIDENT_SHARED)) || (superviser && hasPerm(PssPermission.VIDEO_ADD_TO_INCIDENT_SUPERVISED))
        )
        // And to use it as evidence, we must have permission to do so.
        && (hasPerm(PssPermission.INCIDENT_USE_VIDEO_AS_EVIDENCE) || hasPerm(PssPermission.INCIDENT_USE_RECORDING_AS_EVIDENCE));
  }

  /**
   * Whether the video can be added to an incident that already exists.
   */
  public boolean canAddToExistingIncident() {
    return canAddToIncident()
        && hasPerm(PssPermission.INCIDENT_ADD_CLIPS)
        && (hasPerm(PssPermission.INCIDENT_EDIT_ALL) || hasPerm(PssPermission.INCIDENT_EDIT_OWNED)
            || hasPerm(PssPermission.INCIDENT_EDIT_SHARED) || hasPerm(PssPermission.INCIDENT_EDIT_SUPERVISED));
  }

  /**
   * Whether a new incident can be created with this video as evidence.
   */
  public boolean canAddToNewIncident() {
    return canAddToIncident()
        && hasPerm(PssPermission.INCIDENT_CREATE_FROM_EVIDENCE);
  }

  public boolean canInitiateUpload() {
    return
    // To initiate an upload, we must have a way to view the file AND have
    // fetch permission.
    visible
        && // This may include restricted and deleted states...
        (hasPerm(PssPermission.VIDEO_FETCH_ALL) || (owner && hasPerm(PssPermission.VIDEO_FETCH_OWNED))
            || (shared && hasPerm(PssPermission.VIDEO_FETCH_SHARED)) || (superviser && hasPerm(PssPermission.VIDEO_FETCH_SUPERVISED)));
  }

  public boolean canViewLocation() {
    return visible
        && (hasPerm(PssPermission.VIDEO_VIEW_LOCATION_ALL) || (owner && hasPerm(PssPermission.VIDEO_VIEW_LOCATION_OWNED))
            || (shared && hasPerm(PssPermission.VIDEO_VIEW_LOCATION_SHARED)) || (superviser && hasPerm(PssPermission.VIDEO_VIEW_LOCATION_SUPERVISED)));
  }

  /**
   * Only local copies of this video may be edited.
   */
  public boolean canEditTransform() {
    return visible && vf != null
        && vf.isLocal()
        && allowEditTransform()
        && vf.isVideoOrImage();
  }

  public boolean allowEditTransform() {
    // This does not test visible, restricted or routine, so it can be true for a file the user
    // cannot see. canEditTransform adds the visibility and local-file checks.
    return
    // To control the overlay, we cannot be deleted
    // and must have transform permission.
    !deleted
        && (hasPerm(PssPermission.VIDEO_EDIT_TRANSFORM_ALL)
            || (owner && hasPerm(PssPermission.VIDEO_EDIT_TRANSFORM_OWNED))
            || (shared && hasPerm(PssPermission.VIDEO_EDIT_TRANSFORM_SHARED)) || (superviser && hasPerm(PssPermission.VIDEO_EDIT_TRANSFORM_SUPERVISED)));
  }

  public boolean canPrepareMedia() {
    // The licence feature is checked first. When it is off, no permission grants media
    // preparation.
    return PssOptionalFeature.hasMediaPreparations()
        && visible
        && (!restricted || hasPerm(PssPermission.VIDEO_EDIT_RESTRICTED))
        && (!routine || hasPerm(PssPermission.VIDEO_CONTROL_ROUTINE))
        &&
        // Must have a VideoFile in order to have a mediaChain
        vf != null
        &&
        // Must not be dealing with multiple streams, as we
        // can't process a media chain from that.
        !vf.hasMultipleVideoStreams()
        && (hasPerm(PssPermission.MEDIA_PREPARATIONS_ALL)
            || (owner && hasPerm(PssPermission.MEDIA_PREPARATIONS_OWNED))
            || (shared && hasPerm(PssPermission.MEDIA_PREPARATIONS_SHARED)) || (superviser && hasPerm(PssPermission.MEDIA_PREPARATIONS_SUPERVISED)));
  }

  public boolean canViewFileNow() {
    return canViewFileMaybeWithReason() && !requiresPlaybackReason;
  }

  public boolean canViewFileMaybeWithReason() {
    return canPlayMaybeWithReason() && canViewFile;
  }

  public boolean canViewUserSharedWithVideo() {
    return visible
        && (hasPerm(PssPermission.VIDEO_VIEW_SHARE_ALL) || (owner && hasPerm(PssPermission.VIDEO_VIEW_SHARE_OWNED))
            || (shared && hasPerm(PssPermission.VIDEO_VIEW_SHARE_SHARED)) || (superviser && hasPerm(PssPermission.VIDEO_VIEW_SHARE_SUPERVISED)));
  }
  
  public boolean canViewScheduledDeletionDate() {
    return visible
        && (hasPerm(PssPermission.VIDEO_VIEW_SCHEDULED_DELETION_DATE_ALL)
            || (owner && hasPerm(PssPermission.VIDEO_VIEW_SCHEDULED_DELETION_DATE_OWNED))
            || (shared && hasPerm(PssPermission.VIDEO_VIEW_SCHEDULED_DELETION_DATE_SHARED))
            || (superviser && hasPerm(PssPermission.VIDEO_VIEW_SCHEDULED_DELETION_DATE_SUPERVISED)));
  }

  public boolean canDownloadSignatureCheckReport() {
    // This relies on canVerifyDigest short-circuiting. vf is only read when visible is true, which
    // implies vf is non-null.
    return canVerifyDigest() && vf.getSignatureVerifyResult() != SignatureVerificationResultType.NOT_VERIFIED;
  }

  private boolean canDoGenericEdit() {
    // This is the shared gate for edits: visible, not deletion-requested, and holding the edit or
    // control permission for restricted or routine files. Delete, undelete, expunge and restrict
    // repeat these checks but leave out the deleted test, because they act on deletion-requested
    // files.
    return visible && !deleted
        && (!restricted || hasPerm(PssPermission.VIDEO_EDIT_RESTRICTED))
        && (!routine || hasPerm(PssPermission.VIDEO_CONTROL_ROUTINE));
  }

  /**
   * A summary of the available actions, with a character for each function.
   * They are:
   * <ol>
   * <li>p - play/player with known playback reason
   * <li>w - play/player with playback reason entry field
   * <li>t - thumbnail with known playback reason
   * <li>o - change owner
   * <li>m - set video location
   * <li>M - edit video position in map
   * <li>L - view map with matching positions
   * <li>D - edit device
   * <li>O - edit operator
   * <li>T - edit timestamp
   * <li>s - share
   * <li>d - delete
   * <li>u - undelete
   * <li>x - expunge
   * <li>r - restrict
   * <li>l - view audit log
   * <li>a - add to existing incident as evidence
   * <li>c - create new incident with this evidence
   * <li>i - request incident/evidence list
   * <li>f - fetch video
   * <li>N - edit transform
   * <li>C - edit custom fields
   * <li>P - prepare media
   * <li>v - file view with known playback reason
   * <li>q - binary download with known playback reason
   * <li>V - verify the file digest
   * <li>S - view users a video is shared with
   * <li>W - view the scheduled deletion date and time
   * <li>J - fetch signature check report.
   * </ol>
   * The string is returned in that order.
   */
  public String asString() {
    // The initial capacity is only a size hint and the buffer grows as needed. Up to 29 characters
    // can be appended.
    StringBuffer sb = new StringBuffer(23);
    // Characters are appended in the fixed order of the list above. Callers read the string by
    // character, so a new action should get an unused letter.
    if (canPlayMaybeWithReason()) {
      sb.append('p');
    }
    if (canProvidePlaybackReason()) {
      sb.append('w');
    }
    if (canShowThumbnailMaybeWithReason()) {
      sb.append('t');
    }
    if (canChangeOwner()) {
      sb.append('o');
    }
    if (canSetLocation()) {
      sb.append('m');
    }
    if (canEditLocation()) {
      sb.append('M');
    }
    if (canViewLocation()) {
      sb.append('L');
    }
    if (canEditDevice()) {
      sb.append('D');
    }
    if (canEditOperator()) {
      sb.append('O');
    }
    if (canEditTimestamps()) {
      sb.append('T');
    }
    if (canShare()) {
      sb.append('s');
    }
    if (canDelete()) {
      sb.append('d');
    }
    if (canUndelete()) {
      sb.append('u');
    }
    if (canExpunge()) {
      sb.append('x');
    }
    if (canRestrict()) {
      sb.append('r');
    }
    if (canViewAuditLog()) {
      sb.append('l');
    }
    if (canAddToExistingIncident()) {
      sb.append('a');
    }
    if (canAddToNewIncident()) {
      sb.append('c');
    }
    if (canRequestIncidentList()) {
      sb.append('i');
    }
    if (canInitiateUpload()) {
      sb.append('f');
    }
    if (canEditTransform()) {
      sb.append('N');
    }
    if (canEditCustomFields()) {
      sb.append('C');
    }
    if (canPrepareMedia()) {
      sb.append('P');
    }
    if (canViewFileMaybeWithReason()) {
      sb.append('v');
    }
    if (canRawDownloadMaybeWithReason()) {
      sb.append('q');
    }
    if (canVerifyDigest()) {
      sb.append('V');
    }
    if (canViewUserSharedWithVideo()) {
      sb.append('S');
    }
    if (canViewScheduledDeletionDate()) {
      sb.append('W');
    }
    if (canDownloadSignatureCheckReport()) {
      sb.append('J');
    }
    return sb.toString();
  }
}
