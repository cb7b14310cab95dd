/*
 * A custom field whose value is worked out from an expression over other custom field values,
 * rather than entered. It can also be shown as a URL, with a second expression giving the link
 * text. Both expressions are stored as CLOBs. Unlike the auto-delete field, getComputeExpression
 * returns the stored expression unchanged. The field is never mandatory and has no timeout or
 * default.
 */
package com.albenex.pss.manager.model.custom_fields;

import com.albenex.pss.manager.model.Variant;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A field generated using an expression that involves other custom field values.
 * It can optionally be shown as a URL with its own display text expression.
 */
@Entity
@DiscriminatorValue("7")
public class CustomComputedField extends CustomField implements CustomField.ComputedExpressionField {

	private static final long serialVersionUID = -6828458951271014586L;
	private static final CustomFieldValueType VALUE_TYPE = CustomFieldValueType.COMPUTED;

	private String expression;
	private String urlDisplayTextExpression;
	private boolean asUrl;
	
	public CustomComputedField() {
	}

	public CustomComputedField(CustomFieldFieldType fieldType, CustomFieldPurpose purpose, String name, int index,
			String expression, boolean asUrl, String urlDisplayTextExpression,
			int orderIndexSmall, int orderIndexMedium, int orderIndexWide, FieldColumnWidth columnWidth) {
		// Mandatory is false, with a null timeout and a null default, because the value is
		// computed and not typed in by a user.
		super(fieldType, purpose, name, index, false, null, null, orderIndexSmall, orderIndexMedium, orderIndexWide, columnWidth, null);
		this.expression = expression;
		this.urlDisplayTextExpression = urlDisplayTextExpression;
		this.asUrl = asUrl;
	}

	@Override
	@Transient
	public void copyFrom(CustomField src) {
		super.copyFrom(src);
		// src must be a CustomComputedField, otherwise the cast throws ClassCastException after
		// super.copyFrom has already changed this object.
		CustomComputedField f = (CustomComputedField) src;
		this.setExpression(f.getExpression());
		this.setUrlDisplayTextExpression(f.getUrlDisplayTextExpression());
		// The URL flag is copied with the two expressions, so a copy keeps the same display mode.
		this.setAsUrl(f.getAsUrl());
	}

	@Override
	@Transient
	public String getValueTypeDescription() { return "Computed"; }

	@Override
	@Transient
	public String getDetailDescription(CFLocale locale) {
		// no detail description is shown for this field
		return "";
	}
	
	@Override
	public String toString(Variant v, CFLocale locale) {
		// Null for every value, so display text is not produced through this method.
		return null;
	}
	
	@Override
	protected void doAccess(CustomFieldVisitor visitor) { visitor.visitCustomComputedField(this); }

	@Override
	@Transient
	public CustomFieldValueType getValueType() { return VALUE_TYPE; }

	@Override
	@Transient
	public String getComputeExpression() { return getExpression(); } 
	
	@JdbcTypeCode(SqlTypes.CLOB)
	public String getExpression() { return expression; }
	public void setExpression(String expression) { this.expression = expression; }

	/**
	 * A primitive boolean cannot be null, so this constraint always holds on the Java side.
	 */
	@NotNull
	public boolean getAsUrl() { return asUrl; }
	public void setAsUrl(boolean asUrl) { this.asUrl = asUrl; }

	/**
	 * Read together with getAsUrl, as the expression for the text shown for the link.
	 */
	@JdbcTypeCode(SqlTypes.CLOB)
	public String getUrlDisplayTextExpression() { return urlDisplayTextExpression; }
	public void setUrlDisplayTextExpression(String urlDisplayTextExpression) { this.urlDisplayTextExpression = urlDisplayTextExpression; }
		
}
