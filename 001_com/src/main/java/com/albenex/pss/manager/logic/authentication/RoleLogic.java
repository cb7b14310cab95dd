package com.albenex.pss.manager.logic.authentication;

import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissions;
import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.db.dao.PssUserOrGroupDao;
import com.albenex.pss.manager.logic.BaseLogic;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.AuditLog;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.InstallationFlags;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PssServerListenerSet;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.webserver.auth.LoginType;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.StringUtil;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.hibernate.Hibernate;

/**
 * Contains the logic for getting and adding/updating/removing PssRoles
 * {@link PssRole} and permissions associated with them.
 */
public class RoleLogic extends BaseLogic {
    private PermissionsCache permissions;

    private final ConcurrentHashMap<Long, PssRole> roleCache = new ConcurrentHashMap<>();

    private final PssServerListener.PreprocessConfigChangeListener serverListener = (changes,onFinished) -> {
        if (changes.rolesUpdated) {
            // Any role update clears every cached entry rather than just the changed role.
            roleCache.clear();
        }
        // Called in all cases so processing of the change goes on even when roles did not change.
        onFinished.run();
    };

    public RoleLogic(Logic logic, PssServerListenerSet listeners) {
        super(logic,listeners);
    }

    /** Potentially creates default roles. Loads permissions. */
    public void initialise() {
        // Default roles and device operator permissions are created only on the database core
        // node; the listener is registered and permissions are loaded on every node.
        if (logic.gridLogic().isDbCore()) {
            populateDeviceOperatorPermissions();
            initialiseDefaultRoles();
            initialiseDefaultMediaRoles();
        }
        listeners.addServerListener(serverListener);
        // Must follow the default role creation, so newly created roles are normalized and cached
        // as well.
        loadPermissions();
    }

    /**
     *Gets roles from the database {@link PssRole}
     *
     * @return List of <code>PssRole's</code>
     */
    public List<PssRole> getPssRoles() {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            return ctxt.db.pssRoles.getPssRoles();
        }
    }

    /**
     * Gets roles from the database {@link PssRole}
     *
     * @param id (long) unique id for the Role
     * @param loadPermissions whether to load the permissions
     * @return <code>PssRole</code>
     */
    public PssRole getPssRole(long id, boolean loadPermissions) {
        try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
            PssRole role = ctxt.db.pssRoles.getNonDeletedById(id);
            if (role != null && loadPermissions) {
                Hibernate.initialize(role.getPermissions());
            }
            return role;
        }
    }

    /**
     * Get a fresh copy of a PssRole (usually because the provided role is no longer in a hibernate session).
     * The cache is cleared when roles are updated.
     */
    public PssRole getCachedRole(PssRole role) {
        // The result is cached by id until the next roles-updated change. computeIfAbsent does not
        // store a null result, so a deleted or missing role is looked up again each time.
        return roleCache.computeIfAbsent(role.getId(), id -> {
            try (PssHibernateThreadContext ctxt = getReadOnlyContext()) {
                return ctxt.db.pssRoles.getNonDeletedById(id);
            }
        });
    }

    /**
     * Gets a list (IDs) of list of groups separated by the ones with each
     * permission included in the <code>PssPermission</code> item.
     *
     * @param permission The provided permissions
     * @return list of list of PssRole ID's
     */
    public List<List<Long>> findRoleIdsWithPermissions(PssPermission... permission) {
        return permissions.findGroupsIdsWithPermissions(permission);
    }

    /**
     * Queries the currently logged in user for a permissions.
     *
     * @param subject    the user or group (should not be null)
     * @param permission the permission
     * @return true if the user has the permissions that is passed in, false otherwise.
     */
    @Override
    public boolean havePermission(PssSubject subject, PssPermission permission) {
        return permissions.havePermission(subject, permission);
    }

    /**
     * Gets all permission for a role into a Set.
     *
     * @param role The role.
     * @return The permissions.
     */
    public Set<PssPermission> getPermissionsForRole(PssRole role) {
        return permissions.getPermissionsForRole(role);
    }

    /**
     * Checks a <code>subject</code> can assign the specified permission to a role.
     * To be able to assign a permission a user must:
     *
     * <pre>
     * <ul>
     * <li>Have the permission itself, <i>or</i></li>
     * <li>Have <code>USER_ASSIGN_HIGHER_PRIVILEGE_ROLES</code>, <i>or</i></li>
     * <li>Have the associated <code>PERMISSION_FOR_ADMIN_GRANT</code> permission (if one is mapped), <i>or</i></li>
     * <li>Be an admin user</li>
     * </ul>
     * </pre>
     *
     * @param subject the user to check, not null
     * @param permission the permission to assign
     * @return true if this user can assign that permission false otherwise
     */
    public synchronized boolean canAssignPermission(PssSubject subject, PssPermission permission) {
        // Either having the permission itself or having USER_ASSIGN_HIGHER_PRIVILEGE_ROLES is
        // enough, so the admin-grant map is looked at only when both fail.
        if (havePermission(subject,permission) || havePermission(subject,PssPermission.USER_ASSIGN_HIGHER_PRIVILEGE_ROLES)) {
            return true; //if a user has 'grant higher privilege' roles, they can 'grant' any other too.
        } else if (PssPermission.PERMISSION_FOR_ADMIN_GRANT.containsKey(permission)) {
            permission= PssPermission.PERMISSION_FOR_ADMIN_GRANT.get(permission);
            // A key mapped to null means no extra permission is needed for the grant.
            if (permission==null || havePermission(subject,permission)) {
                return true; //if there is no associated admin permission, or the user has it, they can 'grant' this permission.
            }
        }
        return subject.isAdmin(); //anything else needs to be granted by an admin.
    }

    /**
     * Gets all permissions that the user has the right to set, for example any user
     * can set permissions which they have. Whereas only an admin user can set
     * admin permissions.
     *
     * @param subject user
     * @return Set of permission
     */
    public Set<PssPermission> getAssignablePermissions(PssSubject subject) {
        HashSet<PssPermission> assignablePermissions = new HashSet<PssPermission>();
        // loop through all permissions and check whether the group can assign that permission
        for (PssPermission perm : PssPermission.values()) {
            if (canAssignPermission(subject, perm)) {
                assignablePermissions.add(perm);
            }
        }
        return assignablePermissions;
    }

    /**
     * Adds, updates or deletes the {@link PssRole} in the database and logs the
     * changes to the audit log.
     *
     * @param role         to add or update
     * @param auditSession The session for logging the change
     */
    public void updatePssRole(PssRole role, AuditSession auditSession) {
        // A role that was never saved and is already deleted needs no database work or audit.
        if (role.isTransient() && role.isDeleted()) {
            return;
        }

        try (PssHibernateThreadContext ctxt = getContext()) {
            // Deleted roles are first detached from every user and group holding them; the audit
            // entry is written only for users and groups that are still live.
            if (role.isDeleted()) {
                PssUserOrGroupDao.UserFilter filter = new PssUserOrGroupDao.UserFilter()
                        .roleIds(CollectionUtil.list(CollectionUtil.list(role.getId())));
                List<PssUserOrGroup> usersGroups = ctxt.db.pssUsersAndGroups.findAllWithJoins(filter);
                for (PssUserOrGroup ug : usersGroups) {
                    ug.removeRole(role);
                    if (!ug.isDeleted()) {
                        // audit the removal of the deleted role from users and groups that are not deleted
                        AuditUser affectedUser = ctxt.db.auditUsers.findOrCreate(ug, null);
                        AuditTemplateType auditTemplateType;
                        if (ug.isGroup()) {
                            auditTemplateType = AuditTemplateType.PSS_USER_GROUP_UPDATE_REMOVED_FROM_DELETED_ROLE;
                        } else {
                            auditTemplateType = AuditTemplateType.PSS_USER_UPDATE_REMOVED_FROM_DELETED_ROLE;
                        }
                        logic.auditLogic().logAudit(AuditEntryBuilder.create(auditSession).withAffectedUserOrGroup(affectedUser)
                                .withOldAffectedUserOrGroup(affectedUser), auditTemplateType, ug.eventEntityName(),
                                role.getName());
                    }
                }
            }

            Set<PssPermission> addedPermissions = new HashSet<>();
            Set<PssPermission> removePermissions = new HashSet<>();

            if (role.isTransient()) {
                ctxt.db.pssRoles.save(role);
                log(AuditLog.roleEvent(AuditEntry.EventType.PSS_ROLE_ADD, auditSession, "\"" + role.getName() + "\" created"));
                addedPermissions = new HashSet<>(role.getPermissions());
            } else {
                // Must be read before original.update(role), as the diffs and the deleted flag
                // compare the stored state with the edited one.
                PssRole original = ctxt.db.pssRoles.get(role);
                String changes = original.getChanges(role);

                // The admin role's permission set is cleared on every update, so its stored
                // permissions never change and no added or removed permission is audited for it.
                if (original.isAdmin()) {
                    // permission changes are neither kept nor logged for the admin role
                    role.getPermissions().clear();
                } else {
                    // get all new permissions to add or remove to see if they have changed.
                    addedPermissions = CollectionUtil.subtract(role.getPermissions(), original.getPermissions());
                    removePermissions = CollectionUtil.subtract(original.getPermissions(), role.getPermissions());
                }
                // True only on the live-to-deleted transition, so saving a role that is already
                // deleted logs no second delete entry and no update entry.
                boolean deleted = !original.isDeleted() && role.isDeleted();

                original.update(role);
                ctxt.db.pssRoles.update(original);

                if (deleted) {
                    getLogic().auditLogic().logAudit(AuditEntryBuilder.create(auditSession),AuditTemplateType.PSS_ROLE_DELETE, role.getName());
                } else if (changes != null) {
                    getLogic().auditLogic().logAudit(AuditEntryBuilder.create(auditSession),AuditTemplateType.PSS_ROLE_UPDATE, role.getName(), changes);
                }
            }

            for (PssPermission p : addedPermissions) {
                getLogic().auditLogic().logAudit(AuditEntryBuilder.create(auditSession), AuditTemplateType.PSS_ROLE_UPDATE_PERMISSION_ADDED, role.getName(), p);
            }
            for (PssPermission p : removePermissions) {
                getLogic().auditLogic().logAudit(AuditEntryBuilder.create(auditSession),AuditTemplateType.PSS_ROLE_UPDATE_PERMISSION_REMOVED, role.getName(), p);
            }

            //keep the permissions cache in step with the role
            permissions.update(role.getId(), role.getPermissions());

            // The config change is fired only after commit, so other listeners and nodes reload
            // roles that are already stored; the listener on this node also clears roleCache.
            ctxt.onCommit(() -> {
                ConfigChangeInfo info = new ConfigChangeInfo();
                info.rolesUpdated = true;
                listeners.fireConfigurationChanged(info);
            });
            ctxt.commit();
        }
    }

    /** Updates permission config for <code>role</code>. Does not update db.
     *
     * @param role  the role to update.
     */
    public void rolePermissionsUpdated(PssRole role) {
        permissions.update(role.getId(), role.getPermissions());
    }

    /**
     * Loads all <code>PssPermission</code> for the <code>PssRole</code> 's a user
     * belongs to.
     */
    private void loadPermissions() {
        // we clear the permission cache every time it's initialised

        permissions = new PermissionsCache();

        try (PssHibernateThreadContext ctxt = getContext()) {

            // Roles are loaded on every node, but only normalized and auto-granted on database core nodes.
            {
                InstallationFlags installationFlags = logic.gridLogic().isDbCore() ? ctxt.db.installationFlags.get() : null;
                for (PssRole r : ctxt.db.pssRoles.findAll()) {
                    // Admin roles get no cache entries from their stored permissions; admins are
                    // covered by the admin permissions set below.
                    if (!r.isAdmin()) {
                        // On database core nodes every non-admin role is normalized and
                        // auto-granted before its permissions go into the cache.
                        if (logic.gridLogic().isDbCore()) {
                            // Normalizing first means the auto-grant predicates test the migrated
                            // set, with the legacy live view permission already replaced.
                            normalizePermissions(r);
                            autoGrantNewPermissionsOnUpgrade(r, installationFlags);
                        }

                        for (PssPermission p : r.getPermissions()) {
                            // Null entries are skipped so that an unknown stored permission does
                            // not reach the cache.
                            if (p != null) {
                                permissions.addRole(p, r.getId());
                            }
                        }
                    }
                }
                // Written only after every role has been processed, since each role's
                // autoGrantNewPermissionsOnUpgrade call reads the old value; moving this into the
                // loop would skip every role after the first.
                if (installationFlags != null) {
                    installationFlags.setLastAutoGrantedPermission(PssPermission.getLatestAutoGrantPermissionId());
                }
            }

            for (PssPermission permission : PssPermission.getAdminPermissions()) {
                // add in the admin permissions for admin users
                permissions.setAdminPermission(permission);
            }

            PssPermission.setVisibilityBasedOnLicensedFeatures();
            PssPermissions.updateForSettings(logic.getSettings().get());

            ctxt.commit();
        }
    }

    /**Ensure the role has the correct permissions, possibly migrating legacy permissions. */
    private void normalizePermissions(PssRole role) {
        if (role.getPermissions().contains(PssPermission.RECORDER_VIEW_LIVE_ALL) &&
                !role.getPermissions().contains(PssPermission.RECORDER_VIEW_ALL_ASSIGNED)) {

            // legacy RECORDER_VIEW_LIVE_ALL is replaced by the owned/supervised live view permissions
            if (role.getPermissions().contains(PssPermission.RECORDER_VIEW_OWN)) {
                addPermissionDuringUpgrade(role,PssPermission.RECORDER_VIEW_LIVE_OWNED);
            }
            if (role.getPermissions().contains(PssPermission.RECORDER_VIEW_SUPERVISED)) {
                addPermissionDuringUpgrade(role,PssPermission.RECORDER_VIEW_LIVE_SUPERVISED);
            }
            // the removal of the legacy permission is not audited
            role.getPermissions().remove(PssPermission.RECORDER_VIEW_LIVE_ALL);
        }
    }

    /** Add any newly introduced auto-grant permissions.
     * Permissions should only be auto-granted once.
     * Auto-grant permissions introduced after the last auto-granted permission are added
     * if their autoGrant predicate is satisfied.
     *
     * @param role  a non-admin role.
     * @param installationFlags  the installationFlags. (caller should save it if modified)
     */
    private void autoGrantNewPermissionsOnUpgrade(PssRole role, InstallationFlags installationFlags) {
        int lastAutoGrantId = installationFlags.getLastAutoGrantedPermission();
        // Must run before the incremental auto-grant below, so those predicates see the permission
        // set after these two are added or removed.
        if (lastAutoGrantId == PssPermission.USER_EDIT_USER_PROPERTY_SUPERVISED.dbOrdinal) {
            // Upgrading from this point re-evaluates the auto-grant predicates of these permissions,
            // adding or removing them, rather than only adding them.
            reapplyAutoGrantPermissionsOnUpgrade(role,
                    PssPermission.VEHICLE_NETWORK_PROFILES_EDIT,
                    PssPermission.VEHICLE_NETWORK_PROFILES_VIEW);
        }
        // Only roles loaded after an upgrade reach this, because the flag is stored as the latest
        // auto-grant id once every role is processed; a fresh or current install skips it. The map
        // holds only permissions introduced after lastAutoGrantId, so each auto-grant is applied
        // once per upgrade.
        if (PssPermission.getLatestAutoGrantPermissionId() != lastAutoGrantId) {
            Map<PssPermission, Predicate<Set<PssPermission>>> autoGrants = PssPermission.getAutoGrantPermissionMap(lastAutoGrantId);
            for (Map.Entry<PssPermission, Predicate<Set<PssPermission>>> entry : autoGrants.entrySet()) {
                PssPermission permission = entry.getKey();
                if (entry.getValue().test(role.getPermissions())) {
                    addPermissionDuringUpgrade(role, permission);
                }
            }
        }
    }

    private void addPermissionDuringUpgrade(PssRole role, PssPermission permission) {
        // only add and audit the permission if the role does not already have it
        if (!role.getPermissions().contains(permission)) {
            role.getPermissions().add(permission);
            getLogic().auditLogic().logAudit(AuditEntryBuilder.createWithSystemSession(),AuditTemplateType.PSS_ROLE_UPDATE_PERMISSION_ADDED_AUTO,role.getName(),permission);
        }
    }

    private void removePermissionDuringUpgrade(PssRole role, PssPermission permission) {
        if (role.getPermissions().remove(permission)) {
            getLogic().auditLogic().logAudit(AuditEntryBuilder.createWithSystemSession(),AuditTemplateType.PSS_ROLE_UPDATE_PERMISSION_REMOVED_AUTO,role.getName(),permission);
        }
    }

    /**Re-evaluates the auto-grant predicates of the given permissions for the role, adding each permission
     * whose predicate is satisfied and removing the others.
     *
     * @param role  the role to update.
     * @param perms the permissions to re-evaluate; each must have an auto-grant.
     */
    private void reapplyAutoGrantPermissionsOnUpgrade(PssRole role, PssPermission... perms) {
        // Passing 0 asks for the map from the start rather than from the last granted id, so these
        // permissions are found even if they were auto-granted in an earlier upgrade.
        Map<PssPermission, Predicate<Set<PssPermission>>> autoGrants = PssPermission.getAutoGrantPermissionMap(0);
        Arrays.stream(perms).forEach(p -> {
            assert autoGrants.containsKey(p) : "reapplyAutoGrant called for permission without an AutoGrant " + p;
            if (autoGrants.get(p).test(role.getPermissions())) {
                addPermissionDuringUpgrade(role, p);
            } else {
                removePermissionDuringUpgrade(role, p);
            }
        });
    }
    /**
     * Creates the default roles when there are no roles yet, and adds any missing
     * default web and vehicle roles once.
     */
    private void initialiseDefaultRoles() {
        try (PssHibernateThreadContext ctxt = getContext()) {
            Set<String> groupNames = ctxt.db.pssRoles.findAll().stream().map(PssRole::getName).collect(Collectors.toSet());
            // The system administrator and device operator roles are created only when no roles
            // exist at all. groupNames is not reloaded after that, so on a new install every later
            // name check fails and all the defaults are created.
            if (groupNames.isEmpty()) {
                DefaultRoles.createSystemAdministrators(ctxt);
                DefaultRoles.createDeviceOperators(ctxt);
            }

            InstallationFlags installationFlags = ctxt.db.installationFlags.get();
            // Each installation flag makes its defaults get added once; a default role the admin
            // later deletes or renames is not recreated.
            if (!installationFlags.isDefaultWebRoles()) {
                if (!groupNames.contains("System user"))       DefaultRoles.createSystemUserRole(ctxt);
                if (!groupNames.contains("System supervisor")) DefaultRoles.createSystemSupervisorRole(ctxt);
                if (!groupNames.contains("System manager"))    DefaultRoles.createSystemManagerRole(ctxt);
                installationFlags.setDefaultWebRoles(true);
            }
            if (!installationFlags.isAddDefaultVehicleRole()) {
                if (!groupNames.contains("Vehicle Operator")) DefaultRoles.createVehicleOperatorRole(ctxt);
                installationFlags.setAddDefaultVehicleRole(true);
            }
            ctxt.commit();
        }
    }

    /**
     * Adds default roles for media import and processing for systems that are
     * upgraded
     */
    private void initialiseDefaultMediaRoles() {
        try (PssHibernateThreadContext ctxt = getContext()) {
            Set<String> groupNames = ctxt.db.pssRoles.findAll()
                    .stream().map(PssRole::getName).collect(Collectors.toSet());
            // Only upgraded systems get the media roles here; on a new install the set is empty
            // and they are not created by this method.
            if (!groupNames.isEmpty()) {
                InstallationFlags installationFlags = ctxt.db.installationFlags.get();
                if (!installationFlags.isDefaultMediaRoles()) {
                    if (!groupNames.contains("Media importer"))    DefaultRoles.createMediaImporter(ctxt);
                    if (!groupNames.contains("Media manager"))     DefaultRoles.createMediaManager(ctxt);
                    if (!groupNames.contains("Media supervisor"))  DefaultRoles.createMediaSupervisor(ctxt);
                    installationFlags.setDefaultMediaRoles(true);
                    ctxt.db.installationFlags.update(installationFlags);
                }
            }
            ctxt.commit();
        }
    }

    private void populateDeviceOperatorPermissions() {
        try (PssHibernateThreadContext ctxt = getContext()) {
            InstallationFlags installationFlags = ctxt.db.installationFlags.get();
            // Runs once per installation, guarded by the stored flag.
            if (!installationFlags.isPopulatedDeviceOperatorPermissions()) {
                DefaultRoles.populateDeviceOperatorPermissions(ctxt);
                installationFlags.setPopulatedDeviceOperatorPermissions(true);
            }
            ctxt.commit();
        }
    }

    public Date elevatePrivilege(PssVisit visit, PssRole role, String password, AuditSession session,
            String machineName) throws Exception {
        // The role check comes before any password check, so a role the user cannot elevate to is
        // rejected without asking for a password.
        if(!visit.getLoggedInUser().isRoleValidForElevation(role)) {
            throw new Exception("errorRoleElevationNoGroup");
        }
        checkUserCanEscalate(visit, password, machineName);
        return setElevation(visit, role, session);
    }

    private void checkUserCanEscalate(PssVisit visit, String password, String machineName) throws Exception {
        // Only PSS logins are checked for a password; other login types always pass this check.
        if (visit.getLoginType() != LoginType.PSS) {
            //only PSS logins are checked for a password.
            return;
        }
        if (getSettings().get().getElevationRequiresPassword()) {
            if (StringUtil.isEmpty(password)) {
                throw new Exception("errorRoleElevationNoPassword");
            }
            Credentials creds = Credentials.forAppUser(visit.getUsername(), password.toCharArray());
            AuthenticateCredentials authCreds = new AuthenticateCredentials(creds, null, false, true);
            try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
                if (!logic.validateRoleElevation(authCreds,machineName)) {
                    throw new Exception("errorRoleElevationBadPassword");
                }
            } catch (Throwable e) {
                throw new Exception("errorRoleElevationBadPassword");
            }
        }
    }

    /**
     * Elevates the visit's logged in user to the {@link PssRole}, logs the
     * elevation and schedules its timeout.
     *
     * @return the time the elevation ends, or null if it does not time out
     */
    public Date setElevation(PssVisit visit, PssRole role, AuditSession session) {
        visit.getLoggedInUser().setElevatedRole(role);
        // 16: the special login mode for a user that still requires elevation
        visit.removeSpecialLoginMode(16);
        logic.log(AuditLog.roleElevationEvent(AuditEntry.EventType.ROLE_ELEVATION, session,
                "User " + visit.getUsername() + " has elevated to " + role.getName() + " role."));
        return scheduleEscalation(visit, session);
    }

    private Date scheduleEscalation(PssVisit visit, AuditSession session) {
        Integer elevationTimeoutMinutes = getSettings().get().getElevationTimeoutMinutes();
        // A null timeout means the elevation does not expire, and no task is scheduled.
        if (elevationTimeoutMinutes != null) {
            LocalDateTime timeout = LocalDateTime.now().plusMinutes(elevationTimeoutMinutes);
            Date timeoutDate = Date.from(timeout.atZone(ZoneId.systemDefault()).toInstant());
            visit.setElevationTimeout(timeoutDate);
            // Computed from a second now() call, so the delay can be a few milliseconds shorter
            // than the minutes setting; for example, a 15 minute timeout gives about 900000 ms.
            long millisUntil = LocalDateTime.now().until(timeout, ChronoUnit.MILLIS);
            ScheduledFuture<?> task = logic.scheduleLongTask(
                    () -> {
                        clearElevation(visit, session);
                    }, millisUntil, TimeUnit.MILLISECONDS);
            visit.setElevationTimeoutTask(task);
            return timeoutDate;
        }
        return null;
    }

    public void clearElevation(PssVisit visit, AuditSession session) {
        visit.getLoggedInUser().setElevatedRole(null);
        visit.setElevationTimeout(null);
        // The special login mode comes back only for users who must elevate, so they are held in
        // that mode again after the elevation ends.
        if (visit.getLoggedInUser().requiresElevation()) {
            visit.addSpecialLoginMode(16);
        }
        visit.cancelElevationTimeoutTask();
        logic.log(AuditLog.roleElevationEvent(AuditEntry.EventType.ROLE_ELEVATION, session,
                "User " + visit.getUsername() + " ended role elevation"));
    }

    public Date refreshEscalateRole(PssVisit visit, AuditSession session) {
        // The pending timeout is cancelled before a new one is scheduled, so an earlier task
        // cannot clear the refreshed elevation.
        visit.cancelElevationTimeoutTask();
        return scheduleEscalation(visit, session);
    }

    public void unitTest_clearRoleCache() {
        assert OsUtil.RUNNING_IN_JUNIT;
        roleCache.clear();
    }

}
