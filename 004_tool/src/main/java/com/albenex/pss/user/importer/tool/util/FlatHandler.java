/*
 * Resolves group membership into per-user data, changing and returning the same map keyed by user
 * or group identifier. A member set per group is built from every entry's group list, then
 * expanded repeatedly until nested groups are replaced by their non-group members. Each group's
 * role names, auto-share and supervised sets are merged into its members, and any group name in
 * those sets is then swapped for the member users' names. The order matters: merging needs the
 * group entries still present, and name replacement must follow merging so that group names copied
 * in from groups are resolved too.
 */
package com.albenex.pss.user.importer.tool.util;

import com.albenex.pss.user.importer.tool.config.InternalConfiguration;
import com.albenex.pss.user.importer.tool.model.data.UserOrGroupData;
import com.albenex.pss.user.importer.tool.util.log.Log;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroup;
import com.albenex.pss.user.importer.tool.web.client.model.UserOrGroupName;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Flats groups out to individual users.
 */
public class FlatHandler {

    private static final Log LOG = Log.makeLog();

    /**
     * The argument is modified in place and returned. Afterwards only non-group entries remain in
     * it.
     */
    public static Map<String, UserOrGroupData> flatGroupToUser(Map<String, UserOrGroupData> userOrGroupMap) {

        Map<String, Set<UserOrGroupData>> groupMembersMap = initialiseGroupMembersMapWithEmptyMembers(userOrGroupMap);
        populateGroupMembersMapWithMembers(groupMembersMap, userOrGroupMap);
        flattenGroupMembers(groupMembersMap);

        extractDataFromGroup(groupMembersMap, userOrGroupMap);
        replaceAllGroupsByUsers(groupMembersMap, userOrGroupMap);
        deleteGroupFromUserData(userOrGroupMap);

        return userOrGroupMap;
    }

    private static Map<String, Set<UserOrGroupData>> initialiseGroupMembersMapWithEmptyMembers(
            Map<String, UserOrGroupData> usersOrGroups) {
        Map<String, Set<UserOrGroupData>> groupMembersMap = new HashMap<>();
        usersOrGroups.forEach((userOrGroupName, userOrGroup) -> {
            // Only entries typed GROUP get a key up front, each with an empty set, so groups
            // without members still appear.
            if (userOrGroup.getType() == UserOrGroup.PssUserType.GROUP) {
                groupMembersMap.put(userOrGroupName, new HashSet<>());
            }
        });
        return groupMembersMap;
    }

    private static void populateGroupMembersMapWithMembers(Map<String, Set<UserOrGroupData>> groupMembersMap,
            Map<String, UserOrGroupData> usersOrGroups) {
        if (usersOrGroups.isEmpty()) {
            return;
        }
        usersOrGroups.values().forEach((userOrGroup) -> {
            addMembersToGroupMap(userOrGroup, groupMembersMap);
        });
    }

    private static void addMembersToGroupMap(UserOrGroupData userOrGroupData,
            Map<String, Set<UserOrGroupData>> groupMembersMap) {
        if (CollectionUtil.isListNullOrEmpty(userOrGroupData.getGroups())) {
            return;
        }
        // The entry is added to the set of every group it lists, keyed by that group's key
        // identifier.
        userOrGroupData.getGroups().forEach((group) -> {
            String keyIdentifier = group.getKeyIdentifier();
            Set<UserOrGroupData> tmpGroupData = groupMembersMap.get(keyIdentifier);
            if (tmpGroupData == null) {
                // A group that is listed but has no GROUP entry of its own still gets a set here,
                // so its name is later expanded like any other group.
                groupMembersMap.put(keyIdentifier, tmpGroupData = new HashSet<>());
            }
            tmpGroupData.add(userOrGroupData);
        });
    }

    private static void replaceAllGroupsByUsers(Map<String, Set<UserOrGroupData>> groupMembersMap,
            Map<String, UserOrGroupData> usersOrGroups) {
        // Runs after the merge step, so group names copied in from groups are resolved as well.
        // Both sets are replaced by newly built sets.
        usersOrGroups.entrySet().stream().forEach((entry) -> {
            UserOrGroupData tmpUserOrGroupData = entry.getValue();
            tmpUserOrGroupData.setAutoShareWithUsers(
                    replaceGroupByUser(tmpUserOrGroupData, tmpUserOrGroupData.getAutoShareWithUsers(), groupMembersMap));
            tmpUserOrGroupData
                    .setSupervisedUsers(
                            replaceGroupByUser(tmpUserOrGroupData, tmpUserOrGroupData.getSupervisedUsers(),
                                    groupMembersMap));
            usersOrGroups.put(entry.getKey(), tmpUserOrGroupData);
        });

    }

    private static Set<UserOrGroupName> replaceGroupByUser(UserOrGroupData userOrGroup,
            Set<UserOrGroupName> userOrGroupNames, Map<String, Set<UserOrGroupData>> groupMembersMap) {
        // Null or empty input yields a fresh empty set, so the setters never receive null from
        // here.
        if (CollectionUtil.isListNullOrEmpty(userOrGroupNames)) {
            return new HashSet<>();
        }

        Set<UserOrGroupName> results = new HashSet<>();
        for (UserOrGroupName userOrGroupName : userOrGroupNames) {
            // A name that is a key in the group map is expanded to its members' user names,
            // skipping the owner itself. For example, alice sharing with group G = {alice, bob}
            // gets {bob}. Any other name is kept unchanged.
            Set<UserOrGroupData> groupMembers = groupMembersMap.get(userOrGroupName.getKeyIdentifier());
            if (groupMembers != null) {
                for (UserOrGroupData member : groupMembers) {
                    if (!userOrGroup.getKeyIdentifier().equals(member.getKeyIdentifier())) {
                        results.add(new UserOrGroupName(member.getUserName()));
                    }
                }
            } else {
                results.add(userOrGroupName);
            }
        }

        return results;
    }

    // Repeatedly expands nested groups into their members until no group changes any more.
    protected static void flattenGroupMembers(Map<String, Set<UserOrGroupData>> groupMembersMap) {
        if (groupMembersMap.isEmpty()) {
            return;
        }
        // AtomicBoolean lets the lambdas below set the flag, since captured locals must be
        // effectively final.
        AtomicBoolean changed = new AtomicBoolean(true);
        while (changed.get()) {
            changed.set(false);
            groupMembersMap.forEach((groupName, members) -> {
                Set<UserOrGroupData> newMembers = new HashSet<>();
                members.forEach((member) -> {
                    // A group listed among its own members is dropped.
                    if (groupName.equals(member.getKeyIdentifier())) {
                        return;
                    }
                    if (member.getType() != UserOrGroup.PssUserType.GROUP) {
                        newMembers.add(member);
                    } else {
                        // A nested group is replaced by its current members, leaving out the outer
                        // group so that two groups containing each other stop expanding. With A =
                        // {B, u1} and B = {u2}, one pass gives A = {u1, u2}, and the next pass
                        // changes nothing and ends the loop.
                        Set<UserOrGroupData> groupMembers = groupMembersMap.get(member.getKeyIdentifier());
                        groupMembers.forEach((groupMember) -> {
                            if (groupName.equals(groupMember.getKeyIdentifier())) {
                                return;
                            }
                            newMembers.add(groupMember);
                        });
                    }
                });
                // Only a set that differs from its previous contents triggers another full pass.
                if (!members.equals(newMembers)) {
                    groupMembersMap.put(groupName, newMembers);
                    changed.set(true);
                }
            });
        }
    }

    private static void extractDataFromGroup(Map<String, Set<UserOrGroupData>> groupMembersMap,
            Map<String, UserOrGroupData> userOrGroups) {
        groupMembersMap.forEach((groupName, members) -> {
            members.forEach((member) -> {
                // Groups that are only referenced by name and are absent from the input map
                // contribute no data.
                UserOrGroupData tmpGroupData = userOrGroups.get(groupName);
                if (tmpGroupData != null) {
                    // A user in several groups receives the union of all their role names and
                    // share targets.
                    member.getRolenames().addAll(tmpGroupData.getRolenames());
                    member.getAutoShareWithUsers().addAll(tmpGroupData.getAutoShareWithUsers());
                    member.getSupervisedUsers().addAll(tmpGroupData.getSupervisedUsers());
                    // Writes the member back under its own key, adding it if the map did not
                    // already hold that key.
                    userOrGroups.put(member.getKeyIdentifier(), member);
                }
            });
        });
    }

    private static void deleteGroupFromUserData(Map<String, UserOrGroupData> usersOrGroups) {
        // Group entries are removed. Users keep their data, but their group list and their
        // incident and video share targets are set to null.
        usersOrGroups.entrySet().removeIf((entry) -> {
            UserOrGroupData userOrGroup = entry.getValue();
            if (userOrGroup.getType() == UserOrGroup.PssUserType.GROUP) {
                return true;
            } else {
                userOrGroup.setGroups(null);
                userOrGroup.setCreateIncidentSharesFor(null);
                userOrGroup.setCreateVideoSharesFor(null);
                return false;
            }
        });
    }

    public static void checkIfGroupsAreInWifiSection(UserOrGroupData userOrGroup) {
        // For an entry of type GROUP this logs an error and calls logCodeAndExit with code 2. Any
        // other type returns without effect.
        if (userOrGroup.getType() == UserOrGroup.PssUserType.GROUP) {
            LOG.error("User/Group: '" + userOrGroup.getUserName()
                    + "'. Wifi networks assigned to groups are not supported.");
            InternalConfiguration.logCodeAndExit(LOG, 2);
        }
    }
}
