/*
 * A custom field holding a single checkbox value, stored as a boolean Variant. The static value
 * methods convert in both directions, and a null on either side stays null. For display, null and
 * false are treated alike. The visitor dispatch routes to visitCustomBoolField.
 */
package com.albenex.pss.manager.model.custom_fields;

import com.albenex.pss.manager.model.Variant;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.Transient;

/**
 * A checkbox.
 */
@Entity
@DiscriminatorValue("3")
public class CustomBoolField extends CustomField {

	private static final long serialVersionUID = 5763793273227584324L;

	private static final CustomFieldValueType VALUE_TYPE = CustomFieldValueType.BOOL;
	
	public CustomBoolField() { }
	
	public CustomBoolField(CustomFieldFieldType fieldType, CustomFieldPurpose purpose,
			String name, int index,
			boolean mandatory, Integer timeout, Boolean defaultValue,
			int orderIndexSmall, int orderIndexMedium, int orderIndexWide, FieldColumnWidth columnWidth) {

		// The default goes through value(Boolean), so a null default stays null rather than
		// becoming false.
		super(fieldType, purpose, name, index, mandatory, timeout, CustomBoolField.value(defaultValue), orderIndexSmall, orderIndexMedium, orderIndexWide, columnWidth, null);
	}

	/**
	 * Convert a boolean to a variant.
	 */
	public static Variant value(Boolean v) { return v == null ? null : Variant.bool(v); }

	/**
	 * Convert a variant to a boolean.
	 */
	public static Boolean value(Variant v) { return v == null ? null : v.getBool(); }

	// boolean fields cannot be mandatory; they are either on or off (or on or null)
	@Override
	@Transient
	public boolean isMandatorySettable() { return false; }

	@Override
	@Transient
	public String getValueTypeDescription() { return "Check box"; }
	
	@Override
	public String toString(Variant v, CFLocale locale) {
		Boolean b = CustomBoolField.value(v);
		// Both null and false give "Unchecked", e.g. Variant.bool(true) gives "Checked" while a
		// missing value gives "Unchecked".
		return b != null && b ? "Checked" : "Unchecked";
	}
	
	@Override
	protected void doAccess(CustomFieldVisitor visitor) { visitor.visitCustomBoolField(this); }

	@Override
	@Transient
	public CustomFieldValueType getValueType() { return VALUE_TYPE; }	

}
