/*
 * Keeps, for one basestation, the latest version number reached by the last metadata import and
 * the time of that import. Both import fields may be null: the version number is a boxed Long, and
 * the time carries no NotNull constraint.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.manager.hibernate.HibernateEntity;
import com.albenex.pss.manager.model.Basestation;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;

@Entity
public class VdsSiteReplicationStatus extends HibernateEntity {
	private Basestation basestation;
	private Long lastMetadataImportLatestVersionNumber;
	private Date lastMetadataImportTime;

	/**
	 * Required and loaded eagerly with each status row.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "basestation_id", nullable = false)
	public Basestation getBasestation() {
		return basestation;
	}

	public void setBasestation(Basestation basestation) {
		this.basestation = basestation;
	}

	public Long getLastMetadataImportLatestVersionNumber() {
		return lastMetadataImportLatestVersionNumber;
	}

	public void setLastMetadataImportLatestVersionNumber(Long lastMetadataImportLatestVersionNumber) {
		this.lastMetadataImportLatestVersionNumber = lastMetadataImportLatestVersionNumber;
	}

	/**
	 * Stored as a full timestamp, holding the date and the time together.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	public Date getLastMetadataImportTime() {
		return lastMetadataImportTime;
	}

	public void setLastMetadataImportTime(Date lastMetadataImportTime) {
		this.lastMetadataImportTime = lastMetadataImportTime;
	}
}
