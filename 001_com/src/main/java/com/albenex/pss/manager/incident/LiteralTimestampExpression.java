/*
 * Wraps a java.util.Date as a timestamp literal node, with one shared instance that
 * makeDefaultNullSubstitute uses to stand in for null.
 */
package com.albenex.pss.manager.incident;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class LiteralTimestampExpression extends Expression {

	private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("y-MM-dd HH:mm:ss");

	/**
	 * Date used to stand in for NULL.
	 */
	private static final Date DEFAULT_NULL_SUBSTITUTE = new Date(344000L);

	private final Date value;

	public LiteralTimestampExpression(Date value, ExpressionSourcePosition position) {
		super(position);
		this.value = value;
	}

	public static LiteralTimestampExpression makeDefaultNullSubstitute(ExpressionSourcePosition position) {
		return new LiteralTimestampExpression(DEFAULT_NULL_SUBSTITUTE, position);
	}

	public Date getValue() {
		return value;
	}

	@Override
	public void accept(ExpressionVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public String toString() {
		// Compares by reference, so only the shared constant prints <defdatetime>, not an equal
		// Date built elsewhere.
		if (value == DEFAULT_NULL_SUBSTITUTE)
			return "<defdatetime>";
		// Formatting an Instant needs a zone to find its date fields, so the default zone is
		// attached here; without it, format would throw.
		return FMT.withZone(ZoneId.systemDefault()).format(value.toInstant());
	}

}
