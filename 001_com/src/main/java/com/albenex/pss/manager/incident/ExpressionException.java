/*
 * Base for errors found in an expression's source text, carrying one or more character spans in
 * that source. It can render the source with a caret line under each line that holds a span, as
 * text for display.
 */
package com.albenex.pss.manager.incident;

import java.util.Arrays;
import java.util.List;

public abstract class ExpressionException extends Exception {
	private static final long serialVersionUID = -6148845565372948971L;
	private List<ExpressionSourcePosition> positions;

	protected ExpressionException(String message, ExpressionSourcePosition ... positions) {
		super(message);
		// Positions are stored in the order given; an empty list means no annotation is produced.
		this.positions = Arrays.asList(positions);
	}

	protected ExpressionException(String message, Throwable cause, ExpressionSourcePosition ... positions) {
		super(message, cause);
		this.positions = Arrays.asList(positions);
	}

	public List<ExpressionSourcePosition> getPositions() {
		return positions;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(super.toString());
		if ( !positions.isEmpty() ) {
			sb.append('\n');
			buildPositionText(sb);
		}
		return sb.toString();
	}

	public String getAnnotatedSource() {
		StringBuilder sb = new StringBuilder();
		if ( !positions.isEmpty() ) {
			buildPositionText(sb);
		}

		return sb.toString();
	}

	/**
	 * The caller must ensure positions is non-empty, because the source is read from the first
	 * position. All positions are assumed to come from the same string. For source "a +\nb" with
	 * span 2-3, the output is "a +\n  ^\nb".
	 */
	public void buildPositionText(StringBuilder sb) {
		// All positions must be in the same string
		String expression = positions.get(0).source;

		// Write out the expression, detecting the start and end of lines
		int lineStart;
		int lineEnd;

		int pos = 0;
		int len = expression.length();

		while ( pos < len ) {
			lineStart = pos;
			lineEnd = len;

			while ( pos < len ) {
				char c = expression.charAt(pos);
				// A \r\n pair counts as one line break, and \r or \n alone each end a line.
				if ( c == '\n' || c == '\r' ) {
					lineEnd = pos;
					if ( ++pos < len && c == '\r' && expression.charAt(pos) == '\n' ) {
						++pos;
					}
					break;
				}
				else {
					sb.append(c);
					++pos;
				}
			}

			// Look for any positions on this line
			boolean drawArrowLine = false;

			// Checking up to lineEnd inclusive also catches a span that starts just past the last
			// character, such as one from after().
			for ( int i = lineStart; i <= lineEnd; ++i ) {
				if ( matchesPosition(i) ) {
					drawArrowLine = true;
					break;
				}
			}

			if ( drawArrowLine ) {
				sb.append('\n');

				for ( int i = lineStart; i < lineEnd; ++i ) {
					if ( matchesPosition(i) ) {
						sb.append('^');
					}
					else {
						sb.append(' ');
					}
				}
				// A caret one column past the text marks a position at the line break or at the
				// end of the source.
				if ( matchesPosition(lineEnd) ) {
					sb.append('^');
				}

			}

			// No newline follows the last line, so the output does not end with one.
			if ( pos < len ) {
				sb.append('\n');
			}
		}
	}

	private boolean matchesPosition(int pos) {
		for ( ExpressionSourcePosition p : positions ) {
			// Spans are half-open, so startPos is covered and endPos is not.
			if ( pos >= p.startPos && pos < p.endPos ) {
				return true;
			}
		}
		return false;
	}
}
