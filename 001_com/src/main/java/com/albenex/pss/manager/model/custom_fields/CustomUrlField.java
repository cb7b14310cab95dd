/*
 * Defines the URL custom field entity, discriminator "6", whose value is plain Variant text.
 * Conversion, display and visitor dispatch mirror the text field: the value methods pass null
 * through, toString turns line feeds into spaces, and doAccess calls the visitor's URL method. It
 * adds no state of its own, so copyFrom only delegates to the superclass.
 */
package com.albenex.pss.manager.model.custom_fields;

import com.albenex.pss.manager.model.Variant;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.Transient;

@Entity
@DiscriminatorValue("6")
public class CustomUrlField extends CustomField {

	private static final long	serialVersionUID = -6828458951271014586L;
	private static final CustomFieldValueType VALUE_TYPE = CustomFieldValueType.URL;
	
	public CustomUrlField() {
		super();
	}
	
	public CustomUrlField(CustomFieldFieldType fieldType, CustomFieldPurpose purpose, 
			String name, int index, boolean mandatory, Integer timeout, String defaultValue, 
			int orderIndexSmall, int orderIndexMedium, int orderIndexWide, FieldColumnWidth columnWidth) {
		super(fieldType, purpose, name, index, mandatory, timeout, value(defaultValue),
				orderIndexSmall, orderIndexMedium, orderIndexWide, columnWidth, null);
	}

	@Override
	@Transient
	public void copyFrom(CustomField src) {
		super.copyFrom(src);
	}
	
	public static Variant value(String v) {
		return v == null ? null : Variant.text(v);
	}
	
	public static String value(Variant v) {
		return v == null ? null : v.getText();
	}

	@Override
	@Transient
	public String getValueTypeDescription() {
		return "URL";
	}

	@Override
	public String toString(Variant v, CFLocale locale) {
		String s = value(v);
		// Only line feeds change, so "a\nb" displays as "a b", and a null Variant or null text
		// gives null.
		return s == null ? null : s.replace('\n', ' ');
	}

	@Override
	protected void doAccess(CustomFieldVisitor visitor) {
		visitor.visitCustomUrlField(this);		
	}

	@Override
	@Transient
	public CustomFieldValueType getValueType() {
		return VALUE_TYPE;
	}
}
