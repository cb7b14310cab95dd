/*
 * Embeds one condition on a custom field: a reference to a CustomField paired with the Variant
 * value it is compared against. JPA reads and writes it through the getters, so the mapping
 * annotations sit there rather than on the fields. Equality covers both parts, while the hash uses
 * only the field.
 */
package com.albenex.pss.manager.model.custom_fields;

import com.albenex.pss.manager.logic.audit.AuditIdentifier;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.util.ObjectUtil;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Embeddable;
import jakarta.persistence.Embedded;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.validation.constraints.NotNull;

import java.io.Serializable;

@Embeddable
@Access(AccessType.PROPERTY)
public class CustomFieldCondition implements Serializable {

	private static final long serialVersionUID = -2632349975056494517L;

	@AuditIdentifier
	private CustomField field;
	
	private Variant value;

	private CustomFieldCondition() {
		// Required by Hibernate
	}
	
	public CustomFieldCondition(CustomField field, Variant value) {
		this.field = field;
		this.value = value;
	}

	@Override
	public String toString() {
		return String.format("CustomFieldCondition[ %s=%s ]", field, value);
	}

	/**
	 * Lazy and non-optional, so a stored condition always names a field in its join column, and
	 * that field is loaded on first access.
	 */
	@ManyToOne(fetch = FetchType.LAZY, optional = false)
	@JoinColumn(name = "field")
	public CustomField getField() {
		return field;
	}

	public void setField(CustomField field) {
		this.field = field;
	}

	@NotNull
	@Embedded
	public Variant getValue() {
		return value;
	}

	public void setValue(Variant value) {
		this.value = value;
	}

	/**
	 * Hashing only the field stays consistent with equals: equal conditions share a field, and
	 * conditions on one field with different values merely collide.
	 */
	@Override
	public int hashCode() {
		return ObjectUtil.hashCode(field);
	}
	
	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		}
		if(!(o instanceof CustomFieldCondition)) {
			return false;
		}
		CustomFieldCondition other = (CustomFieldCondition) o;
		return ObjectUtil.areEqual(field, other.field) && ObjectUtil.areEqual(value, other.value);		
	}

}
