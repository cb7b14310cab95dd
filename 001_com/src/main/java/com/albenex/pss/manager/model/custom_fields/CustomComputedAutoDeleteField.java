/*
 * A computed custom field that yields an auto-deletion date. It keeps a filter expression and a
 * date expression as separate CLOB properties. getComputeExpression joins them into one
 * conditional expression that gives the date only for files that are not children and that match
 * the filter. The field is never mandatory and has no timeout or default. It has no display text
 * for individual values.
 */
package com.albenex.pss.manager.model.custom_fields;

import com.albenex.pss.manager.model.Variant;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.Transient;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A computed field for auto-deletion: it yields the date expression for files that are not children
 * and match the filter expression.
 */
@Entity
@DiscriminatorValue("8")
public class CustomComputedAutoDeleteField extends CustomField implements CustomField.ComputedExpressionField {

	private static final long serialVersionUID = -6828458951271014586L;
	private static final CustomFieldValueType VALUE_TYPE = CustomFieldValueType.COMPUTED_AUTO_DELETE;

	private String filterExpression;
	private String dateExpression;
	
	public CustomComputedAutoDeleteField() {
	}

	public CustomComputedAutoDeleteField(CustomFieldFieldType fieldType, CustomFieldPurpose purpose, String name, int index,
			String filterExpression, String dateExpression,
			int orderIndexSmall, int orderIndexMedium, int orderIndexWide, FieldColumnWidth columnWidth) {
		// Mandatory is false, with a null timeout and a null default, because the value is
		// computed rather than entered.
		super(fieldType, purpose, name, index, false, null, null, orderIndexSmall, orderIndexMedium, orderIndexWide, columnWidth, null);
		this.filterExpression = filterExpression;
		this.dateExpression = dateExpression;
	}

	@Override
	@Transient
	public void copyFrom(CustomField src) {
		super.copyFrom(src);
		// src must be a CustomComputedAutoDeleteField, otherwise the cast throws
		// ClassCastException after the base fields have already been copied.
		CustomComputedAutoDeleteField f = (CustomComputedAutoDeleteField) src;
		this.setFilterExpression(f.getFilterExpression());
		this.setDateExpression(f.getDateExpression());
	}

	@Override
	@Transient
	public String getValueTypeDescription() { return "Auto-delete"; }

	@Override
	@Transient
	public String getDetailDescription(CFLocale locale) {
		// no detail description is shown for this field
		return "";
	}
	
	@Override
	public String toString(Variant v, CFLocale locale) {
		// Null for every value, so callers must not rely on this field for display text.
		return null;
	}
	
	@Override
	protected void doAccess(CustomFieldVisitor visitor) { visitor.visitCustomComputedAutoDeleteField(this); }

	@Override
	@Transient
	public CustomFieldValueType getValueType() { return VALUE_TYPE; }

	/**
	 * Mapped as CLOB so that expressions longer than an ordinary string column can be stored.
	 */
	@JdbcTypeCode(SqlTypes.CLOB)
	public String getFilterExpression() { return filterExpression; }
	public void setFilterExpression(String expression) { this.filterExpression = expression; }

	@JdbcTypeCode(SqlTypes.CLOB)
	public String getDateExpression() { return dateExpression; }
	public void setDateExpression(String dateExpression) { this.dateExpression = dateExpression; }
	
	@Override
	@Transient
	public String getComputeExpression() {
		// With filter "x > 1" and date "d" this gives "case when not isChild() and x > 1 then d
		// end". The case has no else, so files that do not match get a null date. A null part is
		// inserted as the text null.
		return String.format("case when not isChild() and %s then %s end",
				getFilterExpression(), getDateExpression());
	}
		
}
