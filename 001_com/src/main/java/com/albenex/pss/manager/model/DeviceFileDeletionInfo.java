/*
 * Works out, for one video file, whether and when it will be auto-deleted, and why, then turns
 * that reason into text. The static create method runs ordered steps on one mutable instance.
 * First come early exits for deleted, remote or indefinitely protected files. Then come the
 * retention periods since recording and since download, which media category values or bookmarks
 * can lengthen, and a delete request. Incident, NVR and export holds follow, and forced deletion
 * comes last. Each step goes through the replace helpers, so a later step may clear, delay or
 * advance the date set by an earlier one. getDeletionReason and getDeleteDateExplanation format
 * the final reason with its base date and period.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.i18n.UiBundle.Accessor;
import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomTagListField;
import com.albenex.pss.manager.model.filesystem.DeletionPolicy;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.BookmarkPolicyMode;
import com.albenex.pss.manager.model.filesystem.deletionpolicy.MediaCategoryRestriction;
import com.albenex.pss.manager.util.FormatUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.time.Duration;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Result holder that can only be built through create or forOriginal, since the constructor is
 * private. create mutates it step by step before returning it; callers only read it afterwards.
 */
public class DeviceFileDeletionInfo {
  /**
   * The final reason held by the result. Which value ends up here depends on the order of steps in
   * create, not on the order of declaration; the group comments only classify the values.
   */
  public enum Reason {
    // All auto deletion waived
    ALREADY_DELETED, REMOTE_FILE, NO_AUTO_DELETION,
    // Auto deletion waived based on times alone
    USED_IN_INCIDENT, TIMES_UNKNOWN,
    // Auto deletion via timing that can only be calculated after the event
    TIME_SINCE_RECORDED, TIME_SINCE_DOWNLOADED,
    // Reasons for auto deletion
    DELETE_REQUESTED, INCIDENT_DELETED, REMOVED_FROM_INCIDENT,
    // Auto deletion waived based on data dependant on device/nvr operation
    UNACKNOWLEDGED_IN_NVR, FORCED_DELETION, AWAITING_EXPORT,
    CONVERTED_FILE_DELETED,
    BOOKMARKED, RECORDING_IN_INCIDENT, RECORDING_INCIDENT_DELETED, RECORDING_REMOVED_FROM_INCIDENT,
    UNKNOWN_CATEGORY_VALUE_INDEFINITE_RETENTION
  }

  /**
   * Says which rule set a time-based period: a bookmark, with a null category, or a media
   * category, with the value that matched or "default".
   */
  public record DeletionReasonDetail(ReasonDetail reasonDetail, String category) {
  }

  public enum ReasonDetail {
    BOOKMARK, CATEGORY
  }

  /**
   * Shared instance with neither restriction, returned whenever category protection does not
   * apply; both has-methods report false on it.
   */
  static MediaCategoryRestrictions EMPTY_MEDIA_RESTRICTIONS = new MediaCategoryRestrictions(null, null);
  private Reason reason;
  private DeletionReasonDetail reasonDetail;
  /**
   * When non-null it equals relatedDate plus relatedNumSecs seconds, because only the replaceIf
   * methods set it; null means no deletion date is scheduled.
   */
  private Date scheduledDeletionDate;
  private Date relatedDate;
  /**
   * Offset in seconds added to relatedDate, and the period shown in explanations; it is 0 when no
   * date is scheduled.
   */
  private long relatedNumSecs;

  public Reason getReason() {
    return reason;
  }

  public Date getScheduledDeletionDate() {
    return scheduledDeletionDate;
  }

  public long getRelatedNumSecs() {
    return relatedNumSecs;
  }

  public DeletionReasonDetail getReasonDetail() {
    return reasonDetail;
  }

  private DeviceFileDeletionInfo(Reason reason) {
    this.reason = reason;
  }

  /**
   * Switches to a reason that carries no date and clears the schedule. The later steps in create
   * that test scheduledDeletionDate then see none. reasonDetail is left unchanged.
   */
  private void replace(Reason reason) {
    this.reason = reason;
    this.scheduledDeletionDate = null;
    this.relatedDate = null;
    this.relatedNumSecs = 0;
  }

  /**
   * Same as the one-argument form, but also sets reasonDetail; it is used for indefinite category
   * retention, whose explanation names the category.
   */
  private void replace(Reason reason, DeletionReasonDetail detail) {
    this.reason = reason;
    this.scheduledDeletionDate = null;
    this.relatedDate = null;
    this.relatedNumSecs = 0;
    this.reasonDetail = detail;
  }

  /**
   * Adopts the candidate date relatedDate + relatedNumSecs only if no date is scheduled yet or the
   * candidate is strictly earlier. Example: with a schedule at T+10 days, a request at T with
   * 86400 secs gives T+1 day, which wins. A null relatedDate changes nothing, and reasonDetail is
   * never touched here.
   */
  private void replaceIfEarlier(Reason reason, Date relatedDate, int relatedNumSecs) {
    if (relatedDate != null) {
      // The 1000L operand makes the seconds-to-milliseconds product long before it is added to the
      // epoch milliseconds.
      Date newScheduledDate = new Date(relatedDate.getTime() + relatedNumSecs * 1000L);
      // If later than the earliest known date then no update
      if (this.scheduledDeletionDate == null || DateUtil.isBefore(newScheduledDate, this.scheduledDeletionDate)) {
        this.reason = reason;
        this.scheduledDeletionDate = newScheduledDate;
        this.relatedDate = relatedDate;
        this.relatedNumSecs = relatedNumSecs;
      }
    }
  }

  /**
   * Keeps the latest candidate, so the longest protection period decides. Example: recorded at T
   * with 30 days gives T+30 days; downloaded at T+5 days with 7 days gives T+12 days, so the
   * record rule stays. When it wins, it also replaces reasonDetail, even with null.
   */
  private void replaceIfLater(Reason reason, Date relatedDate, long relatedNumSecs, DeletionReasonDetail detail) {
    if (relatedDate != null) {
      Date newScheduledDate = new Date(relatedDate.getTime() + relatedNumSecs * 1000L);
      // If earlier than the latest known date then no update
      if (this.scheduledDeletionDate == null || DateUtil.isAfter(newScheduledDate, this.scheduledDeletionDate)) {
        this.reason = reason;
        this.scheduledDeletionDate = newScheduledDate;
        this.relatedDate = relatedDate;
        this.relatedNumSecs = relatedNumSecs;
        this.reasonDetail = detail;
      }
    }
  }

  /**
   * Preconditions: vf and deletionPolicy are non-null, since both are dereferenced at once. A
   * positive count means at least one live incident, pending NVR acknowledgement or incomplete
   * export. A null date means no such event, and replaceIfLater ignores it.
   */
  public static DeviceFileDeletionInfo create(VideoFile vf, DeletionPolicy deletionPolicy,
      int liveIncidentCount,
      Date lastIncidentDeletionDate, Date lastIncidentRemovalDate,
      int unacknowledgedInNvrCount,
      int incompleteAutoExportCount,
      int liveRecordingIncidentCount,
      Date lastRecordingIncidentDeletionDate, Date lastRecordingIncidentRemovalDate) {
    // && binds tighter than ||, so a deleted file space counts only when one is present; either
    // condition alone ends the calculation.
    if (vf.getDeletionTimeStamp() != null || vf.getFileSpace() != null && vf.getFileSpace().isDeleted()) {
      return new DeviceFileDeletionInfo(Reason.ALREADY_DELETED);
    }
    if (!vf.isLocal()) {
      return new DeviceFileDeletionInfo(Reason.REMOTE_FILE);
    }
    // Check the various deletion task types, because if none is enabled then no
    // deletion date can be calculated.
    boolean autoDeletionEnabled = deletionPolicy.getAutoDeleteRecordingDate()
        || deletionPolicy.getAutoDeleteOffloadDate()
        || deletionPolicy.isMediaUsingCategoryProtectionAutoDeletion()
        || deletionPolicy.getForceDeleteFootage();
    // Starts with no date. TIMES_UNKNOWN remains the answer if no later step finds a base date.
    DeviceFileDeletionInfo deletionReason = new DeviceFileDeletionInfo(
        autoDeletionEnabled ? Reason.TIMES_UNKNOWN : Reason.NO_AUTO_DELETION);
    // Retention periods, category rules and the bookmark hold apply only under the footage
    // auto-delete switch. The delete request and forced deletion below are not gated by it.
    if (deletionPolicy.getAutoDeleteFootage()) {
      // An unlisted category value means indefinite retention, so the incident, NVR and export
      // checks are skipped entirely.
      if (isIndefiniteCategoryProtection(vf, deletionPolicy)) {
        // The file specifies a media category, and the media category field exists and contains
        // a value that is not listed in the deletion policy, so its policy is indefinite retention
        deletionReason.replace(Reason.UNKNOWN_CATEGORY_VALUE_INDEFINITE_RETENTION,
            new DeletionReasonDetail(ReasonDetail.CATEGORY, deletionPolicy.getSelectedMediaCategory()));
        // Called before returning so the forced period can still give the otherwise dateless
        // result a date.
        applyForceDeletion(vf, deletionPolicy, deletionReason);
        return deletionReason;
      }
      applyAutoDeleteRestrictions(vf, deletionPolicy, deletionReason);
    }
    // A delete request can only bring the date forward. With protection after a request turned
    // off, the period is 0 and the request time itself is the candidate.
    if (vf.getDeletionRequestTimeStamp() != null) {
      int protectionApplied = deletionPolicy.getWhetherToProtectFootageAfterDeletionRequest()
          ? deletionPolicy.getKeepForSecsAfterDeleteRequested()
          : 0;
      deletionReason.replaceIfEarlier(Reason.DELETE_REQUESTED, vf.getDeletionRequestTimeStamp(), protectionApplied);
    }
    // Holds are checked only when some date exists. They either clear it through replace or push
    // it later through replaceIfLater.
    if (deletionReason.scheduledDeletionDate != null) {
      // Incident related check
      applyIncidentAndRecordingRetentionIfScheduledDeletion(deletionPolicy, liveIncidentCount, lastIncidentDeletionDate,
          lastIncidentRemovalDate, liveRecordingIncidentCount, lastRecordingIncidentDeletionDate,
          lastRecordingIncidentRemovalDate, deletionReason);
      applyExportAndNvrChecksIfScheduledDeletion(deletionPolicy, unacknowledgedInNvrCount, incompleteAutoExportCount, deletionReason);
    }
    // Runs last, so the forced date can undercut any scheduled date. It also supplies one after a
    // hold cleared the date, because replaceIfEarlier adopts any candidate when none is set.
    applyForceDeletion(vf, deletionPolicy, deletionReason);
    return deletionReason;
  }

  /**
   * Applies the record-time period and then the download-time period, each through replaceIfLater,
   * so the later of the two dates wins. Then, in bookmark mode noAutoDeletion, any bookmarked file
   * has its date cleared.
   */
  private static void applyAutoDeleteRestrictions(VideoFile vf, DeletionPolicy deletionPolicy,
      DeviceFileDeletionInfo deletionReason) {
    MediaCategoryRestrictions categoryRestrictions = determineApplicableCategoryRestrictionIfAny(vf, deletionPolicy);
    applyTimeSinceRecorded(vf, deletionPolicy, categoryRestrictions, deletionReason);
    applyTimeSinceDownloaded(vf, deletionPolicy, categoryRestrictions, deletionReason);
    if (BookmarkPolicyMode.forConfig(deletionPolicy).equals(BookmarkPolicyMode.noAutoDeletion)
        && vf.getBookmarkConfig() != null) {
      deletionReason.replace(Reason.BOOKMARKED);
    }
  }

  /**
   * A live incident clears the date first. Otherwise, when recording footage is kept, a live
   * incident on the recording clears it. Failing both, the last incident and recording-incident
   * deletion or removal dates, plus the keep period, can push the date later.
   */
  private static void applyIncidentAndRecordingRetentionIfScheduledDeletion(DeletionPolicy deletionPolicy, int liveIncidentCount, Date lastIncidentDeletionDate,
      Date lastIncidentRemovalDate, int liveRecordingIncidentCount, Date lastRecordingIncidentDeletionDate,
      Date lastRecordingIncidentRemovalDate, DeviceFileDeletionInfo deletionReason) {
    if (liveIncidentCount > 0) {
      deletionReason.replace(Reason.USED_IN_INCIDENT);
    } else if (deletionPolicy.getKeepRecordingFootage() && liveRecordingIncidentCount > 0) {
      deletionReason.replace(Reason.RECORDING_IN_INCIDENT);
    } else {
      // Up to four candidates share the same keep-after-removal period, and replaceIfLater keeps
      // the latest; a null date is ignored.
      if (deletionPolicy.getAutoDeleteFootageRemovedFromIncident()) {
        deletionReason.replaceIfLater(Reason.INCIDENT_DELETED, lastIncidentDeletionDate,
            deletionPolicy.getKeepForSecsAfterRemovedFromIncident(), null);
        deletionReason.replaceIfLater(Reason.REMOVED_FROM_INCIDENT, lastIncidentRemovalDate,
            deletionPolicy.getKeepForSecsAfterRemovedFromIncident(), null);
      }
      if (deletionPolicy.getKeepRecordingFootage()) {
        deletionReason.replaceIfLater(Reason.RECORDING_INCIDENT_DELETED, lastRecordingIncidentDeletionDate,
            deletionPolicy.getKeepForSecsAfterRemovedFromIncident(), null);
        deletionReason.replaceIfLater(Reason.RECORDING_REMOVED_FROM_INCIDENT, lastRecordingIncidentRemovalDate,
            deletionPolicy.getKeepForSecsAfterRemovedFromIncident(), null);
      }
    }
  }

  /**
   * Both holds clear the date through replace. When both apply, AWAITING_EXPORT is the reason kept
   * because it runs second.
   */
  private static void applyExportAndNvrChecksIfScheduledDeletion(DeletionPolicy deletionPolicy,
      int unacknowledgedInNvrCount, int incompleteAutoExportCount, DeviceFileDeletionInfo deletionReason) {
    if (unacknowledgedInNvrCount > 0) {
      deletionReason.replace(Reason.UNACKNOWLEDGED_IN_NVR);
    }
    // With auto deletion enabled, keep footage whose auto export is still incomplete
    if (deletionPolicy.getKeepNonExportedFootage() && deletionPolicy.getAutoDeleteFootage()
        && incompleteAutoExportCount > 0) {
      deletionReason.replace(Reason.AWAITING_EXPORT);
    }
  }

  /**
   * Base date is the recording start time. A null start time, or the switch being off, leaves the
   * result unchanged.
   */
  private static void applyForceDeletion(VideoFile vf, DeletionPolicy deletionPolicy,
      DeviceFileDeletionInfo deletionReason) {
    if (deletionPolicy.getForceDeleteFootage()) {
      // Force deletion applies when it is earlier than any other scheduled date
      deletionReason.replaceIfEarlier(Reason.FORCED_DELETION, vf.getStartTimeStamp(),
          deletionPolicy.getForceDeleteSecsAfterRecord());
    }
  }

  /**
   * Period is the larger of the policy's keep-after-download seconds, or 0 when that switch is
   * off, and the category's retain-since-offload seconds. The detail names the category only when
   * its period is strictly larger. Example: policy 7 days, category 30 days gives 30 days with a
   * CATEGORY detail; policy 30, category 7 gives 30 with a null detail.
   */
  private static void applyTimeSinceDownloaded(VideoFile vf, DeletionPolicy deletionPolicy,
      MediaCategoryRestrictions categoryRestrictions, DeviceFileDeletionInfo deletionReason) {
    DeletionReasonDetail detail = null;
    // A category offload restriction can only lengthen the policy period. With only a category
    // restriction, the base period is 0.
    if (deletionPolicy.getAutoDeleteOffloadDate() || categoryRestrictions.hasOffloadRestriction()) {
      int secs = deletionPolicy.getAutoDeleteOffloadDate() ? deletionPolicy.getKeepForSecsAfterDownload() : 0;
      if (categoryRestrictions.hasOffloadRestriction()) {
        long categorySecs = categoryRestrictions.offloadRestriction().restriction()
            .getRetainForSecsSinceOffload().toSeconds();
        if (categorySecs > secs) {
          secs = (int) categorySecs;
          detail = new DeletionReasonDetail(ReasonDetail.CATEGORY, categoryRestrictions.offloadRestriction().category());
        }
      }
      // With only a category restriction, the category period is used.
      if (deletionPolicy.getAutoDeleteOffloadDate() || categoryRestrictions.hasOffloadRestriction()) {
        // A null download time leaves the result unchanged, so files never downloaded keep
        // whatever date the record step set.
        deletionReason.replaceIfLater(Reason.TIME_SINCE_DOWNLOADED, vf.getDownloadTimeStamp(), secs, detail);
      }
    }
  }

  /**
   * Period is the largest of three values: the policy keep-after-record, or 0 when off, the
   * category since-recorded period, and, for a bookmarked file under the bookmark deletion policy,
   * the bookmarked period. The detail records whichever strictly raised it. Example: policy 10
   * days, category 20, bookmark 15 gives 20 with a CATEGORY detail; a bookmark of 25 would give 25
   * with a BOOKMARK detail.
   */
  private static void applyTimeSinceRecorded(VideoFile vf, DeletionPolicy deletionPolicy,
      MediaCategoryRestrictions categoryRestrictions, DeviceFileDeletionInfo deletionReason) {
    DeletionReasonDetail detail = null;
    // The branch also runs for a bookmarked file with bookmarked auto deletion on, even when the
    // recording-date switch is off; secs then starts at 0.
    if (deletionPolicy.getAutoDeleteRecordingDate() || categoryRestrictions.hasRecordRestriction()
        || (deletionPolicy.getAutoDeleteBookmarkedFootage() && vf.getBookmarkConfig() != null)) {
      long secs = deletionPolicy.getAutoDeleteRecordingDate() ? deletionPolicy.getKeepForSecsAfterRecord() : 0;
      if (categoryRestrictions.hasRecordRestriction()) {
        long categorySecs = categoryRestrictions.recordRestriction().restriction()
            .getRetainForSecsSinceRecorded().toSeconds();
        if (categorySecs > secs) {
          secs = (int) categorySecs;
          detail = new DeletionReasonDetail(ReasonDetail.CATEGORY, categoryRestrictions.recordRestriction().category());
        }
      }
      // Checked after the category, so the bookmark period replaces the category detail only when
      // it is strictly longer.
      if (deletionPolicy.getEnableBookmarkedDeletionPolicy()
          && deletionPolicy.getAutoDeleteBookmarkedFootage()
          && vf.getBookmarkConfig() != null) {
        if (deletionPolicy.getKeepBookmarkedForSecsAfterRecord() > secs) {
          secs = deletionPolicy.getKeepBookmarkedForSecsAfterRecord();
          detail = new DeletionReasonDetail(ReasonDetail.BOOKMARK, null);
        }
      }
      // A null start time leaves the result unchanged.
      deletionReason.replaceIfLater(Reason.TIME_SINCE_RECORDED, vf.getStartTimeStamp(), secs, detail);
    }
  }

  /**
   * Pairs a restriction with the custom field value that selected it, or "default" for the
   * category's default restriction.
   */
  static record MediaCategoryRestrictionDetail(
      MediaCategoryRestriction restriction,
      String category) {
  }

  /**
   * At most one since-offload and one since-recorded restriction; a null component means none of
   * that kind.
   */
  static record MediaCategoryRestrictions(
      MediaCategoryRestrictionDetail offloadRestriction,
      MediaCategoryRestrictionDetail recordRestriction) {
    public boolean hasOffloadRestriction() {
      return offloadRestriction != null;
    }

    public boolean hasRecordRestriction() {
      return recordRestriction != null;
    }
  }

  /**
   * True only when the selected category field is present on the file and none of its values is a
   * key in the category's specific policies. An empty value or empty tag list counts as false.
   */
  static boolean isIndefiniteCategoryProtection(VideoFile videoFile, DeletionPolicy deletionPolicy) {
    if (deletionPolicy.isMediaUsingCategoryProtectionAutoDeletion()
        && videoFile.getProperties() != null
        && !videoFile.getProperties().isEmpty()
        && !deletionPolicy.getSelectedMediaCategory().isEmpty()) {
      // The name match here is exact and case-sensitive, and only the first field with the
      // selected name is examined.
      Optional<Entry<CustomField, Variant>> mediaValues = videoFile.getProperties().entrySet().stream()
          .filter(entry -> entry.getKey().getName().equals(deletionPolicy.getSelectedMediaCategory()))
          .findFirst();
      if (mediaValues.isEmpty()) {
        return false;
      }
      // Known values are the keys of the selected category's specific policy map.
      Set<String> knownValues = deletionPolicy.getMediaCategorySpecificDeletionPolicies()
          .get(deletionPolicy.getSelectedMediaCategory()).keySet();
      // Example: tag values {a, b} with known keys {b} give false because b is known; {c} gives
      // true. Empty values are filtered out first, so they give false.
      return mediaValues.stream()
          .map(entry -> entry.getKey().isTagList()
              ? CustomTagListField.getTagValues(entry.getValue())
              : new String[] { entry.getValue().getText() })
          .filter(values -> !emptyCategoryValue(values))
          .anyMatch(values -> Stream.of(values).noneMatch(knownValues::contains));
    }
    return false;
  }

  /**
   * Resolution order: protection off or no selected category gives none. A file without properties
   * gets the category default. A category without a specific map gives none. A file lacking the
   * field gets the default. A field that is neither enumeration nor tag list gives none. An empty
   * value gets the default. Otherwise the restrictions come from the per-value map.
   */
  static MediaCategoryRestrictions determineApplicableCategoryRestrictionIfAny(VideoFile videoFile,
      DeletionPolicy deletionPolicy) {
    if (!deletionPolicy.isMediaUsingCategoryProtectionAutoDeletion()) {
      return EMPTY_MEDIA_RESTRICTIONS;
    }
    String category = deletionPolicy.getSelectedMediaCategory();
    if (StringUtil.isEmpty(category)) {
      return EMPTY_MEDIA_RESTRICTIONS;
    }
    Map<String, MediaCategoryRestriction> retentionPolicy = deletionPolicy.getMediaCategorySpecificDeletionPolicies()
        .get(category);
    MediaCategoryRestriction defaultRetentionPolicy = deletionPolicy.getMediaCategoryDefaultDeletionPolicies()
        .get(category);
    // This check comes before the null check on retentionPolicy, so a file with no properties gets
    // the default even when the category has no specific map.
    if (videoFile.getProperties() == null || videoFile.getProperties().isEmpty()) {
      return calculateDefaultMediaCategoryRestrictions(defaultRetentionPolicy);
    }
    if (retentionPolicy == null) {
      return EMPTY_MEDIA_RESTRICTIONS;
    }
    // Unlike isIndefiniteCategoryProtection, this lookup ignores case when matching the field
    // name.
    Entry<CustomField, Variant> videoProperty = videoFile.getProperties().entrySet().stream()
        .filter(e -> StringUtil.areEqualIgnoringCase(e.getKey().getName(), category))
        .findFirst()
        .orElse(null);
    if (videoProperty == null) {
      return calculateDefaultMediaCategoryRestrictions(defaultRetentionPolicy);
    }
    String[] propertyValues;
    // An enumeration field carries one value and a tag list may carry several; any other field
    // type is not treated as a category carrier.
    if (videoProperty.getKey().isEnumeration()) {
      propertyValues = new String[] {
          videoProperty.getValue().getText()
        };
    } else if (videoProperty.getKey().isTagList()) {
      propertyValues = CustomTagListField.getTagValues(videoProperty.getValue());
    } else {
      return EMPTY_MEDIA_RESTRICTIONS;
    }
    // An empty selection falls back to the category default rather than to no restriction.
    return emptyCategoryValue(propertyValues)
        ? calculateDefaultMediaCategoryRestrictions(defaultRetentionPolicy)
        : calculateMediaCategoryRestrictions(retentionPolicy, propertyValues);
  }

  /**
   * Empty means no values, or a single empty value; ["", "x"] is not empty.
   */
  private static boolean emptyCategoryValue(String[] propertyValues) {
    return propertyValues.length == 0 || propertyValues.length == 1 && StringUtil.isEmpty(propertyValues[0]);
  }

  /**
   * Puts the default into the slot that matches its type: since-recorded goes to the record slot,
   * any other type to the offload slot. The "default" label lets explanations show it in place of
   * a value. defaultRestriction is dereferenced, so it must be non-null.
   */
  static MediaCategoryRestrictions calculateDefaultMediaCategoryRestrictions(MediaCategoryRestriction defaultRestriction) {
    return MediaCategoryRestriction.RestrictionType.sinceRecorded.equals(defaultRestriction.getRestrictionType())
        ? new MediaCategoryRestrictions(null,
            new MediaCategoryRestrictionDetail(defaultRestriction, "default"))
        : new MediaCategoryRestrictions(new MediaCategoryRestrictionDetail(defaultRestriction, "default"),
            null);
  }

  /**
   * Looks up each non-empty value and lets checkOffloaded and checkRecorded keep at most one
   * restriction per kind. Values with no entry are skipped, so if none is listed the result has
   * neither restriction.
   */
  static MediaCategoryRestrictions calculateMediaCategoryRestrictions(Map<String, MediaCategoryRestriction> retentionPolicy,
      String[] propertyValues) {
    MediaCategoryRestrictionDetail offloadRestriction = null;
    MediaCategoryRestrictionDetail recordRestriction = null;
    for (String propertyValue : propertyValues) {
      if (StringUtil.isNotEmpty(propertyValue)) {
        MediaCategoryRestriction restriction = retentionPolicy.get(propertyValue);
        if (restriction != null) {
          Log.makeLog().info("Check non-null restriction");
          offloadRestriction = checkOffloaded(offloadRestriction, propertyValue, restriction);
          recordRestriction = checkRecorded(recordRestriction, propertyValue, restriction);
        }
      }
    }
    return new MediaCategoryRestrictions(offloadRestriction, recordRestriction);
  }

  /**
   * Ignores restrictions of other types. The first since-offload restriction is taken, and a later
   * one replaces it only when newSinceOffloadRestrictionProtectsLonger returns true.
   */
  private static MediaCategoryRestrictionDetail checkOffloaded(MediaCategoryRestrictionDetail existingOffloadRestriction, String propertyValue,
      MediaCategoryRestriction restriction) {
    if (!MediaCategoryRestriction.RestrictionType.sinceOffload.equals(restriction.getRestrictionType())) {
      return existingOffloadRestriction;
    }
    return existingOffloadRestriction == null || newSinceOffloadRestrictionProtectsLonger(existingOffloadRestriction.restriction(), restriction)
        ? new MediaCategoryRestrictionDetail(restriction, propertyValue)
        : existingOffloadRestriction;
  }

  /**
   * True when the new period is non-zero and the old one is strictly greater. Example: old 30
   * days, new 7 days gives true, so the 7-day restriction is kept; a new period of 0 never
   * replaces.
   */
  private static boolean newSinceOffloadRestrictionProtectsLonger(MediaCategoryRestriction oldRestriction, MediaCategoryRestriction newRestriction) {
    return !newRestriction.getRetainForSecsSinceOffload().isZero()
        && oldRestriction.getRetainForSecsSinceOffload()
            .compareTo(newRestriction.getRetainForSecsSinceOffload()) > 0;
  }

  /**
   * Same selection as checkOffloaded, for since-recorded restrictions: the first is taken, and
   * later ones are compared using newSinceRecordRestrictionProtectsLonger.
   */
  private static MediaCategoryRestrictionDetail checkRecorded(MediaCategoryRestrictionDetail existingRecordRestriction, String propertyValue,
      MediaCategoryRestriction restriction) {
    if (!MediaCategoryRestriction.RestrictionType.sinceRecorded.equals(restriction.getRestrictionType())) {
      return existingRecordRestriction;
    }
    if (existingRecordRestriction == null) {
      return new MediaCategoryRestrictionDetail(restriction, propertyValue);
    }
    return newSinceRecordRestrictionProtectsLonger(existingRecordRestriction.restriction(), restriction)
        ? new MediaCategoryRestrictionDetail(restriction, propertyValue)
        : existingRecordRestriction;
  }

  /**
   * True when the new since-recorded period is non-zero and the old one is strictly greater.
   * Example: old 20 days, new 10 days gives true; old 10, new 20 gives false.
   */
  private static boolean newSinceRecordRestrictionProtectsLonger(MediaCategoryRestriction oldRestriction,
      MediaCategoryRestriction newRestriction) {
    return !newRestriction.getRetainForSecsSinceRecorded().isZero()
        && oldRestriction.getRetainForSecsSinceRecorded()
            .compareTo(newRestriction.getRetainForSecsSinceRecorded()) > 0;
  }

  /**
   * Result for an original file whose converted file was deleted; it carries no date and no
   * detail.
   */
  public static DeviceFileDeletionInfo forOriginal() {
    return new DeviceFileDeletionInfo(Reason.CONVERTED_FILE_DELETED);
  }

  /**
   * The date fields are printed only when a schedule exists, since they are null or 0 otherwise.
   */
  @Override
  public String toString() {
    if (scheduledDeletionDate != null) {
      return "DeviceFileDeletionInfo [reason=" + reason + ", scheduledDeletionDate=" + scheduledDeletionDate + ", relatedDate=" + relatedDate
          + ", relatedNumSecs=" + relatedNumSecs + "]";
    } else {
      return "DeviceFileDeletionInfo [reason=" + reason + "]";
    }
  }

  /**
   * Builds fixed English text for the stored reason. The date cases format relatedDate, which only
   * the replaceIf methods set. Any reason without a case, such as
   * UNKNOWN_CATEGORY_VALUE_INDEFINITE_RETENTION, falls to the default text naming the constant.
   */
  public String getDeletionReason() {
    String s;
    switch (reason) {
      // All auto deletion waived
      case ALREADY_DELETED:
        s = "The file is already deleted";
        break;
      case REMOTE_FILE:
        s = "Deletion of this file is not under control of the local system";
        break;
      case NO_AUTO_DELETION:
        s = "Auto deletion is not enabled";
        break;
      // Auto deletion waived based on times alone
      case USED_IN_INCIDENT:
        s = "The file is part of an incident";
        break;
      case TIMES_UNKNOWN:
        s = "None of the times associated with the video are known";
        break;
      // Auto deleting based on data that is only known later
      case TIME_SINCE_RECORDED:
        // States the base date and that more than the retention period has passed since it.
        s = "Record date " + FormatUtil.getDateFormat().format(relatedDate) + " >"
            + DateUtil.durationToString(Duration.of(relatedNumSecs, ChronoUnit.SECONDS)) + " ago";
        break;
      case TIME_SINCE_DOWNLOADED:
        s = "Download date " + FormatUtil.getDateFormat().format(relatedDate) + " >"
            + DateUtil.durationToString(Duration.of(relatedNumSecs, ChronoUnit.SECONDS)) + " ago";
        break;
      // Reasons for auto deletion
      case INCIDENT_DELETED:
        s = "Incident deleted " + FormatUtil.getDateFormat().format(relatedDate);
        break;
      case REMOVED_FROM_INCIDENT:
        s = "Removed from incident " + FormatUtil.getDateFormat().format(relatedDate);
        break;
      case DELETE_REQUESTED:
        s = "Deletion requested " + FormatUtil.getDateFormat().format(relatedDate);
        break;
      // Auto deletion waived based on data dependant on device/nvr operation
      case UNACKNOWLEDGED_IN_NVR:
        s = "The file has not yet been acknowledged in existing NVR";
        break;
      case FORCED_DELETION:
        s = "Record date " + FormatUtil.getDateFormat().format(relatedDate) + " >"
            + DateUtil.durationToString(Duration.of(relatedNumSecs, ChronoUnit.SECONDS)) + " ago (forced)";
        break;
      case AWAITING_EXPORT:
        s = "The file has not been auto exported yet";
        break;
      case CONVERTED_FILE_DELETED:
        s = "Corresponding converted video file has been deleted";
        break;
      case BOOKMARKED:
        s = "The file is bookmarked";
        break;
      case RECORDING_IN_INCIDENT:
        s = "Another file in the recording is part of an incident";
        break;
      case RECORDING_INCIDENT_DELETED:
        s = "Recording incident deleted " + FormatUtil.getDateFormat().format(relatedDate);
        break;
      case RECORDING_REMOVED_FROM_INCIDENT:
        s = "Recording removed from incident " + FormatUtil.getDateFormat().format(relatedDate);
        break;
      default:
        s = "Reason unknown " + reason;
        break;
    }
    return s;
  }

  /**
   * Localized counterpart of getDeleteDateExplanation's plain text. A null dateFormatter falls
   * back to ui's short date format. includeBaseDate chooses between key variants with and without
   * the base date for the time-based and forced reasons.
   */
  public String getDeleteDateExplanation(Function<Date, String> dateFormatter,
      Accessor ui,
      boolean includeBaseDate) {
    if (dateFormatter == null) {
      dateFormatter = ui::formatShortDate;
    }
    String s;
    switch (reason) {
      // All auto deletion waived
      case ALREADY_DELETED:
        s = ui.formatString(Key.DeletionPolicyDeletionDateExplanationAlreadyDeleted);
        break;
      case REMOTE_FILE:
        s = ui.formatString(Key.DeletionPolicyDeletionDateExplanationRemoteFile);
        break;
      case NO_AUTO_DELETION:
        s = ui.formatString(Key.DeletionPolicyDeletionDateExplanationNoAutoDeletion);
        break;
      // Auto deletion waived based on times alone
      case USED_IN_INCIDENT:
        s = ui.formatString(Key.DeletionPolicyDeletionDateExplanationUsedInIncident);
        break;
      case TIMES_UNKNOWN:
        s = ui.formatString(Key.DeletionPolicyDeletionDateExplanationTimesUnknown);
        break;
      // Auto deleting based on data that is only known later
      case TIME_SINCE_RECORDED:
        s = timeSinceRecorded(dateFormatter, ui, includeBaseDate, relatedDate, relatedNumSecs, reasonDetail);
        break;
      case TIME_SINCE_DOWNLOADED:
        s = timeSinceDownloaded(dateFormatter, ui, includeBaseDate, relatedDate, relatedNumSecs, reasonDetail);
        break;
      // Reasons for auto deletion
      case INCIDENT_DELETED:
        s = ui.formatString(Key.DeletionPolicyDeletionDateExplanationIncidentDeleted, dateFormatter.apply(relatedDate));
        break;
      case REMOVED_FROM_INCIDENT:
        s = ui.formatString(Key.DeletionPolicyDeletionDateExplanationRemovedFromIncident, dateFormatter.apply(relatedDate));
        break;
      case DELETE_REQUESTED:
        s = ui.formatString(Key.DeletionPolicyDeletionDateExplanationDeleteRequested, dateFormatter.apply(relatedDate));
        break;
      // Auto deletion waived based on data dependant on device/nvr operation
      case UNACKNOWLEDGED_IN_NVR:
        s = ui.formatString(Key.DeletionPolicyDeletionDateExplanationUnacknowledgedInNvr);
        break;
      case FORCED_DELETION:
        s = forcedDeletion(dateFormatter, ui, includeBaseDate, relatedDate, relatedNumSecs);
        break;
      case AWAITING_EXPORT:
        s = ui.formatString(Key.DeletionPolicyDeletionDateExplanationAwaitingExport);
        break;
      case CONVERTED_FILE_DELETED:
        s = ui.formatString(Key.DeletionPolicyDeletionDateExplanationConvertedFileDeleted);
        break;
      case BOOKMARKED:
        s = ui.formatString(Key.DeletionPolicyDeletionDateExplanationBookmarked);
        break;
      case RECORDING_IN_INCIDENT:
        s = ui.formatString(Key.DeletionPolicyDeletionDateExplanationRecordingInIncident);
        break;
      case RECORDING_INCIDENT_DELETED:
        s = ui.formatString(Key.DeletionPolicyDeletionDateExplanationRecordingIncidentDeleted, dateFormatter.apply(relatedDate));
        break;
      case RECORDING_REMOVED_FROM_INCIDENT:
        s = ui.formatString(Key.DeletionPolicyDeletionDateExplanationRecordingRemovedFromIncident, dateFormatter.apply(relatedDate));
        break;
      // The detail set with this reason holds the selected category, so reasonDetailToString is
      // given a non-null value here.
      case UNKNOWN_CATEGORY_VALUE_INDEFINITE_RETENTION:
        s = ui.formatString(Key.DeletionPolicyDeletionDateExplanationUnknownCategory,
            reasonDetailToString(ui, reasonDetail));
        break;
      default:
        s = ui.formatString(Key.DeletionPolicyDeletionDateExplanationUnknown, reason);
        break;
    }
    return s;
  }

  /**
   * Chooses one of four keys: with or without the base date, and with or without the detail.
   * Unlike the recorded variant, it formats the period with secondsToString.
   */
  private static String timeSinceDownloaded(Function<Date, String> dateFormatter, Accessor ui, boolean includeBaseDate, Date relatedDate,
      long relatedNumSecs, DeletionReasonDetail reasonDetail) {
    if (reasonDetail != null) {
      if (includeBaseDate) {
        return ui.formatString(Key.DeletionPolicyDeletionDateExplanationTimeSinceDownloadedDetail,
            dateFormatter.apply(relatedDate), DateUtil.secondsToString(relatedNumSecs),
            reasonDetailToString(ui, reasonDetail));
      } else {
        return ui.formatString(Key.DeletionPolicyDeletionDateExplanationTimeSinceDownloadedNoDateDetail,
            DateUtil.secondsToString(relatedNumSecs),
            reasonDetailToString(ui, reasonDetail));
      }
    }
    if (includeBaseDate) {
      return ui.formatString(Key.DeletionPolicyDeletionDateExplanationTimeSinceDownloaded, dateFormatter.apply(relatedDate),
          DateUtil.secondsToString(relatedNumSecs));
    } else {
      return ui.formatString(Key.DeletionPolicyDeletionDateExplanationTimeSinceDownloadedNoDate,
          DateUtil.secondsToString(relatedNumSecs));
    }
  }

  /**
   * Formats the duration and date once up front. The date is therefore formatted even when
   * includeBaseDate is false, and dateFormatter then receives relatedDate anyway.
   */
  private static String timeSinceRecorded(Function<Date, String> dateFormatter, Accessor ui, boolean includeBaseDate, Date relatedDate,
      long relatedNumSecs,
      DeletionReasonDetail reasonDetail) {
    String duration = DateUtil.durationToString(Duration.ofSeconds(relatedNumSecs));
    String date = dateFormatter.apply(relatedDate);
    if (reasonDetail != null) {
      if (includeBaseDate) {
        return ui.formatString(Key.DeletionPolicyDeletionDateExplanationTimeSinceRecordedDetail,
            date, duration,
            reasonDetailToString(ui, reasonDetail));
      } else {
        return ui.formatString(Key.DeletionPolicyDeletionDateExplanationTimeSinceRecordedNoDateDetail,
            duration,
            reasonDetailToString(ui, reasonDetail));
      }
    }
    if (includeBaseDate) {
      return ui.formatString(Key.DeletionPolicyDeletionDateExplanationTimeSinceRecorded, date,
          duration);
    } else {
      return ui.formatString(Key.DeletionPolicyDeletionDateExplanationTimeSinceRecordedNoDate, duration);
    }
  }

  /**
   * Forced deletion carries no detail, so only the base-date choice selects the key.
   */
  private static String forcedDeletion(Function<Date, String> dateFormatter, Accessor ui, boolean includeBaseDate, Date relatedDate,
      long relatedNumSecs) {
    String duration = DateUtil.durationToString(Duration.ofSeconds(relatedNumSecs));
    String date = dateFormatter.apply(relatedDate);
    if (includeBaseDate) {
      return ui.formatString(Key.DeletionPolicyDeletionDateExplanationForcedDeletion, date, duration);
    } else {
      return ui.formatString(Key.DeletionPolicyDeletionDateExplanationForcedDeletionNoDate, duration);
    }
  }

  /**
   * reason is dereferenced, so it must be non-null. BOOKMARK gives fixed text, and CATEGORY passes
   * the category value or "default" into its key.
   */
  private static String reasonDetailToString(Accessor ui, DeletionReasonDetail reason) {
    switch (reason.reasonDetail()) {
      case BOOKMARK:
        return ui.formatString(Key.DeletionPolicyDeletionDateExplanationBookmark);
      case CATEGORY:
        return ui.formatString(Key.DeletionPolicyDeletionDateExplanationCategory, reason.category());
      default:
        return "";
    }
  }
}
