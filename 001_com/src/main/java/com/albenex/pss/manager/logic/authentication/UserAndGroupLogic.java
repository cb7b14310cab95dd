/*
 * Manages user and group records: lookups in short read-only contexts, filtered listings served
 * through a query cache, saves with audit entries and change notifications, password changes
 * applied locally or sent to the central VDS service, seeding of built-in operator accounts, and
 * storage and replication merge of officer preferences. Most writes run in one context, register a
 * listener notification through onCommit and then commit, so listeners hear of a change only after
 * it is committed. initialise must be called to subscribe to configuration changes, which is what
 * clears the listing cache, and shutdown unsubscribes.
 */
package com.albenex.pss.manager.logic.authentication;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.db.dao.PssUserOrGroupDao;
import com.albenex.pss.manager.hibernate.QueryResultProcessor;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.metadata.OfficerPreferencesMetadata;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.OfficerPreferences;
import com.albenex.pss.manager.model.PasswordChecker;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.VdsSettings;
import com.albenex.pss.manager.model.pendoanalytics.AnalyticsEnrolmentState;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.Silo;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.util.JsonUtil;
import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.hibernate.Hibernate;

/**
 * Listens for configuration changes only so it can drop cached user and group listings when users
 * or roles change.
 */
public class UserAndGroupLogic extends BaseLogic implements PssServerListener.ConfigChangeListener {

    private static final Log LOG = Log.makeLog();
    /**
     * Told about every user save and every password change made here, and handed out through
     * getPasswordChecker.
     */
    private PasswordChecker passwordChecker = new PasswordChecker();
    /**
     * Holds listing results keyed by the full set of query parameters; cleared by
     * configurationChanged.
     */
    private final UsersAndGroupsGetCache usersAndGroupsGetCache = new UsersAndGroupsGetCache();

    public UserAndGroupLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic, listeners);
    }

    /**
     * Built-in operator accounts are seeded only on the grid node that is the DB core. Registering
     * as a listener follows, so until this runs the listing cache is never invalidated.
     */
    public void initialise() {

        if (logic.gridLogic().isDbCore()) {
            initialiseDeviceOperators();
        }

        listeners.addServerListener(this);
    }

    /**
     * After this the cache no longer hears of user or role changes and may keep serving old
     * listings.
     */
    public void shutdown() {
        listeners.removeServerListener(this);
    }

    @Override
    public void configurationChanged(ConfigChangeInfo changes) {
        // Users cache must be invalidated as it may contain stale user information
        if (changes.usersUpdated || changes.rolesUpdated) {
            usersAndGroupsGetCache.invalidate();
        }
    }

    public PssUserOrGroup findPssUser(String username) {
        return findPssUser(username, false);
    }

    /**
     * Each lookup opens its own read-only context, which try-with-resources releases even when the
     * DAO call throws.
     */
    public PssUserOrGroup findPssUser(String username, boolean includeDeleted) {

        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {

            return ctxt.db.pssUsers.findUserByName(username, includeDeleted);
        }
    }

    /**
     * Returns a list because several users may share one address.
     */
    public List<PssUserOrGroup> findPssUsersByEmail(String emailAddress, boolean includeDeleted) {

        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {

            return ctxt.db.pssUsers.findUsersByEmail(emailAddress, includeDeleted, true);
        }
    }

    public PssUserOrGroup findPssGroup(String name, boolean includeDeleted) {

        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {

            return ctxt.db.pssUsersAndGroups.findByName(name, PssUserOrGroup.PssUserType.GROUP, includeDeleted);
        }
    }

    /**
     * Every parameter, including each permission, goes into the cache key, so the same query with
     * a different silo or supervisor is cached separately. The callable is handed to the cache as
     * the way to build the list for that key.
     */
    public List<UserNameAdto> getUsersOrGroupsWithPermissions(
            PssUserOrGroup.PssUserType type, boolean includeDeleted, Silo silo, Long supervisedByUserId, PssPermission... permissions) {

        // For the same query, return the cached result
        UsersAndGroupsGetCache.QueryBasedIndex query = UsersAndGroupsGetCache.QueryBasedIndex.formKeyObjectForQueryParams(
                type, includeDeleted, silo, supervisedByUserId, permissions);

        // Builds a fresh list per run, converting each entity to a UserNameAdto as it streams
        // past, so the cached value holds DTOs rather than entities.
        Callable<List<UserNameAdto>> processIntoList = () -> {

            LinkedList<UserNameAdto> result = new LinkedList<>();
            QueryResultProcessor<PssUserOrGroup> gatherToList = group -> result.add(UserNameAdto.convert(group));
            processAllUsersAndGroups(gatherToList, type, includeDeleted, silo, supervisedByUserId, permissions);

            return result;
        };

        return usersAndGroupsGetCache.get(query, processIntoList);
    }

    /**
     * The processor is invoked for each matching row while the read-only context is still open,
     * and no joined collections are fetched.
     */
    private void processAllUsersAndGroups(
            QueryResultProcessor<PssUserOrGroup> processor, PssUserOrGroup.PssUserType type, boolean includeDeleted,
            Silo silo, Long supervisedByUserId, PssPermission... permissions) {
        
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {

            ctxt.db.pssUsersAndGroups.processWithNoJoins(
                    withFilter(type, includeDeleted, silo, supervisedByUserId, permissions), processor);
        }
    }

    /**
     * Only users are selected, never groups. Deleted and disabled users are excluded because
     * withFilter ties both to the false flag, and users already in the target state are left out.
     * For example, if the enum had values A, B and C and the target were B, the filter would match
     * users in A or C. The setter is the only change made to each row.
     */
    public void updateAllUsersEnrolmentStates(AnalyticsEnrolmentState analyticsEnrolmentState) {

        try (PssHibernateThreadContext ctxt = getContext()) {

            // Get all the users not in the current state and update them all, without fully loading User/Group objects
            List<AnalyticsEnrolmentState> analyticsEnrolmentStates = Arrays.stream(AnalyticsEnrolmentState.values())
                    .filter(s -> s != analyticsEnrolmentState).toList();

            // An empty permission array is passed, so the role restriction comes from whatever
            // findRoleIdsWithPermissions returns for no permissions.
            var userFilter = withFilter(PssUserOrGroup.PssUserType.USER, false, null, null, new PssPermission[0])
                    .analyticsEnrolmentStates(analyticsEnrolmentStates);
            ctxt.db.pssUsersAndGroups.processWithNoJoins(
                    userFilter,
                    pssUser -> pssUser.setAnalyticsEnrolmentState(analyticsEnrolmentState));

            // The map is empty rather than null, which reports that users changed without naming
            // any particular one.
            ConfigChangeInfo changes = new ConfigChangeInfo();
            changes.usersUpdated = true;
            changes.updatedUserOrGroupMap = new HashMap<>();

            // Fired with the extra true flag and only after commit, so a rolled-back update
            // announces nothing.
            ctxt.onCommit(() -> listeners.fireConfigurationChanged(changes, true));
            ctxt.commit();
        }
    }

    /**
     * Unlike withFilter, deleted and disabled users are controlled by separate flags here.
     */
    public PssUserOrGroup findPssUserByAuthenticationId(String authenticationId, boolean includeDeleted, boolean includeDisabled) {

        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {

            return ctxt.db.pssUsers.findUserByAuthenticationId(authenticationId, includeDeleted, includeDisabled);
        }
    }

    /**
     * Counts only users, excluding deleted and disabled ones, with no silo or supervisor
     * restriction.
     */
    public int countUsersWithPermissions(PssPermission... permissions) {

        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {

            return ctxt.db.pssUsersAndGroups.count(
                    withFilter(PssUserOrGroup.PssUserType.USER, false, null, null, permissions));
        }
    }

    /**
     * includeDisabled is set from includeDeleted, so one flag widens the result on both counts.
     * Permissions are turned into role ids before filtering, and a null silo or supervisor id is
     * passed straight to the filter.
     */
    private PssUserOrGroupDao.UserFilter withFilter(
            PssUserOrGroup.PssUserType type, boolean includeDeleted, Silo silo, Long supervisedByUserId, PssPermission[] permissions) {

        return new PssUserOrGroupDao.UserFilter()
                .type(type)
                .includeDeleted(includeDeleted)
                .includeDisabled(includeDeleted)
                .roleIds(logic.roleLogic().findRoleIdsWithPermissions(permissions))
                .supervisedBy(supervisedByUserId)
                .silo(silo);
    }

    public Collection<PssRole> getRolesForUser(PssUserOrGroup user) {

        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {

            return ctxt.db.pssRoles.findForUserOrGroup(user);
        }
    }

    /**
     * A null or disabled user gets the shared EMPTY subject without a database query. Any other
     * user costs a role query on every call, and isAdmin and isLockable pay that cost too.
     */
    public PssSubject getSubject(PssUserOrGroup user) {

        if ((user != null) && user.isEnabled()) {

            try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {

                Collection<PssRole> userRoles = ctxt.db.pssRoles.findForUserOrGroup(user);

                // A subject is built anew every time this method is called.
                return PssSubject.fromRoles(userRoles);

            }
        }
        return PssSubject.EMPTY;
    }

    public boolean isAdmin(PssUserOrGroup user) {
        return getSubject(user).isAdmin();
    }

    public boolean isLockable(PssUserOrGroup user) {
        // Admins are never lockable. Because this goes through getSubject, it also runs a role
        // query for an enabled user.
        return !isAdmin(user);
    }

    /**
     * Returns null for a null operator or for one whose id no longer resolves.
     */
    public String getDeviceOperatorDescription(PssUserOrGroup operator) {

        if (operator == null) {
            return null;
        }

        // An uninitialised lazy proxy would need loading before toString, so it is reloaded by id
        // in a fresh read-only context instead.
        if (Hibernate.isInitialized(operator)) {
            return operator.toString();

        } else {

            try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {

                operator = ctxt.db.pssUsersAndGroups.getById(operator.getId(), true);

                if (operator == null) {
                    return null;
                }

                return operator.toString();
            }
        }
    }

    public PssUserOrGroup getPssUser(long id) {

        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {

            return ctxt.db.pssUsersAndGroups.getById(id, true);
        }
    }

    /**
     * deletedUsername names an existing record that must give up its name, and it is renamed to a
     * generated one. previousUsername is the name this entity is leaving, and audit users under
     * that name are relabelled with the entity's new name.
     */
    public static class RenamedUserDetails {
        public String deletedUsername;
        public String previousUsername;
    }

    public void updatePssUserOrGroup(PssUserOrGroup ug, AuditSession auditSession) {

        updatePssUserOrGroup(ug, auditSession, null, false);
    }

    /**
     * A transient entity is saved and audited as new. An existing entity is compared with its
     * stored copy to detect deletion, reinstatement and changes to groups, wifi networks and
     * roles. It is then stripped of its links if deleted, updated and audited, and related records
     * or login statistics are cleaned up. One change notification is fired after commit.
     */
    public void updatePssUserOrGroup(PssUserOrGroup ug, AuditSession auditSession, RenamedUserDetails renamedUserDetails, boolean autoUpdated) {

        try (PssHibernateThreadContext ctxt = getOuterContext(true)) {

            boolean isNew = false;
            boolean userGroupsChanged = false;
            boolean wifiNetworksChanged = false;
            boolean rolesChanged = false;
            boolean deleted = false;

            // Transient means not yet persisted, so there is no stored copy to compare against.
            if (ug.isTransient()) {

                isNew = true;
                ctxt.db.pssUsersAndGroups.save(ug);

                getLogic().auditLogic().auditDifference(
                        null, ug, auditSession, ug.eventTypeAdd(),
                        UiBundle.Key.AuditCreateNewUserOrGroup, ug.eventEntityName());

            } else {
                // The deleted name is freed first. For example, renaming "bob" to "alice" while a
                // deleted "alice" exists first moves that record to a generated "user.…" name,
                // then relabels audit users named "bob" as "alice".
                if (renamedUserDetails != null) {
                    if (renamedUserDetails.deletedUsername != null) renameUserAndAuditUser(auditSession, ctxt, renamedUserDetails.deletedUsername, null);
                    if (renamedUserDetails.previousUsername != null) renameUserAndAuditUser(auditSession, ctxt, renamedUserDetails.previousUsername, ug.getUsername());
                }

                // deleted is true only on a change from live to deleted, and reinstated only on
                // the reverse. Re-saving an already deleted record sets neither flag.
                PssUserOrGroup oldUg = ctxt.db.pssUsersAndGroups.get(ug);
                deleted = !oldUg.isDeleted() && ug.isDeleted();
                boolean reinstated = oldUg.isDeleted() && !ug.isDeleted();

                // Runs on every save of a deleted record, not only on the transition, so a deleted
                // record keeps no memberships, supervision, auto-share links, authentication id or
                // user property.
                if (ug.isDeleted()) {
                    ug.setUserGroups(new HashSet<>());
                    ug.setSupervisedUsers(new HashSet<>());
                    ug.setAutoShareWithUsers(new HashSet<>());
                    ug.setAuthenticationId(null);
                    ug.setUserProperty(null);
                }

                // A collection that was never loaded counts as unchanged, so it is not fetched
                // just to compare. The sets assigned above for a deleted record are plain, loaded
                // sets, so deleting a user who had groups reports userGroupsChanged.
                userGroupsChanged =
                        Hibernate.isInitialized(ug.getUserGroups()) &&
                                !ObjectUtil.areEqual(oldUg.getUserGroups(), ug.getUserGroups());

                wifiNetworksChanged =
                        Hibernate.isInitialized(ug.getWifiNetworks()) &&
                                !ObjectUtil.areEqual(oldUg.getWifiNetworks(), ug.getWifiNetworks());

                rolesChanged =
                        Hibernate.isInitialized(ug.getRoles()) &&
                                !ObjectUtil.areEqual(oldUg.getRoles(), ug.getRoles());

                // Computed before eviction and update. A null result means no differences, and
                // then no update audit entry is written.
                String changes = oldUg.getChanges(ug);

                // oldUg is the session's instance for this id. Evicting first lets update attach
                // ug, a different instance with the same id.
                ctxt.db.pssUsersAndGroups.evictAll();

                ctxt.db.pssUsersAndGroups.update(ug);

                if (deleted) {

                    // Each immediate member of a deleted group loses that group from its
                    // memberships and gets its own audit entry naming the member and the group.
                    if (ug.isGroup()) {
                        List<PssUserOrGroup> groupMembers =
                                ctxt.db.pssUsersAndGroups.findImmediateGroupMembers(ug.getId());

                        groupMembers.forEach(member -> {
                            member.getUserGroups().remove(ug);
                            AuditUser auditUser = ctxt.db.auditUsers.findOrCreate(member, null);
                            AuditTemplateType memberAuditTemplateType = ug.isGroup() ?
                                AuditTemplateType.PSS_USER_GROUP_UPDATE_REMOVED_FROM_DELETED_GROUP :
                                AuditTemplateType.PSS_USER_UPDATE_REMOVED_FROM_DELETED_GROUP;

                            logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession).withAffectedUserOrGroup(auditUser),
                                memberAuditTemplateType,
                                member.eventEntityName(), ug.eventEntityName());
                        });
                    }

                    AuditTemplateType auditTemplateType = ug.isGroup() ?
                        AuditTemplateType.PSS_USER_GROUP_DELETE :
                        AuditTemplateType.PSS_USER_DELETE;
                    getLogic().auditLogic().logAudit(AuditEntryBuilder.create(auditSession)
                            .withAffectedUserOrGroup(ctxt.db.auditUsers.findOrCreate(ug, null)),
                        auditTemplateType,
                        ug.eventEntityName());

                } else if (reinstated) {

                    // A reinstated record is reported to listeners as new and is audited with the
                    // add event type.
                    isNew = true;
                    getLogic().auditLogic().auditDifference(
                            oldUg, ug, auditSession, ug.eventTypeAdd(),
                            UiBundle.Key.AuditReinstateUserOrGroup, ug.eventEntityName());

                } else if (changes != null) {
                    // When autoUpdated is set, " auto" is passed as an extra audit argument,
                    // otherwise an empty string.
                    getLogic().auditLogic().auditDifference(
                            oldUg, ug, auditSession, ug.eventTypeUpdate(),
                            UiBundle.Key.AuditUpdateUserOrGroup, ug.eventEntityName(),
                            autoUpdated ? " auto" : "");
                }

                if (deleted) {
                    
                    // Uses the stored copy, which still carries the relations held before this
                    // save.
                    ctxt.db.pssUsersAndGroups.removeRelationsForDeletedUserOrGroup(oldUg);

                } else if (ug.isUser()) {

                    // Groups skip this block, and so do new users because it sits in the
                    // existing-entity branch. A reinstated user starts with fresh statistics,
                    // while any other save of a live user resets its run of failed logins, with
                    // the unlock flag deciding whether the lock is also reset.
                    if (reinstated) {

                        // Reset user's login statistics on user re-instatement.
                        ctxt.db.pssUserStats.clearUserStats(ug);

                    } else {

                        // reset sequential fail login attempts and possibly the locked account
                        ctxt.db.pssUserStats.resetSequentialFailedLogin(ug, ug.getUnlockAccountFlag());
                    }
                }
            }

            ConfigChangeInfo changes = new ConfigChangeInfo();
            changes.usersUpdated = true;
            ConfigChangeInfo.UserChangeInfo uci = new ConfigChangeInfo.UserChangeInfo();
            uci.ug = ug;
            uci.isNew = isNew;
            // A deleted group counts as a group change even when its own memberships were
            // unchanged, because its members lost it.
            uci.groupsChanged = userGroupsChanged || ( ug.isGroup() && deleted );
            uci.wifiNetworksChanged = wifiNetworksChanged;
            uci.rolesChanged = rolesChanged;
            changes.updatedUserOrGroupMap = new HashMap<>();
            changes.updatedUserOrGroupMap.put(ug.getId(), uci);
            // Read after save or update, so listeners get the version this save produced.
            // ug.getId() is likewise assigned by the save for a new entity.
            changes.newMaxUserDbVersion = ug.getVersion();

            ctxt.onCommit(() -> listeners.fireConfigurationChanged(changes, true));

            ctxt.commit();
        }

        // Runs only if the context block finished without throwing, so a failed save never reaches
        // the password checker.
        if (ug.isUser()) {
            passwordChecker.userSaved(ug);
        }
    }

    /**
     * Has two modes. A null newUsername generates "user." plus a 10-character signature, relabels
     * audit users, writes an audit entry and renames the entity itself. A given newUsername only
     * relabels audit users. A name that cannot be found, deleted records included, throws
     * IllegalStateException, which aborts the caller's save.
     */
    void renameUserAndAuditUser(AuditSession auditSession, PssHibernateThreadContext ctxt, String oldUsername, String newUsername) {
        boolean updateAndLog = false;
        if (newUsername == null) {
            updateAndLog = true;
            newUsername = "user." + StringUtil.generateSignature(10);
        }
        PssUserOrGroup ug = ctxt.db.pssUsersAndGroups.findByName(oldUsername, true);
        if (ug == null) {
            LOG.error("Failed to update because user name was not found : %s", oldUsername);
            throw new IllegalStateException("Old username not found");
        }
        // newUsername may be reassigned above, so a final copy is needed for the lambda.
        final String finalNewUsername = newUsername;
        // The candidates are narrowed to names equal to the current username ignoring case.
        ctxt.db.auditUsers.findByUsername(ug.getUsername()).stream()
            .filter(u -> StringUtil.areEqualIgnoringCase(ug.getUsername(), u.getUserName()))
            .forEach(u -> u.setUserName(finalNewUsername));

        if (updateAndLog) {
            // An IOException while building the JSON is only logged, and the audit entry is still
            // written with whatever text was produced.
            StringWriter s = new StringWriter();
            try (JsonWriter writer = new JsonWriter(s)) {
                writer.beginObject();
                JsonUtil.writeDifference("username", newUsername, oldUsername, writer);
                writer.endObject();
            } catch (IOException e) {
                LOG.info("Error building audit json");
            }
            // Built only so findOrCreate yields an audit user under the new name. The entity
            // itself is renamed last, after the audit entry.
            PssUserOrGroup newUg = PssUserOrGroup.user(Credentials.forAppUser(newUsername), "");
            AuditTemplateType auditTemplateType = ug.isGroup() ?
                AuditTemplateType.PSS_USER_GROUP_UPDATE_USERNAME : AuditTemplateType.PSS_USER_UPDATE_USERNAME;
            getLogic().auditLogic().logAudit(AuditEntryBuilder.create(auditSession).withAffectedUserOrGroup(ctxt.db.auditUsers.findOrCreate(newUg, null)),
                auditTemplateType,
                ug.eventEntityName(), s.toString());
            ug.updateUsername(newUsername);
        }
    }

    /**
     * The new hash is set on the entity first, then one of two paths runs. A replicated user with
     * a VDS connection is committed locally (stats reset and audit only) and the hash is sent to
     * the central service, returning that response's status. Every other user is updated locally,
     * with listeners and the password checker told after commit, and the method returns true.
     */
    public boolean changePssUserPassword(PssUserOrGroup user, String newPasswordHash, boolean tempPassword, AuditSession auditSession) {

        try (PssHibernateThreadContext ctxt = getContext()) {

            String oldPasswordHash = user.getPasswordHash();
            user.update(null, newPasswordHash, true, null, null, null, null, tempPassword,
                    null, null, user.getSilo(), null, null, null, null, null);

            if (shouldUpdatePasswordInCentralSystem(user)) {
                ctxt.db.pssUserStats.resetSequentialFailedLogin(user, true);
                // Evicted before commit, and this path makes no update call; the new hash goes to
                // the central system instead.
                ctxt.db.pssUsers.evict(user);

                AuditUser affectedUser = ctxt.db.auditUsers.findOrCreate(user, null);
                AuditTemplateType auditTemplateType = user.isGroup() ?
                    AuditTemplateType.PSS_USER_GROUP_UPDATE_SENDING_PASSWORD_CHANGE_TO_CENTRAL_VM :
                    AuditTemplateType.PSS_USER_UPDATE_SENDING_PASSWORD_CHANGE_TO_CENTRAL_VM;
                getLogic().auditLogic().logAudit(AuditEntryBuilder.create(auditSession).withAffectedUserOrGroup(affectedUser).withOldAffectedUserOrGroup(affectedUser),
                    auditTemplateType,
                    user.eventEntityName());

                // Commits before the remote call, so the stats reset and audit entry are kept even
                // if the central system rejects the change.
                ctxt.commit();

                // On this path no configuration change is fired, and the password checker is
                // called with false rather than true.
                VdsResponse resp = logic.getVdsClient().changeUserPassword(
                        user.getUsername(), user.getPasswordHash(), user.isTemporaryPassword(), auditSession);
                LOG.info("User %s remote password changed result: %s", user, resp);

                passwordChecker.passwordChanged(user, oldPasswordHash, false);

                return resp.isOk();
            }

            ctxt.db.pssUsers.update(user);
            ctxt.db.pssUserStats.resetSequentialFailedLogin(user, true);

            AuditUser affectedUser = ctxt.db.auditUsers.findOrCreate(user, null);
            AuditTemplateType auditTemplateType = user.isGroup() ?
                AuditTemplateType.PSS_USER_GROUP_PASSWORD_HASH_UPDATED : AuditTemplateType.PSS_USER_PASSWORD_HASH_UPDATED;
            getLogic().auditLogic().logAudit(AuditEntryBuilder.create(auditSession).withAffectedUserOrGroup(affectedUser).withOldAffectedUserOrGroup(affectedUser),
                auditTemplateType,
                user.eventEntityName());

            ctxt.onCommit(() -> {
                ConfigChangeInfo changes = new ConfigChangeInfo();
                changes.usersUpdated = true;
                changes.updatedUserOrGroupMap = new HashMap<>();
                ConfigChangeInfo.UserChangeInfo uci = new ConfigChangeInfo.UserChangeInfo();
                uci.ug = user;
                changes.updatedUserOrGroupMap.put(user.getId(), uci);
                changes.newMaxUserDbVersion = user.getVersion();

                // This notification passes no second argument, unlike the ones fired from
                // updatePssUserOrGroup.
                listeners.fireConfigurationChanged(changes);

                passwordChecker.passwordChanged(user, oldPasswordHash, true);
            });

            ctxt.commit();
            return true;
        }
    }

    public PasswordChecker getPasswordChecker() {
        return passwordChecker;
    }

    /**
     * True only for users carrying the replicated origin flag when the VDS settings say to connect
     * to the server.
     */
    private boolean shouldUpdatePasswordInCentralSystem(PssUserOrGroup user) {

        if (!user.hasOriginFlag(PssUserOrGroup.OriginFlag.replicated)) {
            return false;
        }

        VdsSettings vdsSettings = logic.getSettings().vdsSettings();

        return vdsSettings.vdsConnectToServer();
    }

    /**
     * Each helper opens and commits its own context while this outer one is open, and the outer
     * commit follows both.
     */
    private void initialiseDeviceOperators() {

        try (PssHibernateThreadContext ctxt = getContext()) {

            createUserIfMissing("Default Operator", "Device operator", false);
            createGroupIfMissing("Vehicle Operator", "Vehicle Operator");

            ctxt.commit();
        }
    }

    /**
     * The lookup includes deleted users, so a deleted account with this name is not recreated.
     * With addPassword false the credentials carry no password. A missing role only logs a warning
     * and the user is still saved without it.
     */
    private void createUserIfMissing(String userName, String roleName, boolean addPassword) {

        try (PssHibernateThreadContext ctxt = getContext()) {

            PssUserOrGroup user = ctxt.db.pssUsers.findUserByName(userName, true);
            if (user == null) {
                char passwordChars[] = addPassword ? userName.toCharArray() : null;
                user = PssUserOrGroup.user(Credentials.forAppUser(userName, passwordChars), "");
                PssRole group = ctxt.db.pssRoles.find(roleName);
                if (group != null) {
                    user.addRole(group);
                } else {
                    LOG.warn("Default role '%s' not found when creating built-in user %s", roleName, userName);
                }
                ctxt.db.pssUsers.save(user);
            }

            ctxt.commit();
        }
    }

    /**
     * As with users, the lookup includes deleted records and a missing role still leaves the group
     * saved without it.
     */
    private void createGroupIfMissing(String groupName, String roleName) {

        try (PssHibernateThreadContext ctxt = getContext()) {

            PssUserOrGroup group = ctxt.db.pssUsersAndGroups.findByName(groupName, true);
            if (group == null) {
                group = PssUserOrGroup.group(groupName, "");
                PssRole role = ctxt.db.pssRoles.find(roleName);
                if (role != null) {
                    group.addRole(role);
                } else {
                    LOG.warn("Default role '%s' not found when creating built-in user %s", roleName, groupName);
                }
                ctxt.db.pssUsersAndGroups.save(group);
            }

            ctxt.commit();
        }
    }

    /**
     * Unions the permissions of every role held. The HashSet collapses a permission granted by
     * several roles into one entry.
     */
    public Collection<?> getPermissionsForUserOrGroup(PssUserOrGroup group) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            Set<PssPermission> perms = new HashSet<>();
            ctxt.db.pssRoles.findForUserOrGroup(group).forEach(r -> perms.addAll(logic.roleLogic().getPermissionsForRole(r)));
            return perms;
        }
    }

    /**
     * Refuses when a live user of that name exists. A deleted one is replaced by a new entity that
     * copies its id and version, so the save targets the existing row and, since the stored row is
     * deleted, is treated as a reinstatement. Any lookup failure throws before anything is
     * written.
     */
    public void createAdminUser(AuditSession auditSession, String username, String password) throws Exception {

        PssUserOrGroup user = null;
        PssRole admin;
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            user = ctxt.db.pssUsers.findUserByName(username, true);
            if ((user != null) && !user.isDeleted()) {
                throw new Exception("User '" + username + "' already exists - user has not been updated");
            }
            admin = ctxt.db.pssRoles.getAdminGroup();
            if (admin == null) {
                throw new Exception("Could not get the admin role. Cannot continue creating an admin user");
            }
        }
        final Credentials credentials = Credentials.forAppUser(username, password.toCharArray());
        PssUserOrGroup newUser = PssUserOrGroup.user(credentials, username);
        newUser.addRole(admin);
        if (user != null) {
            newUser.copyIdFrom(user);
            newUser.setVersion(user.getVersion());
        }
        // A null audit session falls back to AuditSession.SYSTEM.
        updatePssUserOrGroup(newUser, (auditSession != null) ? auditSession : AuditSession.SYSTEM, null, false);
    }

    /**
     * The user must exist and not be deleted. The role is added to the loaded entity, and the save
     * goes through updatePssUserOrGroup, so the role change is audited and announced like any
     * other edit.
     */
    public void addMediaManagerRole(AuditSession auditSession, String username) throws Exception {

        PssUserOrGroup user;
        PssRole media;
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            user = ctxt.db.pssUsers.findUserByName(username, true);
            if ((user == null) || user.isDeleted()) {
                throw new Exception("User '" + username + "' does not exist - user has not been updated");
            }
            media = ctxt.db.pssRoles.getByName("Media manager");
            if (media == null) {
                throw new Exception("Could not get ' Media manager' role. Cannot continue creating an admin user");
            }
        }
        user.addRole(media);
        updatePssUserOrGroup(user, (auditSession != null) ? auditSession : AuditSession.SYSTEM, null, false);
    }

    /**
     * The username comes from settings, and the lookup includes deleted users.
     */
    public PssUserOrGroup getDefaultOwner() {

        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {

            return ctxt.db.pssUsers.findUserByName(logic.getSettings().getDefaultOwnerUsername(), true);
        }
    }

    /**
     * Expands groups recursively into their users. The HashSet keeps a user reached through
     * several paths only once: a group G holding user U and group H, where H also holds U, yields
     * {U}.
     */
    public Collection<PssUserOrGroup> flattenUsersAndGroupsToUsers(List<PssUserOrGroup> userOrGroups) {

        HashSet<PssUserOrGroup> users = new HashSet<>();
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            flattenUsersAndGroups(ctxt, userOrGroups, users);
        }
        return users;
    }

    /**
     * Users pass straight through; each group is replaced by its immediate members, which are
     * flattened in turn within the same context.
     */
    private static void flattenUsersAndGroups(
            PssHibernateThreadContext ctxt, List<PssUserOrGroup> usersAndGroupsInput, Set<PssUserOrGroup> usersOnlyOutput) {
        for (PssUserOrGroup ug : usersAndGroupsInput) {
            if (ug.isUser()) {
                usersOnlyOutput.add(ug);
            } else {

                List<PssUserOrGroup> usersInGroup =
                        ctxt.db.pssUsersAndGroups.findImmediateGroupMembers(ug.getId());

                flattenUsersAndGroups(ctxt, usersInGroup, usersOnlyOutput);
            }
        }
    }

    public void updateOfficerPreferences(PssUserOrGroup user, String deviceType, String deviceSubType, String data) {
        LOG.info("Updating officer preferences for '%s', device type %s/%s", user.getUsername(), deviceType, deviceSubType);

        try (PssHibernateThreadContext ctxt = logic.getContext()) {

            // The true flag lets this return a new, unsaved entity, which is why it is saved below
            // only when transient.
            OfficerPreferences officerPreferences = ctxt.db.officerPreferences.getLocked(user, true);
            Map<String, Map<String, String>> devicesToData = officerPreferences.getData();
            // The data is keyed by device type, then sub-type. Other entries are kept and only
            // this sub-type is replaced: with {"cam": {"a": "x"}}, writing cam/b gives {"cam":
            // {"a": "x", "b": ...}}.
            Map<String, String> deviceData = devicesToData.computeIfAbsent(deviceType, key -> new HashMap<>());
            deviceData.put(deviceSubType, data);

            officerPreferences.setEditTimestamp(DateUtil.getInstantMs());
            officerPreferences.setData(devicesToData);

            if (officerPreferences.isTransient()) {
                ctxt.db.officerPreferences.save(officerPreferences);
            }

            // Replication is notified and listeners are told only after the commit succeeds.
            ctxt.onCommit(() -> {

                logic.replicationLogic().recordNotifyableChangeAndNotifyVault();
                ConfigChangeInfo changes = new ConfigChangeInfo();
                changes.officerPreferencesUpdated = true;
                logic.fireConfigurationChanged(changes);
            });

            ctxt.commit();
        }
    }

    /**
     * Entries with no data or for users that are missing or deleted are skipped. A user with no
     * stored preferences gets a new record, and an existing record is overwritten only when
     * shouldOverwriteOfficerPreferences allows it. All of this is committed at once and no change
     * notification is fired here.
     */
    public OfficerPreferencesConsolidationResult consolidateIncomingOfficerPreferences(
            List<OfficerPreferencesMetadata> incomingMetadataList, boolean fromSite) {
        OfficerPreferencesConsolidationResult result = new OfficerPreferencesConsolidationResult();

        ArrayList<OfficerPreferences> changedPreferences = new ArrayList<>();
        try (PssHibernateThreadContext ctxt = logic.getContext()) {
            for (OfficerPreferencesMetadata incomingMetadata : incomingMetadataList) {

                if (incomingMetadata.getData() == null) {
                    LOG.warn("Skipping incoming officer preferences with no data for user '%s'", incomingMetadata.getUsername());
                    continue;
                }

                PssUserOrGroup officer = ctxt.db.pssUsersAndGroups.findByName(
                        incomingMetadata.getUsername(), PssUserOrGroup.PssUserType.USER, false);

                if (officer == null) {
                    LOG.info("Skipping incoming officer preferences replication for missing user '%s'", incomingMetadata.getUsername());
                    // Missing user - reject incoming officer preferences
                    continue;
                }

                // With the false flag, a missing record comes back as null instead of a new
                // entity.
                OfficerPreferences existingPreferences = ctxt.db.officerPreferences.getLocked(officer, false);
                if (existingPreferences == null) {
                    OfficerPreferences newOfficerPreferences = new OfficerPreferences(
                            officer, incomingMetadata.getData(), incomingMetadata.getEditTimestamp());
                    ctxt.db.officerPreferences.save(newOfficerPreferences);
                    changedPreferences.add(newOfficerPreferences);
                    result.changes = true;
                    continue;
                }

                boolean accept = shouldOverwriteOfficerPreferences(incomingMetadata, existingPreferences, fromSite);

                if (accept) {
                    existingPreferences.setData(incomingMetadata.getData());
                    existingPreferences.setEditTimestamp(incomingMetadata.getEditTimestamp());
                    changedPreferences.add(existingPreferences);
                    result.changes = true;
                }
            }
            ctxt.commit();
        }
        return result;
    }

    /**
     * Data from incomingMetadata should overwrite existingPreferences if it has a newer
     * edit timestamp OR if incomingMetadata does not have an edit timestamp and
     * existingPreferences is also lacking one, and we didn't get the update from the
     * site.
     *
     * @param incomingMetadata data received over network
     * @param existingPreferences entity from local store
     * @param fromSite whether incomingMetadata came from vault site that's connected to this VM grid
     */
    private static boolean shouldOverwriteOfficerPreferences(
            OfficerPreferencesMetadata incomingMetadata, OfficerPreferences existingPreferences, boolean fromSite) {

        // Checked only when assertions are enabled; callers pass null only on the branch that
        // returns earlier.
        assert (existingPreferences != null);

        // A stamped incoming record wins if the local one is unstamped or strictly older: incoming
        // 10:05 against local 10:00 wins, while equal stamps lose because isBefore is strict.
        if (incomingMetadata.getEditTimestamp() != null) {
            return ((existingPreferences.getEditTimestamp() == null) ||
                    existingPreferences.getEditTimestamp().isBefore(incomingMetadata.getEditTimestamp()));
        }
        // An unstamped incoming record never replaces a stamped local one. Against an unstamped
        // local one it wins only when it did not come from the site.
        return existingPreferences.getEditTimestamp() == null && !fromSite;
    }

    /**
     * changes stays false when every incoming entry was skipped or rejected.
     */
    public static class OfficerPreferencesConsolidationResult {
        public boolean changes;
    }
}
