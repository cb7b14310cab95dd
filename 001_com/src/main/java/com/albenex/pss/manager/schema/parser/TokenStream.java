/*
 * Wraps a SqlTokeniser as a stream with one token of lookahead: the peek methods inspect the
 * current token, and the read methods return it and then move on through findNextToken. While
 * capture is on, each read copies the token's verbatim text and the whitespace after it into one
 * buffer, so a caller can get back the source text of the statement it just parsed. startStatement
 * positions the stream on the first token of the next batch and can start capture, and
 * getCapturedSql or captureToEndOfBatch turns capture off again. A stack of object descriptions
 * supplies the "in ..." part of every error message.
 */
package com.albenex.pss.manager.schema.parser;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.Stack;

public class TokenStream {
	/**
	 * Label used in error messages when an identifier was expected.
	 */
	private static final String IDENTIFIER = "<identifier>";
	
	final SqlTokeniser tokeniser;
	final StringWriter capture = new StringWriter();
	/**
	 * Holds only the whitespace found in front of the current token, because findNextToken clears
	 * it before each call.
	 */
	final StringWriter lastWhiteSpace = new StringWriter();
	
	boolean enableCapture;
	int captureStartLineNumber;
	
	String parsingObject;
	
	int identifierPartCount;
	/**
	 * Holds up to four dot-separated parts of the last identifier read; a null entry is an empty
	 * part, as in a..b.
	 */
	final String identifierParts[] = new String[4];
	final boolean isIdentifierPartNaked[] = new boolean[4];
	
	final Stack<String> parsingObjects = new Stack<String>();
	
	boolean endOfBatch;
	int lineNumber;
	
	String lastIdentifierOwner;
	
	public TokenStream(String sql) throws IOException {
		tokeniser = new SqlTokeniser(sql, true);
	}
	
	/**
	 * The current description is pushed only when it is non-null. Example: push "table T", then
	 * push "column C", then pop gives "table T", and a second pop gives null.
	 */
	public void pushParsingObject(String description) {
		if (parsingObject != null)
			parsingObjects.push(parsingObject);
		parsingObject = description;
	}
	
	public void popParsingObject() {
		if (parsingObjects.isEmpty())
			parsingObject = null;
		else
			parsingObject = parsingObjects.pop();
	}
	
	/**
	 * Returns false at end of input, or when the tokeniser cannot start another batch. When a
	 * batch turns out to hold no token, the loop runs again and the capture started for it is
	 * stopped first. A token that is not a separator is taken as the start of a statement with no
	 * move.
	 */
	public boolean startStatement(boolean startCapture) throws IOException {
		for (;;) {
			if (enableCapture)
				stopCapture();
	
			switch (tokeniser.getTokenType()) {
			case Eof:
				return false;
				
			case None:
			case BatchSeparator:
				if (!tokeniser.StartBatch())
					return false;
				
				if (startCapture)
					startCapture();
				// Capture is already on here, so the whitespace in front of the first token goes
				// into the buffer; getCapturedSql trims it off later.
				if (findNextToken())
					return true;
				continue;
				
			default:
				if (startCapture)
					startCapture();
			
				return true;
			}
		}
	}

	boolean findNextToken() throws IOException {
		// Cleared so the buffer never carries whitespace from an earlier token into the capture.
		lastWhiteSpace.getBuffer().setLength(0);
	
		boolean result = tokeniser.FindNextToken(lastWhiteSpace);
		if (enableCapture)
			capture.append(lastWhiteSpace.toString());
	
		return result;
	}
	
	public void startCapture() {
		// Capture cannot be nested, and each start empties the buffer.
		assert !enableCapture;
		captureStartLineNumber = lineNumber;
		enableCapture = true;
		capture.getBuffer().setLength(0);
	}
	
	public void stopCapture() {
		enableCapture = false;
	}
	
	/**
	 * Returns a trimmed copy of the capture buffer; the buffer itself is left unchanged.
	 */
	public String getCapturedSql() {
		assert enableCapture;
		// Reading the capture ends it, so a second call without a new startCapture fails the
		// assertion.
		enableCapture = false;
		StringBuilder sql = new StringBuilder(capture.getBuffer());
		trim(sql);
		return sql.toString();
	}
	
	public String captureToEndOfBatch() {
		assert enableCapture;
		
		advanceToEndOfBatch();
		return getCapturedSql();
	}
	
	public String peek() {
		return tokeniser.getToken();
	}
	
	public SqlTokenType peekType() {
		return tokeniser.getTokenType();
	}
	
	/**
	 * A token that is not naked gets a text that matches no keyword or operator case, so such a
	 * token is never taken as NOT, IS or AND.
	 */
	public String peekNaked() {
		if (tokeniser.isTokenNaked())
			return tokeniser.getToken().toUpperCase();
		else 
			return "NOT NAKED TOKEN";
	}
	
	public String peekUpper() {
		return tokeniser.getToken().toUpperCase();
	}
	
	public void readKeyword() throws Exception {
		if (tokeniser.getTokenType() != SqlTokenType.ReservedWord)
			throw unexpectedToken("<keyword>");
		
		read();
	}
	
	/**
	 * Example: a.b.c stores [a, b, c] and returns "c". For a..b the second dot is stored as a null
	 * part and not read, so the loop condition sees that dot again and reads b next. For a.* the
	 * star ends the name.
	 */
	public String readIdentifier() throws Exception {
		if (tokeniser.getTokenType() != SqlTokenType.Identifier)
			throw unexpectedToken(IDENTIFIER);
		
		identifierPartCount = 0;
		isIdentifierPartNaked[identifierPartCount] = tokeniser.isTokenNaked();
		identifierParts[identifierPartCount++] = read();
		
		
		boolean keepReading = true;
		while (keepReading && identifierPartCount < 4 && tokeniser.getToken().equals(".")) {
			read();

			switch (tokeniser.getTokenType()) {
			case Identifier:
				isIdentifierPartNaked[identifierPartCount] = tokeniser.isTokenNaked();
				identifierParts[identifierPartCount++] = read();
				break;
				
			case Operator:
				if (tokeniser.getToken().equals(".")) {
					isIdentifierPartNaked[identifierPartCount] = true;
					identifierParts[identifierPartCount++] = null;
					break;
				}
				if (tokeniser.getToken().equals("*")) {
					isIdentifierPartNaked[identifierPartCount] = true;
					identifierParts[identifierPartCount++] = read();
					keepReading = false;
					break;
				}
				throw unexpectedToken(IDENTIFIER);
			
			default:
				throw unexpectedToken(IDENTIFIER);
			}
		}
		if (identifierPartCount == 0)
			throw unexpectedToken(IDENTIFIER);
		
		// Only the last part is returned; the earlier parts stay in identifierParts.
		return identifierParts[identifierPartCount - 1];
	}
	
	public String readOperator() throws Exception {
		if (tokeniser.getTokenType() != SqlTokenType.Operator)
			throw unexpectedToken("<operator>");
		
		return read().toUpperCase();
	}
	
	public OwnerAndName readGlobalObjectName() throws Exception {
		String ident = readIdentifier();
		return new OwnerAndName(lastIdentifierOwner, ident);
	}
	
	public String readColumnName() throws Exception {
		if (tokeniser.getTokenType() != SqlTokenType.Identifier)
			throw unexpectedToken("<column name>");
		return read();
	}
	
	public String readConstraintName() throws Exception {
		if (tokeniser.getTokenType() != SqlTokenType.Identifier)
			throw unexpectedToken("<constraint name>");
		return read();
	}
	
	public String readString() throws Exception {
		if (tokeniser.getTokenType() != SqlTokenType.StringLiteral)
			throw unexpectedToken("<string>");
		return read();
	}
	
	/**
	 * The sign is a separate operator token joined to the digits: "-" then "5" parses "-5". A
	 * value too large for int makes parseInt throw NumberFormatException.
	 */
	public int readInt() throws Exception {
		String sign = readNumericSign();
		
		if (tokeniser.getTokenType() != SqlTokenType.NumericLiteral)
			throw unexpectedToken("<number>");
		return Integer.parseInt(sign + read());
	}
	
	public long readLong() throws Exception {
		String sign = readNumericSign();
		
		if (tokeniser.getTokenType() != SqlTokenType.NumericLiteral)
			throw unexpectedToken("<number>");
		
		return Long.parseLong(sign + read());
	}
	
	public String read() throws Exception {
		// The verbatim text goes into the capture, but getToken is returned, and the two can
		// differ; readVerbatim returns the verbatim form.
		if (enableCapture)
			tokeniser.ExtractTokenVerbatim(capture);
		String result = tokeniser.getToken();
		findNextToken();
		
		return result;
	}
	
	public String readVerbatim() throws Exception {
		if (enableCapture)
			tokeniser.ExtractTokenVerbatim(capture);
		String result = tokeniser.getVerbatimToken();
		findNextToken();
		
		return result;
	}
	
	/**
	 * Any exception is printed and dropped, so callers of advance never see a failed read.
	 */
	public void advance() {
		try {
			read();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loops until endOfBatch is set or the batch separator or end of input is reached.
	 */
	public void advanceToEndOfBatch() {
		while (!endOfBatch && peekType() != SqlTokenType.Eof && peekType() != SqlTokenType.BatchSeparator
				&& peekType() != SqlTokenType.None)
			advance();
	}

	public void expectOperator(String op) {
		try {
			expect(op, SqlTokenType.Operator);
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	public void expectAndThenStartCapture(String str) throws Exception {
		// The matched token is passed over without being copied, so afterwards the buffer holds
		// only the whitespace that follows it, and capture is off.
		if (!tokeniser.getToken().equalsIgnoreCase(str))
			throw unexpectedToken(str);
		
		startCapture();
		findNextToken();
		stopCapture();
	}
	
	public void expect(String expectedToken) throws Exception {
		// Compares text only, ignoring case and token type; the two-argument form also checks the
		// type.
		if (!tokeniser.getToken().equalsIgnoreCase(expectedToken))
			throw unexpectedToken(expectedToken);
		
		advance();
	}
	
	public void expect(String expectedToken, SqlTokenType tokenType) throws Exception {
		if (tokeniser.getTokenType() == tokenType && tokeniser.getToken().equalsIgnoreCase(expectedToken))
			advance();
		else
			throw unexpectedToken("'" + expectedToken + "'");
	}
	
	/**
	 * Builds the exception but does not throw it. Example message: Expected [<identifier>], not
	 * 'x' in statement.
	 */
	public Exception unexpectedToken(String...expectedTokens) throws Exception {
		return new Exception("Expected " + Arrays.toString(expectedTokens) + ", not '" + tokeniser.getVerbatimToken() + "' in " + getCurrentObjectDescription());
	}
	
	public Exception syntaxError(String error) {
		return new Exception(error + " in " + getCurrentObjectDescription());
	}
	
	static void trim(StringBuilder builder) {
		// Trailing whitespace is cut first, then leading: "  ab \n" becomes "ab". An empty or
		// all-whitespace builder ends up empty.
		while (!builder.isEmpty() && Character.isWhitespace(builder.charAt(builder.length() - 1)))
			builder.setLength(builder.length() - 1);
		
		int startPos;
		for (startPos = 0; startPos < builder.length() && Character.isWhitespace(builder.charAt(startPos)); startPos++)
			;
		if (startPos != 0)
			builder.delete(0, startPos);
	}
	
	String readNumericSign() {
		// Consumes a leading "-" or "+" operator; "+" adds nothing to the number, and any other
		// token is left unread.
		if (tokeniser.getTokenType() == SqlTokenType.Operator) {
			switch (tokeniser.getToken()) {
			case "-":
				advance();
				return "-";
			case "+":
				advance();
				break;
			}
		}
		return "";
	}

	String getCurrentObjectDescription() {
		if (parsingObject == null)
			return "statement";
		else
			return parsingObject;
	}
	
	public int getLineNumber() {
		return tokeniser.getLineNumber();
	}
	
	public void setLineNumber(int lineNumber) {
		tokeniser.setLineNumber(lineNumber);
	}
	
	public String getLastIdentifierOwner() {
		return lastIdentifierOwner;
	}
	
	
}
