/*
 * Indexes, for each permission, the ids of the roles granted it and whether admin roles hold it.
 * The constructor creates one entry for each PssPermission value, so lookups by a permission find
 * an entry. addRole, delete and update change role grants, while the query methods check a role, a
 * role id or a subject against the entries.
 */
package com.albenex.pss.manager.logic.authentication;

import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.model.users.PssRole;
import com.albenex.pss.util.CollectionUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionsCache {	

	private ConcurrentHashMap<PssPermission, PermissionSetEntry> permissions = new ConcurrentHashMap<>();
	
	private static class PermissionSetEntry {

		boolean adminAllowed;
		/**
		 * Null until the first role id is added to this entry.
		 */
		long[] grantedToRoles;

		@Override
		public PermissionSetEntry clone() {
			PermissionSetEntry result = new PermissionSetEntry();
			result.adminAllowed = adminAllowed;
			result.grantedToRoles = grantedToRoles;
			return result;
		}

		public void addRoleId(long roleId) {
			grantedToRoles = EntityIdList.arrayAdd(grantedToRoles, roleId);
		}

		public void removeRoleId(long roleId) {
			grantedToRoles = EntityIdList.arrayRemove(grantedToRoles, roleId);
		}

		public void setAdmin() {
			adminAllowed = true;
		}
	}

	public PermissionsCache() {
		for (PssPermission p : PssPermission.values()) {
			permissions.put(p, new PermissionSetEntry());
		}
	}

	public void setAdminPermission(PssPermission permission) {
		permissions.get(permission).setAdmin();
	}

	public void addRole(PssPermission permission, long roleId) {
		permissions.get(permission).addRoleId(roleId);
	}

	public void delete(long roleId) {
		for (PermissionSetEntry e: permissions.values()) {
			e.removeRoleId(roleId);
		}
	}
	public void update(long roleId, Set<PssPermission> newPermissions) {
		// Replaces a role's grants by first removing its id from every entry, then adding it to
		// each permission in the new set; an empty set leaves the role with no grants.
		delete(roleId);
		for (PssPermission p: newPermissions) {
			addRole(p, roleId);
		}
	}

	public Set<PssPermission> getPermissionsForRole(PssRole role) {
		Set<PssPermission> perms = new HashSet<>();
		// Transient roles get no permissions. Admin roles get every admin-allowed permission plus
		// any granted to their id.
		if (!role.isTransient()) {
			permissions.forEach((perm, e) -> {
				if ((role.isAdmin() && e.adminAllowed) || EntityIdList.arrayContains(e.grantedToRoles, role.getId())) {
					perms.add(perm);
				}
			});
		}
		return perms;
	}
	
	/**
	 * Returns one id list per requested permission, in argument order. At the first permission
	 * with no roles it stops and returns CollectionUtil.singletonListOrEmpty of an empty list,
	 * discarding the lists gathered so far.
	 */
	public List<List<Long>> findGroupsIdsWithPermissions(PssPermission... permissions) {
		List<List<Long>> result = new ArrayList<>();

		for (PssPermission permission: permissions) {
			PermissionSetEntry entry = this.permissions.get(permission);
			long[] r = entry.grantedToRoles;
			if (r == null) {
				return CollectionUtil.singletonListOrEmpty(new ArrayList<>());
			}
			result.add(EntityIdList.arrayToList(r));
		}
		return result;
	}

	/**
	 * Collects every role id that appears in any entry.
	 */
	public long[] getRoleIds() {
		long[] result = new long[0];
		for (PermissionSetEntry e: permissions.values()) {
			long[] r = e.grantedToRoles;
			if (r != null) {
				for (long l: r) {
					result = EntityIdList.arrayAdd(result, l);
				}
			}
		}
		return result;
	}

	/**
	 * Checks explicit grants only; the admin flag is not considered here.
	 */
	public boolean hasPermission(PssPermission permission, long roleId) {
		PermissionSetEntry entry = permissions.get(permission);
		return entry != null && EntityIdList.arrayContains(entry.grantedToRoles, roleId);
	}

	public boolean havePermission(PssSubject subject, PssPermission permission) {
		if (subject == null) {
			return false;
		}

		PermissionSetEntry e = permissions.get(permission);
		if (e == null) {
			return false;
		}

		// The subject makes the final decision from the admin flag and the granted role ids.
		return subject.isPermissionGranted(permission, e.adminAllowed, e.grantedToRoles);
	}

}
