/*
 * Decides which actions the visit's logged-in user may take on one user or group, and encodes them
 * as a string of letters. The constructor fixes the target's type, relation flags and feature
 * toggles, and derives two facts that most checks share: visible and tierEditable. Most can*
 * methods grant an action in one of two ways: through an _ALL permission, usually only when
 * tierEditable holds, or through a _SUPERVISED permission when the target is supervised. Perms
 * supplies the user or group variant for checks that apply to both kinds, while user-only checks
 * also require isUser(). asString runs every check in a fixed order, and each check queries the
 * UserPermissionProvider afresh.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserOrGroup.PssUserType;
import com.albenex.pss.util.ObjectUtil;

public class PssUserOrGroupAllowedActions {

  /**
   * Maps each action shared by users and groups to its USER_ or USER_GROUP_ permission constant,
   * so the shared checks can be written once.
   */
  private static class Perms {
    public final PssPermission VIEW_ALL;
    public final PssPermission VIEW_SUPERVISED;
    public final PssPermission EDIT_DISPLAY_NAME_ALL;
    public final PssPermission EDIT_DISPLAY_NAME_SUPERVISED;
    public final PssPermission ADD_NETWORK_ALL;
    public final PssPermission ADD_NETWORK_SUPERVISED;
    public final PssPermission EDIT_NETWORK_ALL;
    public final PssPermission EDIT_NETWORK_SUPERVISED;
    public final PssPermission REMOVE_NETWORK_ALL;
    public final PssPermission REMOVE_NETWORK_SUPERVISED;
    public final PssPermission EDIT_SHARING_ALL;
    public final PssPermission EDIT_SHARING_SUPERVISED;
    public final PssPermission EDIT_ROLES_ALL;
    public final PssPermission EDIT_ROLES_SUPERVISED;
    public final PssPermission EDIT_GROUPS_ALL;
    public final PssPermission EDIT_GROUPS_SUPERVISED;
    public final PssPermission DELETE_ALL;
    public final PssPermission DELETE_SUPERVISED;
    public final PssPermission VIEW_PERM_REPORT_ALL;
    public final PssPermission VIEW_PERM_REPORT_SUPERVISED;

    public Perms(PssUserType group) {
      boolean user = group != PssUserType.GROUP;
      VIEW_ALL = user ? PssPermission.USER_VIEW_ALL : PssPermission.USER_GROUP_VIEW_ALL;
      VIEW_SUPERVISED = user ? PssPermission.USER_VIEW_SUPERVISED : PssPermission.USER_GROUP_VIEW_SUPERVISED;
      EDIT_DISPLAY_NAME_ALL = user ? PssPermission.USER_EDIT_DISPLAY_NAME_ALL
          : PssPermission.USER_GROUP_EDIT_DISPLAY_NAME_ALL;
      EDIT_DISPLAY_NAME_SUPERVISED = user ? PssPermission.USER_EDIT_DISPLAY_NAME_SUPERVISED
          : PssPermission.USER_GROUP_EDIT_DISPLAY_NAME_SUPERVISED;
      ADD_NETWORK_ALL = user ? PssPermission.USER_ADD_NETWORK_ALL : PssPermission.USER_GROUP_ADD_NETWORK_ALL;
      ADD_NETWORK_SUPERVISED = user ? PssPermission.USER_ADD_NETWORK_SUPERVISED
          : PssPermission.USER_GROUP_ADD_NETWORK_SUPERVISED;
      EDIT_NETWORK_ALL = user ? PssPermission.USER_EDIT_NETWORK_ALL : PssPermission.USER_GROUP_EDIT_NETWORK_ALL;
      EDIT_NETWORK_SUPERVISED = user ? PssPermission.USER_EDIT_NETWORK_SUPERVISED
          : PssPermission.USER_GROUP_EDIT_NETWORK_SUPERVISED;
      REMOVE_NETWORK_ALL = user ? PssPermission.USER_REMOVE_NETWORK_ALL
          : PssPermission.USER_GROUP_REMOVE_NETWORK_ALL;
      REMOVE_NETWORK_SUPERVISED = user ? PssPermission.USER_REMOVE_NETWORK_SUPERVISED
          : PssPermission.USER_GROUP_REMOVE_NETWORK_SUPERVISED;
      EDIT_SHARING_ALL = user ? PssPermission.USER_EDIT_SHARING_ALL : PssPermission.USER_GROUP_EDIT_SHARING_ALL;
      EDIT_SHARING_SUPERVISED = user ? PssPermission.USER_EDIT_SHARING_SUPERVISED
          : PssPermission.USER_GROUP_EDIT_SHARING_SUPERVISED;
      EDIT_ROLES_ALL = user ? PssPermission.USER_EDIT_ROLES_ALL : PssPermission.USER_GROUP_EDIT_ROLES_ALL;
      EDIT_ROLES_SUPERVISED = user ? PssPermission.USER_EDIT_ROLES_SUPERVISED
          : PssPermission.USER_GROUP_EDIT_ROLES_SUPERVISED;
      EDIT_GROUPS_ALL = user ? PssPermission.USER_EDIT_GROUPS_ALL : PssPermission.USER_GROUP_EDIT_GROUPS_ALL;
      EDIT_GROUPS_SUPERVISED = user ? PssPermission.USER_EDIT_GROUPS_SUPERVISED
          : PssPermission.USER_GROUP_EDIT_GROUPS_SUPERVISED;
      DELETE_ALL = user ? PssPermission.USER_DELETE_ALL : PssPermission.USER_GROUP_DELETE_ALL;
      DELETE_SUPERVISED = user ? PssPermission.USER_DELETE_SUPERVISED : PssPermission.USER_GROUP_DELETE_SUPERVISED;
      VIEW_PERM_REPORT_ALL = user ? PssPermission.USER_VIEW_PERM_REPORT_ALL
          : PssPermission.USER_GROUP_VIEW_PERM_REPORT_ALL;
      VIEW_PERM_REPORT_SUPERVISED = user ? PssPermission.USER_VIEW_PERM_REPORT_SUPERVISED
          : PssPermission.USER_GROUP_VIEW_PERM_REPORT_SUPERVISED;
    }
  }

  /**
   * The two mappings never change, so every instance shares these two copies.
   */
  private static final Perms USER_PERMS = new Perms(PssUserType.USER);
  private static final Perms GROUP_PERMS = new Perms(PssUserType.GROUP);

  private final PssUserType type;
  private final Perms perms;
  private final UserPermissionProvider visit;
  private final boolean isMe;
  private final boolean supervised;
  private final boolean visible;
  private final boolean externalAppConfigEnabled;
  private final boolean hasTfaKey;
  private final boolean isNew;
  private final boolean tierEditable;
  private final boolean pendoEnabled;
  private final boolean pendoUserAgreementRequired;

  /**
   * Derives the relation flags from the target itself. isMe compares the target with the logged-in
   * user's PssUser and is false when nobody is logged in. isNew comes from isTransient() and
   * hasTfaKey from the target's stored key.
   */
  public static PssUserOrGroupAllowedActions of(UserPermissionProvider visit, PssUserOrGroup user,
      boolean externalAppConfigEnabled, int targetTier, boolean pendoEnabled, boolean pendoUserAgreementRequired) {
    return new PssUserOrGroupAllowedActions(user.getType(), visit,
        visit.getLoggedInUser() != null
            && ObjectUtil.areEqual(user, visit.getLoggedInUser().getPssUser()),
        PssUserOrGroup.supervisedBy(user, visit.getLoggedInUser()), externalAppConfigEnabled,
        user.hasTwoFactorAuthenticationKey(),
        user.isTransient(), targetTier, pendoEnabled, pendoUserAgreementRequired);
  }

  public PssUserOrGroupAllowedActions(PssUserType type, UserPermissionProvider visit, boolean isMe,
      boolean supervised, boolean externalAppConfigEnabled, boolean hasTfaKey, boolean isNew, int targetTier,
      boolean pendoEnabled, boolean pendoUserAgreementRequired) {
    this.type = type;
    this.perms = type == PssUserType.GROUP ? GROUP_PERMS : USER_PERMS;
    this.visit = visit;
    this.isMe = isMe;
    this.supervised = supervised;
    this.externalAppConfigEnabled = externalAppConfigEnabled;
    this.hasTfaKey = hasTfaKey;
    // A target is visible with the view-all permission, or with the view-supervised permission
    // when it is supervised. Most checks below require visible first.
    visible = visit.hasPermission(perms.VIEW_ALL)
        || (supervised && visit.hasPermission(perms.VIEW_SUPERVISED));
    this.isNew = isNew;
    // tierEditable compares the target tier with the visit's lowest assignable tier. New targets
    // always pass. Worked example with visitTier 3: targetTier 5 passes outright; targetTier 3
    // needs USER_EDIT_SAME_TIER or USER_EDIT_HIGHER_TIER; targetTier 2 needs
    // USER_EDIT_HIGHER_TIER.
    int visitTier = visit.getLowestAssignableRoleTier();
    tierEditable = isNew || targetTier > visitTier ||
        (targetTier == visitTier && (visit.hasPermission(PssPermission.USER_EDIT_SAME_TIER)
            || visit.hasPermission(PssPermission.USER_EDIT_HIGHER_TIER)))
        || (targetTier < visitTier && visit.hasPermission(PssPermission.USER_EDIT_HIGHER_TIER));
    // The analytics flag is cleared for groups, so canViewUserAnalyticsTrackingId can only grant
    // for users.
    this.pendoEnabled = pendoEnabled && (type == PssUserType.USER);
    // The unqualified pendoEnabled here is the constructor parameter, not the field just set, so
    // this flag is not cleared for groups. The enrolment-state checks add isUser() themselves.
    this.pendoUserAgreementRequired =  pendoEnabled && pendoUserAgreementRequired;
  }

  public boolean isUser() {
    return type == PssUserType.USER;
  }

  public boolean canView() {
    return visible;
  }

  /**
   * A supervised target can be changed through the _SUPERVISED permission even when tierEditable
   * is false. The _ALL permission only counts for targets at an editable tier.
   */
  public boolean canChangeTouchAssign() {
    return visible && isUser() && (
      (tierEditable && visit.hasPermission(PssPermission.USER_CHANGE_TOUCH_ASSIGN_ALL)) ||
      (supervised && visit.hasPermission(PssPermission.USER_CHANGE_TOUCH_ASSIGN_SUPERVISED))
    );
  }

  public boolean canEnable() {
    return visible && isUser() && (
            (tierEditable && visit.hasPermission(PssPermission.USER_ENABLE_ALL)) ||
            (supervised && visit.hasPermission(PssPermission.USER_ENABLE_SUPERVISED))
    );
  }

  public boolean canDisable() {
    return visible && isUser() && (
            (tierEditable && visit.hasPermission(PssPermission.USER_DISABLE_ALL)) ||
            (supervised && visit.hasPermission(PssPermission.USER_DISABLE_SUPERVISED))
    );
  }

  /**
   * Routes to the check for the requested new state: true needs canEnable() and false needs
   * canDisable().
   */
  public boolean canToggleEnabled(boolean newEnabled) {
    return (canEnable() && newEnabled) || (canDisable() && !newEnabled);
  }

  /**
   * Applies to users and groups alike; perms supplies the matching permission constants.
   */
  public boolean canEditDisplayName() {
    return visible &&
        ((tierEditable && visit.hasPermission(perms.EDIT_DISPLAY_NAME_ALL)) ||
            (supervised && visit.hasPermission(perms.EDIT_DISPLAY_NAME_SUPERVISED)));
  }

  public boolean canEnforcePasswordChange() {
    return visible && isUser() && (
      (tierEditable && visit.hasPermission(PssPermission.USER_ENFORCE_PASSWORD_CHANGE_ALL)) ||
      (supervised && visit.hasPermission(PssPermission.USER_ENFORCE_PASSWORD_CHANGE_SUPERVISED))
    );
  }

  public boolean canUnenforcePasswordChange() {
    return visible && isUser() && (
      (tierEditable && visit.hasPermission(PssPermission.USER_UNENFORCE_PASSWORD_CHANGE_ALL)) ||
      (supervised && visit.hasPermission(PssPermission.USER_UNENFORCE_PASSWORD_CHANGE_SUPERVISED))
    );
  }

  /**
   * Routes the same way as canToggleEnabled: true means enforce, false means unenforce.
   */
  public boolean canChangeTempPassword(boolean newTempPassword) {
    return (canEnforcePasswordChange() && newTempPassword) || (canUnenforcePasswordChange() && !newTempPassword);
  }

  public boolean canAddNetwork() {
    return visible && (
      (tierEditable && visit.hasPermission(perms.ADD_NETWORK_ALL)) ||
      (supervised && visit.hasPermission(perms.ADD_NETWORK_SUPERVISED))
    );
  }

  public boolean canEditNetwork() {
    return visible && (
      (tierEditable && visit.hasPermission(perms.EDIT_NETWORK_ALL)) ||
      (supervised && visit.hasPermission(perms.EDIT_NETWORK_SUPERVISED))
    );
  }

  public boolean canRemoveNetwork() {
    return visible && (
      (tierEditable && visit.hasPermission(perms.REMOVE_NETWORK_ALL)) ||
      (supervised && visit.hasPermission(perms.REMOVE_NETWORK_SUPERVISED))
    );
  }

  /**
   * The third branch lets a new target get its first password through USER_SET_PASSWORD_FOR_NEW
   * alone, with neither the tier nor the supervision condition.
   */
  public boolean canChangePassword() {
    return visible && isUser() && (
      (tierEditable && visit.hasPermission(PssPermission.USER_CHANGE_PASSWORD_ALL)) ||
      (supervised && visit.hasPermission(PssPermission.USER_CHANGE_PASSWORD_SUPERVISED)) ||
      (visit.hasPermission(PssPermission.USER_SET_PASSWORD_FOR_NEW) && isNew)
    );
  }

  public boolean canEditSharing() {
    return visible && (
      (tierEditable && visit.hasPermission(perms.EDIT_SHARING_ALL)) ||
      (supervised && visit.hasPermission(perms.EDIT_SHARING_SUPERVISED))
    );
  }

  public boolean canEditGroups() {
    return visible && (
      (tierEditable && visit.hasPermission(perms.EDIT_GROUPS_ALL)) ||
      (supervised && visit.hasPermission(perms.EDIT_GROUPS_SUPERVISED))
    );
  }

  public boolean canEditRoles() {
    return visible && (
      (tierEditable && visit.hasPermission(perms.EDIT_ROLES_ALL)) ||
      (supervised && visit.hasPermission(perms.EDIT_ROLES_SUPERVISED))
    );
  }

  public boolean canDelete() {
    return visible && (
      (tierEditable && visit.hasPermission(perms.DELETE_ALL)) ||
      (supervised && visit.hasPermission(perms.DELETE_SUPERVISED))
    );
  }

  /**
   * Returns false whenever externalAppConfigEnabled was false at construction, whatever the
   * visit's permissions.
   */
  public boolean canEditExternalAppConfig() {
    return externalAppConfigEnabled && visible && isUser() && (
      (tierEditable && visit.hasPermission(PssPermission.USER_EDIT_EXTERNAL_APP_CONFIG_ALL)) ||
      (supervised && visit.hasPermission(PssPermission.USER_EDIT_EXTERNAL_APP_CONFIG_SUPERVISED))
    );
  }

  public boolean canEditUserEmail() {
    return visible && isUser() && (
      (tierEditable && visit.hasPermission(PssPermission.USER_EDIT_EMAIL_ALL)) ||
      (supervised && visit.hasPermission(PssPermission.USER_EDIT_EMAIL_SUPERVISED))
    );
  }

  public boolean canEditUserMobile() {
    return visible && isUser() && (
      (tierEditable && visit.hasPermission(PssPermission.USER_EDIT_MOBILE_ALL)) ||
      (supervised && visit.hasPermission(PssPermission.USER_EDIT_MOBILE_SUPERVISED))
    );
  }

  public boolean canEditUserAuthenticationId() {
    return visible && isUser() && (
            (tierEditable && visit.hasPermission(PssPermission.USER_EDIT_AUTHENTICATION_ID_ALL)) ||
                    (supervised && visit.hasPermission(PssPermission.USER_EDIT_AUTHENTICATION_ID_SUPERVISED))
    );
  }

  public boolean canEditUserUserProperty() {
    return visible && isUser() && (
            (tierEditable && visit.hasPermission(PssPermission.USER_EDIT_USER_PROPERTY_ALL)) ||
                    (supervised && visit.hasPermission(PssPermission.USER_EDIT_USER_PROPERTY_SUPERVISED))
    );
  }

  /**
   * Unlike the edit check below, the _ALL view permission here is not limited by tierEditable.
   */
  public boolean canViewUserEnrolmentState() {
    return pendoUserAgreementRequired && visible && isUser() && (
            (visit.hasPermission(PssPermission.USER_VIEW_USER_ENROLMENT_STATE_ALL)) ||
                    (supervised && visit.hasPermission(PssPermission.USER_VIEW_USER_ENROLMENT_STATE_SUPERVISED))
    );
  }

  public boolean canEditUserEnrolmentState() {
    return pendoUserAgreementRequired && visible && isUser() && (
            (tierEditable && visit.hasPermission(PssPermission.USER_EDIT_USER_ENROLMENT_STATE_ALL)) ||
                    (supervised && visit.hasPermission(PssPermission.USER_EDIT_USER_ENROLMENT_STATE_SUPERVISED))
    );
  }

  public boolean canViewUserAnalyticsTrackingId() {
    return pendoEnabled && visible && isUser() && (
            (visit.hasPermission(PssPermission.USER_VIEW_USER_ANALYTICS_TRACKING_ID_ALL)) ||
                    (supervised && visit.hasPermission(PssPermission.USER_VIEW_USER_ANALYTICS_TRACKING_ID_SUPERVISED))
    );
  }

  /**
   * Has no supervised branch, so only the _ALL permission at an editable tier grants it.
   */
  public boolean canEditSilo() {
    return visible && isUser() && (tierEditable && visit.hasPermission(PssPermission.USER_EDIT_SILO_ALL));
  }

  /**
   * Says whether clearing a TFA key is permitted at all, whether or not a key exists.
   * canClearUserTfaKey adds the hasTfaKey condition.
   */
  public boolean allowClearUserTfaKey() {
    return visible && isUser() && (
        (supervised && visit.hasPermission(PssPermission.USER_EDIT_2FA_SUPERVISED)) ||
        (tierEditable && visit.hasPermission(PssPermission.USER_EDIT_2FA_ANY))
        );
  }

  public boolean canClearUserTfaKey() {
    return allowClearUserTfaKey() && hasTfaKey;
  }

  /**
   * Test notifications through the _ALL permission ignore tier; this holds for email here and for
   * mobile below.
   */
  public boolean canTestEmailNotification() {
    return visible && isUser() && (
            (supervised && visit.hasPermission(PssPermission.USER_TEST_EMAIL_NOTIFICATION_SUPERVISED)) ||
                    visit.hasPermission(PssPermission.USER_TEST_EMAIL_NOTIFICATION_ALL)
    );
  }

  public boolean canTestMobileNotification() {
    return visible && isUser() && (
            (supervised && visit.hasPermission(PssPermission.USER_TEST_MOBILE_NOTIFICATION_SUPERVISED)) ||
                    visit.hasPermission(PssPermission.USER_TEST_MOBILE_NOTIFICATION_ALL)
    );
  }

  /**
   * Returns false for new targets, since a report needs a stored subject. The check covers both
   * types through perms.
   */
  public boolean canViewEffectivePerm() {
    return !isNew && visible && (
            (supervised && visit.hasPermission(perms.VIEW_PERM_REPORT_SUPERVISED)) ||
            visit.hasPermission(perms.VIEW_PERM_REPORT_ALL)
    );
  }

  /**
   * Does not require visible. It is the only check that uses isMe, so a visit holding only
   * MOBILE_APP_PROVISION_SELF can provision only its own user.
   */
  public boolean canProvisionMobileApp() {
    return !isNew && isUser() && (
            (visit.hasPermission(PssPermission.MOBILE_APP_PROVISION_ALL))
            || (isMe && visit.hasPermission(PssPermission.MOBILE_APP_PROVISION_SELF))
            || (supervised && visit.hasPermission(PssPermission.MOBILE_APP_PROVISION_SUPERVISED))
    );
  }

  /**
   * Like the other device checks below, this skips the visible requirement and refuses new
   * targets.
   */
  public boolean canViewBluetoothPairings() {
    return !isNew && isUser() && (
            (visit.hasPermission(PssPermission.USER_VIEW_BLUETOOTH_PAIRING_ALL))
                    || (supervised && visit.hasPermission(PssPermission.USER_VIEW_BLUETOOTH_PAIRING_SUPERVISED))
    );
  }

  public boolean canRemoveBluetoothPairings() {
    return !isNew && isUser() && (
            (tierEditable && visit.hasPermission(PssPermission.USER_REMOVE_BLUETOOTH_PAIRING_ALL))
                    || (supervised && visit.hasPermission(PssPermission.USER_REMOVE_BLUETOOTH_PAIRING_SUPERVISED))
    );
  }

  /**
   * Depends only on the licence feature, not on the visit or the target, so its letter appears
   * even for targets that are not visible.
   */
  public boolean canViewIncidentShares() {
    return PssOptionalFeature.hasIncidents();
  }

  public boolean canViewDeviceAffinity() {
    return !isNew && isUser() && (
                    (visit.hasPermission(PssPermission.USER_VIEW_DEVICE_AFFINITY_ALL))
                            || (supervised && visit.hasPermission(PssPermission.USER_VIEW_DEVICE_AFFINITY_SUPERVISED))
            );
  }

  public boolean canClearDeviceAffinity() {
    return !isNew && isUser() && (
            (tierEditable && visit.hasPermission(PssPermission.USER_CLEAR_DEVICE_AFFINITY_ALL))
                    || (supervised && visit.hasPermission(PssPermission.USER_CLEAR_DEVICE_AFFINITY_SUPERVISED))
    );
  }

  /**
   * True when at least one of the two ways an action is usually granted is open for this target.
   */
  public boolean isTierEditableOrSupervised() {
    return tierEditable || supervised;
  }

  /**
   * Each granted action adds one letter. Letters are case-sensitive and always come in this order.
   * Up to 34 letters can be appended; 27 is only an initial capacity, and the buffer grows as
   * needed. Example: a visit holding only USER_VIEW_ALL, looking at a stored user, gets "v", or
   * "vi" when the incidents feature is on.
   */
  public String asString() {
    StringBuffer sb = new StringBuffer(27);
    if (canView()) {
      sb.append("v");
    }
    if (canChangeTouchAssign()) {
      sb.append("t");
    }
    if (canEnable()) {
      sb.append("e");
    }
    if (canDisable()) {
      sb.append("d");
    }
    if (canEditDisplayName()) {
      sb.append("D");
    }
    if (canEnforcePasswordChange()) {
      sb.append("p");
    }
    if (canUnenforcePasswordChange()) {
      sb.append("u");
    }
    if (canAddNetwork()) {
      sb.append("n");
    }
    if (canEditNetwork()) {
      sb.append("N");
    }
    if (canRemoveNetwork()) {
      sb.append("k");
    }
    if (canChangePassword()) {
      sb.append("c");
    }
    if (canEditSharing()) {
      sb.append("s");
    }
    if (canEditRoles()) {
      sb.append("r");
    }
    if (canDelete()) {
      sb.append("R");
    }
    if (canEditExternalAppConfig()) {
      sb.append("E");
    }
    if (canEditUserEmail()) {
      sb.append("A");
    }
    if (canEditUserMobile()) {
      sb.append("M");
    }
    if (canEditSilo()) {
      sb.append("S");
    }
    if (canClearUserTfaKey()) {
      sb.append("a");
    }
    if (canTestEmailNotification()) {
      sb.append("q");
    }
    if (canTestMobileNotification()) {
      sb.append("Q");
    }
    if (canEditGroups()) {
      sb.append("G");
    }
    if (canViewEffectivePerm()) {
      sb.append("P");
    }
    if (canViewBluetoothPairings()) {
      sb.append("b");
    }
    if (canRemoveBluetoothPairings()) {
      sb.append("B");
    }
    if (canProvisionMobileApp()) {
      sb.append("C");
    }
    if (canViewIncidentShares()) {
      sb.append("i");
    }
    if (canViewDeviceAffinity()) {
      sb.append("f");
    }
    if (canClearDeviceAffinity()) {
      sb.append("F");
    }
    if (canEditUserAuthenticationId()) {
      sb.append("T");
    }
    if (canEditUserUserProperty()) {
      sb.append("I");
    }
    if (canViewUserEnrolmentState()) {
      sb.append("y");
    }
    if (canEditUserEnrolmentState()) {
      sb.append("Y");
    }
    if (canViewUserAnalyticsTrackingId()) {
      sb.append("z");
    }
    return sb.toString();
  }

}
