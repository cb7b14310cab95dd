/*
 * Holds a quoted string literal and can reinterpret it as a date or timestamp literal.
 * convertToDate first tries date-only patterns. When timestamps are allowed, it next tries
 * patterns with an explicit offset, and then plain date-time patterns read in the JVM's default
 * zone. The first pattern that parses wins, and null means none did. The offset patterns sit in a
 * static list built when the class loads and can be rebuilt through buildFormatsWithZone.
 */
package com.albenex.pss.manager.incident;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class LiteralStringExpression extends Expression {

	/**
	 * Single-letter pattern fields read variable-width numbers, so a month written as 3 or as 03
	 * parses the same.
	 */
	private static final List<DateTimeFormatter> VALID_DATE_FORMATS = Arrays.asList(
			DateTimeFormatter.ofPattern("y-M-d")
	);
	private static final List<DateTimeFormatter> VALID_DATE_TIME_FORMATS = Arrays.asList(
			DateTimeFormatter.ofPattern("y-M-d H:m:s"),
			DateTimeFormatter.ofPattern("y-M-d'T'H:m:s")
	);
	
	/**
	 * Not final because buildFormatsWithZone replaces it, and the replacement applies to every
	 * instance.
	 */
	private static List<DateTimeFormatter> VALID_DATE_TIME_FORMATS_WITH_ZONE = null;
	
	private final String value;
	
	static {
		buildFormatsWithZone(ZoneId.systemDefault());
	}
	
	static void buildFormatsWithZone(ZoneId zoneId) {
		// The three patterns take offsets written as X, XX or XXX, for example +01, +0130 or
		// +01:30, and each also accepts Z.
		VALID_DATE_TIME_FORMATS_WITH_ZONE = Arrays.asList(
				DateTimeFormatter.ofPattern("y-M-d'T'H:m:sX").withZone(zoneId),
				DateTimeFormatter.ofPattern("y-M-d'T'H:m:sXX").withZone(zoneId),
				DateTimeFormatter.ofPattern("y-M-d'T'H:m:sXXX").withZone(zoneId)
		);
		
	}
	
	public LiteralStringExpression(String value, ExpressionSourcePosition position) {
		super(position);
		this.value = value;
	}
	
	public String getValue() {
		return value;
	}
	
	@Override
	public void accept(ExpressionVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public String toString() {
		return "'" + value + "'";
	}
	
	/**
	 * Tries to turn the literal into a date or timestamp literal.
	 */
	public Expression convertToDate(boolean acceptDate, boolean acceptDateTime) {
		// Only checked when assertions are enabled.
		assert acceptDate || acceptDateTime;
		for (DateTimeFormatter fmt : VALID_DATE_FORMATS) {
			try {
				LocalDate ld = LocalDate.parse(value, fmt);
				if (acceptDate) {
					return new LiteralDateExpression(ld, getPosition());
				} else {
					// When timestamps are wanted but the text is a bare date, it becomes the start
					// of that day in the default zone.
					LocalDateTime ldt = ld.atStartOfDay();
					ZonedDateTime zd = ldt.atZone(ZoneId.systemDefault());
					Date d = Date.from(zd.toInstant());
					return new LiteralTimestampExpression(d, getPosition());
				}
			} catch (DateTimeParseException ex) {
				// keep going
			}
		}
		if (acceptDateTime) {
			// Offset forms are tried first: text ending in +02:00 gives that exact instant
			// whatever the default zone is, while text without an offset falls through to the
			// local patterns and is read in the default zone.
			Expression literalTimestampExpression = convertToOffsetDateTime(value);
			if (literalTimestampExpression == null) {
				literalTimestampExpression = convertToLocalDateTime(value);
			}
			return literalTimestampExpression;
		} else {
			// Only a date was acceptable and the text did not parse as one, so there is no
			// conversion.
			return null;
		}
	}

	private Expression convertToOffsetDateTime(String value) {
		for (DateTimeFormatter fmt : VALID_DATE_TIME_FORMATS_WITH_ZONE) {
			try {
				OffsetDateTime odt = OffsetDateTime.parse(value, fmt);
				Date d = Date.from(odt.toInstant());
				return new LiteralTimestampExpression(d, getPosition());
			} catch (DateTimeParseException ex) {
				// keep going
			}
		}
		return null;
	}

	private Expression convertToLocalDateTime(String value) {
		for (DateTimeFormatter fmt : VALID_DATE_TIME_FORMATS) {
			try {
				LocalDateTime ld = LocalDateTime.parse(value, fmt);
				ZonedDateTime zd = ld.atZone(ZoneId.systemDefault());
				Date d = Date.from(zd.toInstant());
				return new LiteralTimestampExpression(d, getPosition());
			} catch (DateTimeParseException ex) {
				// keep going
			}
		}
		return null;
	}

}
