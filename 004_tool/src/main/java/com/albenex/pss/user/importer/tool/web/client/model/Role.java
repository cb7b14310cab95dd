/*
 * Model for a role sent to and read from the roles endpoint. Equality and hash use both the id and
 * the name as normalised by StringsUtil.toLowerCaseAndTrim. As a result, roles with the same key
 * name but different ids differ, and two roles with null ids compare by name alone.
 */
package com.albenex.pss.user.importer.tool.web.client.model;

import com.albenex.pss.user.importer.tool.web.client.util.ObjectUtil;
import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;

public class Role
{
	private Long id;
	private String name;

	public Role()
	{
	}

	public Role(String roleName)
	{
		name = roleName;
	}

	/**
	 * Unboxes the Long id, so calling it before an id is set throws NullPointerException.
	 */
	public long getId()
	{
		return id;
	}

	public void setId(Long id)
	{
		this.id = id;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getKeyIdentifier()
	{
		return StringsUtil.toLowerCaseAndTrim(name);
	}

	@Override
	public int hashCode()
	{
		return ObjectUtil.hashCode(id, getKeyIdentifier());
	}

	@Override
	public boolean equals(Object other)
	{
		if (this == other)
		{
			return true;
		}

		if (other instanceof Role)
		{
			Role role = (Role) other;
			// Both parts must match. A role built by name only, with a null id, never equals a
			// fetched role that has an id.
			return ObjectUtil.areEqual(id, role.id) && ObjectUtil.areEqual(getKeyIdentifier(), role.getKeyIdentifier());
		}

		return false;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
