/*
 * Wraps a LocalDate as a date literal node. makeDefaultNullSubstitute builds nodes around one
 * shared date, which toString shows as a marker instead of the date itself.
 */
package com.albenex.pss.manager.incident;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class LiteralDateExpression extends Expression {

	private static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd");

	/**
	 * Date used to stand in for NULL.
	 */
	private static final LocalDate DEFAULT_NULL_SUBSTITUTE = LocalDate.of(1970, 3, 3);
	
	private final LocalDate value;

	public LiteralDateExpression(LocalDate value, ExpressionSourcePosition position) {
		super(position);
		this.value = value;
	}
	
	public static LiteralDateExpression makeDefaultNullSubstitute(ExpressionSourcePosition position) {
		return new LiteralDateExpression(DEFAULT_NULL_SUBSTITUTE, position);
	}

	public LocalDate getValue() {
		return value;
	}

	@Override
	public void accept(ExpressionVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public String toString() {
		// Compares by reference, so only nodes built from the shared constant print <defdate>; an
		// equal date created elsewhere prints as the formatted date.
		if (value == DEFAULT_NULL_SUBSTITUTE)
			return "<defdate>";
		return FMT.format(value);
	}

}
