/*
 * Defines the lexical vocabulary shared by the tokenizer and the expression classes. It holds the
 * token kinds, the separator and operator tables with lookup by text, and an immutable token that
 * pairs a kind, its text and a source span. Lookups by text ignore case, so word operators match
 * in any case. The punctuation the tokenizer reads as operator text is derived from the operator
 * table, so an operator using a new symbol extends the tokenizer without other changes.
 */
package com.albenex.pss.manager.incident;

import java.util.Arrays;
import java.util.List;

public class Token {

	public static enum TokenType {
		/** End of file */
		EOF,
		SEPARATOR, OPERATOR, IDENTIFIER, QUOTED_IDENTIFIER, LITERAL_BOOL, LITERAL_STRING, LITERAL_NUMBER
	}

	public static enum Separator {
		COMMA(","), OPEN_BRACKET("("), CLOSE_BRACKET(")");

		private final String separator;

		Separator(String separator) {
			this.separator = separator;
		}

		/**
		 * Linear scan over the separators that returns null when nothing matches; the tokenizer
		 * relies on that null to reject a character.
		 */
		public static Separator fromString(String value) {
			for (Separator v : Separator.values()) {
				if (v.separator.equalsIgnoreCase(value))
					return v;
			}
			return null;
		}
		
		@Override
		public String toString() {
			return separator;
		}
	}

	public static final List<Separator> SEPARATORS = Arrays.asList(Separator.values());

	public static enum Operator {
		/**
		 * Operators with equal values share a level, for example all six comparisons at 5;
		 * NOT_EQUALS and NOT_EQUALS2 are two spellings on the same level.
		 */
		OR("or", 1), AND("and", 2), NOT("not", 3), EQUALS("=", 5), NOT_EQUALS("<>", 5), NOT_EQUALS2("!=", 5), LESS_THAN("<", 5),
		LESS_THAN_EQUALS("<=", 5), GREATER_THAN(">", 5), GREATER_THAN_EQUALS(">=", 5), PLUS("+", 6), MINUS("-", 6), LIKE("like",
				4), ILIKE("ilike", 4);

		/**
		 * PLUS and MINUS are in both BINARY and UNARY, so isBinary and isUnary are both true for
		 * them, while NOT is only unary.
		 */
		private static final List<Operator> BINARY = Arrays.asList(AND, OR, EQUALS, NOT_EQUALS, NOT_EQUALS2, LESS_THAN,
				LESS_THAN_EQUALS, GREATER_THAN, GREATER_THAN_EQUALS, PLUS, MINUS, LIKE, ILIKE);
		private static final List<Operator> UNARY = Arrays.asList(NOT, PLUS, MINUS);
		private static final List<Operator> ARITHMETIC = Arrays.asList(PLUS, MINUS);

		private final String op;
		private final int precedence;

		Operator(String op, int precedence) {
			this.op = op;
			this.precedence = precedence;
		}

		public static Operator fromString(String value) {
			for (Operator v : Operator.values()) {
				if (v.op.equalsIgnoreCase(value))
					return v;
			}
			return null;
		}

		public boolean isBinary() {
			return BINARY.contains(this);
		}

		public boolean isUnary() {
			return UNARY.contains(this);
		}

		public boolean isArithmetic() {
			return ARITHMETIC.contains(this);
		}

		public boolean isNot() {
			return this == NOT;
		}

		public int getPrecedence() {
			return precedence;
		}

		@Override
		public String toString() {
			return op;
		}
	}

	/**
	 * Must stay above OPERATOR_CHARS, whose initializer streams this list, because static fields
	 * are initialized in textual order.
	 */
	public static final List<Operator> OPERATORS = Arrays.asList(Operator.values());

	// --------------------------------------------------------------------------------------------

	private final TokenType type;
	/**
	 * Null for EOF; otherwise the scanned text, with string escapes already resolved.
	 */
	private final String value;
	private final ExpressionSourcePosition position;

	public Token(TokenType type, String value, ExpressionSourcePosition position) {
		this.type = type;
		this.value = value;
		this.position = position;
	}

	public TokenType getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	public ExpressionSourcePosition getPosition() {
		return position;
	}

	@Override
	public String toString() {
		return "Token [" + type + ", " + value + "]";
	}

	/**
	 * Takes an int so the end-of-input value -1 can be passed, and indexOf(-1) never matches.
	 * Letters are left out of OPERATOR_CHARS, so only = < > ! + - count as operator characters.
	 */
	public static boolean isOperatorCharacter(int c) {
		return OPERATOR_CHARS.indexOf(c) != -1;
	}

	/** The non-identifier characters used by the operators. */
	private static final String OPERATOR_CHARS = OPERATORS
			.stream()
			.flatMapToInt(o -> o.op.chars())
			.filter(c -> !Character.isJavaIdentifierStart(c))
			.distinct()
			.collect(() -> new StringBuilder(),
					(sb, c) -> sb.append((char) c),
					(sb1, sb2) -> sb1.append(sb2))
			.toString();

}
