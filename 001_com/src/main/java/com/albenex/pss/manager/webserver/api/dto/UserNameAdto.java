/*
 * Represents a user or group for the API by id, names, type and a deleted flag. It is built from a
 * PssUserOrGroup or from a bare user name. Equality and hash use only the id, so two instances
 * with the same id are equal whatever their names, and so are two with null ids. The list
 * converters drop deleted users and, by default, sort by name.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.ObjectUtil;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class UserNameAdto implements Serializable {
	private static final long serialVersionUID = -327735008518396571L;

	@Schema(description="Unique identifier")
	public Long id;

	@Schema(description="Name of the user")
	public String name;

	@Schema(description="Display name of the user")
	public String displayName;

	@Schema(description="Whether this is a specific user or a group of users")
	public PssUserOrGroup.PssUserType type;

	@Schema(description="Has this user been deleted", defaultValue = "false")
	public Boolean deleted;

	protected UserNameAdto() { }

	public UserNameAdto(PssUserOrGroup user) {
		this(user.getId(), user.getType(), user.getUsername(), user.getDisplayName(), user.isDeleted());
	}

	public UserNameAdto(Long id, PssUserOrGroup.PssUserType type, String name, String displayName, Boolean deleted) {
		this.id = id;
		this.type = type;
		this.name = name;
		this.displayName = displayName;
		// deleted is set only when it is TRUE; for false or null it stays null rather than false.
		if (deleted != null && deleted.equals(Boolean.TRUE)) {
			this.deleted = true;
		}
	}

	@Override
	public int hashCode() {
		return ObjectUtil.hashCode(id);
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}

		// Uses instanceof, so a subclass instance with the same id also counts as equal.
		if (other instanceof UserNameAdto) {
			final UserNameAdto userNameAdto = (UserNameAdto)other;
			return ObjectUtil.areEqual(id, userNameAdto.id);
		}

		return false;
	}

	public static UserNameAdto convert(PssUserOrGroup pssUser) {
		// A null user gives null rather than an object with empty fields.
		if (pssUser == null) {
			return null;
		}

		return new UserNameAdto(pssUser);
	}

	public static List<UserNameAdto> convert(Collection<PssUserOrGroup> pssUsers)
	{
		return convert(pssUsers, true);
	}

	public static List<UserNameAdto> convert(Collection<PssUserOrGroup> pssUsers, boolean sorted)
	{
		// pssUsers must be non-null. The capacity counts deleted entries too, although they are
		// skipped.
		List<UserNameAdto> pssUserAdtos = new ArrayList<>(pssUsers.size());
		for (PssUserOrGroup pssUser : pssUsers) {
			if (!pssUser.isDeleted()) {
				pssUserAdtos.add(new UserNameAdto(pssUser));
			}
		}

		if (sorted) {
			// Sorts by name in natural String order; every name must be non-null when sorting.
			Collections.sort(pssUserAdtos, (a, b) -> a.name.compareTo(b.name));
		}

		return pssUserAdtos;
	}

	public static UserNameAdto forUserName(String userName)
	{
		// Only the name is set, so the id is null and this instance equals any other instance
		// without an id.
		return new UserNameAdto(null, null, userName, null, null);
	}

	@Override
	public String toString()
	{
		return "UserNameAdto{ id:" + id + ", name:'" + name + "', displayName:'" + displayName + "'}";
	}
}
