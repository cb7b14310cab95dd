/*
 * Wraps one StoredCertificateType as an embeddable value, so a certificate's types are stored as
 * an element collection with one non-null enum column per row. Property access makes the provider
 * use the getter and setter, which is why the column annotation is on getCertificateType. Equality
 * and hash code depend only on the type, so a HashSet of mappings holds each type at most once.
 */
package com.albenex.pss.manager.model.security;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

import java.util.Objects;

@Embeddable
@Access(AccessType.PROPERTY)
public class StoredCertificateTypeMapping {
	private StoredCertificateType storedCertificateType;

	@Column(nullable = false)
	public StoredCertificateType getCertificateType() {
		return storedCertificateType;
	}

	public StoredCertificateTypeMapping() {
		// required for Hibernate
	}

	public StoredCertificateTypeMapping(StoredCertificateType storedCertificateType) {
		this.storedCertificateType = storedCertificateType;
	}

	public void setCertificateType(StoredCertificateType storedCertificateType) {
		this.storedCertificateType = storedCertificateType;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Requires the exact class, so a subclass instance is never equal to a plain mapping.
		if (o == null || getClass() != o.getClass()) return false;
		StoredCertificateTypeMapping that = (StoredCertificateTypeMapping) o;
		return storedCertificateType == that.storedCertificateType;
	}

	@Override
	public int hashCode() {
		return Objects.hash(storedCertificateType);
	}
}
