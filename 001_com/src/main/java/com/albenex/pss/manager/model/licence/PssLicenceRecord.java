/*
 * Persists one imported licence as a JPA entity mapped through its getters, so each column takes
 * its property name, such as licenceId, which the table's unique constraint refers to. The
 * envelope, customer name, CVM validation info and row hash are stored as CLOB columns, and the
 * import, expiry, invalid and deletion times are stored as timestamps. Bean Validation rejects a
 * persist or update when any getter marked NotNull returns null.
 */
package com.albenex.pss.manager.model.licence;

import com.albenex.pss.manager.hibernate.HibernateEntity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;
import java.util.Date;

import org.hibernate.annotations.JdbcTypeCode;

@Entity
@Table(uniqueConstraints = { @UniqueConstraint(columnNames = "licenceId") })
public class PssLicenceRecord extends HibernateEntity
{
	private String _licenceId;
	private String _licenceEnvelope;
	private String _customerName;
	private Date _importDate;
	private LicenceValidityState _validity;
	private Date _invalidDate;
	private boolean _expired;
	private Date _expiryDate;
	private Date _deletionDate;
	private String _rowHash;
	private boolean _fromCvm;

	// No Enumerated annotation is present, so JPA stores this by ordinal: VALID as 0,
	// INVALID_GRACE_PERIOD as 1 and INVALID as 2. Reordering the constants would change how stored
	// rows are read.
	public enum LicenceValidityState
	{
		VALID,
		INVALID_GRACE_PERIOD,
		INVALID,
	}

	// Starts as an empty string, so a record whose setter is never called still passes its NotNull
	// check.
	private String _cvmValidationInfo = "";

	@NotNull
	@Column(length = 128)
	public String getLicenceId()
	{
		return _licenceId;
	}

	public void setLicenceId(String licenceId)
	{
		_licenceId = licenceId;
	}

	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getLicenceEnvelope()
	{
		return _licenceEnvelope;
	}

	public void setLicenceEnvelope(String licence)
	{
		_licenceEnvelope = licence;
	}

	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getCustomerName()
	{
		return _customerName;
	}

	public void setCustomerName(String customerName)
	{
		_customerName = customerName;
	}

	@Temporal(TemporalType.TIMESTAMP)
	@NotNull
	public Date getImportDate()
	{
		return _importDate;
	}

	public void setImportDate(Date importDate)
	{
		_importDate = importDate;
	}

	// Unlike the import date, this timestamp and the invalid and deletion dates have no NotNull
	// check, so they may be stored as null.
	@Temporal(TemporalType.TIMESTAMP)
	public Date getExpiryDate()
	{
		return _expiryDate;
	}

	public void setExpiryDate(Date expiryDate)
	{
		_expiryDate = expiryDate;
	}

	public boolean isExpired()
	{
		return _expired;
	}

	public void setExpired(boolean expired)
	{
		_expired = expired;
	}

	@NotNull
	public LicenceValidityState getValidity()
	{
		return _validity;
	}

	public void setValidity(LicenceValidityState invalid)
	{
		_validity = invalid;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getInvalidDate()
	{
		return _invalidDate;
	}

	public void setInvalidDate(Date invalidDate)
	{
		_invalidDate = invalidDate;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getDeletionDate()
	{
		return _deletionDate;
	}

	public void setDeletionDate(Date deletionDate)
	{
		_deletionDate = deletionDate;
	}

	public boolean isFromCvm()
	{
		return _fromCvm;
	}

	public void setFromCvm(boolean imported)
	{
		_fromCvm = imported;
	}

	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getCvmValidationInfo()
	{
		return _cvmValidationInfo;
	}

	public void setCvmValidationInfo(String cvmValidationInfo)
	{
		_cvmValidationInfo = cvmValidationInfo;
	}

	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getRowHash()
	{
		return _rowHash;
	}

	public void setRowHash(String rowHash)
	{
		_rowHash = rowHash;
	}
}
