/*
 * Decides whether an ExportJob meets a set of optional criteria, so a CollectionUtil filter can
 * narrow a list of jobs. Callers set the public fields directly. A null reference or a false flag
 * leaves that criterion out, and matches applies the remaining criteria in turn, rejecting the job
 * on the first one that fails. getState folds each job state into one of four bit flags, so that
 * states can ask for several states at once. setVisibility replaces the default visibility rule
 * with one built from the caller's permissions and ownership choices.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.util.SqlUtil;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DateUtil;

import java.time.Instant;
import java.util.List;

public class ExportJobFilter implements CollectionUtil.Filter<ExportJob> {

   /**
    * Bit flags combined into states; getState maps each job state to at most one of them.
    */
   public static final int PENDING = 0x1;
   public static final int RUNNING = 0x2;
   public static final int SUCCEEDED = 0x4;
   public static final int FAILED = 0x8;
   public static final int ALL_STATES = PENDING | RUNNING | SUCCEEDED | FAILED;

   public OwnedItemVisibility visibility = OwnedItemVisibility.FILTER_INCLUDE_NON_DELETED;

   public List<ExportProfileType> profileTypes;
   /**
    * Defaults to every flag, which lets matches skip the state check entirely.
    */
   public int states = ALL_STATES;

   public Long exportId;

   public boolean includeCompletedAuto;
   public boolean includeOldTransient;

   public boolean dmzOnly;
   public Instant createStartDateTime;
   public Instant createEndDateTime;

   public Instant completeEndDateTime;
   public String owner;
   public String profileName;
   public String signatureLike;
   public String descriptionLike;

   public ExportJobFilter() {
      super();
   }

   public boolean matches(ExportJob j) {
      if (exportId != null && !exportId.equals(j.getId())) {
         return false;
      }
      // Successful automatic jobs are hidden unless includeCompletedAuto is set, even when the
      // states mask includes SUCCEEDED, because this check runs first.
      if (!includeCompletedAuto && j.isAutomatic() && j.getState() == ExportJob.ExportJobState.SUCCEEDED) {
         return false;
      }
      // Example: states = PENDING | FAILED (0x9); a CANCELLED job maps to FAILED (0x8), and 0x8 &
      // 0x9 is non-zero, so it passes. A state that getState maps to 0 fails any narrowed mask but
      // passes when states is ALL_STATES.
      if (states != ALL_STATES && (getState(j) & states) == 0) {
         return false;
      }
      if (profileTypes != null && !profileTypes.contains(j.getProfileType())) {
         return false;
      }
      if (signatureLike != null && !SqlUtil.sqlLike(j.getSignature(), signatureLike)) {
         return false;
      }
      if (visibility != null && !visibility.isItemVisible(j, j.isDeleted(), false)) {
         return false;
      }
      if (dmzOnly && !j.isForDmzExportServer()) {
         return false;
      }
      if (createStartDateTime != null
            && !DateUtil.isOnOrAfter(j.getJobCreationTimeStamp(), DateUtil.toDate(createStartDateTime))) {
         return false;
      }
      if (createEndDateTime != null
            && !DateUtil.isOnOrBefore(j.getJobCreationTimeStamp(), DateUtil.toDate(createEndDateTime))) {
         return false;
      }
      // Exact, case-sensitive match against the owner's username.
      if (owner != null && !owner.equals(j.getOwner().getUsername())) {
         return false;
      }
      if (profileName != null && !profileName.equals(j.getProfile().getName())) {
         return false;
      }
      if (descriptionLike != null && !SqlUtil.sqlLike(j.getDescription(), descriptionLike)) {
         return false;
      }
      if (completeEndDateTime != null
            && !DateUtil.isOnOrBefore(j.getJobCompletionTimeStamp(), DateUtil.toDate(completeEndDateTime))) {
         return false;
      }
      return true;
   }

   /**
    * Queued, uploading and awaiting-video jobs count as RUNNING only when the job reports itself
    * running, and as PENDING otherwise; deleted jobs count as SUCCEEDED and cancelled ones as
    * FAILED.
    */
   private int getState(ExportJob j) {
      switch (j.getState()) {
         case QUEUED:
         case UPLOADING:
         case AWAIT_VIDEO:
            return j.isRunning() ? RUNNING : PENDING;
         case AWAITING_CONFIRMATION:
            return RUNNING;
         case SUCCEEDED:
         case DELETED:
            return SUCCEEDED;
         case FAILED:
         case CANCELLED:
            return FAILED;
         default:
            return 0;
      }
   }

   @Override
   public ExportJob filter(ExportJob t) {
      return matches(t) ? t : null;
   }

   /**
    * Set up the visibility based on the permissions passed.
    * 
    * @param includeLive live
    * @param includeDeleted deleted
    * @param owned include only items owned by this user
    * @param supervised include only items supervised by this user
    * @param permissions permissions
    */
   public void setVisibility(boolean includeLive, boolean includeDeleted, boolean owned, boolean supervised,
         UserPermissionProvider permissions) {
      // Local mask that shadows the field; it collects permission bits and is then split into
      // separate live and deleted masks.
      int visibility = 0;
      if (permissions.hasPermission(PssPermission.EXPORT_MANAGE_ALL)
            || permissions.hasPermission(PssPermission.EXPORT_DMZ_RETRIEVE)) {
         visibility |= 0x1f;
      }
      if (permissions.hasPermission(PssPermission.EXPORT_MANAGE_OWN)) {
         visibility |= PENDING;
      }
      if (permissions.hasPermission(PssPermission.EXPORT_MANAGE_SUPERVISED)) {
         visibility |= FAILED;
      }

      // Each mask is either the permission mask or zero, depending on whether that kind of item
      // was asked for.
      int liveVisibility = includeLive ? visibility : 0;
      int deletedVisibility = includeDeleted ? visibility : 0;
      // Owned and supervised narrow the masks rather than widen them. With only EXPORT_MANAGE_OWN,
      // includeLive true, includeDeleted false and owned set, live becomes 0x1 & 0x1 = 0x1 and
      // deleted stays 0. With neither flag set, the permission masks are kept as they are.
      if (owned || supervised) {
         int filter = 0;
         if (owned) {
            filter |= PENDING;
         }
         if (supervised) {
            filter |= FAILED;
         }
         liveVisibility &= filter;
         deletedVisibility &= filter;
      }

      // Assigns the field, replacing the default rule, and passes the logged-in user from
      // permissions together with both masks.
      this.visibility = new OwnedItemVisibility(permissions.getLoggedInUser(), liveVisibility, deletedVisibility, false);

   }

}
