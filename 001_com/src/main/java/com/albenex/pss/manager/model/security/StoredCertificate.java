/*
 * Stores an X.509 certificate as its encoded bytes, with its validity window, an optional private
 * key, the owning user or group, the issuing certificate, a thumbprint and the set of types it
 * serves. The public constructor copies notBefore and notAfter, computes the thumbprint from the
 * encoded bytes, stamps the record creation time and records one initial type. addType and
 * removeType then keep the withdrawn date in step with the type set: removing the last type
 * withdraws the certificate and adding a type clears the withdrawal. The JPA mapping annotations
 * are on the getters, so Hibernate reads and writes state through the properties.
 */
package com.albenex.pss.manager.model.security;

import com.albenex.pss.manager.hibernate.HibernateEntity;
import com.albenex.pss.manager.logic.certificates.CertificateUtil;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.DateUtil;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotNull;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;

/**
 * Rows are unique by thumbprint, which the constructor derives from the encoded certificate bytes.
 */
@Entity
@Table(name = "certificate", uniqueConstraints = @UniqueConstraint(columnNames = "thumbprint"))
public class StoredCertificate extends HibernateEntity {

	private Set<StoredCertificateTypeMapping> types;
	private byte[] certificate;
	private StoredPrivateKey privateKey;
	private Instant createdDate;
	private Instant expiryDate;
	private Instant withdrawnDate;
	private PssUserOrGroup user;
	private StoredCertificate issuer;
	private String thumbprint;
	private Instant recordCreatedDate;

	protected StoredCertificate() {
		// required for Hibernate
	}

	public StoredCertificate(
			StoredCertificateType type,
			PssUserOrGroup user,
			X509Certificate cert,
			StoredPrivateKey privateKey,
			StoredCertificate issuer) throws CertificateEncodingException {

		// A mutable set is needed because addType and removeType change it in place.
		types = new HashSet<StoredCertificateTypeMapping>();

		this.user = user;
		this.createdDate = cert.getNotBefore().toInstant();
		this.expiryDate = cert.getNotAfter().toInstant();
		this.certificate = cert.getEncoded();
		this.privateKey = privateKey;
		this.issuer = issuer;
		// Records when the row was made, separately from the validity dates taken from the
		// certificate itself.
		this.recordCreatedDate = DateUtil.getInstantMs();
		this.thumbprint = CertificateUtil.createThumbprint(this.certificate);
		this.types.add(new StoredCertificateTypeMapping(type));
	}

	/**
	 * Loaded eagerly with the certificate, so isType can read the types without another fetch.
	 * Each mapping is a row in certificate_type_mapping keyed by certificate_id.
	 */
	@ElementCollection(fetch = FetchType.EAGER)
	@CollectionTable(name = "certificate_type_mapping", joinColumns = @JoinColumn(name = "certificate_id"))
	public Set<StoredCertificateTypeMapping> getTypes() {
		return types;
	}

	/**
	 * True when any mapping holds the given type. Comparing with == is sound because the types are
	 * enum constants.
	 */
	public boolean isType(StoredCertificateType certificateType) {
		return getTypes().stream().anyMatch(mapping -> mapping.getCertificateType() == certificateType);
	}

	protected void setTypes(Set<StoredCertificateTypeMapping> types) {
		this.types = types;
	}

	@NotNull
	public byte[] getCertificate() {
		return certificate;
	}

	protected void setCertificate(byte[] certificate) {
		this.certificate = certificate;
	}

	/**
	 * With orphanRemoval, replacing or clearing the key through setPrivateKey deletes the
	 * previously linked key row when the change is flushed.
	 */
	@OneToOne(fetch = FetchType.EAGER, orphanRemoval = true)
	@JoinColumn(name = "private_key_id")
	public StoredPrivateKey getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(StoredPrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	@NotNull
	public Instant getCreatedDate() {
		return createdDate;
	}

	protected void setCreatedDate(Instant createdDate) {
		this.createdDate = createdDate;
	}

	@NotNull
	public Instant getExpiryDate() {
		return expiryDate;
	}

	protected void setExpiryDate(Instant expiryDate) {
		this.expiryDate = expiryDate;
	}

	public Instant getWithdrawnDate() {
		return withdrawnDate;
	}

	public void setWithdrawnDate(Instant withdrawnDate) {
		this.withdrawnDate = withdrawnDate;
	}

	/**
	 * Nullable and lazy, so a certificate may have no owner, and the owner is loaded only on
	 * access.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "user_id", nullable = true)
	public PssUserOrGroup getUser() {
		return user;
	}

	protected void setUser(PssUserOrGroup user) {
		this.user = user;
	}

	/**
	 * Points to another certificate row. It may be null when no issuer is stored.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "issuer_id", nullable = true)
	public StoredCertificate getIssuer() {
		return issuer;
	}

	public void setIssuer(StoredCertificate issuer) {
		this.issuer = issuer;
	}

	@NotNull
	@Column(length = 128)
	public String getThumbprint() {
		return thumbprint;
	}

	public void setThumbprint(String thumbprint) {
		this.thumbprint = thumbprint;
	}

	@NotNull
	public Instant getRecordCreatedDate() {
		return recordCreatedDate;
	}

	public void setRecordCreatedDate(Instant recordCreateDate) {
		this.recordCreatedDate = recordCreateDate;
	}

	/**
	 * isType prevents duplicate mappings. The withdrawn date is cleared on every call, even when
	 * the type was already present.
	 */
	public void addType(StoredCertificateType certificateType) {
		if (!isType(certificateType)) {
			types.add(new StoredCertificateTypeMapping(certificateType));
		}
		if (withdrawnDate != null){
			// adding a type to a previously withdrawn certificate un-withdraws it
			setWithdrawnDate(null);
		}
	}

	/**
	 * Removing a type that is not present still sets a new withdrawn date if the set is already
	 * empty. An earlier withdrawal time is then replaced by the current time.
	 */
	public void removeType(StoredCertificateType certificateType) {
		types.removeIf(mapping -> mapping.getCertificateType().equals(certificateType));
		if (types.isEmpty()){
			setWithdrawnDate(DateUtil.getInstantMs());
		}
	}

}
