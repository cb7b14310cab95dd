/*
 * Entity with one row per user, holding login bookkeeping and the dashboard acknowledgement times.
 * Its primary key isn't generated on its own but copied from the linked user through the foreign
 * generator, and a version column stops two transactions from silently overwriting the same row.
 * The login fields change through updateLoginDate, failedLogin, resetSequentialFailedLogin and
 * lockUntil, isLocked reads the lock against the current time, and clear resets the login fields
 * while leaving every acknowledgement time alone.
 */
package com.albenex.pss.manager.model.users;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntityBase;
import com.albenex.pss.util.DateUtil;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.OneToOne;
import jakarta.persistence.PrimaryKeyJoinColumn;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;
import jakarta.persistence.Version;
import jakarta.validation.constraints.NotNull;

import java.util.Date;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * What the server keeps of a user's logins (last and previous login, failed attempts, lock) and
 * the times up to which he has seen each kind of dashboard notification. Shares the user's id, so
 * the user must be set before the first save.
 */
@Entity
@Table(name = "pss_user_stats")
public class PssUserStats extends SerializableHibernateEntityBase {

	private static final long serialVersionUID = 1L;

	private PssUserOrGroup user;

	private Date lastLoginDate;
	private Date previousLoginDate;
	/**
	 * Failed attempts in a row: failedLogin raises it by one, and resetSequentialFailedLogin or
	 * clear set it back to 0.
	 */
	private int sequentialFailedLogins;
	/**
	 * Null means not locked; a date in the past also counts as not locked, because isLocked
	 * compares it with now.
	 */
	private Date lockedUntilDate;

	// Notifications of things older than these times have been seen
	private Date lastVideoShareAckTime;
	private Date lastVideoOwnerChangeTime;
	private Date lastVideoDownloadedAckTime;
	private Date lastIncidentShareAckTime;
	private Date lastIncidentOwnerChangeTime;
	private Date lastExportAckTime;
	private Date lastExportErrorAckTime;
	private Date lastImportAckTime;
	private Date lastRedactionAckTime;
	private Date lastRedactionChangeTime;
	private Date lastRedactionErrorAckTime;

	/**
	 * New stats count everything that happened before them as seen.
	 */
	public PssUserStats() {
		// One read of the clock is shared, so all eleven times start equal.
		Date now = DateUtil.getNow();
		lastVideoShareAckTime = now;
		lastVideoOwnerChangeTime = now;
		lastVideoDownloadedAckTime = now;
		lastIncidentShareAckTime = now;
		lastIncidentOwnerChangeTime = now;
		lastExportAckTime = now;
		lastExportErrorAckTime = now;
		lastImportAckTime = now;
		lastRedactionAckTime = now;
		lastRedactionChangeTime = now;
		lastRedactionErrorAckTime = now;
	}

	/**
	 * The foreign strategy takes the id from the user property at save time, so pss_user_id equals
	 * the user's id and the row can't get a key before setUser.
	 */
	@Override
	@Id
	@GenericGenerator(name = "pss_user_stats_fk_generator", strategy = "foreign", parameters = {
			@Parameter(name = "property", value = "user") })
	@GeneratedValue(generator = "pss_user_stats_fk_generator")
	@Column(name = "pss_user_id", nullable = false)
	public Long getId() {
		return id;
	}

	/**
	 * As the version, it rises with each update, and saving from a stale copy fails instead of
	 * overwriting newer counts or lock times.
	 */
	@Override
	@Version
	@NotNull
	public Long getVersion() {
		return version;
	}

	/**
	 * PrimaryKeyJoinColumn makes the link reuse the primary key, so there is no separate user
	 * column.
	 */
	@NotNull
	@OneToOne(fetch = FetchType.LAZY)
	@PrimaryKeyJoinColumn
	public PssUserOrGroup getUser() {
		return user;
	}

	public void setUser(PssUserOrGroup user) {
		this.user = user;
	}

	public Date getLastLoginDate() {
		return lastLoginDate;
	}

	/**
	 * Protected setters serve the persistence layer, as the mapping is on the getters; other
	 * changes go through the methods below.
	 */
	protected void setLastLoginDate(Date lastLoginDate) {
		this.lastLoginDate = lastLoginDate;
	}

	public Date getPreviousLoginDate() {
		return previousLoginDate;
	}

	protected void setPreviousLoginDate(Date previousLoginDate) {
		this.previousLoginDate = previousLoginDate;
	}

	public int getSequentialFailedLogins() {
		return sequentialFailedLogins;
	}

	protected void setSequentialFailedLogins(int sequentialFailedLogins) {
		this.sequentialFailedLogins = sequentialFailedLogins;
	}

	public Date getLockedUntilDate() {
		return lockedUntilDate;
	}

	protected void setLockedUntilDate(Date lockedUntilDate) {
		this.lockedUntilDate = lockedUntilDate;
	}

	/**
	 * A login: the last login becomes the previous one.
	 */
	public void updateLoginDate() {
		// The order matters: copying last into previous before overwriting keeps one step of
		// history, so logins at 09:00 and then 10:00 leave previous 09:00 and last 10:00; after
		// the first login, previous is still null.
		previousLoginDate = lastLoginDate;
		lastLoginDate = DateUtil.getNow();
	}

	/**
	 * One more failed password in a row.
	 */
	public void failedLogin() {
		// The count has no cap here, and no count locks the account by itself; the lock is set
		// only through lockUntil.
		sequentialFailedLogins++;
	}

	public void resetSequentialFailedLogin() {
		sequentialFailedLogins = 0;
	}

	/**
	 * Locks the account until the given time; null unlocks it.
	 */
	public void lockUntil(Date until) {
		lockedUntilDate = until;
	}

	@Transient
	public boolean isLocked() {
		// For example, lockUntil(now plus 15 minutes) makes this true for those 15 minutes and
		// false afterwards, with no call needed to unlock.
		return lockedUntilDate != null && DateUtil.isAfter(lockedUntilDate, DateUtil.getNow());
	}

	/**
	 * Forgets the logins and the lock, as for a reinstated user.
	 */
	public void clear() {
		// The acknowledgement times are kept, so a reinstated user isn't shown older notifications
		// again.
		lastLoginDate = null;
		previousLoginDate = null;
		sequentialFailedLogins = 0;
		lockedUntilDate = null;
	}

	@NotNull
	public Date getLastVideoShareAckTime() {
		return lastVideoShareAckTime;
	}

	/**
	 * The NotNull on each getter means a null time set here fails bean validation when checked.
	 */
	public void setLastVideoShareAckTime(Date time) {
		this.lastVideoShareAckTime = time;
	}

	@NotNull
	public Date getLastVideoOwnerChangeTime() {
		return lastVideoOwnerChangeTime;
	}

	public void setLastVideoOwnerChangeTime(Date time) {
		this.lastVideoOwnerChangeTime = time;
	}

	@NotNull
	public Date getLastVideoDownloadedAckTime() {
		return lastVideoDownloadedAckTime;
	}

	public void setLastVideoDownloadedAckTime(Date time) {
		this.lastVideoDownloadedAckTime = time;
	}

	@NotNull
	public Date getLastIncidentShareAckTime() {
		return lastIncidentShareAckTime;
	}

	public void setLastIncidentShareAckTime(Date time) {
		this.lastIncidentShareAckTime = time;
	}

	@NotNull
	public Date getLastIncidentOwnerChangeTime() {
		return lastIncidentOwnerChangeTime;
	}

	public void setLastIncidentOwnerChangeTime(Date time) {
		this.lastIncidentOwnerChangeTime = time;
	}

	@NotNull
	public Date getLastExportAckTime() {
		return lastExportAckTime;
	}

	public void setLastExportAckTime(Date time) {
		this.lastExportAckTime = time;
	}

	@NotNull
	public Date getLastExportErrorAckTime() {
		return lastExportErrorAckTime;
	}

	public void setLastExportErrorAckTime(Date time) {
		this.lastExportErrorAckTime = time;
	}

	@NotNull
	public Date getLastImportAckTime() {
		return lastImportAckTime;
	}

	public void setLastImportAckTime(Date time) {
		this.lastImportAckTime = time;
	}

	@NotNull
	public Date getLastRedactionAckTime() {
		return lastRedactionAckTime;
	}

	public void setLastRedactionAckTime(Date time) {
		this.lastRedactionAckTime = time;
	}

	@NotNull
	public Date getLastRedactionChangeTime() {
		return lastRedactionChangeTime;
	}

	public void setLastRedactionChangeTime(Date time) {
		this.lastRedactionChangeTime = time;
	}

	@NotNull
	public Date getLastRedactionErrorAckTime() {
		return lastRedactionErrorAckTime;
	}

	public void setLastRedactionErrorAckTime(Date time) {
		this.lastRedactionErrorAckTime = time;
	}
}
