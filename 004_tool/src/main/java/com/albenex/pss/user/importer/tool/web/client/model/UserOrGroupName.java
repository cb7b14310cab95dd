/*
 * Lightweight reference to a user or group by name, used for memberships, share lists and
 * impersonation. Equality and hash use only the name normalised by StringsUtil.toLowerCaseAndTrim,
 * so id, displayName and deleted never affect set or map lookups. createFromUser copies a full
 * UserOrGroup into this form, marking it deleted unless its enabled flag counts as true.
 */
package com.albenex.pss.user.importer.tool.web.client.model;

import com.albenex.pss.user.importer.tool.web.client.util.ObjectUtil;
import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;

public class UserOrGroupName {

    private long id;
    private String name;
    private String displayName;
    private boolean deleted;

    public UserOrGroupName() {
    }

    public UserOrGroupName(String userOrGroupName) {
        this.name = userOrGroupName;
    }

    /**
     * user.getId() unboxes, so a user with no id throws NullPointerException. Deleted is the
     * negation of ObjectUtil.isTrue on enabled, so a null enabled flag is treated by that method.
     */
    public static UserOrGroupName createFromUser(UserOrGroup user) {
    	UserOrGroupName userOrGroupName = new UserOrGroupName();

        userOrGroupName.setId(user.getId());
        userOrGroupName.setName(user.getUserName());
        userOrGroupName.setDisplayName(user.getDisplayName());
        userOrGroupName.setDeleted(!ObjectUtil.isTrue(user.getEnabled()));
        
        return userOrGroupName;
    }

    public long getId() {
        return id;
	}

	public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
	}

	public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
	}

	public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
    
    public boolean isDeleted() {
        return deleted;
	}

	public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
	
	public String getKeyIdentifier()
	{
		return StringsUtil.toLowerCaseAndTrim(name);
	}

	/**
	 * Consistent with equals, which compares only the key identifier.
	 */
	@Override
	public int hashCode()
	{
		return ObjectUtil.hashCode(getKeyIdentifier());
	}

	@Override
	public boolean equals(Object other)
	{
		if (this == other)
		{
			return true;
		}

		if (other instanceof UserOrGroupName)
		{
			UserOrGroupName userOrGroupName = (UserOrGroupName) other;
			return ObjectUtil.areEqual(getKeyIdentifier(), userOrGroupName.getKeyIdentifier());
		}

		return false;
	}

	/**
	 * Returns the raw name, which can be null, without normalisation.
	 */
	@Override
	public String toString()
	{
	    return name;
	}

}
