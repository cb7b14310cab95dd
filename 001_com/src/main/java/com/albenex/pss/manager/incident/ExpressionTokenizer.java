/*
 * Splits an expression string into tokens up front, then hands them to a parser one at a time. The
 * constructor scans the whole statement through advance and parseNextToken. It appends to a list
 * that ends with an EOF token, so any lexical error is thrown during construction. After that,
 * next, peek and the typed read and peek helpers walk the list with a single cursor, indexPos:
 * read methods consume a token and peek methods do not. Each token records its source span, so
 * errors and getPosition can point back into the text.
 */
package com.albenex.pss.manager.incident;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import com.albenex.pss.manager.incident.Token.TokenType;

public class ExpressionTokenizer implements Iterator<Token> {

	private final String statement;
	/**
	 * Filled completely by the constructor and only read after that.
	 */
	private List<Token> tokens;

	/** The position of the current character. */
	private int parsePos;
	/** The start position of the token being parsed. */
	private int tokenStartPos;
	/** The position of the token being returned by {@link #next()}. */
	private int indexPos;

	/** The current character or -1 if end of string. */
	private int c;
	
	public ExpressionTokenizer(String statement) throws ExpressionTokenizerException {
		this.statement = statement;
		this.tokens = new ArrayList<>();
		this.parsePos = -1; // before the first character
		indexPos = 0;
		// Loads the first character into c before scanning; without it c would still hold its
		// default 0 when parsing starts.
		advance();
		parse();
	}
	
	/**
	 * Each parseNextToken call adds exactly one token or throws, so the loop ends once the token
	 * just added is EOF.
	 */
	private void parse() throws ExpressionTokenizerException {
		Token t;
		do {
			parseNextToken();
			t = tokens.get(tokens.size() - 1);
		} while (t.getType() != TokenType.EOF);
	}

	private void parseNextToken() throws ExpressionTokenizerException {
		
		// Skip any whitespace
		while (Character.isWhitespace(c))
			advance();
		// Marks where this token begins, after any whitespace, so its span covers only the token
		// text.
		tokenStartPos = parsePos;
		
		Token token;
		if (c == -1) {
			// End of string
			token = makeToken(TokenType.EOF, null);
		} else if (c == '"' || c == '\'') {
			// a quoted string
			int startChar = c;
			// Skips the opening quote. The loop stops only at the same kind of quote, so a double
			// quote inside a single-quoted string needs no escape.
			advance();
			StringBuilder sb = new StringBuilder();
			boolean quote = false;
			// A backslash sets quote and is dropped, and the following character is then taken
			// literally, except that n becomes a newline; for example 'a\'b' yields a'b.
			while (quote || c != startChar) {
				if (c == -1)
					break;
				if (!quote && c == '\\') {
					quote = true;
				} else {
					if (quote && c == 'n') {
						sb.append("\n");
					} else {
						sb.append((char) c);
					}
					quote = false;
				}
				advance();				
			}
			// Input ended before the closing quote; the error span runs from the opening quote to
			// the end of the text.
			if (c == -1)
				throw new ExpressionTokenizerException("End of string is missing", makePosition());
			// Consumes the closing quote so the next token starts after it.
			advance();
			token = makeToken(TokenType.LITERAL_STRING, sb.toString());
		} else if (c == '[') {
			// Bracketed identifiers may hold spaces and operators. Unlike strings, both the
			// backslash and the character after it are kept, so [a\]b] yields a\]b.
			advance();
			StringBuilder sb = new StringBuilder();
			boolean quote = false;
			while (quote || c != ']') {
				if (c == -1)
					break;
				if (!quote && c == '\\') {
					quote = true;
				} else {
					quote = false;
				}
				sb.append((char) c);
				advance();
			}
			if (c == -1)
				throw new ExpressionTokenizerException("Missing ]", makePosition());
			advance();
			token = makeToken(TokenType.QUOTED_IDENTIFIER, sb.toString());
		} else if (Character.isDigit(c)) {
			// A literal number.
			StringBuilder sb = new StringBuilder();
			// Only decimal digits are read: 12.5 fails at '.' as an invalid character, and 12ab
			// becomes the number 12 followed by the identifier ab.
			do {
				sb.append((char) c);
				advance();
			} while (Character.isDigit(c));
			token = makeToken(TokenType.LITERAL_NUMBER, sb.toString());
		} else if (Character.isJavaIdentifierStart(c)) {
			// An identifier.
			StringBuilder sb = new StringBuilder();
			do {
				sb.append((char) c);
				advance();
			} while (Character.isJavaIdentifierPart(c));
			String v = sb.toString();
			// Boolean words are checked before operators and both checks ignore case, so TRUE
			// becomes a bool, AND becomes an operator, and any other word becomes an identifier.
			if (isBoolean(v)) {
				token = makeToken(TokenType.LITERAL_BOOL, v);
			} else if (isOperator(v)) {
				token = makeToken(TokenType.OPERATOR, v);
			} else {
				token = makeToken(TokenType.IDENTIFIER, v);
			}
		} else if (Token.isOperatorCharacter(c)) {
			// An operator.
			StringBuilder sb = new StringBuilder();
			// Reads the longest run of operator characters and looks it up as a whole, so <= is
			// one token but <- throws Unknown operator.
			do {
				sb.append((char) c);
				advance();
			} while (Token.isOperatorCharacter(c));
			if (!isOperator(sb.toString()))
				throw new ExpressionTokenizerException("Unknown operator '" + sb.toString() + "'", makePosition());
			token = makeToken(TokenType.OPERATOR, sb.toString());
		} else if (isSeparator("" + (char) c)) {
			String sep = "" + (char) c;
			advance();
			token = makeToken(TokenType.SEPARATOR, sep);
		} else {
			// Anything else is an exception.
			throw new ExpressionTokenizerException("Invalid character in expression '" + (char)c + "'", makePosition());
		}
		tokens.add(token);
	}
	
	private Token makeToken(TokenType tokenType, String value) {
		// The span runs from tokenStartPos to the current parsePos, so this is called only after
		// the token's last character has been consumed.
		return new Token(tokenType, value, makePosition());
	}
	
	private ExpressionSourcePosition makePosition() {
		// Math.max keeps the span at least one character wide; for example EOF in a 5-character
		// statement has start and parsePos both 5 and gets the span 5 to 6.
		return new ExpressionSourcePosition(statement, tokenStartPos, Math.max(tokenStartPos + 1, parsePos));
	}

	/**
	 * Once past the end, c becomes -1, which parseNextToken treats as end of input; parsePos keeps
	 * counting up.
	 */
	private void advance() {
		parsePos++;
		if (parsePos < statement.length()) {
			c = statement.charAt(parsePos);
		} else {
			c = -1;
		}
	}

	private static boolean isBoolean(String token) {
		return token.equalsIgnoreCase("true") || token.equalsIgnoreCase("false"); 
	}

	private static boolean isOperator(String token) {
		return Token.Operator.fromString(token) != null;
	}

	private static Boolean isSeparator(String token) {
		return Token.Separator.fromString(token) != null;
	}

	@Override
	public boolean hasNext() {
		// Stays true up to and including the EOF token, so a parser always sees EOF before hasNext
		// turns false.
		return indexPos < tokens.size();
	}

	@Override
	public Token next() {
		if (!hasNext())
			throw new NoSuchElementException();
		return tokens.get(indexPos++);
	}

	/**
	 * Returns only the type of the upcoming token and leaves the cursor where it is.
	 */
	public TokenType peek() {
		if (!hasNext())
			throw new NoSuchElementException();
		return tokens.get(indexPos).getType();
	}

	private Token peekToken() {
		if (!hasNext())
			throw new NoSuchElementException();
		return tokens.get(indexPos);
	}

	/**
	 * Throws when the upcoming token is not an operator, and the cursor does not move in either
	 * case.
	 */
	public Token.Operator peekOperator() throws ExpressionSyntaxException {
		Token token = peekToken();
		if (token.getType() == TokenType.OPERATOR) {
			Token.Operator op = Token.Operator.fromString(token.getValue());
			if (op != null)
				return op;
		}
		throw new ExpressionSyntaxException("Expected operator, not " + token.getType(), token.getPosition());
	}

	/**
	 * Same check as peekOperator, but next has already advanced the cursor, so the token is
	 * consumed even when this throws.
	 */
	public Token.Operator readOperator() throws ExpressionSyntaxException {
		Token token = next();
		if (token.getType() == TokenType.OPERATOR) {
			Token.Operator op = Token.Operator.fromString(token.getValue());
			if (op != null)
				return op;
		}
		throw new ExpressionSyntaxException("Expected operator, not " + token.getType(), token.getPosition());
	}

	public String peekIdentifier() throws ExpressionSyntaxException {
		Token token = peekToken();
		if (token.getType() == TokenType.IDENTIFIER)
			return token.getValue();
		throw new ExpressionSyntaxException("Expected identifier, not " + token.getType(), token.getPosition());
	}

	/**
	 * Unlike peekIdentifier, this also accepts bracketed identifiers.
	 */
	public String readIdentifier() throws ExpressionSyntaxException {
		Token token = next();
		if (token.getType() == TokenType.IDENTIFIER || token.getType() == TokenType.QUOTED_IDENTIFIER)
			return token.getValue();
		throw new ExpressionSyntaxException("Expected identifier, not " + token.getType(), token.getPosition());
	}

	/**
	 * Makes no type check: it consumes the next token and returns its value whatever its type,
	 * which is null for EOF.
	 */
	public String readLiteralString() {
		return next().getValue();
	}

	public boolean readLiteralBool() {
		// Boolean.parseBoolean ignores case, so TRUE gives true and any other text gives false.
		return Boolean.parseBoolean(next().getValue());
	}

	public long readLiteralNumber() throws ExpressionTokenizerException {
		Token t = next();
		String v = t.getValue();
		try {
			// A digit run too long for a long, such as 9223372036854775808, makes parseLong fail,
			// and the failure is reported at that token's span.
			return Long.parseLong(v);
		} catch (NumberFormatException ex) {
			throw new ExpressionTokenizerException("Invalid number '" + v + "'", t.getPosition());
		}
	}

	public Token.Separator peekSeparator() throws ExpressionSyntaxException {
		Token token = peekToken();
		if (token.getType() == TokenType.SEPARATOR) {
			Token.Separator s = Token.Separator.fromString(token.getValue());
			if (s != null)
				return s;
		}
		throw new ExpressionSyntaxException("Expected separator, not " + token.getType(), token.getPosition());
	}

	/**
	 * Consumes the token even when the separator check fails.
	 */
	public Token.Separator readSeparator() throws ExpressionSyntaxException {
		Token token = next();
		if (token.getType() == TokenType.SEPARATOR) {
			Token.Separator s = Token.Separator.fromString(token.getValue());
			if (s != null)
				return s;
		}
		throw new ExpressionSyntaxException("Expected separator, not " + token.getType(), token.getPosition());
	}

	public ExpressionSourcePosition getPosition() {
		// The span of the token that next would return; parsers use it for error messages.
		return getPosition(indexPos);
	}
	
	public ExpressionSourcePosition getLastTokenPosition() {
		// The span of the token next returned last; before any next call the index is -1, which
		// falls back to the first token.
		return getPosition(indexPos - 1);
	}

	/**
	 * An empty list gives a zero-width span at 0, a negative index gives the first token, and an
	 * index past the end gives the point just after the last token.
	 */
	private ExpressionSourcePosition getPosition(int indexPos) {
		if (tokens.isEmpty())
			return new ExpressionSourcePosition(statement, 0, 0);
		if (indexPos < 0)
			return tokens.get(0).getPosition();
		if (indexPos < tokens.size())
			return tokens.get(indexPos).getPosition();
		return tokens.get(tokens.size() - 1).getPosition().after();
	}

}
