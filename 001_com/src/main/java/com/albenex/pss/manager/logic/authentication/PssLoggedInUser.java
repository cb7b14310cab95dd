/*
 * Holds the authorisation view of one logged-in user: the user, every group reached by following
 * group memberships transitively, and the roles, supervisees, auto-sharers and incident-share
 * targets gathered from all of them. buildGroupAndIdLists walks outward from the user, reusing
 * entities cached in principals or loading them through a read-only context, then stores id lists
 * and derives the role sets and PssSubject. configChange swaps in updated entities and rebuilds
 * when users or roles change. The relationship checks compare ids against these lists. Elevation
 * state is guarded by elevationMutex: under manual elevation, roles flagged as requiring it stay
 * out of effect until setElevatedRole picks one.
 */
package com.albenex.pss.manager.logic.authentication;

import com.albenex.pss.manager.clientserver.ConfigChangeInfo;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.ShareDetails;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.model.users.Silo;
import com.albenex.pss.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.hibernate.Hibernate;

public class PssLoggedInUser {
    
    private static final Log LOG = Log.makeLog();

    private Logic logic;
    private UserRelationsCache relationsCache;
    
    private PssUserOrGroup user;
    /**
     * Entity cache keyed by id for the user and its reachable groups; mutations are synchronized
     * on the map itself, and each rebuild trims it to principalIds.
     */
    private HashMap<Long, PssUserOrGroup> principals = new HashMap<>();
    /**
     * Ids of the user and of every group reached through memberships, including indirect ones.
     */
    private EntityIdList principalIds;
    private EntityIdList supervisedPrincipalIds;
    private EntityIdList sharesWithMePrincipalIds;
    private Set<PssUserOrGroup> createIncidentSharesFor;
    
    private Object elevationMutex = new Object();
    private PssSubject subject;
    private Set<PssRole> rolesRequiringElevation;
    private Set<PssRole> rolesInEffect;
    private PssRole elevatedRole;
    /**
     * When false, roles needing elevation are simply in effect and rolesRequiringElevation stays
     * empty.
     */
    private boolean manualElevation;
    
    public PssLoggedInUser(Logic logic, PssUserOrGroup user, boolean manualElevation) {
        this.logic = logic;
        this.relationsCache = logic.userRelationsLogic().getRelationsCache();
        this.user = user;
        // Seeding the cache with the given entity lets the first traversal step reuse it instead
        // of reloading the user.
        this.principals.put(user.getId(), user);
        this.manualElevation = manualElevation;
        buildGroupAndIdLists();
    }

    /**
     * Breadth-first walk over group memberships: if user 1 is in group 2 and group 2 is in group
     * 3, the queue goes [1], [2], [3] and principalIds ends as {1,2,3}. A group is queued only
     * when principalIds.add returns true, so shared parents and cycles are processed once and the
     * loop ends.
     */
    private void buildGroupAndIdLists() {
        HashSet<Long> supervisedPrincipalIds = new HashSet<>();
        HashSet<Long> sharesWithMePrincipalIds = new HashSet<>();
        HashSet<PssRole> roles = new HashSet<>();
        
        Set<PssUserOrGroup> createIncidentSharesFor = new HashSet<>();
        
        LinkedList<Long> waitingToProcess = new LinkedList<>();
        HashSet<Long> principalIds = new HashSet<>();
        
        waitingToProcess.add(user.getId());
        principalIds.add(user.getId());
        
        // The lazy collections below are read while this context is open; it closes once the walk
        // finishes.
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            Long id;
            while ((id = waitingToProcess.poll()) != null) {
                PssUserOrGroup ug;
                synchronized (principals) {
                    // Only ids missing from the cache hit the database; computeIfAbsent stores
                    // nothing when the lookup returns null, and that id is skipped below.
                    ug = principals.computeIfAbsent(id, xid -> ctxt.db.pssUsersAndGroups.getById(xid, false));
                }
                if (ug != null) {
                    for (PssUserOrGroup supervisee : ug.getSupervisedUsers())
                        supervisedPrincipalIds.add(supervisee.getId());

                    for (PssUserOrGroup sharesWithMe : ug.getUsersWhoAutoShareWithMe())
                        sharesWithMePrincipalIds.add(sharesWithMe.getId());

                    for (PssRole role : ug.getRoles()) {
                        // A null from the role cache means the role is no longer known, so it is
                        // left out and logged; the name is read only from an initialised proxy.
                        PssRole r = logic.roleLogic().getCachedRole(role);
                        if (r != null)
                            roles.add(logic.roleLogic().getCachedRole(role));
                        else
                            LOG.warn("%s: Ignoring role %s; deleted", 
                                    user.getUsername(), 
                                    Hibernate.isInitialized(role) ? role.getId() + " " + role.getName() : role.getId());
                    }
                    
                    // Deleted targets are dropped, and silo visibility is judged against the silo
                    // of the principal contributing the share.
                    ug.getCreateIncidentSharesFor().stream()
                        .filter(sh -> ! sh.isDeleted())
                        .filter(sh -> Silo.isSiloVisible(sh.getSilo(), ug.getSilo()))
                        .forEach(createIncidentSharesFor::add);

                    for (PssUserOrGroup parent : ug.getUserGroups()) {
                        if (principalIds.add(parent.getId()))
                            waitingToProcess.add(parent.getId());
                    }
                }
            }
        }
        
        synchronized (principals) {
            // Drops cached entities for groups no longer reachable, e.g. after the user leaves a
            // group.
            this.principals.keySet().retainAll(principalIds);
        }
        this.createIncidentSharesFor = Collections.unmodifiableSet(createIncidentSharesFor);
        this.principalIds = new EntityIdList(principalIds);
        this.supervisedPrincipalIds = new EntityIdList(supervisedPrincipalIds);
        this.sharesWithMePrincipalIds = new EntityIdList(sharesWithMePrincipalIds);
        
        // An elevated role survives a rebuild only if it still requires elevation. Example with
        // manual elevation, role A requiring it and role B not: if A was elevated, rolesInEffect
        // is {A,B}; otherwise it is {B} and A is only offered for elevation.
        synchronized (elevationMutex) {
            HashSet<PssRole> rolesInEffect = new HashSet<>();
            HashSet<PssRole> rolesRequiringElevation = new HashSet<>();
            PssRole elevatedRole = null;
            for (PssRole r : roles) {
                if (r.getRequiresElevation() && manualElevation) {
                    rolesRequiringElevation.add(r);
                    if (r.equals(this.elevatedRole)) {
                        elevatedRole = r;
                        rolesInEffect.add(r);
                    }
                } else
                    rolesInEffect.add(r);
            }

            this.rolesInEffect = rolesInEffect;
            this.rolesRequiringElevation = rolesRequiringElevation;
            this.elevatedRole = elevatedRole;
            // The subject always reflects the roles in effect, so it is recomputed with them.
            this.subject = PssSubject.fromRoles(rolesInEffect);
        }
    }

    /**
     * Returns true when a principal in this user's tree was replaced, the user itself was updated,
     * or roles changed, and in that case rebuilds everything. principalsUpdated runs against the
     * id lists from before the rebuild.
     */
    public boolean configChange(ConfigChangeInfo info) {
        boolean anythingChanged = false;
        if (info.usersUpdated && info.updatedUserOrGroupMap != null) {
            anythingChanged |= principalsUpdated(info.updatedUserOrGroupMap);
            ConfigChangeInfo.UserChangeInfo newUser = info.updatedUserOrGroupMap.get(this.user.getId());
            if (newUser != null) {
                // Keeps the user field, which the accessors read, in step with the updated entity.
                this.user = newUser.ug;
                anythingChanged = true;
            }
        }
        if (info.rolesUpdated)
            anythingChanged = true;
        
        if (anythingChanged)
            buildGroupAndIdLists();
        
        return anythingChanged;
    }
    
    /**
     * Only updates for ids already in principalIds count; changes to unrelated users or groups are
     * ignored and leave the result false.
     */
    private boolean principalsUpdated(Map<Long, ConfigChangeInfo.UserChangeInfo> updatedUserGroupMap) {
        if (updatedUserGroupMap == null)
            return false;
        
        boolean result = false;
        
        for (long pid : principalIds.getIds()) {
            synchronized (principals) {
                ConfigChangeInfo.UserChangeInfo uci = updatedUserGroupMap.get(pid);
                if (uci != null) {
                    PssUserOrGroup replacement = uci.ug;
                    // Only cache the replacement if all needed associations are loaded;
                    // otherwise drop it so it is re-read from the database.
                    if (Hibernate.isInitialized(replacement.getRoles()) 
                            && Hibernate.isInitialized(replacement.getSupervisedUsers()) 
                            && Hibernate.isInitialized(replacement.getUsersWhoAutoShareWithMe())
                            && Hibernate.isInitialized(replacement.getUserGroups())
                            && Hibernate.isInitialized(replacement.getCreateIncidentSharesFor())) {
                        this.principals.put(pid, replacement);
                    } else {
                        // Removing the entry makes the next rebuild reload it through
                        // computeIfAbsent.
                        this.principals.remove(pid);
                    }
                    result = true;
                }
            }
        }
        
        return result;
    }

    public Silo getSilo() {
        return user.getSilo();
    }
    
    /**
     * True when the user or any of its groups supervises someone.
     */
    public boolean hasSupervisees() {
        return ! supervisedPrincipalIds.isEmpty();
    }

    public PssUserOrGroup getPssUser() {
        return user;
    }

    public String getUsername() {
        return user.getUsername();
    }

    public String getDisplayName() {
        return user.getDisplayName();
    }

    public long getId() {
        return user.getId();
    }

    public PssSubject getSubject() {
        return subject;
    }

    /**
     * True when the owner is the user or one of its groups, directly or indirectly.
     */
    public boolean owns(PssUserOrGroup owner) {
        if (owner == null || owner.getId() == null)
            return false;
        return principalIds.contains(owner.getId());
    }
    
    public boolean supervises(PssUserOrGroup owner) {
        if (owner == null || owner.getId() == null)
            return false;
        // True when any id the relations cache returns for the owner is among the ids supervised
        // by this user's principals.
        return supervisedPrincipalIds.intersects(relationsCache.getSortedPrincipalIds(owner.getId()));
    }
    
    public boolean isAutoSharee(PssUserOrGroup owner) {
        if (owner == null || owner.getId() == null)
            return false;
        return sharesWithMePrincipalIds.intersects(relationsCache.getSortedPrincipalIds(owner.getId()));
    }
    
    /**
     * Null keys and keys without an id are skipped; one matching principal is enough.
     */
    public boolean isExplicitSharee(Map<PssUserOrGroup, ShareDetails> sharees) {
        if (sharees == null || sharees.isEmpty())
            return false;
        for (PssUserOrGroup sharee : sharees.keySet()) {
            if (sharee == null || sharee.getId() == null)
                continue;
            if (principalIds.contains(sharee.getId()))
                return true;
        }
        return false;
    }

    /**
     * Builds a bit mask: 1 owner, 2 auto-share, 8 supervisor, 6 for an explicit share, and 0x10
     * only when nothing matched. Example: an owner who also supervises the item owner gets 1|8 =
     * 9; an explicit sharee alone gets 6; a stranger gets 16.
     */
    public int computeRelationshipToOwnedItem(PssUserOrGroup itemOwner, Map<PssUserOrGroup, ShareDetails> itemShares) {
        int result = 0;
        
        if (user != null) {
            if (itemOwner != null) {
                // owner
                if (owns(itemOwner))
                    result |= 1;

                // auto-shared
                if (isAutoSharee(itemOwner))
                    result |= 2;

                // supervisor
                if (supervises(itemOwner))
                    result |= 8;
            }

            // explicitly shared
            if (itemShares != null && isExplicitSharee(itemShares))
                result |= 6;
        }
        
        // no relationship
        if (result == 0)
            result |= 0x10;
        return result;
    }
    
    /**
     * Checks the entity cache, which after a rebuild holds the user and the reachable groups that
     * were found.
     */
    public boolean isInGroup(PssUserOrGroup ug) {
        return ug != null && principals.containsKey(ug.getId());
    }
    
    public PssRole getElevatedRole() {
        return this.elevatedRole;
    }
    
    /**
     * Clears any previous elevation first, so passing null or a role not offered for elevation
     * leaves no role elevated. rolesInEffect is changed in place and the subject is rebuilt from
     * it.
     */
    public void setElevatedRole(PssRole elevatedRole) {
        synchronized (elevationMutex) {
            if (this.elevatedRole != null) {
                this.rolesInEffect.remove(this.elevatedRole);
                this.elevatedRole = null;
            }
            if (elevatedRole != null && isRoleValidForElevation(elevatedRole)) {
                this.elevatedRole = elevatedRole;
                this.rolesInEffect.add(elevatedRole);
            }
            this.subject = PssSubject.fromRoles(rolesInEffect);
        }
    }
    
    public Set<PssRole> getRolesRequiringElevation() {
        return rolesRequiringElevation;
    }
    
    /**
     * True when nothing is in effect yet something could be elevated, e.g. a user whose only role
     * requires elevation under manual mode.
     */
    public boolean requiresElevation() {
        return this.rolesInEffect.isEmpty() && ! this.rolesRequiringElevation.isEmpty();
    }
    
    public boolean isRoleValidForElevation(PssRole role) {
        return this.rolesRequiringElevation.contains(role);
    }
    
    public Set<PssUserOrGroup> getIncidentShares() {
        return createIncidentSharesFor;
    }

    public boolean principalMatches(PssUserOrGroup user) {
        return principalIds.contains(user.getId());
    }

    /**
     * Minimum assignment tier over the roles in effect; with no roles in effect the result stays
     * at MAX_ASSIGNMENT_TIER.
     */
    public int getLowestAssignableRoleTier() {
        int result = PssRole.MAX_ASSIGNMENT_TIER;
        for (PssRole role : this.rolesInEffect)
            result = Math.min(result, role.getRoleAssignmentTier());
        
        return result;
    }
}
