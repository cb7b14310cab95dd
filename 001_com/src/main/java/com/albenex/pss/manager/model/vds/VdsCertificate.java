/*
 * Holds a certificate's bytes, its passphrase bytes and an alias as a value object. Its getters
 * are mapped to database columns, and two instances are equal when all three fields match by
 * content. EMPTY_CERTIFICATE and isEmpty decide what counts as no certificate.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.manager.logic.audit.AuditIdentifier;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.Column;
import jakarta.persistence.Transient;

import java.io.Serializable;
import java.util.Arrays;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

public class VdsCertificate implements Serializable
{
	private static final long serialVersionUID = 4540834100335455555L;
	/**
	 * Shared sentinel with zero-length arrays and an empty alias. Its alias can still be changed
	 * through the public setAlias, which would change what isEmpty compares against.
	 */
	public static final VdsCertificate EMPTY_CERTIFICATE = new VdsCertificate(new byte[] {}, new byte[] {}, "");

	private byte[] certificate;
	private byte[] passphrase;

	@AuditIdentifier
	private String alias;

	/**
	 * Leaves all fields null, so isEmpty is true until they are set.
	 */
	public VdsCertificate()
	{
	}

	public VdsCertificate(byte[] certificate, byte[] passphrase, String alias)
	{
		this.certificate = certificate;
		this.passphrase = passphrase;
		this.alias = alias;
	}

	@Column(name = "vdsCertificateBytes")
	public byte[] getCertificate()
	{
		return certificate;
	}

	@Column(name = "vdsCertificatePassphrase")
	public byte[] getPassphrase()
	{
		return passphrase;
	}

	/**
	 * The alias is stored as a CLOB rather than a short string column.
	 */
	@JdbcTypeCode(SqlTypes.CLOB)
	@Column(name = "vdsCertificateAlias")
	public String getAlias()
	{
		return alias;
	}

	protected void setCertificate(byte[] certificate)
	{
		this.certificate = certificate;
	}

	protected void setPassphrase(byte[] passphrase)
	{
		this.passphrase = passphrase;
	}

	public void setAlias(String alias)
	{
		this.alias = alias;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((alias == null) ? 0 : alias.hashCode());
		// Arrays.hashCode hashes array contents, matching the Arrays.equals checks in equals, so
		// equal certificates hash alike.
		result = prime * result + Arrays.hashCode(certificate);
		result = prime * result + Arrays.hashCode(passphrase);
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if(this == obj)
			return true;
		if(obj == null)
			return false;
		// Exact class comparison, so a subclass instance never equals a plain VdsCertificate.
		if(getClass() != obj.getClass())
			return false;
		VdsCertificate other = (VdsCertificate) obj;
		if(alias == null)
		{
			if(other.alias != null)
				return false;
		}
		else if(!alias.equals(other.alias))
			return false;
		if(!Arrays.equals(certificate, other.certificate))
			return false;
		if(!Arrays.equals(passphrase, other.passphrase))
			return false;
		return true;
	}

	@Transient
	public boolean isEmpty()
	{
		// A null array or an alias that StringUtil.isEmpty rejects also counts as empty.
		// Zero-length arrays with a non-empty alias do not.
		return ObjectUtil.areEqual(this, EMPTY_CERTIFICATE) || certificate == null
			|| passphrase == null || StringUtil.isEmpty(alias);
	}
}
