/*
 * Identifies the actor behind an audit record by four persisted fields: user type, user name,
 * domain and domain user name. Only these four are stored, and they are indexed together. The
 * other fields are held in memory only, because their getters are marked transient and the mapping
 * is read from the getters. toString and getFullUsername turn the fields into display text;
 * getFullUsername calls one print method that matches the type, plus getPrefix when a prefix is
 * asked for. Each print method returns null for types it does not handle. Three shared static
 * instances stand for built-in users; setupBuiltInUsers gives them the id and version of their
 * stored rows.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

@Entity
@Table(indexes = { @Index(name = "audit_user_idx", columnList = "userType,userName,domain,domainUserName") })
public class AuditUser extends SerializableHibernateEntity {

/*
 * Identification of users in audit tables.
 * There are 4 discriminators: UserType, userName, domain and domainUserName.
 * System and public users are very simple: the discriminator is UserType.
 */

	private static final long serialVersionUID = 1L;

	// Shown in place of a user name or domain user name that is null or empty. For example, a
	// PSS_USER with an empty name prints as "(Unknown)".
	private static final String UNKNOWN_STRING = "(Unknown)";
	private static final String DOMAIN_USER_PREFIX = "OS User: ";
	// The PSS user and group prefixes are empty, so those users show only their name even when a
	// prefix is asked for.
	private static final String PSS_USER_PREFIX = "";
	private static final String PSS_GROUP_PREFIX = "";
	private static final String EMAIL_PREFIX = "Email: ";
	private static final String API_KEY_PREFIX = "Client: ";
	private static final String RTSP_PREFIX = "Rtsp: ";

	public static enum UserType {
		/**
		 * getFullUsername and getPrefix throw UnsupportedOperationException for WEB_USER_RETIRED
		 * and OPERATOR_RETIRED, because neither switch lists them.
		 */
		SYSTEM, DOMAIN_USER, WEB_USER_RETIRED, OPERATOR_RETIRED, PSS_USER, PSS_USER_WITH_DOMAIN_AUTH, EMAIL, API_KEY, RTSP, PUBLIC, PSS_GROUP, IMPERSONATED_USER
	};

	// All three built-ins come from the no-argument constructor, so each starts with no id and
	// only the type set below. The two system instances differ only in audit status.
	public final static AuditUser SYSTEM_USER = new AuditUser();
	public final static AuditUser SYSTEM_USER_NO_AUDIT = new AuditUser();
	public final static AuditUser PUBLIC_ACCESS_USER = new AuditUser();

	public final static String ANON_RTSP_USER_NAME = "anonymous";

	static {
		SYSTEM_USER.userType = UserType.SYSTEM;
		SYSTEM_USER_NO_AUDIT.userType = UserType.SYSTEM;
		PUBLIC_ACCESS_USER.userType = UserType.PUBLIC;
	}

	private UserType userType;
	private String userName;
	private String domain;
	private String domainUserName;

	private PssUserOrGroup pssUser;
	private ApiKey apiKey;
	// Every instance starts at FULL_AUDIT unless the five-argument constructor or setAuditStatus
	// replaces it. This field is not persisted.
	private AuditStatus auditStatus = AuditStatus.FULL_AUDIT;
	private boolean loggedOnWithPassword;

	protected AuditUser() {
	}

	public AuditUser(final UserType userType, final String userName, final String domain, final String domainUserName,
			final AuditStatus auditStatus) {
		this.userType = userType;
		this.userName = userName;
		this.domain = domain;
		this.domainUserName = domainUserName;
		this.auditStatus = auditStatus;
	}

	@NotNull
	public UserType getUserType() {
		return userType;
	}

	public void setUserType(final UserType userType) {
		this.userType = userType;
	}

	@Column
	public String getUserName() {
		return userName;
	}

	public void setUserName(final String value) {
		this.userName = value;
	}

	@Column(length = 128)
	public String getDomain() {
		return domain;
	}

	public void setDomain(final String value) {
		this.domain = value;
	}

	@Column(length = 128)
	public String getDomainUserName() {
		return domainUserName;
	}

	public void setDomainUserName(final String value) {
		this.domainUserName = value;
	}

	@Transient
	public PssUserOrGroup getPssUser() {
		return pssUser;
	}

	@Transient
	public void setPssUser(final PssUserOrGroup usr) {
		this.pssUser = usr;
	}

	@Transient
	public boolean getLoggedOnWithPassword() {
		return loggedOnWithPassword;
	}

	@Transient
	public void setLoggedOnWithPassword(final boolean loggedOnWithPassword) {
		this.loggedOnWithPassword = loggedOnWithPassword;
	}

	@Transient
	public ApiKey getApiKey() {
		return apiKey;
	}

	@Transient
	public void setApiKey(final ApiKey apiKey) {
		this.apiKey = apiKey;
	}

	@Override
	public String toString() {
		String str;
		// A null type falls back to the trimmed user name, so toString does not throw while the
		// type is unset.
		if (userType == null) {
			str = StringUtil.trimToEmpty(userName);
		} else {
			switch (userType) {
				case DOMAIN_USER:
					str = domain + "\\" + domainUserName;
					break;
				case PSS_USER_WITH_DOMAIN_AUTH:
					str = domain + "\\" + domainUserName + " [" + userName + "]";
					break;
				case API_KEY:
					// For API keys, the user name holds the key label and the domain user name
					// goes in brackets.
					str = userName + " [" + domainUserName + "]";
					break;
				default:
					str = userName;
			}
		}
		return str;
	}

	@Transient
	public String getFullUsername(final boolean withPrefix) {
		String str;
		final String prefix = withPrefix ? getPrefix() : "";
		// The type must not be null. A switch on a null enum throws NullPointerException.
		switch (userType) {
			case DOMAIN_USER:
				str = prefix + printDomainUser();
				break;
			case PSS_USER_WITH_DOMAIN_AUTH:
				str = prefix + printDomainUser() + " [" + printPssUser() + "]";
				break;
			case API_KEY:
				str = prefix + printApiKey();
				break;
			case PSS_USER:
			case IMPERSONATED_USER:
				str = prefix + printPssUser();
				break;
			case PSS_GROUP:
				str = prefix + printPssGroup();
				break;
			case SYSTEM:
				str = prefix + "System";
				break;
			case PUBLIC:
				str = prefix + "Public";
				break;
			case EMAIL:
				str = prefix + printEmail();
				break;
			case RTSP:
				str = prefix + printRtsp();
				break;
			default:
				throw new UnsupportedOperationException("Unsupported UserType " + userType);
		}
		return str;
	}

	@Transient
	public String getDomainUser() {
		// Unlike printDomainUser, this method does not check the type or replace an empty name.
		// With an empty domain, only the bare domain user name comes back, without a backslash.
		if (StringUtil.isEmpty(domain))
			return domainUserName;
		return domain + "\\" + domainUserName;
	}

	@Transient
	public String printDomainUser() {
		// Returns null for other types; getFullUsername only calls this for the two domain types.
		if (userType != UserType.DOMAIN_USER && userType != UserType.PSS_USER_WITH_DOMAIN_AUTH)
			return null;
		if (StringUtil.isEmpty(domain))
			return StringUtil.defaultIfEmpty(domainUserName, UNKNOWN_STRING);
		return domain + "\\" + StringUtil.defaultIfEmpty(domainUserName, UNKNOWN_STRING);
	}

	@Transient
	public String printPssUser() {
		// IMPERSONATED_USER shares this branch, so an impersonated user is shown by its user name.
		if (userType != UserType.PSS_USER && userType != UserType.PSS_USER_WITH_DOMAIN_AUTH && userType != UserType.IMPERSONATED_USER)
			return null;
		return StringUtil.defaultIfEmpty(userName, UNKNOWN_STRING);
	}

	@Transient
	public String printPssGroup() {
		if (userType != UserType.PSS_GROUP)
			return null;
		return StringUtil.defaultIfEmpty(userName, UNKNOWN_STRING);
	}

	@Transient
	public String printEmail() {
		if (userType != UserType.EMAIL)
			return null;
		return StringUtil.defaultIfEmpty(userName, UNKNOWN_STRING);
	}

	@Transient
	public String printApiKey() {
		String apiKey = null;
		if (userType == UserType.API_KEY) {
			apiKey = StringUtil.defaultIfEmpty(userName, UNKNOWN_STRING);
		} else if (userType == UserType.IMPERSONATED_USER) {
			// For an impersonated user, the value comes from the domain field, not the user name.
			apiKey = StringUtil.defaultIfEmpty(domain, UNKNOWN_STRING);
		}

		return apiKey;
	}

	@Transient
	public String printRtsp() {
		String rtsp = null;
		if (userType == UserType.RTSP) {
			rtsp = StringUtil.defaultIfEmpty(userName, UNKNOWN_STRING);
		}

		return rtsp;
	}

	@Transient
	private String getPrefix() {
		String str;
		// Each type that getFullUsername handles gets a case here, so a new type must be added to
		// both switches or it throws.
		switch (userType) {
			case DOMAIN_USER:
			case PSS_USER_WITH_DOMAIN_AUTH:
				str = DOMAIN_USER_PREFIX;
				break;
			case API_KEY:
				str = API_KEY_PREFIX;
				break;
			case PSS_USER:
				str = PSS_USER_PREFIX;
				break;
			case SYSTEM:
				str = "";
				break;
			case EMAIL:
				str = EMAIL_PREFIX;
				break;
			case PUBLIC:
				str = "";
				break;
			case IMPERSONATED_USER:
				str = "";
				break;	
			case PSS_GROUP:
				str = PSS_GROUP_PREFIX;
				break;
			case RTSP:
				str = RTSP_PREFIX;
				break;
			default:
				throw new UnsupportedOperationException("Unsupported UserType " + userType);
		}

		return str;
	}

	@Transient
	public boolean isSystem() {
		return userType == UserType.SYSTEM;
	}

	@Transient
	public boolean isGroup() {
		return userType == UserType.PSS_GROUP;
	}

	@Transient
	public static void setupBuiltInUsers(final AuditUser systemUser, final AuditUser publicUser) {
		// The id and version are copied from the stored rows, so the shared constants match those
		// rows. The type is also overwritten with the type of the passed user.
		SYSTEM_USER.copyIdFrom(systemUser);
		SYSTEM_USER.setUserType(systemUser.getUserType());
		SYSTEM_USER.setVersion(systemUser.getVersion());

		// The system user and its no-audit twin get the same id. They differ only in audit status,
		// which is not persisted.
		SYSTEM_USER_NO_AUDIT.copyIdFrom(systemUser);
		SYSTEM_USER_NO_AUDIT.setUserType(systemUser.getUserType());
		SYSTEM_USER_NO_AUDIT.setVersion(systemUser.getVersion());
		SYSTEM_USER_NO_AUDIT.auditStatus = AuditStatus.NO_AUDIT_UPDATE;

		PUBLIC_ACCESS_USER.copyIdFrom(publicUser);
		PUBLIC_ACCESS_USER.setUserType(publicUser.getUserType());
		PUBLIC_ACCESS_USER.setVersion(publicUser.getVersion());
	}

	@Transient
	public AuditStatus getAuditStatus() {
		return auditStatus;
	}

	@Transient
	public void setAuditStatus(final AuditStatus auditStatus) {
		this.auditStatus = auditStatus;
	}

}
