/*
 * Model of one user or group as exchanged with the PSS API. It also carries errorReason, an
 * internal field for import problems. Identity is the username alone, compared ignoring case in
 * both equals and hashCode, so sets of these merge "Bob" and "bob" and ignore id and type.
 * anonymise builds a masked copy for log lines, and toName formats a username with its display
 * name.
 */
package com.albenex.pss.user.importer.tool.web.client.model;

import com.albenex.pss.user.importer.tool.errors.UserImportError;
import com.albenex.pss.user.importer.tool.web.client.model.wifi.WifiNetwork;
import com.albenex.pss.user.importer.tool.web.client.util.StringsUtil;

import java.util.Date;
import java.util.List;

public class UserOrGroup {
	
	/**
	 * WebApiClient puts the constant name, USER or GROUP, into the list query's type value.
	 */
	public enum PssUserType {
		USER,
		GROUP
    }
	
	/**
	 * Mask text used by anonymise; it is an instance field, so each object builds its own.
	 */
	private final String anonString = StringsUtil.createString('*', 7);
    
    private PssUserType type;
    /**
     * Boxed so it can be absent before the server assigns one; getId unboxes it.
     */
    private Long id;
    private String username;
    private String password;
    private Boolean temporaryPassword;
    private String displayName;
    private Boolean enabled;
    private Boolean locked;
    private Boolean unlock;
    private Date lockedUntil;
    private Boolean replicated;
    private String rfidId;
    private String authenticationId;
    private String userProperty;

    /**
     * Lists are held by reference: setters and anonymise store the caller's list, not a copy.
     */
    private List<Role> roles;
    private List<UserOrGroupName> groups;

    private List<UserOrGroupName> autoShareWithUsers;
    private List<UserOrGroupName> createVideoSharesFor;
    private List<UserOrGroupName> createIncidentSharesFor;
    private List<UserOrGroupName> usersWhoShareWithMe;
    private List<UserOrGroupName> supervisedUsers;

    private List<WifiNetwork> wifiNetworks;
    private String allowedActions;
    private String externalAppUsername;
    private String externalAppPassword;

    private String mobile;
    private String email;
    private Boolean emailNotification;
    private Boolean mobileNotification;
    private String mobileValidationRegex;
    
    /**
	 * For internal use only - the issue encountered while processing this entry.
	 */
	private UserImportError.Code errorReason;

    public UserOrGroup()
    {
    }
    
    /**
     * With anonEnabled false it returns this object itself. Otherwise it returns a new object with
     * password replaced by the mask, displayName and rfidId shortened around the mask, and the
     * username, id and type unchanged. The lists are shared with the original, and only the fields
     * set below reach the copy.
     */
    public UserOrGroup anonymise(boolean anonEnabled)
    {
    	if (anonEnabled) {
    		final UserOrGroup user = new UserOrGroup();
    	    user.setType(type);
    	    user.setId(id);
    	    user.setUserName(username);
    	    user.setPassword(anonString);
    	    // Example: "Alice" becomes "A" + mask + "e". A one-letter name "A" becomes "A" + mask
    	    // + "A", because both substrings take that letter. Null or blank becomes "".
    	    user.setDisplayName(StringsUtil.isNullOrWhiteSpace(displayName) ? "" : displayName.substring(0, 1) + anonString + displayName.substring(displayName.length() - 1));
    	    user.setEnabled(enabled);
    	    user.setLocked(locked);
    	    user.setUnlock(unlock);
    	    user.setLockedUntil(lockedUntil);
    	    user.setReplicated(replicated);
    	    // Example: "12345" becomes "1" + mask. Null or blank becomes "".
    	    user.setRfidId(StringsUtil.isNullOrWhiteSpace(rfidId) ? "" : rfidId.substring(0, 1) + anonString);
    	    user.setAuthenticationId(authenticationId);
    	    user.setUserProperty(userProperty);
    	    user.setTemporaryPassword(temporaryPassword);
    	    user.setRoles(roles);
    	    user.setGroups(groups);
    	    user.setAutoShareWithUsers(autoShareWithUsers);
    	    user.setCreateVideoSharesFor(createVideoSharesFor);
    	    user.setCreateIncidentSharesFor(createIncidentSharesFor);
    	    user.setSupervisedUsers(supervisedUsers);
    	    user.setAllowedActions(allowedActions);
    	    user.setExternalAppPassword(externalAppUsername);
    	    user.setExternalAppUsername(externalAppUsername);
    	    user.setMobile(mobile);
    	    user.setEmail(email);
    	    user.setEmailNotification(emailNotification);
    	    user.setMobileNotification(mobileNotification);
    	    
    	    return user;
    	} else {
    		return this;
    	}
    }

    /**
     * The result has only its name set; its id stays 0 and displayName stays null.
     */
    public UserOrGroupName getUserOrGroupName() {
    	return new UserOrGroupName(getUserName());
    }
    
    public PssUserType getType() {
		return type;
	}

	public void setType(PssUserType type) {
		this.type = type;
	}

	/**
	 * Unboxes id, so it throws NullPointerException when no id is set, for example on an entry
	 * built locally before creation.
	 */
	public long getId()
    {
        return id;
	}

	public void setId(Long id)
    {
        this.id = id;
    }

    public String getUserName()
    {
        return username;
	}

	public void setUserName(String userName)
    {
        this.username = userName;
    }

    /**
     * Normalised form of the username; the normalisation is whatever
     * StringsUtil.toLowerCaseAndTrim does.
     */
    public String getKeyIdentifier()
    {
    	return StringsUtil.toLowerCaseAndTrim(this.username);
    }

    public String getPassword()
    {
        return password;
	}

	public void setPassword(String password)
    {
        this.password = password;
    }

    public String getDisplayName()
    {
        return displayName;
	}

	public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

	public Boolean getEnabled()
    {
        return enabled;
	}

	public void setEnabled(Boolean enabled)
    {
        this.enabled = enabled;
    }

	public Boolean getLocked()
    {
        return locked;
	}

	public void setLocked(Boolean locked)
    {
        this.locked = locked;
    }

	public Boolean getUnlock()
    {
        return unlock;
	}

	public void setUnlock(Boolean unlock)
    {
        this.unlock = unlock;
    }

    public Date getLockedUntil()
    {
        return lockedUntil;
	}

	public void setLockedUntil(Date lockedUntil)
    {
        this.lockedUntil = lockedUntil;
    }

	public Boolean getReplicated()
    {
        return replicated;
	}

	public void setReplicated(Boolean replicated)
    {
        this.replicated = replicated;
    }

    public String getRfidId()
    {
        return rfidId;
	}

	public void setRfidId(String rfidId)
    {
        this.rfidId = rfidId;
    }

    public String getAuthenticationId()
    {
        return authenticationId;
	}

	public void setAuthenticationId(String authenticationId)
    {
        this.authenticationId = authenticationId;
    }

    public String getUserProperty() {
        return userProperty;
    }

    public void setUserProperty(String userProperty) {
        this.userProperty = userProperty;
    }


    public Boolean getTemporaryPassword()
    {
        return temporaryPassword;
	}

	public void setTemporaryPassword(Boolean temporaryPassword)
    {
        this.temporaryPassword = temporaryPassword;
    }

    public List<Role> getRoles()
    {
        return roles;
	}

	public void setRoles(List<Role> roles)
    {
        this.roles = roles;
    }

    public List<UserOrGroupName> getGroups()
    {
        return groups;
    }

	public void setGroups(List<UserOrGroupName> groups)
    {
        this.groups = groups;
    }

    public List<UserOrGroupName> getAutoShareWithUsers() {
        return autoShareWithUsers;
	}

	public void setAutoShareWithUsers(List<UserOrGroupName> autoShareWithUsers)
    {
        this.autoShareWithUsers = autoShareWithUsers;
    }

    public List<UserOrGroupName> getCreateVideoSharesFor() {
        return createVideoSharesFor;
	}

	public void setCreateVideoSharesFor(List<UserOrGroupName> createVideoSharesFor)
    {
        this.createVideoSharesFor = createVideoSharesFor;
    }

    public List<UserOrGroupName> getCreateIncidentSharesFor() {
        return createIncidentSharesFor;
	}

	public void setCreateIncidentSharesFor(List<UserOrGroupName> createIncidentSharesFor)
    {
        this.createIncidentSharesFor = createIncidentSharesFor;
    }

    public List<UserOrGroupName> getUsersWhoShareWithMe() {
        return usersWhoShareWithMe;
	}

	public void setUsersWhoShareWithMe(List<UserOrGroupName> usersWhoShareWithMe)
    {
        this.usersWhoShareWithMe = usersWhoShareWithMe;
    }

    public List<UserOrGroupName> getSupervisedUsers() {
        return supervisedUsers;
	}

	public void setSupervisedUsers(List<UserOrGroupName> supervisedUsers)
    {
        this.supervisedUsers = supervisedUsers;
    }


    public List<WifiNetwork> getWifiNetworks() {
        return wifiNetworks;
    }

    public void setWifiNetworks(List<WifiNetwork> wifiNetworks) {
        this.wifiNetworks = wifiNetworks;
    }

    public String getAllowedActions() {
        return allowedActions;
    }

    public void setAllowedActions(String allowedActions) {
        this.allowedActions = allowedActions;
    }

    public String getExternalAppUsername() {
        return externalAppUsername;
    }

    public void setExternalAppUsername(String externalAppUsername) {
        this.externalAppUsername = externalAppUsername;
    }

    public String getExternalAppPassword() {
        return externalAppPassword;
    }

    public void setExternalAppPassword(String externalAppPassword) {
        this.externalAppPassword = externalAppPassword;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Boolean getEmailNotification() {
        return emailNotification;
    }

    public void setEmailNotification(Boolean emailNotification) {
        this.emailNotification = emailNotification;
    }

    public Boolean getMobileNotification() {
        return mobileNotification;
    }

    public void setMobileNotification(Boolean mobileNotification) {
        this.mobileNotification = mobileNotification;
    }

    public String getMobileValidationRegex() {
        return mobileValidationRegex;
    }

    public void setMobileValidationRegex(String mobileValidationRegex) {
        this.mobileValidationRegex = mobileValidationRegex;
    }
    

    public String getAnonString() {
        return anonString;
    }
    
    public UserImportError.Code getErrorReason() {
        return errorReason;
    }

    public void setErrorReason(UserImportError.Code errorReason) {
        this.errorReason = errorReason;
    }

    /**
     * Only username feeds the hash, matching equals, which ignores every other field. A null
     * username gives 31 * 1 + 0 = 31.
     */
    @Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// This hash ignores case like equals does, so "Bob" and "bob" land in the same hash bucket.
		result = prime * result + ((username == null) ? 0 : username.codePoints().map(c -> Character.toLowerCase(Character.toUpperCase(c))).reduce(0, (a, b) -> prime * a + b));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		
		if (this == obj) {
			return true;
		}
		
		if (obj == null) {
			return false;
		}
		
		// Exact class match, so a subclass instance never equals a UserOrGroup.
		if (getClass() != obj.getClass()) {
			return false;
		}
		
		final UserOrGroup other = (UserOrGroup) obj;
		
		// Two entries with null usernames are equal, and a null never equals a non-null one.
		if (username == null) {
			if (other.username != null) {
				return false;
			}
		} else if (!username.equalsIgnoreCase(other.username)) {
			return false;
		}
		
		return true;
	}

	@Override
	public String toString()
	{
	    return toName(username, displayName);
	}

    /**
     * Example: ("user1", "User One") gives "user1 (User One)". ("user1", "user1") or an empty
     * displayName gives "user1". The comparison is case-sensitive, so ("user1", "USER1") gives
     * "user1 (USER1)".
     */
    public static String toName(String username, String displayName)
    {
		return !StringsUtil.isEmpty(displayName) && !displayName.equals(username) ? username + " (" + displayName + ")" : username;
    }

}
