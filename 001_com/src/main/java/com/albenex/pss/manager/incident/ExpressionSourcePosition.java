/*
 * Half-open character span from startPos up to but not including endPos in an expression's source
 * text.
 */
package com.albenex.pss.manager.incident;

public class ExpressionSourcePosition {

	public final String source;
	public final int startPos;
	public final int endPos;

	public ExpressionSourcePosition(String source, int startPos, int endPos) {
		this.source = source;
		this.startPos = startPos;
		this.endPos = endPos;
	}

	public ExpressionSourcePosition after() {
		// One-character span just past the end, for example (3-5) gives (5-6).
		return new ExpressionSourcePosition(source, endPos, endPos + 1);
	}

	public ExpressionSourcePosition end() {
		// One-character span covering the last character.
		return new ExpressionSourcePosition(source, endPos - 1, endPos);
	}

	/**
	 * Smallest span covering both; the result keeps this object's source.
	 */
	public ExpressionSourcePosition combine(ExpressionSourcePosition position) {
		if ( position == null ) {
			return this;
		}

		return new ExpressionSourcePosition(source, Math.min(startPos, position.startPos), Math
				.max(endPos, position.endPos));
	}

	public static ExpressionSourcePosition combine(ExpressionSourcePosition p1,
			ExpressionSourcePosition p2) {
		// Either argument may be null; the other is returned, and identical arguments are returned
		// unchanged.
		if ( p1 == null || p1 == p2 ) {
			return p2;
		}

		if ( p2 == null ) {
			return p1;
		}

		return p1.combine(p2);
	}

	@Override
	public String toString() {
		return "(" + startPos + "-" + endPos + ")";
	}
}
