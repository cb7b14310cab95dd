/*
 * Carries a user or group between servers. The constructor copies a PssUserOrGroup into plain
 * fields, and updateEntity writes them onto an entity on the receiving side. Other users and
 * groups are stored by username and roles by their ids, and updateEntity turns these back into
 * local objects through a Mapper supplied by the caller. updateEntity also records in a
 * UserChangeInfo whether roles, groups and Wi-Fi networks changed. For a deleted user only
 * identity and contact fields are filled, and the lists stay null.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.model.WifiNetworkWithStaticIp;
import com.albenex.pss.manager.model.pendoanalytics.AnalyticsEnrolmentState;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/*
 * This is a cut-down copy of the metadata file for a user or group configured on the central server, used as the
 * medium for transferring user configuration between servers.
 */
public class UserOrGroupMetadata
{

    /**
     * Set from user.getId() on the exporting side; updateEntity does not use it.
     */
    private long centralId;
    private PssUserOrGroup.PssUserType type;
    private String username;
    private String displayName;
    private PssUserOrGroup.PssUserState state;
    private String rfidId;
    private boolean predefined;
    private String passwordHash;
    private String[] passwordHistory;
    private Date lastPasswordChangeDate;
    private boolean temporaryPassword;
    private String email;
    private String mobile;
    private Boolean emailNotification;
    private Boolean mobileNotification;
    private String authenticationId;
    private String userProperty;

    private String analyticsTrackingId;
    /**
     * Public, unlike the other fields, and applied by updateEntity only when non-null.
     */
    public AnalyticsEnrolmentState analyticsEnrolmentState;

    private String tfaKey;

    /**
     * Ids of the exporting server's roles; updateEntity maps each one through Mapper.getRole and
     * drops those without a match.
     */
    private List<Long> roleIds;

    /**
     * These username lists hold only users who were not deleted at export time, in the order of
     * the source collection.
     */
    private List<String> autoShareWithUsers;
    private List<String> createVideoSharesFor;
    private List<String> createIncidentSharesFor;
    private List<String> supervisedUsers;

    private List<String> userGroups;

    private String externalAppUsername;
    private String externalAppPassword;

    private List<WifiNetworkWithStaticIp> wifiNetworks2;

    protected UserOrGroupMetadata()
    {

    }

    /**
     * allowDeletedRecorderAdmin controls only the deleted recorderadmin case; every other deleted
     * user is exported the same way.
     */
    public UserOrGroupMetadata(PssUserOrGroup user, boolean allowDeletedRecorderAdmin)
    {
        centralId = user.getId();
        type = user.getType();
        username = user.getUsername();
        state = user.getState();
        displayName = user.getDisplayName();
        email = user.getEmail();
        mobile = user.getMobile();
        emailNotification = user.isEmailNotification();
        mobileNotification = user.isMobileNotification();
        tfaKey = user.getTwoFactorAuthenticationKey();
        externalAppUsername = user.getExternalAppUsername();
        externalAppPassword = user.getExternalAppPassword();
        // Computed once and used twice: it marks the live recorderadmin as predefined and selects
        // the special handling for a deleted one.
        boolean isRecorderAdmin = StringUtil.areEqual(PssUserOrGroup.getLowerUserName(username), "recorderadmin");

        // If allowDeletedRecorderAdmin is false, a deleted recorderadmin user is still exported, as a disabled
        // predefined user.
        if (!user.isDeleted())
        {
            authenticationId = user.getAuthenticationId();
            rfidId = user.getRfidId();
            // Only the recorderadmin user is exported as predefined.
            predefined = isRecorderAdmin;

            // Send password details so that the receiving server keeps the password history synchronized.
            passwordHash = user.getPasswordHash();
            passwordHistory = user.getPasswordHistory();
            lastPasswordChangeDate = user.getLastPasswordChangeDate();
            temporaryPassword = user.isTemporaryPassword();
            userProperty = user.getUserProperty();

            // Stored as a string and parsed back with UUID.fromString in updateEntity.
            analyticsTrackingId = user.getAnalyticsTrackingId().toString();
            analyticsEnrolmentState = user.getAnalyticsEnrolmentState();

            // Roles travel as ids; the role objects are looked up again on the receiving side.
            roleIds = new ArrayList<>();
            for (PssRole role : user.roles())
                roleIds.add(role.getId());
            autoShareWithUsers = getNonDeletedUserNames(user.getAutoShareWithUsers());
            createVideoSharesFor = getNonDeletedUserNames(user.getCreateVideoSharesFor());
            createIncidentSharesFor = getNonDeletedUserNames(user.getCreateIncidentSharesFor());
            supervisedUsers = getNonDeletedUserNames(user.getSupervisedUsers());
            userGroups = getNonDeletedUserNames(user.getUserGroups());
            // Copied into a new list, so later changes to the entity's list do not change the
            // exported one.
            wifiNetworks2 = new ArrayList<>(user.getWifiNetworks());
        }
        else if (!allowDeletedRecorderAdmin && isRecorderAdmin)
        {
            // A deleted recorderadmin exported with allowDeletedRecorderAdmin false arrives as
            // DISABLED and predefined rather than DELETED. With true it keeps the DELETED state
            // like any other user.
            state = PssUserOrGroup.PssUserState.DISABLED;
            predefined = true;
        }
    }

    /**
     * Gets the userNames of all non-deleted users in the given list.
     */
    ArrayList<String> getNonDeletedUserNames(Collection<PssUserOrGroup> userList)
    {
        // Keeps the source order and skips deleted users; userList must not be null, since it is
        // iterated directly.
        ArrayList<String> result = new ArrayList<>();
        for (PssUserOrGroup user : userList)
            if (!user.isDeleted())
                result.add(user.getUsername());
        return result;
    }

    public long getCentralId()
    {
        return centralId;
    }

    public PssUserOrGroup.PssUserType getType()
    {
        return type;
    }

    public String getUsername()
    {
        return username;
    }

    /**
     * For a deleted recorderadmin that the constructor rewrote to DISABLED, this returns false.
     */
    public boolean isDeleted()
    {
        return state == PssUserOrGroup.PssUserState.DELETED;
    }

    public String getAuthenticationId()
    {
        return authenticationId;
    }

    public ConfigChangeInfo.UserChangeInfo updateEntity(PssUserOrGroup entity, Mapper mapper)
    {
        // Checked only when assertions are enabled: the entity must be the same user, compared by
        // lowercased username.
        assert StringUtil.areEqual(PssUserOrGroup.getLowerUserName(entity), PssUserOrGroup.getLowerUserName(username));
        // The change-info object comes from the mapper; this method only sets its flags.
        ConfigChangeInfo.UserChangeInfo uci = mapper.getChangeInfo(entity);
        HashSet<PssRole> mappedRoles = new HashSet<>();
        // roleIds is null for a deleted user, so mappedRoles stays empty and the entity loses all
        // its roles.
        if (roleIds != null)
        {
            for (long centralRoleId : roleIds)
            {
                PssRole role = mapper.getRole(centralRoleId);
                if (role != null)
                    mappedRoles.add(role);
            }
        }
        // Compared before update replaces the roles, so the flag reflects the difference from the
        // old set.
        uci.rolesChanged = !mappedRoles.equals(entity.getRoles());
        entity.updateType(type);
        // The entity's own silo is passed back, so the silo is never taken from the metadata.
        entity.update(null, passwordHash, false, displayName, state, rfidId, mappedRoles, temporaryPassword, email,
                mobile, entity.getSilo(), emailNotification, mobileNotification, tfaKey, authenticationId,
                userProperty);
        entity.setExternalAppUsername(externalAppUsername);
        entity.setExternalAppPassword(externalAppPassword);

        // Both analytics values are applied only when present, so a deleted sender leaves the
        // entity's values in place.
        if (analyticsTrackingId != null)
            entity.setAnalyticsTrackingId(UUID.fromString(analyticsTrackingId));

        if (analyticsEnrolmentState != null)
            entity.setAnalyticsEnrolmentState(analyticsEnrolmentState);

        // Passed even when null, unlike lastPasswordChangeDate below, which is applied only when
        // present.
        entity.setPasswordHistory(passwordHistory);
        if (lastPasswordChangeDate != null)
            entity.setLastPasswordChangeDate(lastPasswordChangeDate);

        // Names are resolved with USER as the default type, and names with no local match are
        // dropped.
        entity.setAutoShareWithUsers(resolveUserOrGroupList(mapper, autoShareWithUsers, PssUserOrGroup.PssUserType.USER));
        entity.setCreateVideoSharesFor(resolveUserOrGroupList(mapper, createVideoSharesFor, PssUserOrGroup.PssUserType.USER));
        entity.setCreateIncidentSharesFor(resolveUserOrGroupList(mapper, createIncidentSharesFor, PssUserOrGroup.PssUserType.USER));
        entity.setSupervisedUsers(resolveUserOrGroupList(mapper, supervisedUsers, PssUserOrGroup.PssUserType.USER));

        // Groups are resolved with GROUP as the default type; the comparison runs before
        // setUserGroups so the flag reflects the old value.
        Set<PssUserOrGroup> newUserGroups = resolveUserOrGroupList(mapper, userGroups, PssUserOrGroup.PssUserType.GROUP);
        uci.groupsChanged = !ObjectUtil.areEqual(newUserGroups, entity.getUserGroups());
        entity.setUserGroups(resolveUserOrGroupList(mapper, userGroups, PssUserOrGroup.PssUserType.GROUP));

        // Compared before the clear below; otherwise the entity's list would already hold the new
        // values.
        uci.wifiNetworksChanged = !ObjectUtil.areEqual(wifiNetworks2, entity.getWifiNetworks());

        // update wifi networks
        entity.getWifiNetworks().clear();
        if (wifiNetworks2 != null)
            entity.getWifiNetworks().addAll(wifiNetworks2);

        return uci;
    }

    /**
     * Lookups include deleted users, names the mapper cannot resolve are skipped, and the HashSet
     * merges duplicates. A null list gives an empty set.
     */
    private Set<PssUserOrGroup> resolveUserOrGroupList(Mapper userMapper, List<String> usernames,
            PssUserOrGroup.PssUserType defaultUserType)
    {
        HashSet<PssUserOrGroup> users = new HashSet<>();
        if (usernames != null)
        {
            for (String name : usernames)
            {
                PssUserOrGroup user = userMapper.getUser(name, true, defaultUserType);
                if (user != null)
                    users.add(user);
            }
        }
        return users;
    }

    /**
     * Given a list of userOrGroupNames, resolve it into the corresponding {@link PssUserOrGroup} objects from the DB.
     */
    public static Set<PssUserOrGroup> resolveUserOrGroupList(Mapper userMapper,
            Collection<UserNameAdto> userOrGroupNames)
    {
        // Same rules as the private overload, but names come as UserNameAdto and no default type
        // is passed.
        HashSet<PssUserOrGroup> users = new HashSet<>();
        if (userOrGroupNames != null)
        {
            for (UserNameAdto userNameAdto : userOrGroupNames)
            {
                PssUserOrGroup user = userMapper.getUser(userNameAdto, true);
                if (user != null)
                    users.add(user);
            }
        }
        return users;
    }

    /**
     * Supplies the receiving side's lookups, so this class never touches storage itself.
     */
    public interface Mapper
    {
        /**
         * Called with includingDeleted true by both resolve methods; may return null for an
         * unknown name.
         */
        PssUserOrGroup getUser(String username, boolean includingDeleted, PssUserOrGroup.PssUserType defaultUserType);

        PssUserOrGroup getUser(UserNameAdto userName, boolean includingDeleted);

        /**
         * Looks up a role by the exporting server's role id; null drops that role.
         */
        PssRole getRole(long centralRoleId);

        /**
         * Returns the object whose rolesChanged, groupsChanged and wifiNetworksChanged flags
         * updateEntity sets and then returns.
         */
        ConfigChangeInfo.UserChangeInfo getChangeInfo(PssUserOrGroup entity);
    }

}
