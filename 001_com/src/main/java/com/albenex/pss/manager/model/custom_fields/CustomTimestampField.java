/*
 * Defines the date-and-time custom field entity, discriminator "2", whose values are Date
 * timestamps wrapped in Variant. The static value methods convert both ways and pass null through;
 * the constructor uses one to wrap its default. toString renders through one shared timestamp
 * format, and doAccess routes visitors to their timestamp handler.
 */
package com.albenex.pss.manager.model.custom_fields;

import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.util.FormatUtil;

import jakarta.persistence.DiscriminatorValue;
import jakarta.persistence.Entity;
import jakarta.persistence.Transient;

import java.text.DateFormat;
import java.util.Date;

@Entity
@DiscriminatorValue("2")
public class CustomTimestampField extends CustomField {

	private static final long	serialVersionUID = -6898485543920212580L;
	private static final CustomFieldValueType VALUE_TYPE = CustomFieldValueType.TIMESTAMP;
	/**
	 * One DateFormat shared by all instances; DateFormat is not thread-safe, hence the lock in
	 * toString.
	 */
	private static final DateFormat FORMAT = FormatUtil.getTimestampFormat(false);

	public CustomTimestampField() {
		super();
	}
	
	public CustomTimestampField(CustomFieldFieldType fieldType, CustomFieldPurpose purpose, 
			String name, int index, boolean mandatory, Integer timeout, Date defaultValue, 
			int orderIndexSmall, int orderIndexMedium, int orderIndexWide, FieldColumnWidth columnWidth) {
		super(fieldType, purpose, name, index, mandatory, timeout, value(defaultValue),
				orderIndexSmall, orderIndexMedium, orderIndexWide, columnWidth, null);
	}
	
	public static Variant value(Date v) {
		return v == null ? null : Variant.timestamp(v);
	}
	
	public static Date value(Variant v) {
		return v == null ? null : v.getTimestamp();
	}

	@Override
	@Transient
	public String getValueTypeDescription() {
		return "Date & Time";
	}

	@Override
	public String toString(Variant v, CFLocale locale) {
		Date d = value(v);
		if (d == null) {
			return null;
		}
		// Locking the shared format keeps concurrent calls from corrupting its internal state; the
		// locale argument is unused.
		synchronized (FORMAT) {
			return FORMAT.format(d);
		}
	}

	@Override
	protected void doAccess(CustomFieldVisitor visitor) {
		visitor.visitCustomTimestampField(this);		
	}

	@Override
	@Transient
	public CustomFieldValueType getValueType() {
		return VALUE_TYPE;
	}
}
