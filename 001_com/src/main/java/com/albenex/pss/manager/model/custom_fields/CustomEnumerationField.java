/*
 * A drop-down custom field whose chosen value is stored as a text Variant. The list of options
 * comes from the CustomFieldConfig given to the base constructor. copyFrom takes that list
 * configuration from the source field, and the detail description joins the options. Values are
 * shown as the stored text.
 */
package com.albenex.pss.manager.model.custom_fields;

import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.Transient;

/**
 * A drop down list of possible values.
 * The value is held as a text string internally though so in many respects it is similar to the text custom field.
 */
@Entity
@DiscriminatorValue("4")
public class CustomEnumerationField extends CustomField {

	private static final long serialVersionUID = -6339898856415605101L;

	private static final CustomFieldValueType VALUE_TYPE = CustomFieldValueType.ENUMERATION;
	
	public CustomEnumerationField() { }
	
	public CustomEnumerationField(CustomFieldFieldType fieldType, CustomFieldPurpose purpose,
			String name, int index,
			boolean mandatory, Integer timeout, String defaultValue,
			int orderIndexSmall, int orderIndexMedium, int orderIndexWide, FieldColumnWidth columnWidth, CustomFieldConfig config) {

		// The only field type here that passes a config to the base constructor, because it
		// supplies the drop-down's options.
		super(fieldType, purpose, name, index, mandatory, timeout, CustomEnumerationField.value(defaultValue), orderIndexSmall, orderIndexMedium, orderIndexWide, columnWidth, config);
	}

	@Override
	@Transient
	public void copyFrom(CustomField src) {
		super.copyFrom(src);
		// src must be a CustomEnumerationField, or the cast throws ClassCastException after the
		// base copy.
		CustomEnumerationField enumField = (CustomEnumerationField) src;
		// The list configuration is set from src through copyOfListConfig, after the base
		// properties are copied.
		this.setListConfig(enumField.copyOfListConfig());
	}
	
	public static Variant value(String v) { return v == null ? null : Variant.text(v); }
	public static String value(Variant v) { return v == null ? null : v.getText(); }
	
	@Override
	@Transient
	public String getValueTypeDescription() { return "Drop down"; }

	@Override
	@Transient
	public String getDetailDescription(CFLocale locale) {
		// Describes the field by joining its option values with StringUtil.cList.
		return StringUtil.cList(getListValues());
	}

	@Override
	public String toString(Variant v, CFLocale locale) {
		// Returns the stored text as is, with the locale unused and null kept as null.
		return CustomEnumerationField.value(v);
	}
	
	@Override
	protected void doAccess(CustomFieldVisitor visitor) { visitor.visitCustomEnumerationField(this); }

	@Override
	@Transient
	public CustomFieldValueType getValueType() { return VALUE_TYPE; }	

}
