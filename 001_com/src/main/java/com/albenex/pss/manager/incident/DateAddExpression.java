/*
 * Adds an amount of a date unit to a date expression. The DatePart enum maps unit names to
 * constants, and the node can be evaluated in memory only when both the amount and the date can.
 */
package com.albenex.pss.manager.incident;

public class DateAddExpression extends Expression {
	public enum DatePart {
		YEAR("year"), MONTH("month"), DAY("day"), HOUR("hour"), MINUTE("minute"), SECOND("second");

		private final String value;

		DatePart(final String value) {
			this.value = value;
		}

		/**
		 * True for year, month and day; false for hour, minute and second.
		 */
		public boolean worksOnDates() {
			return this == YEAR || this == MONTH || this == DAY;
		}

		/**
		 * Matches the unit name ignoring case, so "Month" finds MONTH. An unknown name or null
		 * returns null instead of throwing.
		 */
		public static DatePart fromString(final String value) {
			for (final var o : values()) {
				if (o.value.equalsIgnoreCase(value)) {
					return o;
				}
			}
			return null;
		}

		@Override
		public String toString() {
			return value;
		}
	}

	private Expression valueExpr;
	private DatePart datePart;
	private Expression dateExpr;

	public DateAddExpression(final Expression valueExpr, final DatePart datePart, final Expression dateExpr,
			final ExpressionSourcePosition position) {
		super(position);
		this.valueExpr = valueExpr;
		this.datePart = datePart;
		this.dateExpr = dateExpr;
	}

	@Override
	public void accept(final ExpressionVisitor visitor) {
		visitor.visit(this);
	}

	public DatePart getDatePart() {
		return datePart;
	}

	public Expression getValueExpression() {
		return valueExpr;
	}

	public Expression getDateExpression() {
		return dateExpr;
	}

	@Override
	public String toString() {
		// Prints in call form, for example "dateadd(3, day, d)".
		return "dateadd(" + valueExpr + ", " + datePart + ", " + dateExpr + ")";
	}

	@Override
	public boolean canEvaluateInMemory() {
		return dateExpr.canEvaluateInMemory() && valueExpr.canEvaluateInMemory();
	}

}
