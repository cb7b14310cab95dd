/*
 * Persistent record of a time-limited access URL, keyed by a random path string. Each record has a
 * type, an expiry, an optional password hash, a flags bit field, and at most one target: an export
 * job, an incident, a user, or an unpersisted live-view device. The setters assert that targets do
 * not mix. setNewValues applies an edit and returns the audit Changes, with the password masked.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;
import java.util.Date;

import org.hibernate.annotations.JdbcTypeCode;

@Entity
public class TemporaryAccessUrl extends SerializableHibernateEntity
{
	/**
	 * Default length for createPath().
	 */
	public static final int EXPECTED_PATH_LENGTH = 32;
	public static final int LOGIN_PATH_LENGTH = 30;
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * The type property has no Enumerated annotation, so JPA stores it by ordinal by default.
	 * Reordering or inserting constants would change the meaning of stored rows.
	 */
	public enum AccessUrlType
	{
		INCIDENT,
		CUSTOM,
		DOWNLOAD,
		LIVE_VIEW,
		PASSWORD_RESET,
		CREATE_USER,
		LOGIN_BY_EMAIL,
		LOCATION_LIVE_VIEW
	}
	
	private AccessUrlType type;
	private ExportJob exportJob;
	private Incident incident;
	private PssUserOrGroup user;
	private String recipientEmail;
	private String urlPath;
	private Date expiryDate;
	private String title;
	private String text;
	private String passwordHash;
	/**
	 * Bit field combining the FLAG_ constants below; it is persisted through the protected
	 * getFlags/setFlags pair.
	 */
	private int flags;
	private Device liveViewDevice;
	private AuditUser recipientUser;
	
	public static final int FLAG_SHOW_ALL_FIELDS = 0x01;
	public static final int FLAG_INVITED = 0x02;
	public static final int FLAG_PASSWORD_LOGIN = 0x04;
	public static final int FLAG_TFA_LOGIN = 0x08;

	@Column(nullable=false)
	public AccessUrlType getType()
	{
		return type;
	}
	public void setType(AccessUrlType type)
	{
		this.type = type;
	}
	@JdbcTypeCode(Types.CLOB)
	public String getTitle()
	{
		return title;
	}
	public void setTitle(String title)
	{
		this.title = title;
	}
	@JdbcTypeCode(Types.CLOB)
	public String getText()
	{
		return text;
	}
	public void setText(String text)
	{
		this.text = text;
	}
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="export_job_id", nullable=true)
	public ExportJob getExportJob()
	{
		return exportJob;
	}
	public void setExportJob(ExportJob exportJob)
	{
		// Keeps the target exclusive by asserting that no other target is set. Assertions only run
		// when enabled, so this is not enforced in normal runs.
		assert exportJob == null || (incident == null && liveViewDevice == null && user == null);
		this.exportJob = exportJob;
	}
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="incident_id", nullable=true)
	public Incident getIncident()
	{
		return incident;
	}
	public void setIncident(Incident incident)
	{
		assert incident == null || (exportJob == null && liveViewDevice == null && user == null);
		this.incident = incident;
	}
	@ManyToOne(fetch=FetchType.LAZY)
	@JoinColumn(name="user_id", nullable=true)
	public PssUserOrGroup getUser()
	{
		return user;
	}
	public void setUser(PssUserOrGroup user)
	{
		assert user == null || (exportJob == null && liveViewDevice == null && incident == null);
		this.user = user;
	}
	@JdbcTypeCode(Types.CLOB)
	@NotNull
	public String getUrlPath()
	{
		return urlPath;
	}
	public void setUrlPath(String urlPath)
	{
		this.urlPath = urlPath;
	}
	@Transient
	public void createPath()
	{
		createPath(EXPECTED_PATH_LENGTH);
	}	
	@Transient
	public void createPath(int urlSize)
	{
		// A path can only be generated once; it is built by StringUtil.generateSecureRandom with
		// the requested length.
		assert urlPath == null;
		urlPath = StringUtil.generateSecureRandom(urlSize);
	}
	@JdbcTypeCode(Types.CLOB)
	public String getRecipientEmail()
	{
		return recipientEmail;
	}
	public void setRecipientEmail(String recipientEmail)
	{
		this.recipientEmail = recipientEmail;
	}
	@Temporal(TemporalType.TIMESTAMP)
	@NotNull
	public Date getExpiryDate()
	{
		return expiryDate;
	}
	public void setExpiryDate(Date expiryDate)
	{
		this.expiryDate = expiryDate;
	}
	@Column(name="password")
	@JdbcTypeCode(Types.CLOB)
	public String getPasswordHash()
	{
		return passwordHash;
	}
	public void setPasswordHash(String password)
	{
		this.passwordHash = password;
	}
	protected int getFlags()
	{
		return flags;
	}
	protected void setFlags(int flags)
	{
		this.flags = flags;
	}
	@Transient
	public boolean isExpired()
	{
		Date now = new Date();
		// A null expiry never counts as expired. Otherwise the current time is compared with
		// expiryDate through DateUtil.isAfter.
		return expiryDate != null && DateUtil.isAfter(now, expiryDate);
	}
	@Transient
	public boolean isPasswordProtected()
	{
		// Password protection is inferred from a non-empty stored hash; there is no separate field
		// for it.
		return StringUtil.isNotEmpty(getPasswordHash()); 
	}
	@Transient
	public boolean isExportDownload()
	{
		return type == AccessUrlType.DOWNLOAD;
	}
	@Transient
	public boolean isCustom()
	{
		return type == AccessUrlType.CUSTOM;
	}
	@Transient
	public boolean isIncidentAccess()
	{
		return type == AccessUrlType.INCIDENT;
	}
	@Transient
	public boolean getShowAllFields()
	{
		// The flag accessors are Transient, so they stay out of the mapping; their state reaches
		// the database only through flags.
		return hasFlag(FLAG_SHOW_ALL_FIELDS);
	}
	@Transient
	public void setShowAllFields(boolean showAllFields)
	{
		setFlag(FLAG_SHOW_ALL_FIELDS, showAllFields);
	}
	@Transient
	public void setInvited(boolean invited)
	{
		setFlag(FLAG_INVITED, invited);
	}
	@Transient
	public boolean getInvited()
	{
		return hasFlag(FLAG_INVITED);
	}
	@Transient
	public void setLoggedInWithPassword(boolean loggedInWithPassword)
	{
		setFlag(FLAG_PASSWORD_LOGIN, loggedInWithPassword);
	}
	@Transient
	public boolean isLoggedInWithPassword()
	{
		return hasFlag(FLAG_PASSWORD_LOGIN);
	}
	@Transient
	public void setLoggedInWithTfa(boolean loggedInWithTfa)
	{
		setFlag(FLAG_TFA_LOGIN, loggedInWithTfa);
	}
	@Transient
	public boolean isLoggedInWithTfa()
	{
		return hasFlag(FLAG_TFA_LOGIN);
	}
	
	@Transient
	private boolean hasFlag(int flag)
	{
		return (flags & flag) != 0;
	}
	@Transient
	private void setFlag(int flag, boolean value)
	{
		// Sets or clears a single bit and leaves the others alone. Example: flags 0x05 with
		// setFlag(0x04, false) becomes 0x01.
		if (value)
		{
			flags |= flag;
		}
		else
		{
			flags &= ~flag;
		}
	}
	/**
	 * Transient on the getter keeps the live-view device out of persistence, so it is lost when
	 * the entity is reloaded.
	 */
	@Transient
	public Device getLiveViewDevice()
	{
		return liveViewDevice;
	}
	public void setLiveViewDevice(Device device)
	{
		assert device == null || (exportJob == null && incident == null && user == null);
		this.liveViewDevice = device;
	}
	@Transient
	public AuditUser getRecipientUser()
	{
		return recipientUser;
	}
	public void setRecipientUser(AuditUser user)
	{
		this.recipientUser = user;
	}
	@Transient
	public Changes setNewValues(AccessUrlType newType, String newTitle, Date newExpiryDate, String newRecipientEmail, String newText, String newPasswordHash)
	{
		// Only fields that differ are recorded and written, so an edit that changes nothing
		// returns an empty Changes. Old values are read before each setter runs.
		Changes changes = new Changes();
		if (!ObjectUtil.areEqual(getType(),newType))
		{
			changes.add("type", getType(), newType);
			setType(newType);
		}
		if (!ObjectUtil.areEqual(getTitle(),newTitle))
		{
			changes.add("Title", getTitle(), newTitle);
			setTitle(newTitle);
		}
		if (!DateUtil.areEqual(newExpiryDate, getExpiryDate()))
		{
			changes.add("ExpiryDate", getExpiryDate(), newExpiryDate);
			setExpiryDate(newExpiryDate);
		}
		if (!ObjectUtil.areEqual(getRecipientEmail(), newRecipientEmail))
		{
			changes.add("RecipientEmail", getRecipientEmail(), newRecipientEmail);
			setRecipientEmail(newRecipientEmail);
		}
		if (!ObjectUtil.areEqual(getText(), newText))
		{
			changes.add("Text", getText(), newText);
			setText(newText);
		}
		// The raw hashes are compared. The audit entry shows only '' for empty or **** for set,
		// never the hash.
		if (!StringUtil.areEqual(passwordHash, newPasswordHash))
		{
			// Don't write password into Audit log
			changes.add("Password", StringUtil.isEmpty(passwordHash) ? "''" : "****",
									StringUtil.isEmpty(newPasswordHash) ? "''":"****");
			setPasswordHash(newPasswordHash);
		}
		return changes;
	}
}
