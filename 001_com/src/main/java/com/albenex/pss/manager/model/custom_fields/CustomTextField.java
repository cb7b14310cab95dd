/*
 * Defines the text-valued custom field entity, stored in the CustomField hierarchy under
 * discriminator "0", with a line count and an optional maximum length. Values travel as Variant
 * text: the static value methods convert between String and Variant and pass null through both
 * ways, and the constructors use them to wrap the default value before handing it to the
 * superclass. copyFrom, the description methods, toString and doAccess override CustomField hooks,
 * with doAccess dispatching to the visitor's text-field method.
 */
package com.albenex.pss.manager.model.custom_fields;

import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.Transient;

@Entity
@DiscriminatorValue("0")
public class CustomTextField extends CustomField {

	private static final long	serialVersionUID = -6828458951271014586L;
	private static final CustomFieldValueType VALUE_TYPE = CustomFieldValueType.TEXT;
	
	/**
	 * Public default for callers; the constructors store whatever maxLength they receive, null
	 * included, and never substitute this value.
	 */
	public static final int DEFAULT_MAX_LENGTH = 1024;
	
	private int					numLines;
	private Integer				maxLength;
	
	public CustomTextField() {
		super();
	}
	
	public CustomTextField(CustomFieldFieldType fieldType, CustomFieldPurpose purpose, 
			String name, int index, boolean mandatory, Integer timeout, int numLines, Integer maxLength, 
			String defaultValue, int orderIndexSmall, int orderIndexMedium, int orderIndexWide, FieldColumnWidth columnWidth) {
		// Passes a null config so both constructors share one initialisation path.
		this(fieldType, purpose, name, index, mandatory, timeout, numLines, maxLength,
				defaultValue, orderIndexSmall, orderIndexMedium, orderIndexWide, columnWidth, null);
	}
	
	public CustomTextField(CustomFieldFieldType fieldType, CustomFieldPurpose purpose, 
			String name, int index, boolean mandatory, Integer timeout, int numLines, Integer maxLength, 
			String defaultValue, int orderIndexSmall, int orderIndexMedium, int orderIndexWide, FieldColumnWidth columnWidth, CustomFieldConfig config) {
		super(fieldType, purpose, name, index, mandatory, timeout, value(defaultValue),
				orderIndexSmall, orderIndexMedium, orderIndexWide, columnWidth, config);
		this.numLines = numLines;
		this.maxLength = maxLength;
	}
	
	@Override
	@Transient
	public void copyFrom(CustomField src) {
		super.copyFrom(src);
		// src must be a CustomTextField, otherwise this cast throws ClassCastException.
		setNumLines(((CustomTextField)src).getNumLines());
		setMaxLength(((CustomTextField)src).getMaxLength());
	}
	
	public static Variant value(String v) {
		return v == null ? null : Variant.text(v);
	}
	
	public static String value(Variant v) {
		return v == null ? null : v.getText();
	}

	public int getNumLines() {
		return numLines;
	}

	public void setNumLines(int numLines) {
		this.numLines = numLines;
	}

	public Integer getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(Integer maxLength) {
		this.maxLength = maxLength;
	}

	@Override
	@Transient
	public String getValueTypeDescription() {
		return "Text";
	}

	@Override
	@Transient
	public String getDetailDescription(CFLocale locale) {
		// The locale is ignored; the line count goes to StringUtil.pluralise with separate
		// singular and plural patterns.
		return StringUtil.pluralise(numLines, "!", "%d line", "%d lines");
	}

	@Override
	public String toString(Variant v, CFLocale locale) {
		String s = value(v);
		// Only line feeds change, so "a\nb" displays as "a b"; a carriage return is kept as is.
		return s == null ? null : s.replace('\n', ' ');
	}

	@Override
	protected void doAccess(CustomFieldVisitor visitor) {
		visitor.visitCustomTextField(this);		
	}

	@Override
	@Transient
	public CustomFieldValueType getValueType() {
		return VALUE_TYPE;
	}
}
