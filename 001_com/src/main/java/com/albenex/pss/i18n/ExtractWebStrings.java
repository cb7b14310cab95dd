/*
 * Reads a TypeScript strings file, pulls the string fields of its `Strings` class into an ordered
 * key/value map, expands `{terms.X}` placeholders from a `TERMS` object literal, and prints the
 * results. TsTokenizer turns characters into tokens with one character of lookahead.
 * extractStrings finds the class header, and extractClassElements then walks the members. It
 * records non-static string fields, fills the terms map from `TERMS`, and skips lambdas, arrays
 * and method bodies through skipLambdaBody and skipContents. Parse errors surface as IOExceptions
 * that carry the current line number.
 */
package com.albenex.pss.i18n;

import com.albenex.pss.util.IoUtil;

import java.io.File;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ExtractWebStrings {

    /**
     * Prints one `key = 'value'` line per string in declaration order. Any failure, including a
     * missing file, is printed as a stack trace and main still returns normally.
     */
    public static void main(String[] args) {
        File stringsTs = findStringsTsFile();
        try {
            WebStringResults strings = extractStrings(stringsTs);
            strings.applyTerms();
            for (Map.Entry<String, String> entry : strings.strings.entrySet()) {
                System.out.println(String.format("%s = '%s'", entry.getKey(), entry.getValue()));
            }
        } catch (Throwable t) {
            t.printStackTrace();  
        }
    }
    
    public static File findStringsTsFile() {
        // Resolves against the parent of the working directory. For example, a working directory X
        // gives X/../web/pss-web/src/locale/strings.ts. The file's existence is not checked here;
        // a missing file fails when extractStrings opens it.
        File cwd = new File(System.getProperty("user.dir"));
        return new File(
            new File(
                new File(
                    new File(
                        new File(
                            cwd.getParentFile(),
                            "web"
                        ),
                        "pss-web"
                    ),
                    "src"
                ),
                "locale"
            ),
            "strings.ts"
        );
    }
    
    /**
     * Both maps are declared as HashMap but built as LinkedHashMap, so iteration follows the order
     * in which entries were first put.
     */
    public static class WebStringResults {
        public HashMap<String,String> strings = new LinkedHashMap<>();
        public HashMap<String,String> terms = new LinkedHashMap<>();
    
        public void applyTerms() {
            // Builds a fresh map instead of editing while iterating. For example, title="Open
            // {terms.app}" with app="Viewer" becomes "Open Viewer". Terms are applied one at a
            // time in terms order, so a placeholder that one term's value introduces is expanded
            // only if its term comes later.
            HashMap<String,String> oldStrings = strings;
            strings = new LinkedHashMap<>();
            for (Map.Entry<String, String> e : oldStrings.entrySet()) {
                String newValue = e.getValue();
                for (Map.Entry<String, String> term : terms.entrySet()) {
                    newValue = newValue.replace("{terms." + term.getKey() + "}",  term.getValue());
                }
                strings.put(e.getKey(), newValue);
            }
        }
    }
    
    /**
     * Crude TypeScript parser that just looks for string fields in the strings.ts class
     * If you add more fields to strings.ts in non-standard forms you may need to update this. 
     */
    public static WebStringResults extractStrings(File stringTs) throws IOException {
        WebStringResults result = new WebStringResults();

        // The reader is closed by try-with-resources whether parsing succeeds or throws.
        try (LineNumberReader r = new LineNumberReader(IoUtil.utf8Reader(stringTs))) {
            try {
                TsTokenizer tok = new TsTokenizer(r);
                // Skips every token up to the first `class` identifier; a file with no class ends
                // in an "unexpected EOF" IOException.
                while (tok.tt != TokenType.IDENT_KEY || !"class".equals(tok.token)) {
                    tok.nextOrThrowAtEof();
                }
                // The header must be exactly `class Strings {`. After the members the closing `}`
                // is required, and nothing after it is read.
                tok.expectIdent("class");
                tok.expectIdent("Strings");
                tok.expectOperator("{");
                extractClassElements(tok, result);
                tok.expectOperator("}");
                return result;
            } catch (IOException e) {
                // getLineNumber counts the line ends read so far, so adding one gives a 1-based
                // line for the message.
                throw new IOException(e.getMessage() + " at line " + (r.getLineNumber() + 1),  e);
            }
        }
    }

    /**
     * Each pass consumes one member: modifiers, a name, then either `= initializer` or a method.
     * The loop stops at the first member that does not start with an identifier, normally the
     * class's `}`, and leaves that token for the caller. A typed field such as `a: string = ...`
     * also stops the loop, and the caller then fails expecting `}`.
     */
    private static void extractClassElements(TsTokenizer tok, WebStringResults result) throws IOException {
        while (true) {
            // Only non-static members with a string initializer are recorded.
            boolean addKey = true;
            // Access modifiers may repeat in any order and are dropped.
            while (tok.peekIdent("public") || tok.peekIdent("private")) {
                tok.nextOrThrowAtEof();
            }
            if (tok.peekIdent("static")) {
                addKey = false;
                tok.nextOrThrowAtEof();
            }
            if (tok.tt != TokenType.IDENT_KEY) {
                break;
            }
            String fieldName = tok.token;
            tok.nextOrThrowAtEof();

            if (tok.peekOperator("=")) {
                tok.nextOrThrowAtEof();
                switch (tok.tt) {
                case OPERATOR:
                    // Initializers that start with an operator (object, parenthesized lambda,
                    // array) never produce a string key.
                    addKey = false;
                    switch (tok.token) {
                    case "{": {
                        // Parses `TERMS = { key: 'value', ... }`. A trailing comma is accepted. A
                        // quoted key or a non-string value fails, and an object literal under any
                        // other name throws.
                        if (fieldName.equals("TERMS") && !addKey) {
                            tok.nextOrThrowAtEof();
                            
                            while (tok.tt == TokenType.IDENT_KEY) {
                                String termKey = tok.token;
                                tok.nextOrThrowAtEof();
                                tok.expectOperator(":");
                                if (tok.tt != TokenType.STRING_LITERAL) {
                                    throw new IOException("Expected string literal for TERM");
                                }
                                String value = tok.token;
                                result.terms.put(termKey, value);
                                tok.nextOrThrowAtEof();
                                if (tok.peekOperator(",")) {
                                    tok.expectOperator(",");
                                } else {
                                    break;
                                }
                            }
                            tok.expectOperator("}");
                        } else {
                            throw new IOException("Unexpected object literal");
                        }
                        break;
                    }
                    // Arrow function with parenthesized parameters: the parameters are skipped,
                    // `=>` is required, then the body is skipped.
                    case "(": {
                        skipContents(tok, "(", ")", false);
                        tok.expectOperator("=>");
                        skipLambdaBody(tok);
                        break;
                    }
                    case "[": {
                        // Array literals are skipped whole, and string literals inside them are
                        // allowed.
                        skipContents(tok, "[", "]", false);
                        break;
                    }
                    default:
                        throw new IOException("Unexpected field value " + tok.token);
                    }
                    break;
                // A single identifier is consumed. If `=>` follows, it is a one-parameter lambda
                // and its body is skipped; otherwise it is a plain reference and nothing is
                // recorded.
                case IDENT_KEY: {
                    tok.nextOrThrowAtEof();
                    if (tok.peekOperator("=>")) {
                        tok.expectOperator("=>");
                        skipLambdaBody(tok);
                    } else if (tok.tt == TokenType.SEMICOLON) {
                        
                    } else {
                        
                    }
                    break;
                }
                // Joins literals linked by `+`; for example, 'a' + 'b' is stored as "ab". A
                // non-literal after `+` throws. A repeated field name overwrites the value but
                // keeps its first position.
                case STRING_LITERAL: {
                    String value = tok.token;
                    tok.nextOrThrowAtEof();
                    while (tok.peekOperator("+")) {
                        tok.nextOrThrowAtEof();
                        if (tok.tt != TokenType.STRING_LITERAL) {
                            throw new IOException("Unexpected " + tok.tt + " after +");
                        }
                        value += tok.token;
                        tok.nextOrThrowAtEof();
                    }
                    if (addKey) {
                        result.strings.put(fieldName, value);
                    }
                    break;
                }
                default:
                    throw new IOException("Unexpected field value " + tok.tt + " " + tok.token);
                }
            } else if (tok.peekOperator("(")) {
                // These three methods may contain string literals in their bodies; every other
                // method body is checked and rejected if it holds one.
                boolean allowStringsInFunction =
                        fieldName.equals("constructor")
                        || fieldName.equals("applyInlineReplacement")
                        || fieldName.equals("keepKeyIntact")
                        ;
                skipContents(tok, "(", ")", false);
                // skip return type decl
                if (tok.peekOperator(":")) {
                    // The return type may only be a plain or dotted name such as `Foo.Bar`.
                    // Something like `string[]` leaves `[` where `{` is required, which throws.
                    tok.expectOperator(":");
                    
                    tok.expectAnyIdentifier();
                    while (tok.peekOperator(".")) {
                        tok.expectOperator(".");
                        tok.expectAnyIdentifier();
                    }
                }
                // skip function body
                if (!tok.peekOperator("{")) {
                    throw new IOException("Expected { got " + tok.tt + " " + tok.token);
                }
                skipContents(tok, "{", "}", !allowStringsInFunction);
            } else {
                break;
            }
            // A semicolon after a member is optional and is consumed here, including the one
            // skipLambdaBody stops on.
            if (tok.tt == TokenType.SEMICOLON) {
                tok.nextOrThrowAtEof();
            }
        }
    }

    /**
     * Starts on the first token after `=>` and stops on the terminating semicolon without
     * consuming it. Braced and parenthesized groups are skipped as units, with string literals
     * rejected inside them. Other tokens, bare strings included, are accepted only while still on
     * the starting line.
     */
    private static void skipLambdaBody(TsTokenizer tok) throws IOException {
        int startLine = tok.r.getLineNumber();
        while (true) {
            switch (tok.tt) {
            case OPERATOR: {
                switch (tok.token) {
                case "{":
                    skipContents(tok, "{", "}", true);
                    break;
                case "(":
                    skipContents(tok, "(", ")", true);
                    break;
                default:
                    if (startLine != tok.r.getLineNumber()) {
                        throw new IOException(
                                "Dunno how to skip lambda body " + tok.token
                                + " - lamdas should be terminated with a semicolon; multi-line lambdas should be wrapped with braces");
                    }
                    tok.nextOrThrowAtEof();
                    break;
                }
                break;
            }
            case SEMICOLON:
                return;
            // Reached only when the input ends right after `=>`, because expectOperator advances
            // with plain next().
            case EOF:
                throw new IOException("Failed to skip lambda body " + tok.token);
            default:
                if (startLine != tok.r.getLineNumber()) {
                    throw new IOException(
                            "Dunno how to skip lambda body " + tok.token
                            + " - lamdas should be terminated with a semicolon; multi-line lambdas should be wrapped with braces");
                }
                tok.nextOrThrowAtEof();
                break;
            }
        }
    }

    /**
     * Precondition: the current token is the opener. Only nesting of the same pair is counted. The
     * last token before `(` or `[` is kept as the call or array name, so strings are allowed as
     * arguments to pluralFormatString, format or log, or inside pssBranding[...] or this[...]. Any
     * `)` clears the name, so in format(x(), 'a') the 'a' is rejected.
     */
    private static void skipContents(TsTokenizer tok, String open, String close, boolean throwOnString) throws IOException {
        int bracketCount = 1;
        String lasttok = null;
        String functionBeingCalled = null;
        String arrayName = null;
        do {
            // The first read moves past the opener, which bracketCount already counts as 1.
            tok.nextOrThrowAtEof();
            if (tok.tt == TokenType.OPERATOR) {
                if (tok.token.equals("(")) {
                    functionBeingCalled = lasttok;
                }
                if (tok.token.equals(")")) {
                    functionBeingCalled = null;
                }
                if (tok.token.equals("[")) {
                    arrayName = lasttok;
                }
                if (tok.token.equals("]")) {
                    arrayName = null;
                }
                if (tok.token.equals(open)) {
                    bracketCount++;
                } else if (tok.token.equals(close)) {
                    bracketCount--;
                }
            } else if (throwOnString && tok.tt == TokenType.STRING_LITERAL 
                    && !tok.token.equals("")
                    && !"pluralFormatString".equals(functionBeingCalled)
                    && !"format".equals(functionBeingCalled)
                    && !"log".equals(functionBeingCalled)
                    && !"pssBranding".equals(arrayName)
                    && !"this".equals(arrayName)) {
                throw new IOException("String literals should not be used in functions inside the strings.ts class");
            }
            lasttok = tok.token;
        } while (bracketCount > 0);
        // Leaves the token after the matching closer as the current one for the caller.
        tok.nextOrThrowAtEof();
    }

    enum TokenType {
        /**
         * REGEX comes from a '/' followed by non-whitespace; LITERAL comes from runs of digits and
         * dots.
         */
        OPERATOR, IDENT_KEY, LITERAL, STRING_LITERAL, SEMICOLON, REGEX, EOF
    }

    /**
     * c always holds the next unread character (-1 at end), while tt and token describe the
     * current token. For SEMICOLON and EOF, token keeps the previous token's text.
     */
    private static class TsTokenizer {
        LineNumberReader r;
        int c;
        TokenType tt;
        String token;
        StringBuilder sb = new StringBuilder();
        
        TsTokenizer(LineNumberReader r) throws IOException {
            this.r = r;
            c = r.read();
            // Reads the first character and the first token, so tt is valid right after
            // construction.
            next();
        }
        
        public boolean peekIdent(String expected) {
            return tt == TokenType.IDENT_KEY && expected.equals(token);
        }
        
        public boolean peekOperator(String expected) {
            return tt == TokenType.OPERATOR && expected.equals(token);
        }

        /**
         * The expect methods advance with plain next(), so they can land on EOF without throwing.
         */
        public void expectIdent(String expected) throws IOException {
            if (tt != TokenType.IDENT_KEY || !expected.equals(token)) {
                throw new IOException("Expected " + expected + " got " + tt + " " + token);
            }
            next();
        }

        public void expectAnyIdentifier() throws IOException {
            if (tt != TokenType.IDENT_KEY) {
                throw new IOException("Expected identifier got " + tt + " " +token);
            }
            next();
        }

        public void expectOperator(String expected) throws IOException {
            if (tt != TokenType.OPERATOR || !expected.equals(token)) {
                throw new IOException("Expected " + expected + " got " + tt + " " +token);
            }
            next();
        }
        
        void nextOrThrowAtEof() throws IOException {
            next();
            if (tt ==TokenType.EOF) { 
                throw new IOException("unexpected EOF");
            }
        }
        
        void next() throws IOException {
            while (c != -1 && Character.isWhitespace(c)) {
                c = r.read();
            }

            sb.setLength(0);

            if (c == -1) {
                tt = TokenType.EOF;
                return;
            }
            
            // Handles both quote kinds. A backslash before a line end removes it as a
            // continuation, and a raw newline inside the quotes is kept. A backtick is not handled
            // anywhere in next(), so template literals throw "unexpected char".
            if (c == '\'' || c == '"') {
                // Stored 1-based at the opening quote so an unterminated string reports where it
                // began.
                int startLine = r.getLineNumber() + 1;
                int startc = c;
                c = r.read();
                while (c != -1 && c != startc) {
                    if (c == '\\') {
                        c = r.read();
                        switch (c) {
                        case -1: throw new IOException("EOF in string constant");
                        case '\\':  sb.append('\\'); c = r.read(); break;
                        case '\r':
                            // line continuation; swallow a following \n as well
                            c = r.read();
                            if (c == '\n') {
                                c = r.read();
                            }
                            break;
                        case '\n':  c = r.read(); break;
                        case '"':  sb.append('"'); c = r.read(); break;
                        case '\'':  sb.append('\''); c = r.read(); break;
                        case 'n':  sb.append('\n'); c = r.read(); break;
                        case 'r':  sb.append('\r'); c = r.read(); break;
                        case 'u':  sb.append(readFourHexDigitCodePoint()); c = r.read(); break;
                        default:
                            throw new IOException("Unexpected \\" + (char)c + " in string");
                        }
                    } else {
                        sb.append((char)c);
                        c = r.read();
                    }
                }
                if (c == -1) {
                    throw new IOException("Unterminated string at line " + startLine);
                }
                // Consumes the closing quote so it is not read again as the next token.
                c = r.read();
                tt = TokenType.STRING_LITERAL;
                token = sb.toString();
            } else if (c == (int)';') {
                tt = TokenType.SEMICOLON;
                c = r.read();
            } else if (Character.isJavaIdentifierStart(c)) {
                do {
                    sb.append((char) c);
                    c = r.read();
                } while (Character.isJavaIdentifierPart(c));
                tt = TokenType.IDENT_KEY;
                token = sb.toString();
            } else if (Character.isDigit(c) || c == '.') {
                do {
                    sb.append((char) c);
                    c = r.read();
                } while (Character.isDigit(c) || c == '.');
                token = sb.toString();
                // A lone dot is the member-access operator; runs such as "1.5" or ".5" become
                // LITERAL.
                if (token.equals(".")) {
                    tt = TokenType.OPERATOR;
                } else {
                    tt = TokenType.LITERAL;
                }
            } else if (isOperatorStart(c)) {
                int firstChar = c;
                c = r.read();
    
                // A line comment is skipped to the newline, then next() is called again so the
                // caller gets the token after it.
                if (firstChar == '/' && c == '/') {
                    do {
                        c = r.read();
                    } while (c != -1 && c != '\n');
                    next();
                    return;
                } else if (firstChar == '/' && c == '*') {
                    boolean star = false;
                    while (true) {
                        c = r.read();
                        if (c == -1) {
                            break;
                        } else if (star && c == '/') {
                            c = r.read();
                            break;
                        } else {
                            star = c == '*';
                        }
                    }
                    next();
                    return;
                } else if (firstChar == '/' && !Character.isWhitespace(c)) {
                    sb.append((char) firstChar);
                    while (c != -1 && c != '/') {
                        sb.append((char) c);
                        c = r.read();
                    }
                    if (c != -1) {
                        sb.append((char) c);
                        c = r.read();
                    }
                    tt = TokenType.REGEX;
                    token = sb.toString();
                    return;
                }
                
                sb.append((char) firstChar);
                // Extends the token greedily while the buffer is still a listed operator or
                // prefix. For "===x": "==" matches, "===" matches, "===x" does not, so the token
                // is "===" and c stays 'x'. "<=" splits into "<" and "=".
                while (c != -1) {
                    sb.append((char) c);
                    if (isMultiCharOperatorOrPrefix(sb.toString())) {
                        c = r.read();
                    } else {
                        sb.setLength(sb.length() - 1);
                        break;
                    }
                }
                tt = TokenType.OPERATOR;
                token = sb.toString();
            } else {
                throw new IOException("unexpected char " + (char) c);
            }
        }

        private static boolean isOperatorStart(int c) {
            // A character outside this set that is not a quote, identifier start, digit,
            // whitespace or semicolon throws "unexpected char", for example '%' or '@'.
            return ".(){},=><:[]!+-/*^&|~?".indexOf((char) c) != -1;
        }

        private static boolean isMultiCharOperatorOrPrefix(String op) {
            switch (op) {
            case "=>":
            case "!=":
            case "!==":
            case "==":
            case "===":
            case "+=":
            case "&&":
            case "||":
                return true;
            default:
                return false;
            }
        }
        
        private char readFourHexDigitCodePoint() throws IOException {
            int cp = 0;
            for (int i = 0; i < 4; i++) {
                c = r.read();
                if (c == -1) {
                    throw new IOException("Unexpected EOF in \\u sequence");
                }
                int digit = Character.digit(c, 16);
                if (digit == -1) {
                    throw new IOException("Unexpected character " + (char) c + " in \\u sequence");
                }
                cp = (cp << 4) + digit;
            }
            
            return (char) cp;
        }        
    }
}
