/*
 * Holds one user or group record read from a CSV import and turns it into the VideoManager client
 * model, either as a brand new UserOrGroup or by applying its values to an existing one. Creating
 * uses toNewUserOrGroupWithoutRelationships, which fills scalar fields, roles and wifi networks
 * but leaves every relationship list empty. Updating is split in two: updateUserOrGroupToMatch
 * handles scalar fields, roles and wifi, and updateRelationshipsUserOrGroup replaces the five
 * relationship lists, with checkIfRelationshipsChanged deciding beforehand whether that is needed.
 * The update and check steps append human-readable change lines to the shared Task details. The
 * NO_VALUE and NO_PASSWORD tokens ask for a field to be cleared rather than left alone.
 */
package com.albenex.pss.user.importer.tool.model.data;

import com.albenex.pss.user.importer.tool.errors.UserImportError;
import com.albenex.pss.user.importer.tool.report.Task;
import com.albenex.pss.user.importer.tool.util.CollectionUtil;
import com.albenex.pss.user.importer.tool.util.log.Log;
import com.albenex.pss.user.importer.tool.web.client.model.Role;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroup;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroupName;
import com.albenex.pss.user.importer.tool.web.client.model.wifi.WifiNetwork;
import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

/**
 * <p>
 * Class to store the data read from the CSV user import. This can be used to
 * update existing users, or to create new users. For updating users, the user
 * and its relationships are handled separately.
 *
 */
@Getter
@Setter
public class UserOrGroupData {
    
    /**
     * Names the relationship kind passed to updateUserFromUserList, which picks the wording of the
     * change line from it; UNKNOWN, like any unmatched value, falls to the default branch and adds
     * only the task's prior details.
     */
    public enum Relationship{
        MEMBER_OF,
        AUTO_SHARE,
        VIDEO_SHARE,
        INCIDENT_SHARE,
        SUPERVISES,
        UNKNOWN;
    }

    /**
     * Shared logger for field-change messages and role lookup errors.
     */
    private static final Log LOG = Log.makeLog();

    /**
     * Mask used by anonymise in place of the password and inside the display name and RFID;
     * getAnonString exposes the same value.
     */
    private static final String ANON_STRING = StringsUtil.createString('*', 7);

    /**
     * CSV import token for no password.
     */
    public static final String NO_PASSWORD_TOKEN = "NO_PASSWORD";

    /**
     * CSV import token for no value.
     */
    public static final String NO_VALUE_TOKEN = "NO_VALUE";

    /**
     * Decides whether updateUserOrGroupToMatch touches the user-only fields: for GROUP the
     * password, RFID, authentication ID, user property, temporary password, email and mobile are
     * skipped.
     */
    private UserOrGroup.PssUserType type;

    private long id;

    private String userName;

    private String password;

    private String displayName;

    /**
     * Boxed so that null means the CSV gave no value; the update step only applies it when it is
     * non-null and differs from VideoManager.
     */
    private Boolean enabled;

    // This field from the csv is a Touch Assign ID, but PSS calls this field RFID.
    private String rfidId;

    private String authenticationId;
    
    private String userProperty;

    private Boolean temporaryPassword;

    /**
     * Roles as named in the CSV; they are resolved against the VideoManager role map by key
     * identifier, and names missing from that map are dropped.
     */
    private Set<Role> rolenames;

    private Set<UserOrGroupName> groups;

    private Set<UserOrGroupName> autoShareWithUsers;

    private Set<UserOrGroupName> createVideoSharesFor;

    private Set<UserOrGroupName> createIncidentSharesFor;

    /**
     * Not initialised by the no-argument constructor, so it stays null unless set; no update or
     * conversion step in this class reads it.
     */
    private Set<UserOrGroupName> usersWhoShareWithMe;

    private Set<UserOrGroupName> supervisedUsers;

    private Set<WifiNetwork> wifiNetworks;

    private String mobile;

    private String email;

    private Boolean emailNotification;

    private Boolean mobileNotification;

    /**
     * Kept out of Lombok's accessors because it is exposed through the singular getErrorReason and
     * setErrorReason names instead.
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private Set<UserImportError.Code> errorReasons;

    /**
     * Starts every collection empty, except usersWhoShareWithMe, so the forEach and comparison
     * calls below work without null checks on a freshly built record.
     */
    public UserOrGroupData() {
        this.rolenames = new HashSet<>();
        this.groups = new HashSet<>();
        this.autoShareWithUsers = new HashSet<>();
        this.createVideoSharesFor = new HashSet<>();
        this.createIncidentSharesFor = new HashSet<>();
        this.supervisedUsers = new HashSet<>();
        this.wifiNetworks = new HashSet<>();
        this.errorReasons = new HashSet<>();
    }

    /**
     * Copies field by field, but the sets are shared by reference, not duplicated: adding to a
     * relationship or role set on the copy also changes the source, and the two share one
     * error-reason set.
     */
    public UserOrGroupData(final UserOrGroupData userData) {
        this.type = userData.getType();
        this.id = userData.getId();
        this.userName = userData.getUserName();
        this.password = userData.getPassword();
        this.displayName = userData.getDisplayName();
        this.enabled = userData.getEnabled();
        this.rfidId = userData.getRfidId();
        this.authenticationId = userData.getAuthenticationId();
        this.userProperty = userData.getUserProperty();
        this.temporaryPassword = userData.getTemporaryPassword();
        this.rolenames = userData.getRolenames();
        this.groups = userData.getGroups();
        this.autoShareWithUsers = userData.getAutoShareWithUsers();
        this.createVideoSharesFor = userData.getCreateVideoSharesFor();
        this.createIncidentSharesFor = userData.getCreateIncidentSharesFor();
        this.supervisedUsers = userData.getSupervisedUsers();
        this.usersWhoShareWithMe = userData.getUsersWhoShareWithMe();
        this.wifiNetworks = userData.getWifiNetworks();
        this.mobile = userData.getMobile();
        this.email = userData.getEmail();
        this.emailNotification = userData.getEmailNotification();
        this.mobileNotification = userData.getMobileNotification();
        this.errorReasons = userData.getErrorReason();
    }

    /**
     * Create a new VideoManager User with empty relationships and values from
     * the CSV.
     *
     * @param vmRolesMap a map of valid roles retrieved from VideoManager.
     * @return the newly created VideoManager User.
     */
    public UserOrGroup toNewUserOrGroupWithoutRelationships(final Map<String, Role> vmRolesMap) {
        // Relationship lists are filled here with empty lists only; the caller is expected to
        // resolve them later through updateRelationshipsUserOrGroup once both users exist.
        UserOrGroup userOrGroup = new UserOrGroup();
        userOrGroup.setType(this.type);
        userOrGroup.setUserName(this.userName);
        // The NO_PASSWORD token becomes an empty password; any other value, including null, is
        // passed through unchanged.
        userOrGroup.setPassword(NO_PASSWORD_TOKEN.equals(this.password) ? "" : this.password);
        // Any non-blank CSV password, including the NO_PASSWORD token itself, marks the new user's
        // password as temporary; a null or blank password leaves that flag as the new object's
        // default.
        if (!StringsUtil.isNullOrWhiteSpace(this.password)) {
            userOrGroup.setTemporaryPassword(true);
        }
        // NO_VALUE is matched case-insensitively for these fields, so "no_value" also clears the
        // display name, RFID, authentication ID, user property, email and mobile.
        userOrGroup.setDisplayName(NO_VALUE_TOKEN.equalsIgnoreCase(this.displayName) ? "" : this.displayName);
        userOrGroup.setEnabled(this.enabled);
        userOrGroup.setRfidId(NO_VALUE_TOKEN.equalsIgnoreCase(this.rfidId) ? "" : this.rfidId);
        userOrGroup.setAuthenticationId(NO_VALUE_TOKEN.equalsIgnoreCase(this.authenticationId) ? "" : this.authenticationId);
        userOrGroup.setUserProperty(NO_VALUE_TOKEN.equalsIgnoreCase(this.userProperty) ? "" : this.userProperty);
        userOrGroup.setEmail(NO_VALUE_TOKEN.equalsIgnoreCase(email) ? "" : email);
        userOrGroup.setMobile(NO_VALUE_TOKEN.equalsIgnoreCase(mobile) ? "" : mobile);
        // A null CSV flag stays null; otherwise the flag is forced to false when the matching
        // address is the NO_VALUE token, e.g. email NO_VALUE with emailNotification true yields
        // false, since there is nothing to notify.
        userOrGroup.setEmailNotification(this.emailNotification != null
                ? (!NO_VALUE_TOKEN.equalsIgnoreCase(this.email) && this.emailNotification) : null);
        userOrGroup.setMobileNotification(this.mobileNotification != null
                ? (!NO_VALUE_TOKEN.equalsIgnoreCase(this.mobile) && this.mobileNotification) : null);
        // set the relationships to empty lists to avoid NullPointerException
        userOrGroup.setRoles(new ArrayList<>());
        // Each list is a fresh ArrayList so the helpers below can add to them through the getters.
        userOrGroup.setGroups(new ArrayList<>());
        userOrGroup.setAutoShareWithUsers(new ArrayList<>());
        userOrGroup.setCreateVideoSharesFor(new ArrayList<>());
        userOrGroup.setCreateIncidentSharesFor(new ArrayList<>());
        userOrGroup.setSupervisedUsers(new ArrayList<>());
        userOrGroup.setWifiNetworks(new ArrayList<>());
        // now add the roles from the map
        this.addRolesToNewUserOrGroups(userOrGroup, vmRolesMap);
        // add wifi networks as well
        this.addWifiNetworksToNewUserOrGroups(userOrGroup);
        return userOrGroup;
    }

    /**
     * Resolves each CSV role by key identifier; an unknown role is logged as an error and skipped,
     * so the user is still created with the roles that did resolve.
     */
    private void addRolesToNewUserOrGroups(final UserOrGroup userOrGroup,
                                           final Map<String, Role> vmRolesMap) {
        this.rolenames.forEach(role -> {
            // The map must be keyed by the same key identifier form that Role.getKeyIdentifier
            // returns, or every lookup misses.
            Role vmRole = vmRolesMap.get(role.getKeyIdentifier());
            if (vmRole != null) {
                userOrGroup.getRoles().add(vmRole);
            } else {
                LOG.error("Cannot add role '" + role + "' to the user '" + this.userName
                          + "'. The role '" + role + "' is invalid");
            }
        });
    }

    /**
     * Copies the CSV wifi networks as given, with no lookup against VideoManager.
     */
    private void addWifiNetworksToNewUserOrGroups(final UserOrGroup userOrGroup) {
        this.wifiNetworks.forEach(wifi -> userOrGroup.getWifiNetworks().add(wifi));
    }

    /**
     * Update a VideoManager User Relationships (i.e. groups, autoShareWithUsers)
     * based on the values defined in this object. Only applies the relationships,
     * not other user fields. For updating the user fields, use the
     * updateUserOrGroupToMatch method.
     *
     * @param vmUserOrGroup      the user to be updated.
     * @param vmUserOrGroupNames a map of current VideoManager users used to resolve
     *                           the relationships.
     */
    public void updateRelationshipsUserOrGroup(final UserOrGroup vmUserOrGroup,
                                               final Map<String, UserOrGroup> vmUserOrGroupNames) {
        // Each list is rebuilt from this object's sets, replacing what VideoManager had; a null
        // set becomes an empty list, which removes all existing entries of that kind.
        vmUserOrGroup.setGroups(this.getUserOrGroupNamesFromVideoManagerFromSet(this.getGroups(), vmUserOrGroupNames));
        vmUserOrGroup.setAutoShareWithUsers(this.getUserOrGroupNamesFromVideoManagerFromSet(this.getAutoShareWithUsers(), vmUserOrGroupNames));
        vmUserOrGroup.setCreateVideoSharesFor(this.getUserOrGroupNamesFromVideoManagerFromSet(this.getCreateVideoSharesFor(), vmUserOrGroupNames));
        vmUserOrGroup.setCreateIncidentSharesFor(this.getUserOrGroupNamesFromVideoManagerFromSet(this.getCreateIncidentSharesFor(), vmUserOrGroupNames));
        vmUserOrGroup.setSupervisedUsers(this.getUserOrGroupNamesFromVideoManagerFromSet(this.getSupervisedUsers(), vmUserOrGroupNames));
    }

    /**
     * Create UserOrGroupName object from this object to compare with VideoManager User.
     *
     * @return a UserOrGroupName based on this user's name
     */
    public UserOrGroupName getUserOrGroupName() {
        // Built from the raw user name, so case and spacing are whatever the CSV supplied.
        return new UserOrGroupName(this.getUserName());
    }

    /**
     * Apply the values defined in this user data object to the specified VideoManager
     * user. This does not update the data in VideoManager, it only modifies the VideoManager
     * User object.
     *
     * @param vmUserOrGroup                the VideoManager User to update.
     * @param vmRolesMap                   a map containing the valid VideoManager role names.
     * @param anonUseData                  true if user data is anonymised in logs.
     * @param preserveExistingWifiNetworks true to keep the existing wifi networks when this object has none.
     * @param task                         the task whose details receive the description of the changes.
     * @return true if the user has changed, false otherwise.
     */
    public boolean updateUserOrGroupToMatch(final UserOrGroup vmUserOrGroup,
                                            final Map<String, Role> vmRolesMap,
                                            final boolean anonUseData,
                                            final boolean preserveExistingWifiNetworks,
                                            final Task task) {
        // Appends to any details already on the task, separated by a newline, so several steps can
        // add to one report before setDetails at the end.
        String changesMessage = task.getDetails() == null ? "" : task.getDetails() + "\n";
        String newValue = " -> ";
        String endLine = "\n";
        boolean changed = false;
        // Null means the CSV left the column unset and nothing happens; the comparison ignores
        // case, so "bob" against "Bob" is not a change, while the NO_VALUE token always counts as
        // a change.
        if ((displayName != null && !displayName.equalsIgnoreCase(vmUserOrGroup.getDisplayName()))
                 || NO_VALUE_TOKEN.equalsIgnoreCase(displayName)) {
            if (NO_VALUE_TOKEN.equalsIgnoreCase(displayName)) {
                changesMessage += "Display name will be cleared.\n";
                // Overwrites this object's field with an empty string, so after this call the
                // record no longer holds the token; a second call would then see "" and, if
                // VideoManager already has "", report no change.
                displayName = "";
            } else {
                changesMessage += "Display name will be updated. " + vmUserOrGroup.getDisplayName() + newValue + displayName + endLine;
            }
            vmUserOrGroup.setDisplayName(displayName);
            LOG.info(vmUserOrGroup.anonymise(anonUseData).getUserName() + ": display name updated to "
                      + vmUserOrGroup.anonymise(anonUseData).getDisplayName());
            changed = true;
        }

        // Everything inside this block is skipped for groups; roles, enabled and wifi below still
        // apply to both users and groups.
        if (this.type != UserOrGroup.PssUserType.GROUP) {
            // Any non-blank password, including the NO_PASSWORD token, counts as a change; the
            // values are not compared with VideoManager, so a password in the CSV always marks the
            // user changed.
            if (!StringsUtil.isNullOrWhiteSpace(password)
                     || NO_PASSWORD_TOKEN.equals(password)) {

                changesMessage += "Password will be updated." + endLine;
                // NO_PASSWORD is sent as null here, unlike creation, which sends an empty string;
                // either way the password is flagged temporary.
                String newPassword = NO_PASSWORD_TOKEN.equals(password) ? null : password;
                vmUserOrGroup.setPassword(newPassword);
                vmUserOrGroup.setTemporaryPassword(true);

                LOG.info(vmUserOrGroup.anonymise(anonUseData).getUserName() + ": password updated.");
                changed = true;
            }

            // Same rule as the display name but blank values are ignored too: with && binding
            // tighter than ||, a non-blank differing value or the NO_VALUE token triggers the
            // update, e.g. CSV "A12" against VideoManager "a12" does not.
            if (!StringsUtil.isNullOrWhiteSpace(rfidId)
                     && !rfidId.equalsIgnoreCase(vmUserOrGroup.getRfidId())
                     || NO_VALUE_TOKEN.equalsIgnoreCase(rfidId)) {
                if (NO_VALUE_TOKEN.equalsIgnoreCase(rfidId)) {
                    changesMessage += "Touch assign ID will be cleared.\n";
                    rfidId = "";
                } else {
                    changesMessage += "Touch assign ID will be updated. " + vmUserOrGroup.getRfidId() + newValue + rfidId + endLine;
                }
                vmUserOrGroup.setRfidId(rfidId);
                LOG.info(vmUserOrGroup.anonymise(anonUseData).getUserName() + ": RFID updated to "
                          + vmUserOrGroup.anonymise(anonUseData).getRfidId());
                changed = true;
            }

            // Follows the RFID pattern; clearing writes "" back into this object as well as
            // VideoManager.
            if ((!StringsUtil.isNullOrWhiteSpace(this.authenticationId)
                         && !this.authenticationId.equalsIgnoreCase(vmUserOrGroup.getAuthenticationId()))
                     || NO_VALUE_TOKEN.equalsIgnoreCase(this.authenticationId)) {
                if (NO_VALUE_TOKEN.equalsIgnoreCase(this.authenticationId)) {
                    changesMessage += "Authentication ID will be cleared.\n";
                    this.authenticationId = "";
                } else {
                    changesMessage += "Authentication ID will be updated. " + vmUserOrGroup.getAuthenticationId() + newValue + authenticationId + endLine;
                }
                vmUserOrGroup.setAuthenticationId(this.authenticationId);
                LOG.info(vmUserOrGroup.anonymise(anonUseData).getUserName() + ": Authentication ID updated to "
                          + vmUserOrGroup.anonymise(anonUseData).getAuthenticationId());
                changed = true;
            }
            
            if ((!StringsUtil.isNullOrWhiteSpace(this.userProperty)
                         && !this.userProperty.equalsIgnoreCase(vmUserOrGroup.getUserProperty()))
                     || NO_VALUE_TOKEN.equalsIgnoreCase(this.userProperty)) {
                if (NO_VALUE_TOKEN.equalsIgnoreCase(this.userProperty)) {
                    changesMessage += "User property will be cleared.\n";
                    this.userProperty = "";
                } else {
                    changesMessage += "User property will be updated. " + vmUserOrGroup.getUserProperty() + newValue + userProperty + endLine;
                }
                vmUserOrGroup.setUserProperty(this.userProperty);
                LOG.info(vmUserOrGroup.anonymise(anonUseData).getUserName() + ": User property updated to "
                          + vmUserOrGroup.anonymise(anonUseData).getUserProperty());
                changed = true;
            }
            
            // Only an explicit CSV value is applied, and the password step above may already have
            // set the flag to true on the VideoManager object, so that value is what gets compared
            // here.
            if (this.temporaryPassword != null
                     && !this.temporaryPassword.equals(vmUserOrGroup.getTemporaryPassword())) {
                changesMessage += "Temporary password will be updated. " + vmUserOrGroup.getTemporaryPassword() + newValue + temporaryPassword + endLine;
                vmUserOrGroup.setTemporaryPassword(this.temporaryPassword);
                LOG.info(vmUserOrGroup.anonymise(anonUseData).getUserName() + ": temporary password updated to "
                          + vmUserOrGroup.anonymise(anonUseData).getTemporaryPassword());
                changed = true;
            }

            // Null leaves email and its notification flag untouched; unlike the fields above, the
            // NO_VALUE case leaves this object's email as the token and always reports a change,
            // even when VideoManager is already empty.
            if (email != null) {
                if (NO_VALUE_TOKEN.equalsIgnoreCase(email)) {
                    changesMessage += "Email and email notifications will be cleared.\n";
                    vmUserOrGroup.setEmail("");
                    vmUserOrGroup.setEmailNotification(false);
                    LOG.info(vmUserOrGroup.anonymise(anonUseData).getUserName() + ": email will be cleared");
                    changed = true;
                } else {
                    // Address and notification flag are compared separately, so one CSV row can
                    // change both, adding two lines to the task details.
                    if (!email.equalsIgnoreCase(vmUserOrGroup.getEmail())) {
                        changesMessage += "Email will be updated. " + vmUserOrGroup.getEmail() + newValue + email + endLine;
                        vmUserOrGroup.setEmail(email);
                        LOG.info(vmUserOrGroup.anonymise(anonUseData).getUserName() + ": email updated to "
                                 + vmUserOrGroup.anonymise(anonUseData).getEmail());
                        changed = true;
                    }
                    // The notification flag is only looked at when an email value is present, so a
                    // flag given with an empty email column is ignored here.
                    if (emailNotification != null
                             && !emailNotification.equals(vmUserOrGroup.getEmailNotification())) {
                        changesMessage += "Email notifications will be updated. " + vmUserOrGroup.getEmailNotification() + newValue + emailNotification + endLine;
                        vmUserOrGroup.setEmailNotification(emailNotification);
                        LOG.info(vmUserOrGroup.anonymise(anonUseData).getUserName() + ": email notifications updated to "
                                 + vmUserOrGroup.anonymise(anonUseData).getEmailNotification());
                        changed = true;
                    }
                }
            }

            // Mirrors the email block: NO_VALUE clears the number and turns notifications off;
            // otherwise number and flag are updated independently.
            if (mobile != null) {
                if (NO_VALUE_TOKEN.equalsIgnoreCase(mobile)) {
                    changesMessage += "Mobile and mobile notifications will be cleared.\n";
                    vmUserOrGroup.setMobile("");
                    vmUserOrGroup.setMobileNotification(false);
                    LOG.info(vmUserOrGroup.anonymise(anonUseData).getUserName() + ": mobile will be cleared");
                    changed = true;
                } else {
                    if (!mobile.equalsIgnoreCase(vmUserOrGroup.getMobile())) {
                        changesMessage += "Mobile will be updated. " + vmUserOrGroup.getMobile() + newValue + mobile + endLine;
                        vmUserOrGroup.setMobile(mobile);
                        LOG.info(vmUserOrGroup.anonymise(anonUseData).getUserName() + ": mobile updated to "
                                 + vmUserOrGroup.anonymise(anonUseData).getMobile());
                        changed = true;
                    }
                    if (mobileNotification != null
                             && !mobileNotification.equals(vmUserOrGroup.getMobileNotification())) {
                        changesMessage += "Mobile notifications will be updated. " + vmUserOrGroup.getMobileNotification() + newValue + mobileNotification + endLine;
                        vmUserOrGroup.setMobileNotification(mobileNotification);
                        LOG.info(vmUserOrGroup.anonymise(anonUseData).getUserName() + ": mobile notifications updated to "
                                 + vmUserOrGroup.anonymise(anonUseData).getMobileNotification());
                        changed = true;
                    }
                }
            }

        }

        // Unresolvable CSV roles are dropped here without logging, so a row listing only unknown
        // roles produces an empty list and can strip all VideoManager roles.
        List<Role> csvRoles = getRoleIdFromVideoManager(vmRolesMap);
        // The exact equality rule is CollectionUtil's; when it reports a difference the whole role
        // list is replaced, not merged.
        if (!CollectionUtil.areCollectionsEqual(csvRoles, vmUserOrGroup.getRoles())) {
            LOG.info(vmUserOrGroup.anonymise(anonUseData).getUserName() + ": updating roles.");
            changesMessage += "Roles will be updated. " + vmUserOrGroup.getRoles() + newValue + csvRoles + endLine;
            vmUserOrGroup.setRoles(csvRoles);
            changed = true;
        }

        // Like the other boxed flags, null means leave VideoManager's value as is.
        if (this.enabled != null
                 && !this.enabled.equals(vmUserOrGroup.getEnabled())) {
            changesMessage += "Enabled will be updated. " + vmUserOrGroup.getEnabled() + newValue + enabled + endLine;
            vmUserOrGroup.setEnabled(this.enabled);
            LOG.info(vmUserOrGroup.anonymise(anonUseData).getUserName() + ": enabled update to "
                      + vmUserOrGroup.anonymise(anonUseData).getEnabled());
            changed = true;
        }

        // Update wifi networks, but if the csv contains none and the caller
        // has asked to preserve existing networks, leave the VideoManager's
        // existing wifi networks untouched.
        if (this.wifiNetworks != null
                 && !CollectionUtil.areCollectionsEqual(vmUserOrGroup.getWifiNetworks(), this.wifiNetworks)) {
            // With the preserve flag set, an empty CSV set keeps VideoManager's networks and does
            // not count as a change; without it the same empty set wipes them, e.g. two existing
            // networks and an empty CSV column become none.
            if (preserveExistingWifiNetworks && this.wifiNetworks.isEmpty()) {
                LOG.info(vmUserOrGroup.anonymise(anonUseData).getUserName()
                          + ": preserving existing wifi networks (import source provided none).");
            } else {
                LOG.info(vmUserOrGroup.anonymise(anonUseData).getUserName() + ": updating wifi networks.");
                // Task supplies the wifi change text, built from the task and both records, and it
                // is appended after the other lines gathered so far.
                changesMessage +=  Task.getTaskDetailsWhenWifiNetworkIsUpdated(task, vmUserOrGroup, this);
                // Copies into a new list so later changes to this object's set do not reach the
                // VideoManager object.
                vmUserOrGroup.setWifiNetworks(new ArrayList<WifiNetwork>(this.wifiNetworks));
                changed = true;
            }
        }

        // Written once at the end with everything accumulated, even when nothing changed, in which
        // case the details gain only a trailing newline.
        task.setDetails(changesMessage);
        
        return changed;
    }

    /**
     * Checks whether the VideoManager User relationships differ from this CSV User
     * and records the differences in the task details.
     *
     * @param vmUserOrGroup the VideoManager User to compare.
     * @param task          the task whose details receive the description of the changes.
     * @return true if the relationships have changed, false otherwise.
     */
    public boolean checkIfRelationshipsChanged(final UserOrGroup vmUserOrGroup, 
                                               Task task) {
        // if the user in vm does not save groups similar with the one from csv, we
        // should apply the changes in vm
        boolean changed = false;
        // Each kind is checked independently and a null set is skipped; this only records the
        // difference in the task, and the actual replacement is done by
        // updateRelationshipsUserOrGroup.
        if (this.groups != null
                 && !CollectionUtil.areCollectionsEqual(vmUserOrGroup.getGroups(), this.groups)) {
            updateUserFromUserList(vmUserOrGroup, this.groups, task, Relationship.MEMBER_OF);
            changed = true;
        }

        if (this.autoShareWithUsers != null
                 && !CollectionUtil.areCollectionsEqual(vmUserOrGroup.getAutoShareWithUsers(), this.autoShareWithUsers)) {
            updateUserFromUserList(vmUserOrGroup, this.autoShareWithUsers, task, Relationship.AUTO_SHARE);
            changed = true;
        }

        if (this.createVideoSharesFor != null
                 && !CollectionUtil.areCollectionsEqual(vmUserOrGroup.getCreateVideoSharesFor(), this.createVideoSharesFor)) {
            updateUserFromUserList(vmUserOrGroup, this.createVideoSharesFor, task, Relationship.VIDEO_SHARE);
            changed = true;
        }

        if (this.createIncidentSharesFor != null
                 && !CollectionUtil.areCollectionsEqual(vmUserOrGroup.getCreateIncidentSharesFor(), this.createIncidentSharesFor)) {
            updateUserFromUserList(vmUserOrGroup, this.createIncidentSharesFor, task, Relationship.INCIDENT_SHARE);
            changed = true;
        }

        if (this.supervisedUsers != null
                 && !CollectionUtil.areCollectionsEqual(vmUserOrGroup.getSupervisedUsers(), this.supervisedUsers)) {
            updateUserFromUserList(vmUserOrGroup, this.supervisedUsers, task, Relationship.SUPERVISES);
            changed = true;
        }
        return changed;
    }

    private void updateUserFromUserList(final UserOrGroup vmUserOrGroup,
                                        final Set<UserOrGroupName> userOrGroupNames,
                                        final Task task,
                                        final Relationship relationship) {
        // Reads the current details on each call, so the five possible calls from
        // checkIfRelationshipsChanged stack their lines one after another.
        String changesForUsersOrGroups = task.getDetails() == null ? "" : task.getDetails() + "\n";  
        // The CSV side is sorted by name for stable output, e.g. {carol, alice} prints as [alice,
        // carol]; the VideoManager side is printed in its own order.
        String newValue = " -> " + (userOrGroupNames == null ? "[]" : userOrGroupNames.stream().sorted(Comparator.comparing(UserOrGroupName::getName))
                .collect(Collectors.toList()));
        
        // Picks which VideoManager list to show as the old value; the relationship passed in
        // decides the wording only.
        switch (relationship) {
            case MEMBER_OF:
                changesForUsersOrGroups += "Groups will be updated. " + vmUserOrGroup.getGroups() + newValue;
                break;
            case AUTO_SHARE:
                changesForUsersOrGroups += "Auto share with users/groups will be updated. " + vmUserOrGroup.getAutoShareWithUsers() + newValue;
                break;
            case SUPERVISES:
                changesForUsersOrGroups += "Supervised users/groups  will be updated. " + vmUserOrGroup.getSupervisedUsers() + newValue;
                break;
            case INCIDENT_SHARE:
                changesForUsersOrGroups += "Incident share with users/groups  will be updated. " + vmUserOrGroup.getCreateIncidentSharesFor() + newValue;
                break;
            case VIDEO_SHARE:
                changesForUsersOrGroups += "Video share with users/groups  will be updated. " + vmUserOrGroup.getCreateVideoSharesFor() + newValue;
                break;
            default:
                break;
        }
        task.setDetails(changesForUsersOrGroups);
    }

    /**
     * Maps each CSV name to the VideoManager user or group found under its key identifier and
     * rebuilds the name from that record, so the stored name comes from VideoManager rather than
     * the CSV.
     */
    private List<UserOrGroupName> getUserOrGroupNamesFromVideoManagerFromSet(final Set<UserOrGroupName> userOrGroupNames,
                                                                             final Map<String, UserOrGroup> vmUsersOrGroups) {
        if (userOrGroupNames == null) {
            return new ArrayList<>();
        }
        List<UserOrGroupName> vmUserOrGroupNames = new ArrayList<>();
        userOrGroupNames.forEach(userOrGroupName -> {
            // The map must be keyed by the same key identifier that
            // UserOrGroupName.getKeyIdentifier returns.
            UserOrGroup tmpVmUserOrGroup = vmUsersOrGroups.get(userOrGroupName.getKeyIdentifier());
            UserOrGroupName tmpUserOrGroupName = UserOrGroupName.createFromUser(tmpVmUserOrGroup);
            vmUserOrGroupNames.add(tmpUserOrGroupName);
        });
        return vmUserOrGroupNames;
    }

    /**
     * Same resolution as in addRolesToNewUserOrGroups but silent on misses; the list order follows
     * the iteration order of the role set.
     */
    private List<Role> getRoleIdFromVideoManager(final Map<String, Role> vmRolesMapped) {
        List<Role> csvRoles = new ArrayList<>();
        for (Role role : rolenames) {
            Role vmRole = vmRolesMapped.get(role.getKeyIdentifier());
            if (vmRole != null) {
                csvRoles.add(vmRole);
            }
        }
        return csvRoles;
    }

    /**
     * Returns this unchanged when anonymisation is off; otherwise builds a fresh copy with
     * password, display name and RFID masked, leaving type and usersWhoShareWithMe unset and the
     * error reasons empty, while sharing the original's sets.
     */
    public UserOrGroupData anonymise(final boolean enableAnonData) {
        if (enableAnonData) {
            UserOrGroupData user = new UserOrGroupData();
            user.setId(this.id);
            user.setUserName(this.userName);
            user.setPassword(ANON_STRING);
            // Keeps the first and last characters around the mask, e.g. "Alice" becomes 'A' + mask
            // + 'e'; a one-character name such as "A" gives that character on both sides.
            user.setDisplayName(StringsUtil.isNullOrWhiteSpace(this.displayName)
                         ? ""
                         : this.displayName.charAt(0) + ANON_STRING + this.displayName.substring(this.displayName.length() - 1));
            user.setEnabled(this.enabled);
            // Keeps only the first character of the RFID followed by the mask; blank or null
            // becomes an empty string.
            user.setRfidId(StringsUtil.isNullOrWhiteSpace(this.rfidId)
                         ? ""
                         : this.rfidId.charAt(0) + ANON_STRING);
            user.setAuthenticationId(this.authenticationId);
            user.setUserProperty(this.userProperty);
            user.setTemporaryPassword(this.temporaryPassword);
            user.setRolenames(this.rolenames);
            user.setGroups(this.groups);
            user.setAutoShareWithUsers(this.autoShareWithUsers);
            user.setCreateVideoSharesFor(this.createVideoSharesFor);
            user.setCreateIncidentSharesFor(this.createIncidentSharesFor);
            user.setSupervisedUsers(this.supervisedUsers);
            user.setWifiNetworks(this.wifiNetworks);
            user.setMobile(this.mobile);
            user.setEmail(this.email);
            user.setEmailNotification(this.emailNotification);
            user.setMobileNotification(this.mobileNotification);
            
            return user;
        }

        // The caller gets this same instance back, so changes to it affect the original record.
        return this;
    }

    /**
     * Lower-cased and trimmed form of the user name, the form that case-insensitive lookups
     * compare against.
     */
    public String getKeyIdentifier() {
        return StringsUtil.toLowerCaseAndTrim(this.userName);
    }

    public String getAnonString() {
        return ANON_STRING;
    }

    /**
     * Returns the live set, so callers that add to it change this record's error reasons.
     */
    public Set<UserImportError.Code> getErrorReason() {
        return this.errorReasons;
    }

    public void setErrorReason(final Set<UserImportError.Code> errorReasons) {
        this.errorReasons = errorReasons;
    }

    /**
     * Creates the set lazily because setErrorReason may have set it to null; duplicates collapse
     * since it is a set.
     */
    public void addErrorReason(final UserImportError.Code errorReason) {
        if (this.errorReasons == null) {
            this.errorReasons = new HashSet<>();
        }
        this.errorReasons.add(errorReason);
    }

    @Override
    public int hashCode() {
        // Only the user name takes part, matching equals, so two rows for "Bob" and "bob" land in
        // the same hash bucket.
        final int prime = 31;
        int result = 1;
        // user names compare case-insensitively, so hash the lower-case form
        result = prime * result + (this.userName == null ? 0 : this.userName.toLowerCase(Locale.ROOT).hashCode());
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        UserOrGroupData other = (UserOrGroupData) obj;
        // Two records without user names are equal to each other and never equal to a named one.
        if (this.userName == null) {
            return other.userName == null;
        }
        return this.userName.equalsIgnoreCase(other.userName);
    }

    @Override
    public String toString() {
        // Lists the fields as stored, without applying anonymise; authentication ID, user property
        // and wifi networks are left out.
        return "UserApiData [anonString=" + ANON_STRING + ", type=" + type + ", id=" + id + ", userName=" + userName
                + ", password=" + password + ", displayName=" + displayName + ", enabled=" + enabled + ", rfidId="
                + rfidId + ", temporaryPassword=" + temporaryPassword + ", rolenames=" + rolenames + ", groups="
                + groups + ", autoShareWithUsers=" + autoShareWithUsers + ", createVideoSharesFor="
                + createVideoSharesFor + ", createIncidentSharesFor=" + createIncidentSharesFor
                + ", usersWhoShareWithMe=" + usersWhoShareWithMe + ", supervisedUsers=" + supervisedUsers + ", mobile="
                + mobile + ", email=" + email + ", emailNotification=" + emailNotification + ", mobileNotification="
                + mobileNotification + "]";
    }

    /**
     * Gets string that contains the user name and, if present, the display name.
     *
     * @return a string with the user's identifying information.
     */
    public String printData() {
        // Display name is appended only when non-empty, so a record without one prints just the
        // user name.
        StringBuilder userInformation = new StringBuilder();
        userInformation.append("Username = ").append(this.userName);
        if (!StringsUtil.isNullOrEmpty(this.displayName)) {
            userInformation.append("Display Name = ").append(this.displayName);
        }
        return userInformation.toString();
    }

}
