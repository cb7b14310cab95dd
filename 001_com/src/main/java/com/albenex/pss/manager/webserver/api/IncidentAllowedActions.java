/*
 * Decides, for one user visit and one incident, which incident-level and clip-level actions are
 * allowed, and encodes the answers as short letter strings for a client. Every constructor and
 * factory routes into the private constructor. It decodes the user's relationship bits and sets
 * the visibility flags once. Most can-methods then combine those flags with the visit's scoped
 * role permissions (ALL, OWNED, SHARED, SUPERVISED) or with per-object specific permissions. Clip
 * checks take a ClipEditMode, and isMode lets null or ANY match every mode. The fields are not
 * reassigned after construction, so the query methods may be called in any order.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.SpecificActionPermission.ActionType;
import com.albenex.pss.manager.logic.SpecificActionPermission.ObjectType;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.VideoFileAllowedActions;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Incident;
import com.albenex.pss.manager.model.IncidentControlState;
import com.albenex.pss.manager.model.IncidentSummary;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.util.CollectionUtil;

import java.time.Instant;

/**
 * Holds the permission snapshot for one incident. It also answers custom-field visibility through
 * the CustomFieldHolderAllowedActions contract.
 */
public class IncidentAllowedActions implements CustomFieldHolderAllowedActions {
	/**
	 * Says which kind of incident or clip a check is for. ANY, like null, matches every branch in
	 * isMode, so a check made with ANY returns the union of the per-mode grants.
	 */
	public enum ClipEditMode {NEW, EXISTING, CLONED, CHILD, ANY};
	/**
	 * Source of the user's role permissions and per-object specific permissions. Every instance
	 * method that checks a permission calls it.
	 */
	UserPermissionProvider visit;
	/**
	 * Set from bit 1 of the relationship value. It selects the OWNED permission variants.
	 */
	boolean owner;
	/**
	 * Set from bit 2. It selects the SHARED permission variants.
	 */
	boolean shared;
	/**
	 * Set from bit 8. It selects the SUPERVISED permission variants.
	 */
	boolean superviser;
	/**
	 * Gate for almost every can-method. It is set when visibility is forced, when an anonymous
	 * specific VIEW grant exists, or when a scoped access permission matches.
	 */
	boolean visible;
	/**
	 * Set only by the scoped access-permission branches. Forced visibility and anonymous-link
	 * visibility never set it, and canSeeShares returns it.
	 */
	boolean sharingVisible;
	/**
	 * Marks visibility gained from forcing or from role permissions. isVisibleCustomField and
	 * canViewEmptyCustomFields read it.
	 */
	boolean visibleViaLoggedInPermission;
	/**
	 * Marks visibility gained from a specific VIEW permission on this incident. Custom fields then
	 * need the matching specific action rather than a role permission.
	 */
	boolean visibleViaAnonLink;
	/**
	 * Zero marks a not-yet-saved incident through isNew. getAllPossible passes -1 so that the
	 * not-new checks can still pass.
	 */
	long incidentId;
	/**
	 * Mode of the incident itself. The composite-clip checks use it instead of a per-clip mode.
	 */
	ClipEditMode incidentEditMode;
	/**
	 * May be null. hasSiteControl treats null as site control, and hasCentreControl treats it as
	 * not centre control.
	 */
	IncidentControlState controlState;
	/**
	 * Clips starting at or before this instant may need a playback reason. When it is null,
	 * requiresPlaybackReason is always false.
	 */
	Instant playbackReasonRequiredThreshold;

	/**
	 * Builds from a list summary. Visibility is forced on and the threshold is null, so no clip
	 * checked through this instance ever requires a playback reason.
	 */
	public IncidentAllowedActions(IncidentSummary i, UserPermissionProvider visit, ClipEditMode incidentEditMode) {
		// The relationship bits come straight from the summary, and a non-null deletion timestamp
		// marks the incident as deleted.
		this(visit, i.userRelationship, incidentEditMode, true, i.restricted, i.deletionTimeStamp != null, i.id, i.controlState, null);
	}

	/**
	 * Builds from a full incident. The relationship is computed from the visit's logged-in user,
	 * and a null id becomes 0, which makes isNew true.
	 */
	public IncidentAllowedActions(Incident i, UserPermissionProvider visit, ClipEditMode incidentEditMode, Instant playbackReasonRequiredThreshold) {
		this(visit, OwnedItemVisibility.getRelationshipToOwnedItem(visit==null ? null : visit.getLoggedInUser(), i), 
				incidentEditMode, false, i.isRestricted(), i.isDeleted(), i.getId()!=null ? i.getId() : 0, i.getControlState(), playbackReasonRequiredThreshold);
	}

	/**
	 * Superset used to report every action the visit might hold. Relationship 31 sets all four
	 * documented flags, ANY matches every mode, id -1 is not 0 so isNew is false, and a null
	 * control state counts as site control and not centre control.
	 */
	public static IncidentAllowedActions getAllPossible(UserPermissionProvider visit) {
		return new IncidentAllowedActions(visit, 31, ClipEditMode.ANY, true, false, false, -1, null, null);
	}

	/**
	 * For an incident being created. Relationship 1 marks the user as owner and id 0 makes isNew
	 * true, so delete, clone, export, audit log, CCVault upload, push and pull all report false.
	 */
	public static IncidentAllowedActions getForCreate(UserPermissionProvider visit, ClipEditMode incidentEditMode, Instant playbackReasonRequiredThreshold) {
		return new IncidentAllowedActions(visit, 1, incidentEditMode, true, false, false, 0, null, playbackReasonRequiredThreshold);
	}

	/**
	 * Builds a throwaway instance to test deleted access. With isDeleted true and forceVisible
	 * false, the anonymous branch is skipped and only the INCIDENT_ACCESS_DELETED_* checks can set
	 * visible. Example: a visit holding only INCIDENT_ACCESS_DELETED_OWNED gets true, because
	 * relationship 31 includes the owner bit.
	 */
	public static boolean canSeeDeleted(UserPermissionProvider visit) {
		return new IncidentAllowedActions(visit, 31, ClipEditMode.EXISTING, false, false, true, 0, null, null).visible;
	}

	/**
	 * All permission state is resolved here once, so later checks only read fields and query the
	 * visit.
	 */
	private IncidentAllowedActions(UserPermissionProvider visit, int userRelationship, ClipEditMode incidentEditMode, boolean forceVisible, boolean isRestricted, boolean isDeleted, long incidentId, IncidentControlState controlState, Instant playbackReasonRequiredThreshold) {
		super();
		this.visit = visit;
		this.incidentEditMode = incidentEditMode;
		// userRelationship bit flags: 1 owned, 2 shared, 4 explicitly shared, 8 supervising
		this.owner = (userRelationship & 1) !=0;
		this.shared = (userRelationship & 2) !=0;
        // Used only for the restricted gate below, so it is kept local rather than stored.
        boolean explicitShared = (userRelationship & 4) !=0;
        this.superviser = (userRelationship & 8) !=0;
		this.incidentId = incidentId;
		this.controlState = controlState;
		this.playbackReasonRequiredThreshold = playbackReasonRequiredThreshold;
		// Forced visibility counts as logged-in visibility, but it does not set sharingVisible on
		// its own.
		if (forceVisible) {
			this.visible = true;
			this.visibleViaLoggedInPermission = true;
		} else if (!isDeleted  &&  visit.hasSpecificPermission(ObjectType.INCIDENT, incidentId, ActionType.VIEW)) {
			this.visible = true;
			this.visibleViaAnonLink = true;
		}
		// For a restricted incident, the scoped checks below run only if the user can list all
		// restricted incidents, owns it, or was explicitly shared. The plain shared or supervising
		// bits alone are not enough.
		if (!isRestricted  ||  visit.hasPermission(PssPermission.INCIDENT_LIST_RESTRICTED_ALL)  ||  owner  ||  explicitShared) {
			// Deleted and live incidents are checked against separate permission families, so
			// live-access permissions never reveal a deleted incident.
			if (!isDeleted) {
				if (visit.hasPermission(PssPermission.INCIDENT_ACCESS_ALL)  ||
						(owner && visit.hasPermission(PssPermission.INCIDENT_ACCESS_OWNED)) ||
						(shared && visit.hasPermission(PssPermission.INCIDENT_ACCESS_SHARED)) ||
						(superviser && visit.hasPermission(PssPermission.INCIDENT_ACCESS_SUPERVISED))) {
	                // This may also run after forced or anonymous visibility. It then adds the
	                // logged-in and sharing flags on top.
	                visible = true;
                    this.visibleViaLoggedInPermission = true;
	                sharingVisible = true;
				}
			} else {
				if (visit.hasPermission(PssPermission.INCIDENT_ACCESS_DELETED_ALL)  ||
						(owner && visit.hasPermission(PssPermission.INCIDENT_ACCESS_DELETED_OWNED)) ||
						(shared && visit.hasPermission(PssPermission.INCIDENT_ACCESS_DELETED_SHARED)) ||
						(superviser && visit.hasPermission(PssPermission.INCIDENT_ACCESS_DELETED_SUPERVISED))) {
	                visible = true;
                    this.visibleViaLoggedInPermission = true;
	                sharingVisible = true;
				}
			}
		}
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * Each action check below follows the same pattern. The incident must be visible, and the
	 * visit must hold the ALL variant or the scoped variant that matches one of the user's
	 * relationship flags.
	 */
	public boolean canChangeOwner() {
		return visible 
				&& (visit.hasPermission(PssPermission.INCIDENT_CHANGE_OWNER_ALL) || 
					(owner && visit.hasPermission(PssPermission.INCIDENT_CHANGE_OWNER_OWNED)) ||
					(shared && visit.hasPermission(PssPermission.INCIDENT_CHANGE_OWNER_SHARED)) ||
					(superviser && visit.hasPermission(PssPermission.INCIDENT_CHANGE_OWNER_SUPERVISED)));
	}

	/**
	 * Requires canViewSharedUsers first, and that already includes the visibility check.
	 */
	public boolean canShare() {
		return canViewSharedUsers()  &&
				(visit.hasPermission(PssPermission.INCIDENT_SHARE_ALL) || 
						(owner && visit.hasPermission(PssPermission.INCIDENT_SHARE_OWNED)) ||
						(shared && visit.hasPermission(PssPermission.INCIDENT_SHARE_SHARED)) ||
						(superviser && visit.hasPermission(PssPermission.INCIDENT_SHARE_SUPERVISED)));

	}

	public boolean canRestrict() {
		return visible && (visit.hasPermission(PssPermission.INCIDENT_RESTRICT_ALL) || 
					(owner && visit.hasPermission(PssPermission.INCIDENT_RESTRICT_OWNED)) ||
					(shared && visit.hasPermission(PssPermission.INCIDENT_RESTRICT_SHARED)) ||
					(superviser && visit.hasPermission(PssPermission.INCIDENT_RESTRICT_SUPERVISED))) ;
	}

	public boolean canDerestrict() {
		return visible && (visit.hasPermission(PssPermission.INCIDENT_DERESTRICT_ALL) || 
					(owner && visit.hasPermission(PssPermission.INCIDENT_DERESTRICT_OWNED)) ||
					(shared && visit.hasPermission(PssPermission.INCIDENT_DERESTRICT_SHARED)) ||
					(superviser && visit.hasPermission(PssPermission.INCIDENT_DERESTRICT_SUPERVISED))) ;
	}
	
	/**
	 * New incidents (id 0) cannot be deleted, because isNew short-circuits before any permission
	 * lookup.
	 */
	public boolean canDelete() {
		return visible && !isNew() && (visit.hasPermission(PssPermission.INCIDENT_DELETE_ALL) || 
					(owner && visit.hasPermission(PssPermission.INCIDENT_DELETE_OWNED)) ||
					(shared && visit.hasPermission(PssPermission.INCIDENT_DELETE_SHARED)) ||
					(superviser && visit.hasPermission(PssPermission.INCIDENT_DELETE_SUPERVISED))) ;
	}

	/**
	 * Only offered when a centre exists and the incident is not already under centre control. A
	 * null control state counts as not centre.
	 */
	public boolean canPushIncidentToCentre(boolean vdsCentreExists) {
		return visible && !isNew() && vdsCentreExists && !hasCentreControl() && (visit.hasPermission(PssPermission.INCIDENT_PUSH_ALL) ||
					(owner && visit.hasPermission(PssPermission.INCIDENT_PUSH_OWNED)) ||
					(shared && visit.hasPermission(PssPermission.INCIDENT_PUSH_SHARED)) ||
					(superviser && visit.hasPermission(PssPermission.INCIDENT_PUSH_SUPERVISED))) ;
	}

	/**
	 * Only offered on a central manager and when the site holds control. A null control state
	 * counts as site control here.
	 */
	public boolean canPullIncidentFromSite(boolean isCentralManager) {
		return visible && !isNew() && isCentralManager && hasSiteControl() && (visit.hasPermission(PssPermission.INCIDENT_PULL_ALL) ||
					(owner && visit.hasPermission(PssPermission.INCIDENT_PULL_OWNED)) ||
					(shared && visit.hasPermission(PssPermission.INCIDENT_PULL_SHARED)) ||
					(superviser && visit.hasPermission(PssPermission.INCIDENT_PULL_SUPERVISED))) ;
	}

	/**
	 * Unlike canDelete, this does not check isNew.
	 */
	public boolean canUndelete() {
		return visible && (visit.hasPermission(PssPermission.INCIDENT_REINSTATE_ALL) || 
					(owner && visit.hasPermission(PssPermission.INCIDENT_REINSTATE_OWNED)) ||
					(shared && visit.hasPermission(PssPermission.INCIDENT_REINSTATE_SHARED)) ||
					(superviser && visit.hasPermission(PssPermission.INCIDENT_REINSTATE_SUPERVISED))) ;
	}

	public boolean canViewAuditLog() {
		return visible && !isNew() && (visit.hasPermission(PssPermission.INCIDENT_VIEW_AUDIT_LOG_ALL) || 
					(owner && visit.hasPermission(PssPermission.INCIDENT_VIEW_AUDIT_LOG_OWNED)) ||
					(shared && visit.hasPermission(PssPermission.INCIDENT_VIEW_AUDIT_LOG_SHARED)) ||
					(superviser && visit.hasPermission(PssPermission.INCIDENT_VIEW_AUDIT_LOG_SUPERVISED))) ;
	}

	public boolean canEdit() {
		return visible && (visit.hasPermission(PssPermission.INCIDENT_EDIT_ALL) || 
					(owner && visit.hasPermission(PssPermission.INCIDENT_EDIT_OWNED)) ||
					(shared && visit.hasPermission(PssPermission.INCIDENT_EDIT_SHARED)) ||
					(superviser && visit.hasPermission(PssPermission.INCIDENT_EDIT_SUPERVISED))) ;
	}

	public boolean canClone() {
		return visible && !isNew() && (visit.hasPermission(PssPermission.INCIDENT_CLONE_ALL) || 
					(owner && visit.hasPermission(PssPermission.INCIDENT_CLONE_OWNED)) ||
					(shared && visit.hasPermission(PssPermission.INCIDENT_CLONE_SHARED))  ||
					(superviser && visit.hasPermission(PssPermission.INCIDENT_CLONE_SUPERVISED))) ;
	}

	public boolean canExport() {
		return visible && !isNew() && (visit.hasPermission(PssPermission.INCIDENT_EXPORT_ALL) || 
					(owner && visit.hasPermission(PssPermission.INCIDENT_EXPORT_OWNED)) ||
					(shared && visit.hasPermission(PssPermission.INCIDENT_EXPORT_SHARED)) ||
					(superviser && visit.hasPermission(PssPermission.INCIDENT_EXPORT_SUPERVISED))) ;
	}

	public boolean canAddAttachment() {
		return visible && (visit.hasPermission(PssPermission.INCIDENT_ADD_ATTACHMENT_ALL) || 
					(owner && visit.hasPermission(PssPermission.INCIDENT_ADD_ATTACHMENT_OWNED)) ||
					(shared && visit.hasPermission(PssPermission.INCIDENT_ADD_ATTACHMENT_SHARED)) ||
					(superviser && visit.hasPermission(PssPermission.INCIDENT_ADD_ATTACHMENT_SUPERVISED))) ;
	}
	public boolean canDeleteAttachment() {
		return visible && (visit.hasPermission(PssPermission.INCIDENT_DELETE_ATTACHMENT_ALL) || 
					(owner && visit.hasPermission(PssPermission.INCIDENT_DELETE_ATTACHMENT_OWNED)) ||
					(shared && visit.hasPermission(PssPermission.INCIDENT_DELETE_ATTACHMENT_SHARED)) ||
					(superviser && visit.hasPermission(PssPermission.INCIDENT_DELETE_ATTACHMENT_SUPERVISED))) ;
	}
	public boolean canViewAttachments() {
		return visible && (visit.hasPermission(PssPermission.INCIDENT_VIEW_ATTACHMENT_ALL) || 
					(owner && visit.hasPermission(PssPermission.INCIDENT_VIEW_ATTACHMENT_OWNED)) ||
					(shared && visit.hasPermission(PssPermission.INCIDENT_VIEW_ATTACHMENT_SHARED)) ||
					(superviser && visit.hasPermission(PssPermission.INCIDENT_VIEW_ATTACHMENT_SUPERVISED))) ;
	}

	public boolean canViewLocation() {
		return visible && 
					(visit.hasPermission(PssPermission.INCIDENT_VIEW_LOCATION_ALL) || 
					(owner && visit.hasPermission(PssPermission.INCIDENT_VIEW_LOCATION_OWNED)) ||
					(shared && visit.hasPermission(PssPermission.INCIDENT_VIEW_LOCATION_SHARED)) ||
					(superviser && visit.hasPermission(PssPermission.INCIDENT_VIEW_LOCATION_SUPERVISED))) ;
	}

	public boolean canEditLocation() {
		return visible && 
					(visit.hasPermission(PssPermission.INCIDENT_EDIT_LOCATION_ALL) || 
					(owner && visit.hasPermission(PssPermission.INCIDENT_EDIT_LOCATION_OWNED)) ||
					(shared && visit.hasPermission(PssPermission.INCIDENT_EDIT_LOCATION_SHARED)) ||
					(superviser && visit.hasPermission(PssPermission.INCIDENT_EDIT_LOCATION_SUPERVISED))) ;
	}

	/**
	 * Builds on canEdit, so the visibility and scoped edit checks apply before the unscoped
	 * analysis permission.
	 */
	public boolean canCreateCompAnalysis() {
		return canEdit()
				&& visit.hasPermission(PssPermission.INCIDENT_CREATE_COMPUTER_ANALYSES);
	}

	public boolean canUseCompAnalysis() {
		return canEdit()
				&& visit.hasPermission(PssPermission.INCIDENT_USE_COMPUTER_ANALYSES);
	}
	
	public boolean canAddToIncident() {
		return visible &&
			(visit.hasPermission(PssPermission.INCIDENT_ADD_TO_INCIDENT_ALL) ||
			(owner && visit.hasPermission(PssPermission.INCIDENT_ADD_TO_INCIDENT_OWNED)) ||
			(shared && visit.hasPermission(PssPermission.INCIDENT_ADD_TO_INCIDENT_SHARED)) ||
			(superviser && visit.hasPermission(PssPermission.INCIDENT_ADD_TO_INCIDENT_SUPERVISED))) ;
	}
	
	/**
	 * Beyond canAddToIncident, the visit must hold any scope of edit permission. This part does
	 * not look at this incident's relationship flags.
	 */
	public boolean canAddToExistingIncident() {
		return canAddToIncident()
				&& visit.hasPermission(PssPermission.INCIDENT_ADD_TO_EXISTING_INCIDENT)
				&& (visit.hasPermission(PssPermission.INCIDENT_EDIT_ALL) || 
						visit.hasPermission(PssPermission.INCIDENT_EDIT_OWNED) ||
						visit.hasPermission(PssPermission.INCIDENT_EDIT_SHARED) ||
						visit.hasPermission(PssPermission.INCIDENT_EDIT_SUPERVISED)) ;
	}
	
	public boolean canAddToNewIncident() {
		return canAddToIncident()
				&& visit.hasPermission(PssPermission.INCIDENT_CREATE_FROM_INCIDENT) ;
	}
	
	/**
	 * Removing a child incident is governed by the same rule as editing.
	 */
	public boolean canDeleteChildIncident() {
		return canEdit();
	}

	/**
	 * Not offered for new incidents. Otherwise it uses the usual visible-plus-scoped pattern with
	 * the CCVAULT_COMMIT family.
	 */
	public boolean canUploadToCCVault() {
		return visible && !isNew()&& (visit.hasPermission(PssPermission.INCIDENT_CCVAULT_COMMIT_ALL) || 
					(owner && visit.hasPermission(PssPermission.INCIDENT_CCVAULT_COMMIT_OWNED)) ||
					(shared && visit.hasPermission(PssPermission.INCIDENT_CCVAULT_COMMIT_SHARED)) ||
					(superviser && visit.hasPermission(PssPermission.INCIDENT_CCVAULT_COMMIT_SUPERVISED))) ;
	}
	
	public boolean canViewSharedUsers() {
		return visible && (visit.hasPermission(PssPermission.INCIDENT_VIEW_SHARE_ALL) || 
					(owner && visit.hasPermission(PssPermission.INCIDENT_VIEW_SHARE_OWNED)) ||
					(shared && visit.hasPermission(PssPermission.INCIDENT_VIEW_SHARE_SHARED)) ||
					(superviser && visit.hasPermission(PssPermission.INCIDENT_VIEW_SHARE_SUPERVISED))) ;
	}

	/**
	 * Encodes incident permissions as one character each, in a fixed order. Letters are
	 * case-sensitive, so "e" (edit) and "E" (derestrict) are different flags.
	 */
	public String asString(boolean isChild, boolean vdsCentreExists, boolean isCvm) {
		StringBuilder sb = new StringBuilder(20);
		// Child incidents skip this whole block. Only d, v, l, V and S can appear for them.
		if (!isChild) {
			if (canChangeOwner()) {
				sb.append("o");
			}
			if (canShare()) {
				sb.append("s");
			}
			if (canRestrict()) {
				sb.append("r");
			}
			if (canDerestrict()) {
				sb.append("E");
			}
			if (canUndelete()) {
				sb.append("u");
			}
			if (canViewAuditLog()) {
				sb.append("A");
			}
			if (canEdit()) {
				sb.append("e");
			}
			if (canAddClips()) {
				sb.append("a");
			}
			if (canExport()) {
				sb.append("x");
			}
			if (canAccessAnonymousShares()) {
				sb.append("U");
			}
			if (canCreateCustomAnonymousShares()) {
				sb.append("P");
			}
			if (canAddAttachment()) {
				sb.append("+");
			}
			if (canDeleteAttachment()) {
				sb.append("-");
			}
			if (canClone()) {
				sb.append("D");
			}
			if (canEditLocation()) {
				sb.append("L");
			}
			if (canCreateCompositeClip()) {
				sb.append("M");
			}
			if (canEditCompositeClip()) {
				sb.append("m");
			}
			if (canDeleteCompositeClip()) {
				sb.append("p");
			}
			if (canPushIncidentToCentre(vdsCentreExists)) {
				sb.append("I");
			}
			if (canPullIncidentFromSite(isCvm)) {
				sb.append("i");
			}
			if (canCreateCompAnalysis()) {
				sb.append("C");
			}
			if (canUseCompAnalysis()) {
				sb.append("N");
			}
			// The nested-incident letters appear only when the licence feature is present,
			// whatever the permissions say.
			if (PssOptionalFeature.hasNestedIncident()) {
				if (canAddToExistingIncident()) {
					sb.append("<");
				}
				if (canAddToNewIncident()) {
					sb.append(">");
				}
				if (canDeleteChildIncident()) {
					sb.append("/");
				}
			}
		}
		if (canDelete()) {
			sb.append("d");
		}
		if (canViewAttachments()) {
			sb.append("v");
		}
		if (canViewLocation()) {
			sb.append("l");
		}
		if (canUploadToCCVault()) {
			sb.append("V");
		}
		if (canViewSharedUsers()) {
			sb.append("S");
		}
		return sb.toString();
	}
	
	/**
	 * Requires that playback is allowed for an existing clip and that no reason prompt is needed.
	 * Both parts must pass for immediate playback.
	 */
	public boolean canPlayClipNow(IncidentVideoClip clip) {
		return canPlayClipMaybeWithReason(clip, ClipEditMode.EXISTING) &&
				!requiresPlaybackReason(clip);
	}

	/**
	 * Blocks restricted clips first. Then && binds tighter than ||, so the result is (EXISTING,
	 * CLONED or CHILD mode and canPlayExistingClips) or (NEW mode and
	 * canPlayNewClipMaybeWithReason). ANY or null tries both.
	 */
	public boolean canPlayClipMaybeWithReason(IncidentVideoClip clip, IncidentAllowedActions.ClipEditMode clipEditMode) {
		if (isRestrictedClip(clip) && !canPlayRestrictedClips()) return false; 
		return (isMode(clipEditMode, ClipEditMode.EXISTING) ||
				isMode(clipEditMode, ClipEditMode.CLONED) ||
				isMode(clipEditMode, ClipEditMode.CHILD)) && canPlayExistingClips() ||
				isMode(clipEditMode, ClipEditMode.NEW) && canPlayNewClipMaybeWithReason(clip);
	}

	/**
	 * Returns false when there is no threshold or when the clip starts strictly after it.
	 * Otherwise it returns true as soon as one file lacks a specific PLAY grant. Example: a clip
	 * starting exactly at the threshold is checked file by file, and an empty file list gives
	 * false.
	 */
	private boolean requiresPlaybackReason(IncidentVideoClip clip) {
		if (playbackReasonRequiredThreshold==null) return false;
		// isAfter is strict, so a start equal to the threshold still counts as old enough to need
		// a reason.
		if (clip.getStartTimeStamp().toInstant().isAfter(playbackReasonRequiredThreshold)) return false;
		for (VideoFile vf : clip.getVideoFiles()) {
			if (!visit.hasSpecificPermission(ObjectType.VIDEO, vf.getId(), ActionType.PLAY)) return true;
		}
		return false;
	}
	
	/**
	 * Either the broad restricted-play permission or a specific VIEW grant on this incident is
	 * enough.
	 */
	private boolean canPlayRestrictedClips() {
		return visit.hasPermission(PssPermission.VIDEO_PLAY_RESTRICTED) ||
				visit.hasSpecificPermission(ObjectType.INCIDENT, incidentId, ActionType.VIEW);
	}

	/**
	 * Has no visibility or relationship check. Each mode maps directly to its REDACT permission,
	 * and there is no CHILD branch.
	 */
	private boolean canAiRedactClip(ClipEditMode clipEditMode) {
		return (isMode(clipEditMode, ClipEditMode.NEW) 
					&& visit.hasPermission(PssPermission.INCIDENTCLIP_REDACT_NEW)) ||
				(isMode(clipEditMode, ClipEditMode.EXISTING) 
					&& visit.hasPermission(PssPermission.INCIDENTCLIP_REDACT_EXISTING)) ||
				(isMode(clipEditMode, ClipEditMode.CLONED) 
					&& visit.hasPermission(PssPermission.INCIDENTCLIP_REDACT_CLONED));
	}

	/**
	 * Allowed through edit rights with existing-clip redaction, or through clone rights with
	 * cloned-clip redaction.
	 */
	public boolean canUnredactClip(IncidentVideoClip clip) {
		return ( canEdit() && canRedactClipsMaybeWithReason(ClipEditMode.EXISTING) )
			|| (canClone() && canRedactClipsMaybeWithReason(ClipEditMode.CLONED));
	}

	public boolean canSelectClipStreamsNow(IncidentVideoClip clip) {
		return canSelectClipStreams(ClipEditMode.EXISTING) &&
				!requiresPlaybackReason(clip);
	}

	/**
	 * A thumbnail is allowed despite a pending playback reason only when no video thumbnail would
	 * be generated, so no footage is shown without a reason.
	 */
	public boolean canShowClipThumbnailNow(IncidentVideoClip clip, ClipEditMode clipEditMode) {
		return canShowClipThumbnailMaybeWithReason(clip, clipEditMode) &&
				(!requiresPlaybackReason(clip) || !willGenerateVideoThumbnail(clip));
	}

	/**
	 * Returns false if any file is unavailable. A clip with exactly one file generates a thumbnail
	 * only if that file has video. Clips with zero or several available files return true.
	 */
	private boolean willGenerateVideoThumbnail(IncidentVideoClip clip) {
		return !clipContainsUnavailableFiles(clip) &&
				(clip.getVideoFiles().size()!=1 || clip.getVideoFiles().get(0).hasVideo());
	}

	/**
	 * Besides playback rights, the clip must not be restricted and every file must be local. One
	 * remote or restricted file blocks the thumbnail.
	 */
	public boolean canShowClipThumbnailMaybeWithReason(IncidentVideoClip clip, ClipEditMode clipEditMode) {
		return canPlayClipMaybeWithReason(clip, clipEditMode) &&
				!isRestrictedClip(clip) &&
				!clipContainsRemoteFiles(clip);
	}

	/**
	 * The caller supplies canView. This method only combines it with playback rights and the
	 * playback-reason check.
	 */
	public boolean canViewFileNow(IncidentVideoClip clip, boolean canView) {
		return canViewFileMaybeWithReason(clip, ClipEditMode.EXISTING, canView)
				&& !requiresPlaybackReason(clip);
	}

	public boolean canViewFileMaybeWithReason(IncidentVideoClip clip, IncidentAllowedActions.ClipEditMode mode, boolean canView) {
		return canPlayClipMaybeWithReason(clip, mode) && canView;
	}

	
	/**
	 * Builds a synthetic one-file clip with the full relationship value and renders it with ANY
	 * mode. canView is false, so "V" never appears in this string.
	 */
	public String getAllPossibleClipString() {
		VideoFile vf = new VideoFile(null, null);
		vf.setUserRelationship(31);
		vf.setContentLocal(false);
		vf.setSite(new Basestation());
		vf.setContentOkay(true);
		IncidentVideoClip ivc = new IncidentVideoClip(
				null, null, null, CollectionUtil.list(vf), 0, 0);
		return asClipString(ivc, ClipEditMode.ANY, false);
	}


	/**
	 * Encodes clip permissions as single characters. The block guarded by the unavailable-files
	 * check is skipped entirely when any file is unavailable, so only t, n, d, s, c, C, I, E and a
	 * can then appear.
	 */
	public String asClipString(IncidentVideoClip clip, ClipEditMode mode, boolean canView) {
		StringBuilder sb = new StringBuilder(17);
		if (!clipContainsUnavailableFiles(clip)) {
			// Redact "r" and bounds "e" are reported only when playback itself is allowed.
			if (canPlayClipMaybeWithReason(clip, mode)) {
				sb.append("p");
				if (canRedactClipsMaybeWithReason(mode)) {
					sb.append("r");
				}
				if (canEditClipBoundsMaybeWithReason(mode)) {
					sb.append("e");
				}
			}
			// "w" tells the client that a reason must be given before playback. It is independent
			// of "p".
			if (requiresPlaybackReason(clip)) {
				sb.append("w");
			}
			if (canEditClipBookmarks(mode)) {
				sb.append("b");
			}
			if (canInitiateUploadForAllFiles(clip)) {
				sb.append("f");
			}
			if (canViewOriginalVideo()) {
				sb.append("v");
			}
			if (canViewFileMaybeWithReason(clip, mode, canView)) {
				sb.append("V");
			}
			if (canDuplicateClips(mode)) {
				sb.append("D");
			}
		}

		if (canShowClipThumbnailMaybeWithReason(clip, mode)) {
			sb.append("t");
		}
		if (canEditClipNotes(mode)) {
			sb.append("n");
		}
		if (canDeleteClips(mode)) {
			sb.append("d");
		}
		if (canSelectClipStreams(mode)) {
			sb.append("s");
		}
		if (canViewTranscription(mode)) {
			sb.append("c");
		}
		if (canEditTranscription(mode)) {
			sb.append("C");
		}
		if (canImportTranscription(mode)) {
			sb.append("I");
		}
		if (canExportTranscription(mode)) {
			sb.append("E");
		}
		if (canAiRedactClip(mode)) {
			sb.append("a");
		}
		return sb.toString();
	}

	/**
	 * True if any file in the clip is restricted. An empty clip is never restricted.
	 */
	public static boolean isRestrictedClip(IncidentVideoClip clip) {
		for (VideoFile vf : clip.getVideoFiles()) {
			if (vf.isRestricted()) return true;
		}
		return false;
	}

	/**
	 * True if any file is not local. An empty clip has no remote files.
	 */
	public static boolean clipContainsRemoteFiles(IncidentVideoClip clip) {
		for (VideoFile vf : clip.getVideoFiles()) {
			if (!vf.isLocal()) return true;
		}
		return false;
	}

	/**
	 * True if any file is unavailable. Several string and thumbnail checks use it as a gate.
	 */
	public static boolean clipContainsUnavailableFiles(IncidentVideoClip clip) {
		for (VideoFile vf : clip.getVideoFiles()) {
			if (!vf.isAvailable()) return true;
		}
		return false;
	}
	
	/**
	 * True only when at least one file is remote and every remote file allows upload initiation. A
	 * clip whose files are all local, or that has no files, returns false.
	 */
	public boolean canInitiateUploadForAllFiles(IncidentVideoClip clip) {
		boolean anyUploadable = false;
		for (VideoFile vf : clip.getVideoFiles()) {
			if (!vf.isLocal()) {
				// Each remote file gets its own VideoFileAllowedActions, built from the same
				// visit.
				VideoFileAllowedActions vfa = new VideoFileAllowedActions(vf, visit);
				if (!vfa.canInitiateUpload()) return false;
				anyUploadable = true;
			}
		}
		return anyUploadable;
	}

	public boolean canAddClips() {
		return canEdit() && visit.hasPermission(PssPermission.INCIDENT_ADD_CLIPS);
	}

	/**
	 * Because isMode matches CHILD when the mode is ANY or null, this returns false for those
	 * modes as well as for CHILD.
	 */
	public boolean canDuplicateClips(ClipEditMode mode) {
		return canEdit() && !isMode(mode, ClipEditMode.CHILD) &&
				visit.hasPermission(PssPermission.INCIDENT_DUPLICATE_CLIPS);
	}

	/**
	 * The clip-mode checks below each need visibility plus the permission for a matching mode. A
	 * null or ANY mode passes if any one of the mode permissions is held.
	 */
	public boolean canEditClipBoundsMaybeWithReason(ClipEditMode clipEditMode) {
		return visible &&
				((isMode(clipEditMode, ClipEditMode.NEW) && visit.hasPermission(PssPermission.INCIDENTCLIP_EDIT_BOUNDS_NEW)) ||
				(isMode(clipEditMode, ClipEditMode.EXISTING) && visit.hasPermission(PssPermission.INCIDENTCLIP_EDIT_BOUNDS_EXISTING)) ||
				(isMode(clipEditMode, ClipEditMode.CLONED) && visit.hasPermission(PssPermission.INCIDENTCLIP_EDIT_BOUNDS_CLONED)));
	}

	public boolean canEditClipNotes(ClipEditMode clipEditMode) {
		return visible &&
				((isMode(clipEditMode, ClipEditMode.NEW) && visit.hasPermission(PssPermission.INCIDENTCLIP_EDIT_NOTES_NEW)) ||
				(isMode(clipEditMode, ClipEditMode.EXISTING) && visit.hasPermission(PssPermission.INCIDENTCLIP_EDIT_NOTES_EXISTING)) ||
				(isMode(clipEditMode, ClipEditMode.CLONED) && visit.hasPermission(PssPermission.INCIDENTCLIP_EDIT_NOTES_CLONED)));
	}

	public boolean canEditClipBookmarks(ClipEditMode clipEditMode) {
		return visible &&
				((isMode(clipEditMode, ClipEditMode.NEW) && visit.hasPermission(PssPermission.INCIDENTCLIP_EDIT_BOOKMARKS_NEW)) ||
				(isMode(clipEditMode, ClipEditMode.EXISTING) && visit.hasPermission(PssPermission.INCIDENTCLIP_EDIT_BOOKMARKS_EXISTING)) ||
				(isMode(clipEditMode, ClipEditMode.CLONED) && visit.hasPermission(PssPermission.INCIDENTCLIP_EDIT_BOOKMARKS_CLONED)));
	}

	public boolean canSelectClipStreams(ClipEditMode clipEditMode) {
		return visible &&
				((isMode(clipEditMode, ClipEditMode.NEW) && visit.hasPermission(PssPermission.INCIDENTCLIP_SELECT_STREAM_NEW)) ||
				(isMode(clipEditMode, ClipEditMode.EXISTING) && visit.hasPermission(PssPermission.INCIDENTCLIP_SELECT_STREAM_EXISTING)) ||
				(isMode(clipEditMode, ClipEditMode.CLONED) && visit.hasPermission(PssPermission.INCIDENTCLIP_SELECT_STREAM_CLONED)));
	}

	/**
	 * Also requires the composite-clips optional feature. It uses the incident's own edit mode
	 * rather than a clip mode.
	 */
	public boolean canCreateCompositeClip() {
		return visible && PssOptionalFeature.hasCreateCompositeClips() &&
				((isMode(incidentEditMode, ClipEditMode.NEW) && visit.hasPermission(PssPermission.INCIDENT_CREATE_COMPOSITE_NEW)) ||
				(isMode(incidentEditMode, ClipEditMode.EXISTING) && visit.hasPermission(PssPermission.INCIDENT_CREATE_COMPOSITE_EXISTING)) ||
				(isMode(incidentEditMode, ClipEditMode.CLONED) && visit.hasPermission(PssPermission.INCIDENT_CREATE_COMPOSITE_CLONED)));
	}

	public boolean canEditCompositeClip() {
		return visible &&
				((isMode(incidentEditMode, ClipEditMode.NEW) && visit.hasPermission(PssPermission.INCIDENT_EDIT_COMPOSITE_NEW)) ||
				(isMode(incidentEditMode, ClipEditMode.EXISTING) && visit.hasPermission(PssPermission.INCIDENT_EDIT_COMPOSITE_EXISTING)) ||
				(isMode(incidentEditMode, ClipEditMode.CLONED) && visit.hasPermission(PssPermission.INCIDENT_EDIT_COMPOSITE_CLONED)));
	}

	public boolean canDeleteCompositeClip() {
		return visible &&
				((isMode(incidentEditMode, ClipEditMode.NEW) && visit.hasPermission(PssPermission.INCIDENT_DELETE_COMPOSITE_NEW)) ||
				(isMode(incidentEditMode, ClipEditMode.EXISTING) && visit.hasPermission(PssPermission.INCIDENT_DELETE_COMPOSITE_EXISTING)) ||
				(isMode(incidentEditMode, ClipEditMode.CLONED) && visit.hasPermission(PssPermission.INCIDENT_DELETE_COMPOSITE_CLONED)));
	}

	/**
	 * Null or ANY matches every target, and any other mode matches only itself.
	 */
	private boolean isMode(ClipEditMode mode, IncidentAllowedActions.ClipEditMode match) {
		return mode == null || mode == ClipEditMode.ANY || 
				mode == match;
	}

	/**
	 * There is no NEW branch, so deleting clips in NEW mode always returns false.
	 */
	public boolean canDeleteClips(ClipEditMode clipEditMode) {
		return visible &&
				((isMode(clipEditMode, ClipEditMode.EXISTING) && visit.hasPermission(PssPermission.INCIDENTCLIP_DELETE_EXISTING)) ||
				(isMode(clipEditMode, ClipEditMode.CLONED) && visit.hasPermission(PssPermission.INCIDENTCLIP_DELETE_CLONED)));
	}
	public boolean canRedactClipsMaybeWithReason(ClipEditMode clipEditMode) {
		return visible &&
				((isMode(clipEditMode, ClipEditMode.NEW) && visit.hasPermission(PssPermission.INCIDENTCLIP_REDACT_NEW)) ||
				(isMode(clipEditMode, ClipEditMode.EXISTING) && visit.hasPermission(PssPermission.INCIDENTCLIP_REDACT_EXISTING)) ||
				(isMode(clipEditMode, ClipEditMode.CLONED) && visit.hasPermission(PssPermission.INCIDENTCLIP_REDACT_CLONED)));
	}

	/**
	 * The specific incident VIEW grant counts as an extra alternative, so anonymous-link viewers
	 * can play existing clips without role permissions.
	 */
	private boolean canPlayExistingClips() {
		return visible && ((
				visit.hasPermission(PssPermission.INCIDENT_PLAY_CLIPS_ALL)) || 
				(owner && visit.hasPermission(PssPermission.INCIDENT_PLAY_CLIPS_OWNED)) ||
				(shared && visit.hasPermission(PssPermission.INCIDENT_PLAY_CLIPS_SHARED)) ||
				(superviser && visit.hasPermission(PssPermission.INCIDENT_PLAY_CLIPS_SUPERVISED)) ||
				visit.hasSpecificPermission(ObjectType.INCIDENT, incidentId, ActionType.VIEW));
	}

	/**
	 * Pre-recordings are exempt. Every other file must allow playback, possibly after a reason. An
	 * empty file list passes because allMatch on an empty stream is true.
	 */
	private boolean canPlayNewClipMaybeWithReason(IncidentVideoClip clip) {
		return clip.getVideoFiles().stream()
				.allMatch(video -> video.isPreRecording() || 
							new VideoFileAllowedActions(video, visit).canPlayMaybeWithReason());
	}

	public boolean canAccessAnonymousShares() {
		return visible && (visit.hasPermission(PssPermission.INCIDENT_ANON_SHARE_ALL) || 
					(owner && visit.hasPermission(PssPermission.INCIDENT_ANON_SHARE_OWNED)) ||
					(shared && visit.hasPermission(PssPermission.INCIDENT_ANON_SHARE_SHARED)) ||
					(superviser && visit.hasPermission(PssPermission.INCIDENT_ANON_SHARE_SUPERVISED)));
	}

	/**
	 * Custom anonymous shares build on the scoped anonymous-share check, plus one unscoped
	 * permission.
	 */
	public boolean canCreateCustomAnonymousShares() {
		return canAccessAnonymousShares() && visit.hasPermission(PssPermission.INCIDENT_CREATE_CUSTOM_ANON_SHARE);
	}
	
    public boolean canSeeShares() {
        return sharingVisible;
    }

    /**
     * Any scope of video access permission is enough. The user's relationship flags are not
     * consulted here.
     */
    public boolean canViewOriginalVideo() {
		return visible && (visit.hasPermission(PssPermission.VIDEO_ACCESS_ALL) || 
					visit.hasPermission(PssPermission.VIDEO_ACCESS_OWNED) ||
					visit.hasPermission(PssPermission.VIDEO_ACCESS_SHARED) ||
					visit.hasPermission(PssPermission.VIDEO_ACCESS_SUPERVISED));
	}
    
    @Override
    public boolean isVisibleCustomField(CustomField field) {
     	// Logged-in visibility shows a field when its permission group needs no view permission,
     	// or when the visit holds that permission.
     	if (visibleViaLoggedInPermission) {
    		PssPermission requiredPerm = field.getPermissionGroup().viewPermission;
    		if (requiredPerm == null || visit.hasPermission(requiredPerm)) return true;
    	}
    	// Anonymous visibility instead needs the group's specific view action granted on this
    	// incident id. Both paths are tried when both flags are set.
    	if (visibleViaAnonLink) {
    		ActionType requiredAction = field.getPermissionGroup().viewAction;
    		if (visit.hasSpecificPermission(ObjectType.INCIDENT, incidentId, requiredAction)) return true;
    	}
    	return false;
    }
    
    @Override
    public boolean canViewEmptyCustomFields() {
        // Anonymous-link viewers never see empty custom fields, because only logged-in visibility
        // enables this.
        return visibleViaLoggedInPermission;
    }

    /**
     * The transcription checks map each mode to its permission and do not consult visibility or
     * relationship flags. CLONED maps to the DUPLICATE permission variants.
     */
    private boolean canViewTranscription(ClipEditMode clipEditMode) {
		return (isMode(clipEditMode, ClipEditMode.NEW) && visit.hasPermission(PssPermission.TRANSCRIPTION_VIEW_NEW)) ||
				(isMode(clipEditMode, ClipEditMode.EXISTING) && visit.hasPermission(PssPermission.TRANSCRIPTION_VIEW_EXISTING)) ||
				(isMode(clipEditMode, ClipEditMode.CLONED) && visit.hasPermission(PssPermission.TRANSCRIPTION_VIEW_DUPLICATE));
    }

    private boolean canEditTranscription(ClipEditMode clipEditMode) {
		return (isMode(clipEditMode, ClipEditMode.NEW) && visit.hasPermission(PssPermission.TRANSCRIPTION_EDIT_NEW)) ||
				(isMode(clipEditMode, ClipEditMode.EXISTING) && visit.hasPermission(PssPermission.TRANSCRIPTION_EDIT_EXISTING)) ||
				(isMode(clipEditMode, ClipEditMode.CLONED) && visit.hasPermission(PssPermission.TRANSCRIPTION_EDIT_DUPLICATE));
    }

    private boolean canImportTranscription(ClipEditMode clipEditMode) {
		return (isMode(clipEditMode, ClipEditMode.NEW) && visit.hasPermission(PssPermission.TRANSCRIPTION_IMPORT_NEW)) ||
				(isMode(clipEditMode, ClipEditMode.EXISTING) && visit.hasPermission(PssPermission.TRANSCRIPTION_IMPORT_EXISTING)) ||
				(isMode(clipEditMode, ClipEditMode.CLONED) && visit.hasPermission(PssPermission.TRANSCRIPTION_IMPORT_DUPLICATE));
    }

    private boolean canExportTranscription(ClipEditMode clipEditMode) {
		return (isMode(clipEditMode, ClipEditMode.NEW) && visit.hasPermission(PssPermission.TRANSCRIPTION_EXPORT_NEW)) ||
				(isMode(clipEditMode, ClipEditMode.EXISTING) && visit.hasPermission(PssPermission.TRANSCRIPTION_EXPORT_EXISTING)) ||
				(isMode(clipEditMode, ClipEditMode.CLONED) && visit.hasPermission(PssPermission.TRANSCRIPTION_EXPORT_DUPLICATE));
    }

    /**
     * Zero stands for an unsaved incident. The Incident constructor maps a null id to zero, and
     * getForCreate passes zero.
     */
    private boolean isNew() {
		return incidentId == 0;
	}

	private boolean hasCentreControl() {
		return controlState == IncidentControlState.CENTRE;
	}

	/**
	 * A null control state is treated as site control, so pull checks pass for incidents with no
	 * recorded state.
	 */
	private boolean hasSiteControl() {
		return controlState == null || controlState == IncidentControlState.SITE;
	}

}
