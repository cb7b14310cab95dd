/*
 * A custom field holding a calendar day, stored as a date Variant built from a LocalDate. Beyond
 * the base field, it keeps a flag for whether searches use a date range or a single day. That flag
 * is copied by copyFrom and decides the detail description. Values are formatted with one shared
 * formatter from FormatUtil, whatever the locale.
 */
package com.albenex.pss.manager.model.custom_fields;

import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.util.FormatUtil;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.Transient;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * A date field custom field.
 * The value type is a LocalDate, which is a Java date without a time or time zone component.
 */
@Entity
@DiscriminatorValue("1")
public class CustomDateField extends CustomField {

	private static final long serialVersionUID = 5759023495625690637L;

	private static final CustomFieldValueType VALUE_TYPE = CustomFieldValueType.DATE;
	/**
	 * Built once and shared by all instances, so every date field formats the same way.
	 */
	private static final DateTimeFormatter FORMAT = FormatUtil.getLocalDateFormat();
	
	private boolean searchedByRange;
	
	public CustomDateField() { }
	
	public CustomDateField(CustomFieldFieldType fieldType, CustomFieldPurpose purpose,
			String name, int index,
			boolean mandatory, Integer timeout, boolean searchedByRange, LocalDate defaultValue,
			int orderIndexSmall, int orderIndexMedium, int orderIndexWide, FieldColumnWidth columnWidth) {

		// The default goes through value(LocalDate), so a null default stays null.
		super(fieldType, purpose, name, index, mandatory, timeout, CustomDateField.value(defaultValue), orderIndexSmall, orderIndexMedium, orderIndexWide, columnWidth, null);
		this.searchedByRange = searchedByRange;
	}

	@Override
	@Transient
	public void copyFrom(CustomField src) {
		super.copyFrom(src);
		// src must be a CustomDateField, or the cast throws ClassCastException after the base copy
		// has run.
		this.setSearchedByRange(((CustomDateField) src).isSearchedByRange());
	}
	
	public static Variant value(LocalDate v) { return v == null ? null : Variant.date(v); }
	public static LocalDate value(Variant v) { return v == null ? null : v.getDate(); }
	
	public boolean isSearchedByRange() { return searchedByRange; }
	public void setSearchedByRange(boolean searchedByRange) { this.searchedByRange = searchedByRange; }

	@Override
	@Transient
	public String getValueTypeDescription() { return "Date"; }

	@Override
	@Transient
	public String getDetailDescription(CFLocale locale) {
		// If searching is enabled in any way, the range flag picks the wording. For example, a
		// generic searchable field without a range gives "Search by exact day", and a range field
		// gives "Search by date range". A field with no search at all gives "Exact date".
		if (getGenericSearchable() || getShowSearchField() || searchedByRange) {
			return "Search by " + (searchedByRange ? "date range" : "exact day");
		}
		return "Exact date";
	}

	@Override
	public String toString(Variant v, CFLocale locale) {
		LocalDate d = CustomDateField.value(v);
		// The locale argument is ignored, and null stays null.
		return d == null ? null : d.format(FORMAT);
	}
	@Override
	protected void doAccess(CustomFieldVisitor visitor) { visitor.visitCustomDateField(this); }

	@Override
	@Transient
	public CustomFieldValueType getValueType() { return VALUE_TYPE; }	
	
}
