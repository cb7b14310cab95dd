/*
 * Embeddable value that holds one of text, date, timestamp or boolean, each in its own nullable
 * property. The static factories put a value into a single property, the as... methods parse
 * strings, fromObject picks the property by runtime type, and getAs reads a value back by custom
 * field type with defaults. The setters are protected, so after construction only the persistence
 * layer or subclasses change a value.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomTagListField;
import com.albenex.pss.manager.model.custom_fields.CustomTextListField;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Embeddable;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Embeddable
@Access(AccessType.PROPERTY)
public class Variant implements Serializable {
	private static final long serialVersionUID = -3523729867561480486L;
	private String text;
	private LocalDate date;
	private Date timestamp;
	private Boolean bool;

	/**
	 * No-argument constructor for the persistence provider, which fills in the value through the
	 * protected setters under property access.
	 */
	protected Variant() {
	}

	public Variant(String text, LocalDate date, Date timestamp, Boolean bool) {
		this.text = text;
		this.date = date;
		this.timestamp = timestamp;
		this.bool = bool;
	}
	
	public static Variant text(String value) {
		return new Variant(value, null, null, null);
	}
	
	public static Variant date(LocalDate value) {
		return new Variant(null, value, null, null);
	}
	
	public static Variant timestamp(Date value) {
		return new Variant(null, null, value, null);
	}
	
	public static Variant bool(Boolean value) {
		return new Variant(null, null, null, value);
	}
	
	/**
	 * Case-insensitive true, t, yes or y, or exactly "1", give bool(true); anything else, such as
	 * "0" or "no", gives bool(false) rather than null.
	 */
	public static Variant asBool(String value) {
		if(StringUtil.areEqualIgnoringCase("true", value) || 
		   StringUtil.areEqualIgnoringCase("t", value) || 
		   StringUtil.areEqualIgnoringCase("yes", value) || 
		   StringUtil.areEqualIgnoringCase("y", value) || 
		   StringUtil.areEqual("1", value)){
			return bool(true);
		}
		return bool(false);
	}
	
	/**
	 * Returns null when DateUtil yields no instant for the value in the given zone; otherwise
	 * returns a timestamp Variant for that instant.
	 */
	public static Variant asTimestamp(String value, ZoneId zoneId) {
		{
			Instant dateTime = DateUtil.parseDateTime(value, zoneId);
			if (dateTime != null) {
				return timestamp(Date.from(dateTime));
			}
		}
		return null;
	}
	
	public static Variant asDate(String value) {
		LocalDate date = DateUtil.parseDate(value);
		if (date != null) {
			return date(date);
		}
		return null;
	}
	
	/**
	 * An Instant is converted to a Date; null and unsupported types give null.
	 */
	public static Variant fromObject(Object obj) {
		if (obj == null) {
			return null;
		}
		if (obj instanceof String) {
			return text((String) obj);
		} else if (obj instanceof Instant) {
			return timestamp(Date.from((Instant) obj));
		} else if (obj instanceof Date) {
			return timestamp((Date) obj);
		} else if (obj instanceof LocalDate) {
			return date((LocalDate) obj);
		} else if (obj instanceof Boolean) {
			return bool((Boolean) obj);
		} else {
			return null;
		}
	}

	
	/**
	 * Shallow copy: the mutable Date timestamp object is shared with the source.
	 */
	public Variant(Variant other) {
		this(other.text, other.date, other.timestamp, other.bool);
	}

	@Override
	public String toString() {
		// Only non-null properties appear, e.g. Variant.text("abc") prints "Variant[ t='abc' ]".
		String s = Variant.class.getSimpleName()+"[ ";
		if (text != null) {
			s += "t='" + text + "' ";
		}
		if (date != null) {
			s += "d='" + date + "' ";
		}
		if (timestamp != null) {
			s += "ts='" + timestamp + "' ";
		}
		if (bool != null) {
			s += "b=" + bool + " ";
		}
		s += "]";
		return s;
	}

	/**
	 * Text is stored as a character large object.
	 */
	@JdbcTypeCode(SqlTypes.CLOB)
	public String getText() {
		return text;
	}

	protected void setText(String text) {
		this.text = text;
	}

	public LocalDate getDate() {
		return date;
	}

	protected void setDate(LocalDate date) {
		this.date = date;
	}

	@Temporal(TemporalType.TIMESTAMP)
	public Date getTimestamp() {
		return timestamp;
	}

	protected void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public Boolean getBool() {
		return bool;
	}

	protected void setBool(Boolean bool) {
		this.bool = bool;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Variant other = (Variant) obj;
		return StringUtil.areEqual(this.text, other.text) && 
			   ObjectUtil.areEqual(this.date, other.date)
				&& DateUtil.areEqual(this.timestamp, other.timestamp)
				&& ObjectUtil.areEqual(this.bool, other.bool);
	}

	@Override
	public int hashCode() {
		// Hashes the class object along with the four properties that equals compares.
		return ObjectUtil.hashCode(Variant.class, text, date, timestamp, bool);
	}
	
	/**
	 * Two variants held together in final fields.
	 */
	public static class Pair implements Serializable {
		private static final long serialVersionUID = 5063971825175049348L;
		public final Variant v1;
		public final Variant v2;
		public Pair(Variant v1, Variant v2) {
			this.v1 = v1;
			this.v2 = v2;
		}
	}
	
	/**
	 * Missing values become "" for URL, ENUMERATION and TEXT, and false for BOOL; other types give
	 * null when the variant is null, and the list types are decoded by their field classes.
	 */
	public static Object getAs(CustomField.CustomFieldValueType type, Variant variant) {
		switch (type) {
		case URL:
		case ENUMERATION:
		case TEXT:
			return variant==null ? "" : variant.getText()==null ? "" : variant.getText();
		case DATE:
			return variant==null ? null : variant.getDate();
		case TIMESTAMP:
			return variant==null ? null : variant.getTimestamp();
		case BOOL:
			return variant==null ? false : variant.getBool()==null ? false : variant.getBool();
		case TAG_LIST:
			return variant==null ? null : CustomTagListField.getTagValues(variant);
		case TEXT_LIST:
			return variant==null ? null : CustomTextListField.getTextListValues(variant);
		default:
			return null;
		}
	}

	/**
	 * Prefers the timestamp. A date alone becomes the start of that day in the JVM default zone,
	 * so the resulting instant depends on the server's zone setting.
	 */
	public Date coerceToDate() {
		if(this.getTimestamp()!=null) {
			return this.getTimestamp();
		} else if(this.getDate()!=null) {
			return Date.from(this.getDate().atStartOfDay(ZoneId.systemDefault()).toInstant());
		} else {
			return null;
		}
	}
}
