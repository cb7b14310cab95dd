/*
 * Builds four allowed-action strings once, for user or group targets that the logged-in user does
 * or does not supervise, and then hands one out for each target. Each string comes from
 * PssUserOrGroupAllowedActions with isMe, hasTfaKey and isNew all false and the target tier fixed
 * at PssRole.MAX_ASSIGNMENT_TIER. So the cached strings never contain letters that need a TFA key,
 * and they never reflect per-target tier or self checks.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.PssUserOrGroup.PssUserType;
import com.albenex.pss.manager.webserver.auth.PssVisit;

public class PssUserAllowedActionsCache {

  /**
   * Kept only so getAllowedActions can read the logged-in user on each call. The permission checks
   * themselves all run in the constructor, so permission changes made later in the visit are not
   * reflected in the cached strings.
   */
  private PssVisit visit;
  private String userAllowedActionsNotSupervised;
  private String userAllowedActionsSupervised;
  private String groupAllowedActionsNotSupervised;
  private String groupAllowedActionsSupervised;

  public PssUserAllowedActionsCache(PssVisit visit, boolean externalAppConfigEnabled, boolean pendoEnabled,
      boolean pendoUserAgreementRequired) {
    this.visit = visit;
    userAllowedActionsSupervised = new PssUserOrGroupAllowedActions(PssUserType.USER, visit, false, true,
        externalAppConfigEnabled, false, false, PssRole.MAX_ASSIGNMENT_TIER, pendoEnabled, pendoUserAgreementRequired)
            .asString();
    userAllowedActionsNotSupervised = new PssUserOrGroupAllowedActions(PssUserType.USER, visit, false, false,
        externalAppConfigEnabled, false, false, PssRole.MAX_ASSIGNMENT_TIER, pendoEnabled, pendoUserAgreementRequired)
            .asString();
    groupAllowedActionsSupervised = new PssUserOrGroupAllowedActions(PssUserType.GROUP, visit, false, true,
        externalAppConfigEnabled, false, false, PssRole.MAX_ASSIGNMENT_TIER, pendoEnabled, pendoUserAgreementRequired)
            .asString();
    groupAllowedActionsNotSupervised = new PssUserOrGroupAllowedActions(PssUserType.GROUP, visit, false, false,
        externalAppConfigEnabled, false, false, PssRole.MAX_ASSIGNMENT_TIER, pendoEnabled, pendoUserAgreementRequired)
            .asString();
  }

  /**
   * Picks one of the four precomputed strings with no permission queries. The type test comes
   * first, so any target for which isUser() is false gets a group string. The target must be
   * non-null, because isUser() is called on it directly.
   */
  public String getAllowedActions(PssUserOrGroup user) {
    if (user.isUser()) {
      if (PssUserOrGroup.supervisedBy(user, visit.getLoggedInUser())) {
        return userAllowedActionsSupervised;
      } else {
        return userAllowedActionsNotSupervised;
      }
    } else {
      if (PssUserOrGroup.supervisedBy(user, visit.getLoggedInUser())) {
        return groupAllowedActionsSupervised;
      } else {
        return groupAllowedActionsNotSupervised;
      }
    }
  }

}
