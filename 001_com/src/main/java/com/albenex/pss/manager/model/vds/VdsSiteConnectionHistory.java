/*
 * Records a byte count for one site account starting at a given time, indexed on start time and
 * account so rows for an account and period can be found together. Callers build it with the
 * public constructor and grow the total with addBytes. The protected setters and the no-argument
 * constructor serve the persistence provider.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.util.Date;

@Entity
@Table(name = "vds_site_connection_history", indexes = {
	@Index(name = "vds_site_connection_history_idx", columnList = "startDate,vds_site_account_id")
})
public class VdsSiteConnectionHistory extends SerializableHibernateEntity {
	private static final long serialVersionUID = -8908469075343485989L;

	private VdsSiteAccount vdsSiteAccount;
	private Date startTimeStamp;
	private long bytes;

	// Left empty for the persistence provider, which fills the fields through the protected
	// setters.
	protected VdsSiteConnectionHistory() {
	}

	public VdsSiteConnectionHistory(VdsSiteAccount siteAccount, Date startDate, long bytes) {
		this.vdsSiteAccount = siteAccount;
		this.startTimeStamp = startDate;

		this.bytes = bytes;
	}

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "vds_site_account_id", nullable = false)
	public VdsSiteAccount getVdsSiteAccount() {
		return vdsSiteAccount;
	}

	protected void setVdsSiteAccount(VdsSiteAccount siteAccount) {
		this.vdsSiteAccount = siteAccount;
	}

	// The property is named startDate after this getter, and that is the name the index column
	// list and the metamodel use, though the field is startTimeStamp.
	@NotNull
	@Temporal(TemporalType.TIMESTAMP)
	public Date getStartDate() {
		return startTimeStamp;
	}

	protected void setStartDate(Date startDate) {
		this.startTimeStamp = startDate;
	}

	@NotNull
	public long getBytes() {
		return bytes;
	}

	protected void setBytes(long bytes) {
		this.bytes = bytes;
	}

	// Adds to the running total and returns this for chaining; for example, 1000 bytes followed by
	// addBytes(500) leaves 1500.
	@Transient
	public VdsSiteConnectionHistory addBytes(long bytes) {
		this.bytes += bytes;

		return this;
	}
}
