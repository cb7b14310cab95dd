/*
 * Persists a named validation rule for custom fields: a type, a pattern and a description, all
 * required, with the text parts stored as CLOBs. Both constructors route through the setters, and
 * update applies only non-null arguments that differ from the current values.
 */
package com.albenex.pss.manager.model.custom_fields;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
public class CustomFieldValidator extends SerializableHibernateEntity {

	private static final long serialVersionUID = -7849354522532114112L;

	private String name;
	private String pattern;
	private String description;
	private CustomFieldValidatorType type;

	protected CustomFieldValidator() {
	}

	public CustomFieldValidator(CustomFieldValidatorType type, String name, String pattern, String description) {
		setType(type);
		setName(name);
		setPattern(pattern);
		setDescription(description);
	}

	/**
	 * Lenient parsing: a null, empty or unknown type string becomes PATTERN, and case is ignored.
	 */
	public CustomFieldValidator(String type, String name, String pattern, String description) {
		this(CustomFieldValidatorType.fromValue(type), name, pattern, description);
	}

	/**
	 * Shows only the name, so two validators with equal names print alike.
	 */
	@Override
	public String toString() {
		return getName();
	}

	@NotNull
	public CustomFieldValidatorType getType() {
		return type;
	}

	public void setType(CustomFieldValidatorType type) {
		this.type = type;
	}

	@JdbcTypeCode(SqlTypes.CLOB)
	@NotNull
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@JdbcTypeCode(SqlTypes.CLOB)
	@NotNull
	public String getPattern() {
		return pattern;
	}

	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	@JdbcTypeCode(SqlTypes.CLOB)
	@NotNull
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * The type string goes through valueOf, not fromValue, so it must match a constant name
	 * exactly or IllegalArgumentException is thrown; for example, "ADVANCED" works but "advanced"
	 * does not. A null argument leaves its property unchanged.
	 */
	@Transient
	public void update(String type, String newName, String newPattern, String newDescription) {
		if (type != null && !type.equals(getType().name())) {
			setType(CustomFieldValidatorType.valueOf(type));
		}
		if (newName != null && !newName.equals(getName())) {
			setName(newName);
		}
		if (newPattern != null && !newPattern.equals(getPattern())) {
			setPattern(newPattern);
		}
		if (newDescription != null && !newDescription.equals(getDescription())) {
			setDescription(newDescription);
		}
	}
}
