/*
 * Describes one user entry for filtering audit records: a kind (PSS user or group, domain user,
 * system, or none), a name, an optional domain and the ids of the audit users it stands for.
 * Instances are built from a user model, as the system entry, or from a name with a list of ids.
 * addAuditUser appends ids afterwards. getFullUsername gives the display name that the comparator
 * sorts on.
 */
package com.albenex.pss.manager.clientserver;

import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.AuditUser.UserType;
import com.albenex.pss.manager.model.DomainUser;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.StringUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class AuditFilterUser implements Serializable {

	private static final long serialVersionUID = 3L;

	/**
	 * Sorts nulls first, then by full username ignoring case, e.g. "bob" comes before "DOM\alice"
	 * because 'b' sorts before 'd'.
	 */
	public static final Comparator<AuditFilterUser> fullUsernameComparator = new Comparator<AuditFilterUser>() {
		@Override
		public int compare(AuditFilterUser o1, AuditFilterUser o2) {
			if (o1 == null && o2 == null) return 0;
			if (o1 == null) return -1; //null first
			if (o2 == null) return 1;

			return String.CASE_INSENSITIVE_ORDER.compare(o1.getFullUsername(), o2.getFullUsername());
		}
	};

	private UserType userType;
	private String userName;
	private String domainName;
	private List<Long> auditUserIds = new ArrayList<>();

	public AuditFilterUser(PssUserOrGroup user) {
		this.userType = user.isGroup() ? UserType.PSS_GROUP : UserType.PSS_USER;
		this.userName = user.getUsername();
	}

	public AuditFilterUser(DomainUser user) {
		this.userType = UserType.DOMAIN_USER;
		this.userName = user.getUsername();
		this.domainName = user.domainname();
	}

	public AuditFilterUser() {
		this.userType = UserType.SYSTEM;
		this.userName = "System";
	}

	/**
	 * Leaves userType null and keeps the caller's list object itself, so later addAuditUser calls
	 * add into that same list.
	 */
	public AuditFilterUser(String username, List<Long> auditUserIds) {
		this.userType = null;
		this.userName = username;
		this.auditUserIds = auditUserIds;
	}

	/**
	 * Does nothing if either argument is null; otherwise appends the user's id, even if the id is
	 * already present.
	 */
	public static void addAuditUser(AuditUser user, AuditFilterUser filterUser) {
		if (filterUser == null)
			return;

		if (user == null)
			return;

		filterUser.auditUserIds.add(user.getId());
	}

	public List<Long> getAuditUserIds () {
		return auditUserIds;
	}

	public UserType getUserType () {
		return userType;
	}

	/**
	 * Domain users render as domain\name and all others as the bare name. A name StringUtil treats
	 * as empty becomes "(unknown)", e.g. domain "CORP" with no name gives "CORP\(unknown)".
	 */
	public String getFullUsername() {
		if (StringUtil.isEmpty(domainName)) {
			return StringUtil.defaultIfEmpty(userName, "(unknown)");
		} else {
			return domainName + "\\" + StringUtil.defaultIfEmpty(userName, "(unknown)");
		}
	}

	@Override
	public String toString() {
		return String.format("usertype=%s, user=%s, domain=%s", userType, userName, domainName);
	}

	/**
	 * Two entries are equal only when kind, name, domain and id lists all match, with ids in the
	 * same order.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof AuditFilterUser) {
			AuditFilterUser other = (AuditFilterUser) o;
			return userType == other.userType
				&& StringUtil.areEqual(userName, other.userName)
				&& StringUtil.areEqual(domainName, other.domainName)
				&& auditUserIds.equals(other.auditUserIds)
			;
		}
		return false;
	}

}
