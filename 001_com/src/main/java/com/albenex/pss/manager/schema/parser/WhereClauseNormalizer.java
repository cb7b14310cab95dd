/*
 * Parses a SQL conditional expression into a tree and prints it in one canonical spelling, so
 * clauses that differ only in spacing, surplus brackets or "!=" against "<>" produce the same
 * text. ConditionalExpressionParser reads tokens from a TokenStream by precedence climbing, where
 * a smaller precedence number binds more tightly. Each node class prints its children and re-adds
 * brackets only where a child binds more loosely, or where an AND sits inside an OR.
 * normalizeWhereClause parses a whole string and rejects trailing tokens, while parseWhereClause
 * reads one expression from a stream that the caller owns.
 */
package com.albenex.pss.manager.schema.parser;

import com.albenex.pss.util.StringUtil;

import java.io.IOException;
import java.sql.SQLException;

public class WhereClauseNormalizer {
	/**
	 * HIGHEST_PRECEDENCE is also what leaf nodes report, and inside parse it marks a token that is
	 * not a binary operator.
	 */
	private static final int HIGHEST_PRECEDENCE = 0;
	private static final int BINARY_NOT_PRECEDENCE = 1;
	private static final int MULT_PRECEDENCE = 2;
	private static final int ADD_PRECEDENCE = 3;
	private static final int IS_NULL_PRECEDENCE = 4;
	private static final int COMPARE_PRECEDENCE = 5;
	private static final int NOT_PRECEDENCE = 6;
	private static final int AND_PRECEDENCE = 7;
	private static final int OR_PRECEDENCE = 8;
	private static final int LOWEST_PRECENDENCE = 10;
	
	/**
	 * Returns null both for an empty string and for text that has no tokens. Any parse failure,
	 * including tokens left after the expression, is wrapped in a SQLException.
	 */
	public static String normalizeWhereClause(String whereClause) throws SQLException {
		if (StringUtil.isEmpty(whereClause))
			return null;
		
		try {
			TokenStream tokens = new TokenStream(whereClause);
			
			tokens.startStatement(false);

			if (tokens.peekType() == SqlTokenType.Eof)
				return null;
			
			ConditionalExpression expr = new ConditionalExpressionParser(tokens).parse();
			
			if (tokens.peekType() != SqlTokenType.Eof)
 				throw tokens.unexpectedToken(tokens.read());
			
			return expr.toCanonicalString();
		} catch (Exception e) {
			throw new SQLException("Cannot parse where clause '" + whereClause + "'", e);
		}
	}
	
	/**
	 * The stream is left on the first token after the expression; IOExceptions pass through
	 * unchanged and other failures become IOExceptions.
	 */
	public static String parseWhereClause(TokenStream tokens) throws IOException {
		try {
			return new ConditionalExpressionParser(tokens).parse().toCanonicalString();
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Error parsing where clause", e);
		}
	}
	
	private static class ConditionalExpressionParser {
		TokenStream tokens;
		
		public ConditionalExpressionParser(TokenStream tokens) {
			this.tokens = tokens;
		}

		public ConditionalExpression parse() throws Exception {
			return parse(LOWEST_PRECENDENCE);
		}
		
		
		/**
		 * Reads a term, then keeps folding operators that bind more tightly than the caller's
		 * operator; the loop ends once a pass leaves expr unchanged. Example: for a * b + c at
		 * level 10, the term is a; "*" (2) starts parse(2), which reads b and stops at "+" (3);
		 * then "+" folds in c, giving (a * b) + c.
		 */
		public ConditionalExpression parse(int leftOperatorPrecendence) throws Exception {
			ConditionalExpression expr = parseTerm();
			ConditionalExpression oldExpr;
			
			do {
				int binaryOperatorPrecedence = HIGHEST_PRECEDENCE;
				oldExpr = expr;
				
				switch (tokens.peekType()) {
				case ReservedWord:
					switch (tokens.peekNaked()) {
					case "IS":
						// Example: in a + b IS NULL, the right operand of "+" is parsed at level
						// 3, so IS is skipped there and applies to a + b instead. Other reserved
						// words leave expr unchanged and end the loop.
						if (leftOperatorPrecendence < IS_NULL_PRECEDENCE)
							break;
						
						tokens.advance();
						boolean not = false;
						if (tokens.peekNaked().equals("NOT")) {
							not = true;
							tokens.advance();
						}
						tokens.expect("NULL");
						expr = new NullCheckExpression(not, expr);
						break;
					}
					break;
				
				case Operator:
					// Operators not listed, such as ")", keep HIGHEST_PRECEDENCE and end the loop.
					switch (tokens.peekNaked()) {
					case "-":
					case "|":
					case "&":
					case "^":
					case "+":
						binaryOperatorPrecedence = ADD_PRECEDENCE;
						break;
					
					case "AND":
						binaryOperatorPrecedence = AND_PRECEDENCE;
						break;
					
					case "OR":
						binaryOperatorPrecedence = OR_PRECEDENCE;
						break;
						
					case "<":
					case ">":
					case ">=":
					case "<=":
					case "<>":
					case "!=":
					case "=":
						binaryOperatorPrecedence = COMPARE_PRECEDENCE;
						break;
					
					case "*":
					case "/":
					case "%":
						binaryOperatorPrecedence = MULT_PRECEDENCE;
						break;
						
					}
					// A strict less-than makes operators of equal precedence associate to the left:
					// a - b - c becomes (a - b) - c.
					if (binaryOperatorPrecedence != HIGHEST_PRECEDENCE && binaryOperatorPrecedence < leftOperatorPrecendence)
						expr = new BinaryExpression(expr, tokens.readOperator(), binaryOperatorPrecedence, parse(binaryOperatorPrecedence));
					break;
				}
			} while (oldExpr != expr);
			
			return expr;
		}

		private ConditionalExpression parseTerm() throws Exception {
			switch (tokens.peekType()) {
			case Operator:
				switch (tokens.peekNaked()) {
				case "NOT":
					tokens.advance();
					// The operand is parsed at NOT's own level, so NOT a = b becomes NOT (a = b),
					// because comparison (5) binds more tightly than NOT (6).
					return new UnaryExpression("NOT", NOT_PRECEDENCE, parse(NOT_PRECEDENCE));
				case "~":
					tokens.advance();
					return new UnaryExpression("~", BINARY_NOT_PRECEDENCE, parse(BINARY_NOT_PRECEDENCE));
				
				case "(":
					tokens.advance();
					// The bracketed expression keeps its own precedence, so brackets come back on
					// output only if needed: (a * b) + c prints as a * b + c.
					ConditionalExpression result = parse();
					tokens.expect(")");
					
					return result;
				}

				/* fall through */
				
			case Identifier:
				// An operator that no case above handles also reaches this point, and
				// readIdentifier then throws the unexpected-token error. For a dotted name, only
				// its last part is kept.
				return new ColumnNameExpression(tokens.readIdentifier());

			case NumericLiteral:
			case StringLiteral:
			case BinaryLiteral:
				// Literals are kept in their verbatim spelling.
				return new LiteralExpression(tokens.readVerbatim());
			}

			throw tokens.unexpectedToken(tokens.peek());
		}
	};
	
	/**
	 * Leaves keep the default precedence, so no parent ever brackets them.
	 */
	private interface ConditionalExpression {
		String toCanonicalString();
		
		default int getInternalPrecedence() {
			return HIGHEST_PRECEDENCE;
		}
	}
	
	private static class BinaryExpression implements ConditionalExpression {
		ConditionalExpression lhs, rhs;
		String operator;
		int precedence;
		
		public BinaryExpression(ConditionalExpression lhs, String operator, int precedence, ConditionalExpression rhs) {
			this.lhs = lhs;
			this.rhs = rhs;
			// Both spellings of not-equal print as "<>".
			this.operator = operator.equals("!=") ? "<>" : operator;
			this.precedence = precedence;
		}

		@Override
		public String toCanonicalString() {
			StringBuilder sb = new StringBuilder();
			if (wantBrackets(lhs.getInternalPrecedence()))
				sb.append("(").append(lhs.toCanonicalString()).append(")");
			else
				sb.append(lhs.toCanonicalString());
			sb.append(" ");
			sb.append(operator);
			sb.append(" ");
			// A right operand of equal precedence keeps its brackets, so a - (b - c) differs from
			// a - b - c; chains of AND or of OR mean the same however grouped and need none.
			if (wantBrackets(rhs.getInternalPrecedence()) || (rhs.getInternalPrecedence() == precedence && precedence < AND_PRECEDENCE))
				sb.append("(").append(rhs.toCanonicalString()).append(")");
			else
				sb.append(rhs.toCanonicalString());
			
			return sb.toString();
		}
		
		/**
		 * Brackets are needed when a child binds more loosely; a left child of equal precedence
		 * stays unbracketed, e.g. a + b + c.
		 */
		private boolean wantBrackets(int subExpressionPrecedence) {
			
			/* mandatory - our precedence is lower (binds less tightly) than the sub expression */
			
			if (precedence < subExpressionPrecedence)
				return true;
			
			/* optional - bracket an AND that appears inside an OR for readability */
			
			
			if (precedence == OR_PRECEDENCE && subExpressionPrecedence == AND_PRECEDENCE)
				return true;
			
			return false;
		}
		
		@Override
		public int getInternalPrecedence() {
			return precedence;
		}
	}
	
	private static class UnaryExpression implements ConditionalExpression {
		String operator;
		int precedence;
		ConditionalExpression rhs;
		
		public UnaryExpression(String operator, int precedence, ConditionalExpression rhs) {
			this.rhs = rhs;
			this.operator = operator;
			this.precedence = precedence;
		}

		@Override
		public String toCanonicalString() {
			StringBuilder sb = new StringBuilder();
			sb.append(operator);
			// Only NOT needs a space; "~" is written straight against its operand, as in ~x.
			if (operator.equals("NOT"))
				sb.append(" ");
			// The operand is bracketed when it binds more loosely: NOT (a AND b).
			if (precedence < rhs.getInternalPrecedence())
				sb.append("(").append(rhs.toCanonicalString()).append(")");
			else
				sb.append(rhs.toCanonicalString());
			
			return sb.toString();
		}
		
		@Override
		public int getInternalPrecedence() {
			return precedence;
		}
	}
	
	private static class NullCheckExpression implements ConditionalExpression {
		boolean notNull;
		ConditionalExpression rhs;
		
		public NullCheckExpression(boolean notNull, ConditionalExpression rhs) {
			this.notNull = notNull;
			this.rhs = rhs;
		}
		
		@Override
		public String toCanonicalString() {
			StringBuilder sb = new StringBuilder();
			// Operands that bind more loosely than IS, such as comparisons, NOT, AND and OR, are
			// bracketed: (a = b) IS NULL, but a + b IS NULL.
			if (rhs.getInternalPrecedence() > IS_NULL_PRECEDENCE)
				sb.append("(").append(rhs.toCanonicalString()).append(")");
			else
				sb.append(rhs.toCanonicalString());
			
			if (notNull)
				sb.append(" IS NOT NULL");
			else
				sb.append(" IS NULL");
			
			return sb.toString();
		}
		
		@Override
		public int getInternalPrecedence() {
			return IS_NULL_PRECEDENCE;
		}
	}
	
	private static class ColumnNameExpression implements ConditionalExpression {
		String columnName;
		
		public ColumnNameExpression(String columnName) {
			this.columnName = columnName;
		}
		
		@Override
		public String toCanonicalString() {
			return StringUtil.sqlIdentifier(columnName);
		}
	}
	
	private static class LiteralExpression implements ConditionalExpression {
		String literal;
		
		public LiteralExpression(String literal) {
			this.literal = literal;
		}
		
		@Override
		public String toCanonicalString() {
			return literal;
		}
	}
}
