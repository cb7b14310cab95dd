/*
 * Splits SQL text into tokens one at a time, and treats the word GO at the start of a line as the
 * end of a batch. Each FindNextToken call skips whitespace and comments, then reads one token and
 * stores its text, type and delimiter style in shared fields that the getters and
 * ExtractTokenVerbatim read back. A separator or end of input stops FindNextToken until StartBatch
 * moves past the separator, so callers alternate StartBatch with a run of FindNextToken calls.
 * Quoted and bracketed tokens keep their unescaped text, and the delimiter style lets the original
 * spelling be rebuilt. Bracketed identifiers and the KEY and INDEX keywords depend on
 * DatabaseType.
 */
package com.albenex.pss.manager.schema.parser;

import com.albenex.pss.manager.hibernate.DatabaseType;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashSet;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Predicate;

public class SqlTokeniser 
{
	public SqlTokeniser (String text, boolean useQuotedIdentifiers) throws IOException
    {
        // Delegates to the reader constructor, so both constructors share the same set-up.
        this(new TextReader(new StringReader(text)), useQuotedIdentifiers);
    }

    public SqlTokeniser (TextReader reader, boolean useQuotedIdentifiers) throws IOException
    {
        _reader = reader;

        _useQuotedIdentifiers = useQuotedIdentifiers;
        // Starts true so that a GO which is the first word of the input is taken as a batch
        // separator.
        _onNewLine = true; 

        // The word sets are built once per instance, so DatabaseType is read at construction time
        // for KEY and INDEX.
        populateReservedWords();

        // Skip any leading whitespace
        ConsumeWhitespace (null); 
    }
    
    /**
     * Records how the current token was spelled in the source, so that ExtractTokenVerbatim can
     * put back the quotes, brackets, prefixes or colon that _tokenBuilder leaves out.
     */
    enum TokenDelimitType { 
        Naked, 
        DoubleQuoted, 
        Bracketed, 
        HexStringUpperX, 
        HexStringLowerX, 
        SingleQuoted, 
        NSingleQuoted, 
        CommentKeyword, 
        Label 
    }    
    
    /**
     * Upper-case words that FindNextToken reports as ReservedWord. Matching is case-insensitive
     * because the token is upper-cased before lookup.
     */
    Set<String> _upperCaseReservedWords;
    /**
     * Upper-case word operators such as AND or LIKE. They are reported as Operator, like symbolic
     * operators.
     */
    Set<String> _upperCaseOperatorWords;
    TextReader _reader = null; 
    
    boolean _useQuotedIdentifiers;
    boolean _parseCommentKeywords;
    /**
     * When set, captured text has each lone '\n' written as "\r\n". For example, "a\nb" is
     * captured as "a\r\nb".
     */
    boolean _fixLineEndings = true;
    /**
     * Holds the current token's text without its delimiters and with doubled quotes already
     * collapsed. StartToken clears it for each new token.
     */
    final StringWriter _tokenBuilder = new StringWriter();
    TokenDelimitType _tokenDelimitType;
    String _token;
    SqlTokenType _tokenType = SqlTokenType.None;
    /**
     * Tells whether a line break came before the current position in this batch.
     * EmitIdentifierOrKeywordToken checks it to decide if GO is a separator.
     */
    boolean _onNewLine;

    public boolean isFixLineEndings() {
        return _fixLineEndings;
    }

    /**
     * Returns the value just stored, not the previous one.
     */
    public boolean setFixLineEndings(boolean fixLineEndings) {
        return _fixLineEndings = fixLineEndings;
    }
    
    public boolean isEndOfBatch() {
        // True after a GO separator or once input ran out. FindNextToken then returns false until
        // StartBatch is called.
        return _tokenType == SqlTokenType.Eof || _tokenType == SqlTokenType.BatchSeparator;
    }

    public SqlTokenType getTokenType() {
        return _tokenType;
    }
    
    /**
     * Reserved and operator words come back upper-cased, while identifiers keep their source case.
     * For example, "select" gives "SELECT", but "myTable" stays "myTable".
     */
    public String getToken() {
        return _token;
    }

    /**
     * Returns the token as it was written, with its quotes, brackets or prefix restored. For
     * example, "select" gives "select", and a literal with text it's gives "'it''s'".
     */
    public String getVerbatimToken() throws Exception {
        StringWriter writer = new StringWriter();
        ExtractTokenVerbatim (writer);
        return writer.toString();
    }
    
    public boolean isTokenNaked() {
        return _tokenDelimitType == TokenDelimitType.Naked;
    }

    public int getLineNumber() {
        // Reports 0 unless the reader is a LineNumberTextReader.
        return _reader instanceof LineNumberTextReader ? 
                ((LineNumberTextReader)_reader).getLineNumber() : 0;
    }
    
    public void setLineNumber(int lineNumber) {
        if (_reader instanceof LineNumberTextReader) {
            ((LineNumberTextReader)_reader).setLineNumber(lineNumber);
        }
    }

    public int getColumnNumber() {
        return _reader instanceof LineNumberTextReader ?
                ((LineNumberTextReader)_reader).getColumnNumber() : 0;
    }
    
    public boolean isQuotedIdentifiers() {
        return _useQuotedIdentifiers;
    }

    public boolean setQuotedIdentifiers(boolean ident) {
        return _useQuotedIdentifiers = ident;
    }
    
    /**
     * Copies everything not yet read, with the same line-ending handling as CopyText, then adds
     * the platform line separator.
     */
    public void ExtractRemainingText (Writer destination) throws IOException {
        CopyText (_reader, destination);
        destination.write(System.getProperty("line.separator"));
    }
    
    /**
     * Needs a token to have been found first. Before that _tokenDelimitType is null, and a switch
     * on a null enum throws NullPointerException.
     */
    public void ExtractTokenVerbatim (Writer destination) throws Exception {

        switch (_tokenDelimitType) {

        case Naked:
            destination.write (_tokenBuilder.toString());
            break;

        case Label:
            // A label's colon is consumed but not stored in _tokenBuilder, so it is added back
            // here.
            destination.write (_tokenBuilder.toString());
            destination.write (':');
            break;

        case DoubleQuoted:
            // WriteQuotedToken doubles any embedded quote again, which reverses the collapsing
            // done while reading.
            WriteQuotedToken (destination, '"');
            break;

        case Bracketed:
            destination.write ('[');
            destination.write (_tokenBuilder.toString());
            destination.write (']');
            break;

        // The two hex types exist only so that the case of the x in the prefix survives the round
        // trip.
        case HexStringUpperX:
            destination.write("0X");
            destination.write (_tokenBuilder.toString());
            break;

        case HexStringLowerX:
            destination.write("0x");
            destination.write (_tokenBuilder.toString());
            break;

        case SingleQuoted:
            WriteQuotedToken (destination, '\'');
            break;

        case NSingleQuoted:
            destination.write("N");
            WriteQuotedToken (destination, '\'');
            break;

        case CommentKeyword:
            destination.write("/*$");
            destination.write (_tokenBuilder.toString());
            destination.write ("*/");
            break;

        default:
            throw new Exception ("Argument out of range");
        }
    }

    /**
     * Call before each batch. After a separator it skips the following whitespace and resets the
     * type to None, which lets FindNextToken run again. Returns false only when no input is left.
     */
    public boolean StartBatch() throws IOException {

        if (_tokenType == SqlTokenType.BatchSeparator) {
            ConsumeWhitespace (null);
            _tokenType = SqlTokenType.None;
        }

        return _reader.peek() != -1;
    }
    
    public boolean FindNextToken () throws IOException {
        return FindNextToken (null);
    }
    
    /**
     * Whitespace and ordinary comments skipped before the token are written to captureWhiteSpace
     * when it is not null. The token text itself is never written there. Returns false at a
     * separator or at end of input.
     */
    public boolean FindNextToken (Writer captureWhiteSpace) throws IOException {

        // A finished batch stays finished until StartBatch resets _tokenType.
        if (_tokenType == SqlTokenType.BatchSeparator || _tokenType == SqlTokenType.Eof ) {
            return false;
        }

        // ConsumeWhitespace returns false at end of input, which leaves the loop and marks Eof.
        // Each pass starts at one non-whitespace character. Comments loop again, and every other
        // case either returns or breaks.
        while (ConsumeWhitespace (captureWhiteSpace)) {

            int readCharAsInt = _reader.read();

            // A read of U+FFFF is treated the same as end of input.
            if (readCharAsInt == -1 || readCharAsInt == 0xFFFF) {
                break;
            }

            char readChar = (char) readCharAsInt;
            int nextCharAsInt = _reader.peek();
            char nextChar = (char) nextCharAsInt;

            // A line comment is copied up to, but not including, its line break, which the next
            // ConsumeWhitespace pass consumes. If input ends first, FindNext returns false and
            // control falls through to Eof.
            if (readChar == '-' && nextChar == '-') {
                Capture (readChar, captureWhiteSpace);
                ConsumeChar (captureWhiteSpace);
                if (FindNext (this::IsNewLine, captureWhiteSpace)) {
                    continue;
                }
            }

            else if (readChar == '/' && nextChar == '*') {

                _reader.read();
                int thirdChar = _reader.peek();

                if ( _parseCommentKeywords && thirdChar == '$') {
                    _reader.read();
                    StartToken (null, TokenDelimitType.CommentKeyword);
                    if (FindNext (this::IsEndComment, _tokenBuilder)) {
                        // Shorten to omit '*' suffix
                        _tokenBuilder.getBuffer().setLength(_tokenBuilder.getBuffer().length() - 1);
                        EmitToken (SqlTokenType.CommentKeyword, true);
                        return true;
                    }
                }
                else {
                    Capture (readChar, captureWhiteSpace);
                    Capture (nextChar, captureWhiteSpace);
                    if (FindNext (this::IsEndComment, captureWhiteSpace)) {
                        ConsumeChar (captureWhiteSpace);
                        continue; 
                    }
                }
            }

            else if (readChar != 'N' || nextChar != '\'') {

                // Reached only when the pair is not N followed by a quote; that prefix is handled
                // in the final else. For "0x1F", the token text is "1F" and the x is dropped,
                // while the delimit type records its case.
                if (readChar == '0' && (nextChar == 'x' || nextChar == 'X')) {
                    StartToken (null, nextChar == 'x' 
                            ? TokenDelimitType.HexStringLowerX
                            : TokenDelimitType.HexStringUpperX);
                    _reader.read();
                    Consume (this::IsHexDigit, _tokenBuilder);
                    EmitToken (SqlTokenType.BinaryLiteral, false);
                    return true;
                }

                // Handles a leading-dot number such as ".5". A lone '.' falls through to the
                // operator branch.
                if (readChar == '.' && Character.isDigit(nextChar)) {
                    ReadNumericLiteral (readChar);
                    return true;
                }

                switch (readChar) {

                case '\'':
                    // The result is returned directly, so an unterminated literal returns false
                    // here without setting Eof.
                    return ReadStringLiteral (readChar, TokenDelimitType.SingleQuoted);
                case '"':
                    // With quoted identifiers on, "a b" is an identifier whose text is a b, read
                    // up to the next double quote. With them off, it is a string literal that uses
                    // the same doubling escape as single quotes.
                    if (_useQuotedIdentifiers) {
                        StartToken (null, TokenDelimitType.DoubleQuoted);
                        if (FindNext ('"', _tokenBuilder)) {
                            EmitToken (SqlTokenType.Identifier, true);
                            return true;
                        }
                    }
                    else {
                        if (ReadStringLiteral (readChar, TokenDelimitType.DoubleQuoted)) {
                            return true;
                        }
                    }
                    // An unterminated double-quoted token leaves the switch and reaches the break,
                    // which marks Eof.
                    break;
                        
                case '$':
                    // '$' starts a numeric literal and is kept as its first character. For
                    // example, "$12.50" gives NumericLiteral "$12.50".
                    return ReadNumericLiteral (readChar);

                case '[':
                	// Outside SQL Server a '[' leaves the switch and is emitted as a one-character
                	// operator.
                	if (DatabaseType.get() != DatabaseType.SQLSERVER) 
                		break;
                    StartToken(null, TokenDelimitType.Bracketed);
                    if (FindNext (']', _tokenBuilder)) {
                        EmitToken (SqlTokenType.Identifier, true);
                        return true;
                    }
                    break;
                }

                if (Character.isDigit(readChar)) {
                    ReadNumericLiteral (readChar);
                    return true;
                }
                else if (IsStartIdentChar (readChar)) {
                    // Start characters are letters, '_', '@' and '#', and digits and '$' may
                    // follow. For example, "@x$1" is one token.
                    StartToken (readChar, TokenDelimitType.Naked);
                    Consume (c->IsContinueIdentChar(c), _tokenBuilder);
                    // A name followed directly by ':' is a label. The colon is consumed but not
                    // kept, so "retry:" gives Label "retry".
                    if (_reader.peek() == ':') {
                        _tokenDelimitType = TokenDelimitType.Label;
                        return EmitToken (SqlTokenType.Label, true);
                    }
                    // Returns false when the word is a GO separator, which ends the batch.
                    return EmitIdentifierOrKeywordToken();
                }
                else {
                    // Any other character is a one-character operator, unless the pair below forms
                    // one of the two-character operators >=, <=, <>, !=, !< or !>.
                    StartToken (readChar, TokenDelimitType.Naked);
                    boolean twoCharOperator = false;

                    switch (readChar) {
                    case '>':
                        if (nextChar == '=') {
                            twoCharOperator = true;
                        }
                        break;

                    case '<':
                        if (nextChar == '=' || nextChar == '>') {
                            twoCharOperator = true;
                        }
                        break;

                    case '!':
                        if (nextChar == '=' || nextChar == '<' || nextChar == '>') {
                            twoCharOperator = true;
                        }
                        break;
                    }

                    if (twoCharOperator) {
                        ConsumeChar(_tokenBuilder);
                    }

                    return EmitToken (SqlTokenType.Operator, false);
                }
            }
            else {
                // Consumes the quote that follows N. The literal then reads with a single quote as
                // its delimiter, so N'ab' gives text ab. Failure falls through to Eof.
                _reader.read();
                if (ReadStringLiteral (nextChar, TokenDelimitType.NSingleQuoted)) {
                    return true;
                }
            }
            break;
        }

        // Marks the end of the batch input. The Eof type also blocks further FindNextToken calls.
        _tokenType = SqlTokenType.Eof;
        _tokenDelimitType = TokenDelimitType.Naked;
        _token = "EOF";

        return false;
    }

    /**
     * Writes the quote, the text with every quoteChar doubled, and then the closing quote. For
     * example, it's gives 'it''s'.
     */
    void WriteQuotedToken (Writer destination, char quoteChar) throws IOException {
        destination.write (quoteChar);

        char[] chars = _tokenBuilder.getBuffer().toString().toCharArray();
        for (Character ch : chars) {
            if (ch == quoteChar) {
                destination.write (ch);
            }
            destination.write (ch);
        }
        destination.write (quoteChar);
    }
    
    /**
     * Reads up to, but not including, the first matchChar and copies what it skips to capture.
     * Returns false if input ends before a match.
     */
    boolean FindNext (char matchChar, Writer capture) throws IOException {
        int lastChar = -1;
        int c;
        
        while ((c = _reader.peek()) != -1) {
            if (c == matchChar) {
                return true;
            }

            _reader.read();

            if (capture != null) {
                // Inserts '\r' before a '\n' that was not preceded by '\r', so "\r\n" is not
                // doubled.
                if (_fixLineEndings && c == '\n' && lastChar != '\r') {
                    capture.write ('\r');
                }
                capture.write ((char)c);
                lastChar = c;
            }
        }

        return false;
    }
    
    /**
     * Works like the char overload but takes a test and never rewrites line endings.
     */
    boolean FindNext (Predicate<Character> charMatch, Writer capture) throws IOException {
        int c;

        while ((c = _reader.peek()) != -1) {
            if (charMatch.test((char)c)) {
                return true;
            }

            _reader.read();

            if (capture != null) {
            	capture.write((char)c);
            }
        }

        return false;
    }
    
    /**
     * Skips whitespace, copying it to capture, and updates _onNewLine as it goes. Returns true if
     * a non-whitespace character is next, and false at end of input.
     */
    boolean ConsumeWhitespace (Writer capture) throws IOException {
        int lastChar = -1;
        boolean sawNewLine = false;
        int c;
        
        while ((c = _reader.peek()) != -1) {
            char ch = (char)c;
            if (! Character.isWhitespace(ch)) {
                return true;
            }

            _reader.read();

            if (capture != null) {
                if (_fixLineEndings && c == '\n' && lastChar != '\r') {
                    capture.write ('\r');
                }
                capture.write ((char)c);
                lastChar = c;
            }

            // A line break sets the flag and whitespace after it in the same run keeps it, so
            // "  GO" on its own line still counts. Other whitespace clears the flag unless no
            // token has been read yet in this batch.
            if (IsNewLine (ch)) {
                sawNewLine = true;
            }
            _onNewLine = sawNewLine || (_onNewLine && _tokenType == SqlTokenType.None);
        }

        return false;
    }
    
    /**
     * Reads characters while the test holds. The first character that fails the test is left
     * unread.
     */
    void Consume (Predicate<Character> charMatch, Writer capture) throws IOException {
    	int c;
    	
        while ((c = _reader.peek()) != -1) {
            if (!charMatch.test((char)c)) {
                return;
            }

            _reader.read();

            if (capture != null) {
                capture.write ((char)c);
            }
        }
    }
    
    boolean FindNext (BiPredicate<Character, Character> charMatch, Writer capture) throws IOException {

        // This read happens before any test, so a pair can only be formed from characters read in
        // this call.
        int lastChar = _reader.read();

        if (capture != null) {
            if (_fixLineEndings && lastChar == '\n') {
                capture.write ('\r');
            }
            capture.write((char)lastChar);
        }
        
        int nextChar;

        while ((nextChar = _reader.peek()) != -1) {
            // lastChar advances whether or not capture is set, so the pair test sees every
            // adjacent pair.
            if (charMatch.test((char)lastChar, (char)nextChar)) {
                return true;
            }

            _reader.read();

            if (capture != null) {
                if (_fixLineEndings && nextChar == '\n' && lastChar != '\r') {
                    capture.write ('\r');
                }
                capture.write ((char)nextChar);
            }

            lastChar = nextChar;
        }

        return false;
    }
    
    private void Capture (char c, Writer capture) throws IOException {
        if (capture != null) {
            capture.write (c);
        }
    }
    
    /**
     * Reads one character and copies it unless input has ended.
     */
    void ConsumeChar (Writer capture) throws IOException {
    	int c = _reader.read();
        if (c != -1 && capture != null) {
            capture.write ((char)c); 
        }
    }
    
    boolean IsNewLine (char c) {
        return (c == '\r' || c == '\n');
    }

    boolean IsEndComment (char c1, char c2) {
        return (c1 == '*' && c2 == '/');
    }
    
    boolean IsHexDigit (char c) {
        return "0123456789abcdefABCDEF".indexOf(c) != -1;
    }
    
    /**
     * Resets the shared builder. firstCharacterOfToken is null when the opening delimiter is not
     * part of the token text.
     */
    void StartToken (Character firstCharacterOfToken, TokenDelimitType delimitType) {
        _tokenDelimitType = delimitType;
        // Empty the string builder
        _tokenBuilder.getBuffer().setLength(0);
        if (firstCharacterOfToken != null) {
            _tokenBuilder.write ((char)firstCharacterOfToken);
        }
    }
    
    /**
     * When skipTrailingDelimiter is true it consumes the closing delimiter, such as a quote,
     * bracket, '/' or ':'. Always returns true.
     */
    boolean EmitToken (SqlTokenType type, boolean skipTrailingDelimiter) throws IOException {
        if (skipTrailingDelimiter) {
            _reader.read();
        }
        _token = _tokenBuilder.toString();
        _tokenType = type;

        return true;
    }
    
    boolean EmitIdentifierOrKeywordToken () {

        _token = _tokenBuilder.toString();
        String upperToken = _token.toUpperCase();

        // GO matches in any case, but only when _onNewLine is set, so "SELECT go" stays an
        // identifier.
        if ("GO".equals(upperToken) && _onNewLine) {
            // _token keeps the source spelling of GO, and the method returns false, so
            // FindNextToken reports the batch as over.
            _tokenType = SqlTokenType.BatchSeparator;
            return false;
        }

        if (_upperCaseReservedWords.contains(upperToken)) {
            _token = upperToken;
            _tokenType = SqlTokenType.ReservedWord;
        }

        else if (_upperCaseOperatorWords.contains(upperToken)) {
            _token = upperToken;
            _tokenType = SqlTokenType.Operator;
        }

        else
        {
            _tokenType = SqlTokenType.Identifier;
        }

        return true;
        
    }
    
    /**
     * Shared by single-quoted, N-prefixed and unquoted double-quoted literals. Returns false, with
     * a partial token in the builder, if input ends before the closing delimiter.
     */
    boolean ReadStringLiteral (char delimiter, TokenDelimitType delimitType) throws IOException {
        StartToken (null, delimitType);

        while (FindNext (delimiter, _tokenBuilder)) {

            // Consumes the delimiter just found. If another delimiter follows, that pair was an
            // escape.
            _reader.read();

            if (_reader.peek() != delimiter) {
                // Double closing delimiter is an escape
                return EmitToken (SqlTokenType.StringLiteral, false);
            }

            // Keeps one quote of the pair in the text. For example, 'it''s' builds it's, and the
            // loop then looks for the real closing quote.
            ConsumeChar (_tokenBuilder);
        }

        return false;       
    }
    
    /**
     * Accepts digits, at most one '.' and at most one 'e' or 'E', and stops at anything else. For
     * example, "1.5e-3x" gives "1.5e-3". A second '.' ends the token, so "1.2.3" gives "1.2".
     */
    boolean ReadNumericLiteral (char firstCharacter) throws IOException {
        boolean seenDot = firstCharacter == '.';
        boolean seene = false;

        StartToken (firstCharacter, TokenDelimitType.Naked);
        int c;

        while ((c = _reader.peek()) != -1) {
            if (Character.isDigit((char)c)) {
                ConsumeChar (_tokenBuilder);
            }
            else if (! seenDot && c == '.') {
                seenDot = true;
                ConsumeChar (_tokenBuilder);
            }
            else if (! seene && (c == 'E' || c == 'e')) {
                seene = true;
                ConsumeChar (_tokenBuilder);
                // Consume {+|-} preceding an exponent
                if ((c = _reader.peek()) != -1 && (c == '+' || c == '-')) {
                    ConsumeChar (_tokenBuilder);
                }
            }
            else break;
        }

        return EmitToken (SqlTokenType.NumericLiteral, false);
    }
    
    /**
     * Used with Consume to collect the rest of an identifier after its start character.
     */
    public static boolean IsContinueIdentChar (char c) {
        return IsStartIdentChar(c) || Character.isDigit(c) || c == '$';
    }
    
    static boolean IsStartIdentChar (char c) {
        return Character.isLetter(c) || c == '_' || c == '@' || c == '#';
    }

    /**
     * Word operators become Operator tokens and reserved words become ReservedWord tokens.
     * IsStartIdentChar lets "@" and "#" names through, and these never match either set.
     */
    void populateReservedWords () {
        _upperCaseOperatorWords = new HashSet<String>();
        _upperCaseOperatorWords.add ("AND");
        _upperCaseOperatorWords.add ("OR");
        _upperCaseOperatorWords.add ("NOT");
        _upperCaseOperatorWords.add ("LIKE");                                                            

        _upperCaseReservedWords = new HashSet<String>();
        _upperCaseReservedWords.add ("ADD");
        _upperCaseReservedWords.add ("EXCEPT");
        _upperCaseReservedWords.add ("PERCENT");
        _upperCaseReservedWords.add ("ALL");
        _upperCaseReservedWords.add ("EXEC");
        _upperCaseReservedWords.add ("PLAN"); 
        _upperCaseReservedWords.add ("ALTER");
        _upperCaseReservedWords.add ("EXECUTE");
        _upperCaseReservedWords.add ("PRECISION");
        _upperCaseReservedWords.add ("EXISTS");
        _upperCaseReservedWords.add ("PRIMARY");
        _upperCaseReservedWords.add ("ANY");
        _upperCaseReservedWords.add ("EXIT");
        _upperCaseReservedWords.add ("PRINT");
        _upperCaseReservedWords.add ("AS");
        _upperCaseReservedWords.add ("FETCH");
        _upperCaseReservedWords.add ("PROC");
        _upperCaseReservedWords.add ("ASC");
        _upperCaseReservedWords.add ("FILE");
        _upperCaseReservedWords.add ("PROCEDURE");
        _upperCaseReservedWords.add ("AUTHORIZATION");
        _upperCaseReservedWords.add ("FILLFACTOR");
        _upperCaseReservedWords.add ("PUBLIC");
        _upperCaseReservedWords.add ("BACKUP");
        _upperCaseReservedWords.add ("FOR");
        _upperCaseReservedWords.add ("RAISERROR");
        _upperCaseReservedWords.add ("BEGIN");
        _upperCaseReservedWords.add ("FOREIGN");
        _upperCaseReservedWords.add ("READ");
        _upperCaseReservedWords.add ("BETWEEN");
        _upperCaseReservedWords.add ("FREETEXT");
        _upperCaseReservedWords.add ("READTEXT");
        _upperCaseReservedWords.add ("BREAK");
        _upperCaseReservedWords.add ("FREETEXTTABLE");
        _upperCaseReservedWords.add ("RECONFIGURE");
        _upperCaseReservedWords.add ("BROWSE");
        _upperCaseReservedWords.add ("FROM");
        _upperCaseReservedWords.add ("REFERENCES");
        _upperCaseReservedWords.add ("BULK");
        _upperCaseReservedWords.add ("FULL");
        _upperCaseReservedWords.add ("REPLICATION");
        _upperCaseReservedWords.add ("BY");
        _upperCaseReservedWords.add ("FUNCTION");
        _upperCaseReservedWords.add ("RESTORE");
        _upperCaseReservedWords.add ("CASCADE");
        _upperCaseReservedWords.add ("GOTO");
        _upperCaseReservedWords.add ("RESTRICT");
        _upperCaseReservedWords.add ("CASE");
        _upperCaseReservedWords.add ("GRANT");
        _upperCaseReservedWords.add ("RETURN");
        _upperCaseReservedWords.add ("CHECK");
        _upperCaseReservedWords.add ("GROUP");
        _upperCaseReservedWords.add ("REVOKE");
        _upperCaseReservedWords.add ("CHECKPOINT");
        _upperCaseReservedWords.add ("HAVING");
        _upperCaseReservedWords.add ("RIGHT");
        _upperCaseReservedWords.add ("CLOSE");
        _upperCaseReservedWords.add ("HOLDLOCK");
        _upperCaseReservedWords.add ("ROLLBACK");

        _upperCaseReservedWords.add ("CLUSTERED");
        _upperCaseReservedWords.add ("IDENTITY");
        _upperCaseReservedWords.add ("ROWCOUNT");
        _upperCaseReservedWords.add ("COALESCE");
        
        _upperCaseReservedWords.add ("IDENTITY_INSERT");
        _upperCaseReservedWords.add ("ROWGUIDCOL");
        _upperCaseReservedWords.add ("COLLATE");
        _upperCaseReservedWords.add ("IDENTITYCOL");
        _upperCaseReservedWords.add ("RULE");
        _upperCaseReservedWords.add ("COLUMN");
        _upperCaseReservedWords.add ("IF");
        _upperCaseReservedWords.add ("SAVE");
        _upperCaseReservedWords.add ("COMMIT");
        _upperCaseReservedWords.add ("IN");
        _upperCaseReservedWords.add ("SCHEMA");
        _upperCaseReservedWords.add ("COMPUTE");
        _upperCaseReservedWords.add ("SELECT");
        _upperCaseReservedWords.add ("CONSTRAINT");
        _upperCaseReservedWords.add ("INNER");
        _upperCaseReservedWords.add ("SESSION_USER");
        _upperCaseReservedWords.add ("CONTAINS");
        _upperCaseReservedWords.add ("INSERT");
        _upperCaseReservedWords.add ("SET");
        _upperCaseReservedWords.add ("CONTAINSTABLE");
        _upperCaseReservedWords.add ("INTERSECT");
        _upperCaseReservedWords.add ("SETUSER");
        _upperCaseReservedWords.add ("CONTINUE");
        _upperCaseReservedWords.add ("INTO");
        _upperCaseReservedWords.add ("SHUTDOWN");
        _upperCaseReservedWords.add ("CONVERT");
        _upperCaseReservedWords.add ("IS");
        _upperCaseReservedWords.add ("SOME");
        _upperCaseReservedWords.add ("CREATE");
        _upperCaseReservedWords.add ("JOIN");
        _upperCaseReservedWords.add ("STATISTICS");
        _upperCaseReservedWords.add ("CROSS");
        _upperCaseReservedWords.add ("SYSTEM_USER");
        _upperCaseReservedWords.add ("CURRENT");
        _upperCaseReservedWords.add ("KILL");
        _upperCaseReservedWords.add ("TABLE");
        _upperCaseReservedWords.add ("CURRENT_DATE");
        _upperCaseReservedWords.add ("LEFT");
        _upperCaseReservedWords.add ("TEXTSIZE");
        _upperCaseReservedWords.add ("CURRENT_TIME");
        _upperCaseReservedWords.add ("THEN");
        _upperCaseReservedWords.add ("CURRENT_TIMESTAMP");
        _upperCaseReservedWords.add ("LINENO");
        _upperCaseReservedWords.add ("TO");
        _upperCaseReservedWords.add ("CURRENT_USER");
        _upperCaseReservedWords.add ("LOAD");
        _upperCaseReservedWords.add ("TOP");
        _upperCaseReservedWords.add ("CURSOR");
        _upperCaseReservedWords.add ("NATIONAL");
        _upperCaseReservedWords.add ("TRAN");
        _upperCaseReservedWords.add ("DATABASE");
        _upperCaseReservedWords.add ("NOCHECK");
        _upperCaseReservedWords.add ("TRANSACTION");
        _upperCaseReservedWords.add ("DBCC");
        _upperCaseReservedWords.add ("NONCLUSTERED");
        _upperCaseReservedWords.add ("TRIGGER");
        _upperCaseReservedWords.add ("DEALLOCATE");
        _upperCaseReservedWords.add ("TRUNCATE");
        _upperCaseReservedWords.add ("DECLARE");
        _upperCaseReservedWords.add ("NULL");
        _upperCaseReservedWords.add ("TSEQUAL");
        _upperCaseReservedWords.add ("DEFAULT");
        _upperCaseReservedWords.add ("NULLIF");
        _upperCaseReservedWords.add ("UNION");
        _upperCaseReservedWords.add ("DELETE");
        _upperCaseReservedWords.add ("OF");
        _upperCaseReservedWords.add ("UNIQUE");
        _upperCaseReservedWords.add ("DENY");
        _upperCaseReservedWords.add ("OFF");
        _upperCaseReservedWords.add ("UPDATE");
        _upperCaseReservedWords.add ("DESC");
        _upperCaseReservedWords.add ("OFFSETS");
        _upperCaseReservedWords.add ("UPDATETEXT");
        _upperCaseReservedWords.add ("DISK");
        _upperCaseReservedWords.add ("ON");
        _upperCaseReservedWords.add ("USE");
        _upperCaseReservedWords.add ("DISTINCT");
        _upperCaseReservedWords.add ("OPEN");
        _upperCaseReservedWords.add ("USER");
        _upperCaseReservedWords.add ("DISTRIBUTED");
        _upperCaseReservedWords.add ("OPENDATASOURCE");
        _upperCaseReservedWords.add ("VALUES");
        _upperCaseReservedWords.add ("DOUBLE");
        _upperCaseReservedWords.add ("OPENQUERY");
        _upperCaseReservedWords.add ("VARYING");
        _upperCaseReservedWords.add ("DROP");
        _upperCaseReservedWords.add ("OPENROWSET");
        _upperCaseReservedWords.add ("VIEW");
        _upperCaseReservedWords.add ("DUMMY");
        _upperCaseReservedWords.add ("OPENXML");
        _upperCaseReservedWords.add ("WAITFOR");
        _upperCaseReservedWords.add ("DUMP");
        _upperCaseReservedWords.add ("OPTION");
        _upperCaseReservedWords.add ("WHEN");
        _upperCaseReservedWords.add ("ELSE");
        _upperCaseReservedWords.add ("WHERE");
        _upperCaseReservedWords.add ("END");
        _upperCaseReservedWords.add ("ORDER");
        _upperCaseReservedWords.add ("WHILE");
        _upperCaseReservedWords.add ("ERRLVL");
        _upperCaseReservedWords.add ("OUTER");
        _upperCaseReservedWords.add ("WITH");
        _upperCaseReservedWords.add ("ESCAPE");
        _upperCaseReservedWords.add ("OVER");
        _upperCaseReservedWords.add ("WRITETEXT");

        // KEY and INDEX are reserved only for SQL Server. For other database types they come back
        // as identifiers.
        switch (DatabaseType.get()) {
            case SQLSERVER:
                _upperCaseReservedWords.add ("KEY");
                _upperCaseReservedWords.add ("INDEX");
                break;            
        }
    }

    /**
     * When _fixLineEndings is set, copies one character at a time and turns each lone '\n' into
     * "\r\n". Otherwise it copies blocks of up to 2048 characters until peek reports end of input.
     */
    void CopyText (TextReader reader, Writer writer) throws IOException {

        if (_fixLineEndings) {
            int lastChar = -1;
            int c;
            while ((c = _reader.read()) != -1) {
                if (c == '\n' && lastChar != ('\r')) {
                    writer.write ('\r');
                    
                }
                writer.write((char)c);
                lastChar = c;
            }
        }
        else {
            char[] buff = new char[2048];
            int bytesRead;

            do {
                bytesRead = reader.read (buff, 0, buff.length);
                writer.write(buff, 0, bytesRead);

            } while (reader.peek() != -1);
        }
    }
}
