/*
 * Parses an expression string into a tree of Expression nodes by pulling tokens from one
 * ExpressionTokenizer. parse builds a parser for the statement. parseExpression combines operands
 * with binary operators by precedence climbing. parseExpressionElement looks at the next token
 * type and dispatches to the bracket, identifier, unary and literal parsers, which recurse back
 * into parseExpression. Identifiers resolve either to built-in values and functions, gated by the
 * ProcessType, or to fields of the CustomFieldSet after a read-permission test. All parse methods
 * share the tokenizer's read position and the expressionStartPosition field, which gives each node
 * its source span; the finished tree then goes to ExpressionTypeAnalyzer with the process type and
 * locale.
 */
package com.albenex.pss.manager.incident;

import com.albenex.pss.manager.incident.BuiltInFunctionExpression.Function;
import com.albenex.pss.manager.incident.CaseExpression.Case;
import com.albenex.pss.manager.incident.DateAddExpression.DatePart;
import com.albenex.pss.manager.incident.Token.Operator;
import com.albenex.pss.manager.incident.Token.Separator;
import com.albenex.pss.manager.incident.Token.TokenType;
import com.albenex.pss.manager.logic.customFields.CustomFieldSet;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomField.CustomFieldFieldType;
import com.albenex.pss.manager.model.custom_fields.CustomField.CustomFieldPurpose;
import com.albenex.pss.manager.model.custom_fields.CustomField.FieldColumnWidth;
import com.albenex.pss.manager.model.custom_fields.CustomTextField;
import com.albenex.pss.manager.model.custom_fields.CustomTimestampField;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * The ExpressionParser is a recursive descent parser for <i>PSS</i> expressions.  It takes an expression
 * string and produces a parse tree comprised of {@link Expression} objects, or an {@link ExpressionException}
 * if there is an error in parsing or type checking.
 *
 * @see ExpressionTypeAnalyzer
 */
public class ExpressionParser
{
    /**
     * Specifies the context in which an {@link Expression} is evaluated
     */
    public static enum ProcessType
    {
        /**
         * The expression will be used to search, so must evaluate to a <tt>boolean</tt> value
         */
        INCIDENT_SEARCH,

        /**
         * The expression will be used to set a value for a typed computed field, so type must match the field type
         */
        INCIDENT_COMPUTED_FIELD,

        /**
         * The expression will be used to set a value for a display text computed field
         */
        INCIDENT_COMPUTED_FIELD_DISPLAY_TEXT,

        /**
         * The expression will be used to search media items
         */
        MEDIA_SEARCH,

        /**
         * The expression will be used to set a computed media field
         */
        MEDIA_COMPUTED_FIELD,

        /**
         * The expression will be used to set a computed media field with display text output
         */
        MEDIA_COMPUTED_FIELD_DISPLAY_TEXT,

        /**
         * The expression will be used to filter incidents to delete automatically
         */
        COMPUTED_AUTO_DELETE_FILTER,

        /**
         * The expression will be used to compute the scheduled delete date for an incident
         */
        COMPUTED_AUTO_DELETE_DATE;

        /**
         * Every type other than the two search types counts as a computed field, so the
         * auto-delete filter and date types also reject me(), ownedByMe() and the other
         * user-relative functions in createFunctionExpression.
         */
        boolean isComputedField() { return !isSearch(); }
        boolean isSearch() { return this == INCIDENT_SEARCH || this == MEDIA_SEARCH; }
        /**
         * The two auto-delete types count as incident contexts here, so incident-only built-ins
         * such as creationTime, pushed and isChild() are accepted in them.
         */
        boolean isIncident() { return this == INCIDENT_SEARCH || this == INCIDENT_COMPUTED_FIELD
                || this == INCIDENT_COMPUTED_FIELD_DISPLAY_TEXT || this == COMPUTED_AUTO_DELETE_FILTER
                || this == COMPUTED_AUTO_DELETE_DATE; }
        /**
         * Media contexts unlock the media built-ins in parseIdentifierExpression and isCritical();
         * a name such as width used outside them falls through to an ordinary field lookup.
         */
        boolean isMedia() { return this == MEDIA_SEARCH || this == MEDIA_COMPUTED_FIELD
                || this == MEDIA_COMPUTED_FIELD_DISPLAY_TEXT; }
        /**
         * Both the incident and the media display-text types qualify, so text() and
         * formatInterval() are allowed for them.
         */
        boolean isDisplayText() { return this == INCIDENT_COMPUTED_FIELD_DISPLAY_TEXT
                || this == MEDIA_COMPUTED_FIELD_DISPLAY_TEXT; }
    };

    /**
     * Single token stream shared by every parse method; each method consumes the tokens of its own
     * construct and leaves the next token for its caller to peek at.
     */
    private final ExpressionTokenizer tokenizer;
    private final CustomFieldSet fieldSet;
    /**
     * Never null after construction; it is tested on every field resolved through fieldSet, but
     * not on the built-in names handled before that lookup.
     */
    private final Predicate<CustomField> canRead;
    /**
     * Decides which built-in names and functions are recognised and which are rejected with an
     * error.
     */
    private final ProcessType processType;
    /**
     * Start of the element currently being parsed; makePosition spans from here to the last token
     * read. parseExpressionElement sets it on entry and restores the outer value on exit, so after
     * a nested operand or argument is parsed the enclosing element again spans from its own start.
     */
    private ExpressionSourcePosition expressionStartPosition;

    /**
     * Instances hold per-statement state (tokenizer position and element start), so parse creates
     * a new parser for each statement.
     */
    private ExpressionParser(ExpressionTokenizer tokenizer, CustomFieldSet fieldSet, Predicate<CustomField> canRead,
            ProcessType processType)
    {
        // These checks run only when the JVM has assertions enabled.
        assert tokenizer != null;
        assert fieldSet != null;
        assert processType != null;
        this.tokenizer = tokenizer;
        this.fieldSet = fieldSet;
        // A null predicate is replaced by one that accepts every field, so later code can call
        // canRead.test without a null check.
        this.canRead = (canRead == null) ? (f -> true) : canRead;
        this.processType = processType;
    }

    /**
     * Parses an expression and type checks it, throwing an {@link ExpressionException} if there is an issue
     * with parsing or type checking.
     * <p/>
     * An empty or <tt>null</tt> expression evaluates to the <i>false</i> boolean if this is a search expression,
     * or an empty string <tt>""</tt> if this is a computed field expression.
     *
     * @param statement the expression string to parse
     * @param fieldSet the custom field set (used to look up field identifiers, and also define the
     *        central manager vs local incident source)
     * @param canRead tests if a field can be read by the current user (null assumes user can read all fields)
     * @param processType the process type specifying the context in which the expression is evaluated
     * @param locale the locale to use when formatting timestamps to human readable text
     * @return the parsed and type-checked expression
     * @throws ExpressionException if there is a syntax error in parsing the expression (see {@link ExpressionSyntaxException})
     *    or a type checking issue
    **/
    public static Expression parse(String statement, CustomFieldSet fieldSet, Predicate<CustomField> canRead,
            ProcessType processType, CFLocale locale) throws ExpressionException
    {
        Expression expression;

        // Null and empty input skip the tokenizer entirely; the placeholder literal gives a search
        // a false filter and a computed field an empty string, and it still passes through type
        // analysis below.
        if (StringUtil.isEmpty(statement))
        {
            if (processType.isSearch())
            {
                expression = new LiteralBoolExpression(false, new ExpressionSourcePosition("", 0, 0));
            }
            else
            {
                expression = new LiteralStringExpression("", new ExpressionSourcePosition("", 0, 0));
            }
        }
        else
        {
            ExpressionTokenizer tokenizer = new ExpressionTokenizer(statement);

            ExpressionParser parser = new ExpressionParser(tokenizer, fieldSet, canRead, processType);
            // A null left operator means no precedence limit, so the top-level call absorbs every
            // binary operator it meets.
            expression = parser.parseExpression(null);

            // make sure entire string was parsed
            if (tokenizer.hasNext())
            {
                // parseExpression stops at the first token that is not a binary operator; anything
                // left other than EOF, such as a stray ')' or a second operand, means the input
                // was not a single expression.
                Token t = tokenizer.next();
                if (t.getType() != TokenType.EOF)
                {
                    throw new ExpressionSyntaxException("Unexpected token '" + t.getValue() + "' at end of expression",
                            t.getPosition());
                }
            }
        }
        // This method only builds the tree; type checking and the locale-dependent processing
        // happen in ExpressionTypeAnalyzer, for the empty-input placeholders too.
        return ExpressionTypeAnalyzer.processTypes(expression, processType, locale);
    }

    //------------------------------------------------------------------------------------------------
    // Recursive parse methods etc.

    //                          LH            OP                RH
    // parseExpression()        Terminal    | ""              | ""
    // parseExpression(prefix)  Left bracket| Next operator   | parseExpression(prefix:+)
    //                          Binary op   | Next operator   |
    //                          Compare op  | Next operator   |
    //                          Terminal    | ""              |
    //                          Unary op    |                 | parseExpression(unaryOp)
    // parseExpression(boolOp)  Left bracket| Next operator   | parseExpression(boolOp:+)
    //                          Binary op   | Next operator   |
    //                          NOT         |                 | parseExpression(NOT)
    //                          Compare op  | Next op non-bool| parseExpression(prefix:+)
    //                          Terminal    | ""              |

    /**
     * Parse an expression, which can be one or more elements separated by an operator
     *
     * @param lhOperator the operator to the left-hand side (if any)
     * @return the expression
     * @throws ExpressionException if fails to parse the expression
     */
    private Expression parseExpression(Token.Operator lhOperator) throws ExpressionException
    {
        // parse next element
        Expression expr = parseExpressionElement();

        // Precedence climbing: the loop keeps absorbing binary operators that bind tighter than
        // lhOperator, and each operator's right operand comes from a recursive call limited by
        // that operator, which returns at the first operator of equal or lower precedence. Equal
        // precedence therefore associates to the left: for a - b - c the inner call for the first
        // '-' returns just b, the outer loop builds (a - b), then takes the second '-' to give ((a
        // - b) - c).
        while (tokenizer.hasNext() && tokenizer.peek() == TokenType.OPERATOR && tokenizer.peekOperator().isBinary())
        {
            // Breaking hands the operator back to a caller whose own operator is weaker, which
            // then uses the tree built so far as its left operand. With p ranked below q, a p b q
            // c nests as a p (b q c), while a q b p c gives (a q b) p c.
            if (!isHigherPrecedence(tokenizer.peekOperator(), lhOperator))
            {
                break;
            }

            // read the operator that follows the element
            Token.Operator op = tokenizer.readOperator();

            // recurse to process remainder of expression
            Expression exprRh = parseExpression(op);

            // combine to produce binary expression
            expr = new BinaryExpression(expr, op, exprRh);
        }
        return expr;
    }

    /**
     * Returns true if the operator has a higher precedence than the previous operator
     *
     * @param op1 the operator to test
     * @param op2 the previously read operator (null if none)
     * @return true if op1 has a higher precedence than op2
     */
    private boolean isHigherPrecedence(Operator op1, Operator op2)
    {
        // Strictly greater: equal precedence does not count as higher, which keeps chains of one
        // operator left-associative; a null op2 means top level or inside brackets, where any
        // operator is accepted.
        return op2 == null || op1.getPrecedence() > op2.getPrecedence();
    }

    /**
     * Parse a single expression element
     *
     * @return the expression element
     * @throws ExpressionException if fails to parse the expression element
     */
    private Expression parseExpressionElement() throws ExpressionException
    {
        // Running out of tokens where an operand is required, as after a trailing operator, is
        // reported at the tokenizer's current position.
        if (!tokenizer.hasNext())
        {
            throw new ExpressionSyntaxException("Expected expression", tokenizer.getPosition());
        }

        // Saves the outer element's start for the finally block; without the restore, a nested
        // element such as a function argument would leave the outer makePosition call spanning
        // from the wrong start.
        ExpressionSourcePosition oldEsp = expressionStartPosition;
        expressionStartPosition = tokenizer.getPosition();
        try
        {
            // check expression element type
            switch (tokenizer.peek())
            {
                // Only '(' can begin an element; any other separator, such as ',' or ')', falls
                // through to the error below.
                case SEPARATOR:
                    if (tokenizer.peekSeparator() == Separator.OPEN_BRACKET)
                    {
                        return parseBracketExpression();
                    }
                    break;

                case IDENTIFIER:
                    // Quoted identifiers are flagged so the built-in names are skipped and the
                    // field lookup is told the name was quoted.
                    return parseIdentifierExpression(false);

                case QUOTED_IDENTIFIER:
                    return parseIdentifierExpression(true);

                // Only operators that can be unary start an element; a binary-only operator here
                // is reported as a missing expression.
                case OPERATOR:
                    if (tokenizer.peekOperator().isUnary())
                    {
                        return parseUnaryExpression();
                    }
                    break;

                case LITERAL_BOOL:
                    return parseLiteralBoolExpression();

                case LITERAL_NUMBER:
                    return parseLiteralNumberExpression();

                case LITERAL_STRING:
                    return parseLiteralStringExpression();

                default:
                    break;
            }
            // expectedError always throws, so the return only satisfies the compiler.
            expectedError("expression");
            return null; // not reached

        }
        finally
        {
            expressionStartPosition = oldEsp;
        }
    }

    //                          LH               RH
    // parseBracketExpression   '('             | parseExpression() | ')'
    private Expression parseBracketExpression() throws ExpressionException
    {
        // read open bracket token
        assertSeparator(Separator.OPEN_BRACKET);

        // process contents of the bracket
        Expression expr = parseExpression(null);

        // check for close bracket
        assertSeparator(Separator.CLOSE_BRACKET);

        // No bracket node is created; the grouping survives only in the tree's shape, because the
        // contents were parsed with no precedence limit and so form one operand for the
        // surrounding operator.
        return expr;
    }

    /**
     * Called with the '(' still unread; consumes the whole call through ')'. dateAdd has its own
     * argument grammar because its middle argument is a date-part keyword rather than an
     * expression; every other name goes through the generic argument list and
     * createFunctionExpression, which decides whether the name is known.
     */
    private Expression parseFunctionExpressionFor(Token identifier) throws ExpressionException
    {
        // read open bracket token
        assertSeparator(Separator.OPEN_BRACKET);

        Expression e;

        // Matching is case-insensitive, so DATEADD and dateAdd both take the special path.
        switch (identifier.getValue().toLowerCase())
        {
            case "dateadd":
                e = parseDateAddArguments();
                break;

            default:
                // read the arguments
                List<Expression> arguments = parseFunctionArguments();

                // read the close bracket
                assertSeparator(Separator.CLOSE_BRACKET);

                e = createFunctionExpression(identifier, arguments);
                break;
        }
        return e;
    }

    /**
     * Runs after the arguments and ')' are read, so makePosition spans from the function name
     * through the closing bracket. Names unknown in every context, or not allowed in the current
     * ProcessType, leave the switch and reach the 'Unknown function' error.
     */
    private Expression createFunctionExpression(Token identifier, List<Expression> arguments)
            throws ExpressionSyntaxException
    {
        switch (identifier.getValue().toLowerCase())
        {
            case "now":
                // Passing no names means the call must be empty: now() is accepted, now(1) is
                // rejected as an unexpected argument.
                checkArgumentCount(identifier, arguments);
                return new BuiltInFunctionExpression(Function.NOW, makePosition());

            case "today":
                checkArgumentCount(identifier, arguments);
                return new BuiltInFunctionExpression(Function.TODAY, makePosition());

            case "date":
                checkArgumentCount(identifier, arguments, "timestamp");
                return new BuiltInFunctionExpression(Function.TIMESTAMP_TO_DATE, arguments.get(0), makePosition());

            case "timestamp":
                checkArgumentCount(identifier, arguments, "date");
                return new BuiltInFunctionExpression(Function.DATE_TO_TIMESTAMP, arguments.get(0), makePosition());

            case "coalesce":
                // coalesce takes two or more arguments: the count check runs only when fewer than
                // two are given, so it can only report a missing argument, never a surplus one.
                if (arguments.size() < 2)
                {
                    checkArgumentCount(identifier, arguments, "first value", "second value");
                }
                return new BuiltInFunctionExpression(Function.COALESCE, arguments, makePosition());

            case "isnull":
                // isNull is coalesce restricted to exactly two arguments; both produce the same
                // COALESCE node.
                checkArgumentCount(identifier, arguments, "first value", "second value");
                return new BuiltInFunctionExpression(Function.COALESCE, arguments, makePosition());

            // Same two-or-more rule as coalesce.
            case "concat":
                if (arguments.size() < 2)
                {
                    checkArgumentCount(identifier, arguments, "first value", "second value");
                }
                return new BuiltInFunctionExpression(Function.CONCAT, arguments, makePosition());

            case "me":
                // isComputedField is true for every non-search type, including both auto-delete
                // types, so these user-relative functions are accepted only in incident and media
                // searches.
                if (processType.isComputedField())
                {
                    throw new ExpressionSyntaxException("Cannot use me() in a computed field", makePosition());
                }
                checkArgumentCount(identifier, arguments);
                return new BuiltInFunctionExpression(Function.ME, makePosition());

            case "ownedbyme":
                if (processType.isComputedField())
                {
                    throw new ExpressionSyntaxException("Cannot use ownedByMe() in a computed field", makePosition());
                }
                checkArgumentCount(identifier, arguments);
                return new BuiltInFunctionExpression(Function.OWNED_BY_ME, makePosition());

            case "supervisedbyme":
                if (processType.isComputedField())
                {
                    throw new ExpressionSyntaxException("Cannot use supervisedByMe() in a computed field", makePosition());
                }
                checkArgumentCount(identifier, arguments);
                return new BuiltInFunctionExpression(Function.SUPERVISED_BY_ME, makePosition());

            case "issharedwith":
                if (processType.isComputedField())
                {
                    throw new ExpressionSyntaxException("Cannot use isSharedWith() in a computed field", makePosition());
                }
                checkArgumentCount(identifier, arguments, "username");
                return new BuiltInFunctionExpression(Function.IS_SHARED_WITH, arguments.get(0), makePosition());

            case "isownedby":
                if (processType.isComputedField())
                {
                    throw new ExpressionSyntaxException("Cannot use isOwnedBy() in a computed field", makePosition());
                }
                checkArgumentCount(identifier, arguments, "username");
                return new BuiltInFunctionExpression(Function.IS_OWNED_BY, arguments.get(0), makePosition());

            case "isshared":
                if (processType.isComputedField())
                {
                    throw new ExpressionSyntaxException("Cannot use isShared() in a computed field", makePosition());
                }
                checkArgumentCount(identifier, arguments);
                return new BuiltInFunctionExpression(Function.IS_SHARED, makePosition());

            case "hasexternallink":
                // Outside incident contexts this breaks to the 'Unknown function' error; incident
                // computed fields get the computed-field message instead, so in effect the
                // function is accepted only in incident searches.
                if (processType.isIncident())
                {
                    if (processType.isComputedField())
                    {
                        throw new ExpressionSyntaxException("Cannot use hasExternalLink() in a computed field", makePosition());
                    }
                    checkArgumentCount(identifier, arguments);
                    return new BuiltInFunctionExpression(Function.HAS_EXTERNAL_LINK, makePosition());
                }
                break;

            case "hasactiveexternallink":
                if (processType.isIncident())
                {
                    if (processType.isComputedField())
                    {
                        throw new ExpressionSyntaxException("Cannot use hasActiveExternalLink() in a computed field", makePosition());
                    }
                    checkArgumentCount(identifier, arguments);
                    return new BuiltInFunctionExpression(Function.HAS_ACTIVE_EXTERNAL_LINK, makePosition());
                }
                break;

            case "encodeuricomponent":
                // The reverse restriction: accepted in every computed-field type, including the
                // auto-delete ones, but not in either search.
                if (processType.isSearch())
                {
                    throw new ExpressionSyntaxException("Cannot use encodeURIComponent() in an advanced search", makePosition());
                }
                checkArgumentCount(identifier, arguments, "queryparam");
                return new BuiltInFunctionExpression(Function.ENCODE_URI_COMPONENT, arguments.get(0), makePosition());

            case "formatinterval":
                // Accepted only for the two display-text types.
                if (!processType.isDisplayText())
                {
                    throw new ExpressionSyntaxException("Cannot use formatInterval() unless using expression to display text",
                            makePosition());
                }
                // Any count other than one makes checkArgumentCount throw, either for a surplus
                // argument or for the missing <interval>, so arguments.get(0) below is reached
                // only with exactly one argument.
                if (arguments.size() != 1)
                {
                    checkArgumentCount(identifier, arguments, "interval");
                }
                return new BuiltInFunctionExpression(Function.FORMAT_INTERVAL, arguments.get(0), makePosition());

            case "text":
                if (!processType.isDisplayText())
                {
                    throw new ExpressionSyntaxException("Cannot use text() unless using expression to display text",
                            makePosition());
                }
                // As with formatInterval, this guard throws for every count except one.
                if (arguments.size() != 1)
                {
                    checkArgumentCount(identifier, arguments, "value");
                }
                return new BuiltInFunctionExpression(Function.TEXT, arguments.get(0), makePosition());

            case "ischild":
                if (processType.isIncident())
                {
                    checkArgumentCount(identifier, arguments);
                    return new BuiltInFunctionExpression(Function.IS_CHILD, makePosition());
                }
                break;

            case "mediaearlieststarttime":
                if (processType.isIncident())
                {
                    return new BuiltInFunctionExpression(Function.MEDIA_EARLIEST_START_TIME, makePosition());
                }
                break;

            case "medialateststarttime":
                if (processType.isIncident())
                {
                    return new BuiltInFunctionExpression(Function.MEDIA_LATEST_START_TIME, makePosition());
                }
                break;

            case "contains":
                // Exactly two arguments, in the order list then value; contains(x) fails with
                // "Missing argument <value> to contains()".
                checkArgumentCount(identifier, arguments, "list", "value");
                return new BuiltInFunctionExpression(Function.CONTAINS, arguments, makePosition());

            case "iscritical":
                // With no arguments, isCritical() uses the field set's event-category field when
                // it has one; if not, checkArgumentCount reports the missing <select field>. When
                // arguments are given there must be exactly one.
                if (processType.isMedia())
                {
                    if (arguments.isEmpty())
                    {
                        IdentifierExpression eventCategory = createEventCategoryExpression();
                        if (eventCategory != null)
                        {
                            return new BuiltInFunctionExpression(Function.IS_CRITICAL, List.of(eventCategory), makePosition());
                        }
                    }
                    checkArgumentCount(identifier, arguments, "select field");
                    return new BuiltInFunctionExpression(Function.IS_CRITICAL, arguments, makePosition());
                }
                break;

            default:
                break;
        }

        // Reported at the name token rather than the whole call; reached both for unknown names
        // and for known names used outside their permitted context.
        throw new ExpressionSyntaxException("Unknown function '" + identifier.getValue() + "'", identifier.getPosition());
    }

    /**
     * Spans from the start of the element being parsed to the last token consumed, so it must be
     * called after the construct's final token has been read.
     */
    private ExpressionSourcePosition makePosition()
    {
        return ExpressionSourcePosition.combine(expressionStartPosition, tokenizer.getLastTokenPosition());
    }

    /**
     * argumentNames doubles as the expected count: passing two names demands exactly two
     * arguments, and the name at index arguments.size() is the first one missing.
     */
    private void checkArgumentCount(Token identifier, List<Expression> arguments, String... argumentNames)
            throws ExpressionSyntaxException
    {
        // Surplus arguments: the error position combines the positions of every argument past the
        // expected count, so the whole excess is marked.
        if (arguments.size() > argumentNames.length)
        {
            ExpressionSourcePosition pos = null;
            for (int i = argumentNames.length; i < arguments.size(); ++i)
            {
                pos = ExpressionSourcePosition.combine(pos, arguments.get(i).getPosition());
            }
            throw new ExpressionSyntaxException("Unexpected argument to " + identifier.getValue()
                    + "(); expected " + argumentNames.length + " arguments", pos);
        }

        // Too few arguments: with none given the error points at the tokenizer's current position,
        // otherwise just after the last argument given, where the next one was expected.
        if (arguments.size() < argumentNames.length)
        {
            ExpressionSourcePosition pos;
            if (arguments.isEmpty())
            {
                pos = tokenizer.getPosition();
            }
            else
            {
                pos = arguments.get(arguments.size() - 1).getPosition().after();
            }
            // Example: isSharedWith() has zero arguments against one name, so the message names
            // <username>.
            throw new ExpressionSyntaxException("Missing argument <" + argumentNames[arguments.size()]
                    + "> to " + identifier.getValue() + "()", pos);
        }
    }

//                          LH               RH
//  parseFunctionArgument   '('              | parseExpression() | ')'
//                          ,                | parseExpression()
    private List<Expression> parseFunctionArguments() throws ExpressionException
    {
        // The caller has consumed '(' and reads the ')' itself; an empty call such as now()
        // returns an empty list.
        List<Expression> arguments = new ArrayList<>();

        // Loops until the next token is ')'; each argument is a full expression, which stops at a
        // comma or the close bracket because neither is an operator.
        while (tokenizer.peek() != TokenType.SEPARATOR || tokenizer.peekSeparator() != Separator.CLOSE_BRACKET)
        {
            // expression
            arguments.add(parseExpression(null));

            // Only a separator may follow an argument; a second operand, as in f(a b), is reported
            // as expecting ', or )'.
            if (tokenizer.peek() != TokenType.SEPARATOR)
            {
                expectedError(", or )");
            }
            // Any separator other than ')' must be a comma; assertSeparator consumes it and throws
            // if it is something else, such as '('.
            if (tokenizer.peekSeparator() != Separator.CLOSE_BRACKET)
            {
                assertSeparator(Separator.COMMA);
            }
        }
        return arguments;
    }

    /**
     * Parses dateAdd(value, part, date) after the '(': a value expression, a date-part keyword and
     * a date or timestamp expression, separated by exactly two commas and closed by ')'.
     */
    private Expression parseDateAddArguments() throws ExpressionException
    {
        // read expression for interval value
        Expression valueExpr = parseExpression(null);

        // read comma
        assertSeparator(Separator.COMMA);

        // read identifier for date part
        DatePart datePart = parseDatePart();

        // read comma
        assertSeparator(Separator.COMMA);

        // read expression for timestamp or date
        Expression dateExpr = parseExpression(null);

        // read close bracket
        assertSeparator(Separator.CLOSE_BRACKET);

        // makePosition spans from the function name through ')', since the element start was set
        // before the name was read.
        return new DateAddExpression(valueExpr, datePart, dateExpr, makePosition());
    }

    /**
     * The date part must be a bare identifier that DatePart.fromString recognises; a quoted
     * identifier, a literal or an unrecognised word all give "Expected 'DATE_PART'".
     */
    private DatePart parseDatePart() throws ExpressionSyntaxException
    {
        if (!tokenizer.hasNext() || tokenizer.peek() != TokenType.IDENTIFIER)
        {
            expectedError("DATE_PART");
        }
        DatePart datePart = DatePart.fromString(tokenizer.readIdentifier());
        if (datePart == null)
        {
            expectedError("DATE_PART");
        }
        return datePart;
    }

    /**
     * Entered with the identifier token still unread. A following '(' makes it a function call,
     * quoted or not; otherwise an unquoted name is first tried against the built-in names, and
     * anything not claimed there is looked up as a custom field.
     */
    private Expression parseIdentifierExpression(boolean quoted) throws ExpressionException
    {
        // read identifier
        Token identifier = tokenizer.next();

        if (tokenizer.peek() == TokenType.SEPARATOR && tokenizer.peekSeparator() == Separator.OPEN_BRACKET)
        {
            return parseFunctionExpressionFor(identifier);
        }

        if (!quoted)
        {
            // we do not insist on case when checking for built-in fields (case or non-case is fine)
            switch (identifier.getValue().toLowerCase(Locale.ROOT))
            {
                // Quoted identifiers never reach this switch, so a quoted owner or case is looked
                // up as a field name rather than treated as a built-in.
                case "null":
                    return new LiteralNullExpression(makePosition());

                case "case":
                    // The 'case' keyword has already been read, so parseCaseExpression starts at
                    // the first 'when'.
                    return parseCaseExpression();

                case "deleted":
                    return new BuiltInFunctionExpression(Function.DELETED, makePosition());

                case "deletiontime":
                    return new BuiltInFunctionExpression(Function.DELETION_TIME, makePosition());

                case "restricted":
                    return new BuiltInFunctionExpression(Function.RESTRICTED, makePosition());

                case "owner":
                    return new BuiltInFunctionExpression(Function.OWNER_USERNAME, makePosition());

                // Incident-only names break out of the switch in other contexts and are then
                // treated as custom field names, which may still match a field or give 'Unknown
                // field'.
                case "creationtime":
                    if (processType.isIncident())
                    {
                        // No entry in fieldSet is looked up for creation and update time; a field
                        // object of the matching type is built here for the IdentifierExpression.
                        return new IdentifierExpression(
                                createDerivedTimestampField(CustomFieldFieldType.CREATION_TIME, "creation-time"),
                                fieldSet, makePosition());
                    }
                    break;

                case "updatetime":
                    if (processType.isIncident())
                    {
                        return new IdentifierExpression(
                                createDerivedTimestampField(CustomFieldFieldType.UPDATE_TIME, "update-time"),
                                fieldSet, makePosition());
                    }
                    break;

                case "pushed":
                    if (processType.isIncident())
                    {
                        // The built-in chosen depends on whether the field set belongs to the
                        // central manager or to a local source, so the same text gives different
                        // trees on the two.
                        if (fieldSet.isCentralManager())
                        {
                            // CMS - outgoing always at centre if at centre or local
                            return new BuiltInFunctionExpression(Function.AT_CENTRE_OR_LOCAL, makePosition());
                        }
                        else
                        {
                            // Local - outgoing always(!) at centre if at centre
                            return new BuiltInFunctionExpression(Function.AT_CENTRE, makePosition());
                        }
                    }
                    break;

                case "signature":
                    if (processType.isIncident())
                    {
                        return new IdentifierExpression(
                                createDerivedTextField(CustomFieldFieldType.SIGNATURE, "signature"),
                                fieldSet, makePosition());
                    }
                    break;

                case "mediatype":
                    if (processType.isMedia())
                    {
                        return new BuiltInFunctionExpression(Function.MEDIA_TYPE, makePosition());
                    }
                    break;

                case "audiocodec":
                    if (processType.isMedia())
                    {
                        return new BuiltInFunctionExpression(Function.AUDIO_CODEC, makePosition());
                    }
                    break;

                case "videocodec":
                    if (processType.isMedia())
                    {
                        return new BuiltInFunctionExpression(Function.VIDEO_CODEC, makePosition());
                    }
                    break;

                case "width":
                    if (processType.isMedia())
                    {
                        return new BuiltInFunctionExpression(Function.WIDTH, makePosition());
                    }
                    break;

                case "height":
                    if (processType.isMedia())
                    {
                        return new BuiltInFunctionExpression(Function.HEIGHT, makePosition());
                    }
                    break;

                case "starttime":
                    if (processType.isMedia())
                    {
                        return new BuiltInFunctionExpression(Function.START_TIME, makePosition());
                    }
                    break;

                case "duration":
                    if (processType.isMedia())
                    {
                        return new BuiltInFunctionExpression(Function.DURATION, makePosition());
                    }
                    break;

                case "downloadtime":
                    if (processType.isMedia())
                    {
                        return new BuiltInFunctionExpression(Function.DOWNLOAD_TIME, makePosition());
                    }
                    break;

                case "deviceid":
                    if (processType.isMedia())
                    {
                        return new BuiltInFunctionExpression(Function.DEVICE_ID, makePosition());
                    }
                    break;

                case "devicename":
                    if (processType.isMedia())
                    {
                        return new BuiltInFunctionExpression(Function.DEVICE_NAME, makePosition());
                    }
                    break;

                case "operator":
                    if (processType.isMedia())
                    {
                        return new BuiltInFunctionExpression(Function.OPERATOR, makePosition());
                    }
                    break;

                // videoId and urn are synonyms for one built-in, as are recordingId and
                // recordingUuid below.
                case "videoid":
                case "urn":
                    if (processType.isMedia())
                    {
                        return new BuiltInFunctionExpression(Function.URN, makePosition());
                    }
                    break;

                case "filename":
                    if (processType.isMedia())
                    {
                        return new BuiltInFunctionExpression(Function.ORIGINAL_FILE_NAME, makePosition());
                    }
                    break;

                case "actualfilename":
                    if (processType.isMedia())
                    {
                        return new BuiltInFunctionExpression(Function.ACTUAL_FILE_NAME, makePosition());
                    }
                    break;

                case "fileextension":
                    if (processType.isMedia())
                    {
                        return new BuiltInFunctionExpression(Function.FILE_EXTENSION, makePosition());
                    }
                    break;

                case "recordingid":
                case "recordinguuid":
                    if (processType.isMedia())
                    {
                        return new BuiltInFunctionExpression(Function.RECORDING_UUID, makePosition());
                    }
                    break;

                case "deletiondate":
                    if (processType.isMedia())
                    {
                        return new BuiltInFunctionExpression(Function.DELETION_DATE, makePosition());
                    }
                    break;

                case "importsignature":
                    if (processType.isMedia())
                    {
                        return new BuiltInFunctionExpression(Function.IMPORT_SIGNATURE, makePosition());
                    }
                    break;
                case "fetched":
                    if (processType.isMedia())
                    {
                        return new BuiltInFunctionExpression(Function.FETCHED, makePosition());
                    }
                    break;

                case "bookmarked":
                    if (processType.isMedia())
                    {
                        return new BuiltInFunctionExpression(Function.BOOKMARKED, makePosition());
                    }
                    break;

                case "eventcategory":
                    // Resolved only when the field set has an event-category field; otherwise the
                    // name falls through to the ordinary field lookup.
                    if (processType.isMedia())
                    {
                        IdentifierExpression result = createEventCategoryExpression();
                        if (result != null)
                        {
                            return result;
                        }
                    }
                    break;
            }
        }

        // findField receives the quoted flag along with the name; a null result means no field
        // matched.
        CustomField cf = fieldSet.findField(identifier.getValue(), quoted);
        if (cf == null)
        {
            throw new ExpressionSyntaxException("Unknown field '" + identifier.getValue() + "'", identifier.getPosition());
        }

        // check permission
        if (!canRead.test(cf))
        {
            // Permission is checked only after the field is found, so an unreadable field gets a
            // different message from an unknown one; the built-in names handled above are not
            // subject to canRead.
            throw new ExpressionSyntaxException("You do not have permission to access field '"
                    + identifier.getValue() + "'", identifier.getPosition());
        }

        // A computed expression field does not become an identifier node: the expression the field
        // set holds for it is returned in its place, so a search inlines it. In any computed-field
        // type this is an error instead, so one computed field never contains another's
        // expression.
        if (cf instanceof CustomField.ComputedExpressionField)
        {
            if (processType.isComputedField())
            {
                throw new ExpressionSyntaxException("You cannot reference a computed field from another computed field", makePosition());
            }
            return fieldSet.getExpression((CustomField.ComputedExpressionField)cf);
        }
        // Ordinary fields become an identifier node carrying the field and field set, spanning
        // just the identifier.
        return new IdentifierExpression(cf, fieldSet, makePosition());
    }

    /**
     * Returns null when the field set has no event-category field, so callers can fall back to
     * other handling.
     */
    private IdentifierExpression createEventCategoryExpression()
    {
        CustomField cf = fieldSet.findEventCategoryField();
        return (cf == null) ? null : new IdentifierExpression(cf, fieldSet, makePosition());
    }

    /**
     * Builds a text field used only within this expression, with INCIDENT purpose and a MEDIUM
     * column width; apart from the type and name, every other constructor argument is a zero,
     * false or null value.
     */
    private CustomField createDerivedTextField(CustomFieldFieldType fieldType, String name)
    {
        return new CustomTextField(fieldType, CustomFieldPurpose.INCIDENT, name,
                0, false, null, 0, null, null, 0, 0, 0, FieldColumnWidth.MEDIUM);
    }

    /**
     * Timestamp counterpart of createDerivedTextField, with the same fixed INCIDENT purpose and
     * MEDIUM width.
     */
    private CustomField createDerivedTimestampField(CustomFieldFieldType fieldType, String name)
    {
        return new CustomTimestampField(fieldType, CustomFieldPurpose.INCIDENT, name, 0, false, null, null, 0, 0, 0, FieldColumnWidth.MEDIUM);
    }

    /**
     * Called after the 'case' keyword. Accepts case when c then v [when c then v ...] [else v]
     * end, with keywords matched case-insensitively; each condition and result is a full
     * expression, which stops at the next keyword because identifiers are not operators.
     */
    private Expression parseCaseExpression() throws ExpressionException
    {
        List<Case> cases = new ArrayList<>();
        Expression elseExpression = null;
        boolean finished = false;

        // Each pass consumes one clause keyword and its expressions, so the loop ends only at
        // 'end' or on an error.
        while (!finished)
        {
            // check current token is 'when', 'else' or 'end'
            if (tokenizer.peek() != TokenType.IDENTIFIER)
            {
                throw new ExpressionSyntaxException("Expected 'when', 'else' or 'end' in case expression",
                        tokenizer.getPosition());
            }
            switch (tokenizer.peekIdentifier().toLowerCase(Locale.ROOT))
            {
                case "when":
                    // A 'when' after 'else' is rejected, so the else clause is always last.
                    if (elseExpression != null)
                    {
                        throw new ExpressionSyntaxException("Expected 'end' after 'else'", tokenizer.getPosition());
                    }
                    tokenizer.next();

                    // parse the when expression
                    Expression when = parseExpression(null);

                    // read 'then'
                    if (tokenizer.peek() != TokenType.IDENTIFIER || !"then".equalsIgnoreCase(tokenizer.peekIdentifier()))
                    {
                        throw new ExpressionSyntaxException("Expected 'then' after 'when'", tokenizer.getPosition());
                    }
                    tokenizer.next();

                    // parse the then expression
                    Expression then = parseExpression(null);

                    // add case to list
                    cases.add(new Case(when, then));
                    break;

                case "else":
                    // Rules kept here and below: at least one 'when' before 'else' or 'end', and
                    // at most one 'else'.
                    if (cases.isEmpty())
                    {
                        throw new ExpressionSyntaxException("Expected 'when' before 'else'", tokenizer.getPosition());
                    }
                    if (elseExpression != null)
                    {
                        throw new ExpressionSyntaxException("Duplicate 'else' in case expression", tokenizer.getPosition());
                    }
                    tokenizer.next();

                    // parse single expression for 'else' case
                    elseExpression = parseExpression(null);
                    break;

                case "end":
                    if (cases.isEmpty())
                    {
                        throw new ExpressionSyntaxException("Expected 'when' in case expression", tokenizer.getPosition());
                    }
                    tokenizer.next();
                    finished = true;
                    break;

                default:
                    if (cases.isEmpty())
                    {
                        throw new ExpressionSyntaxException("Expected 'when' in case expression", tokenizer.getPosition());
                    }
                    else
                    {
                        throw new ExpressionSyntaxException("Expected 'when', 'else' or 'end' in case expression", tokenizer.getPosition());
                    }
            }
        }
        // elseExpression stays null when no else clause was given. The span covers 'case' through
        // 'end'.
        return new CaseExpression(cases, elseExpression, makePosition());
    }

//                          LH               RH
// parseUnaryExpression     Unary op        | parseExpression(unaryOp)
    private Expression parseUnaryExpression() throws ExpressionException
    {
        // read operator
        Operator op = tokenizer.readOperator();

        // parse expression
        Expression rhs = parseExpression(op);

        // optimise literal unary expressions
        if (rhs instanceof LiteralNumberExpression)
        {
            // Folding applies only when the operand is a bare number literal: +5 returns the
            // literal itself, -5 becomes the literal -5, and -(a + 1) stays a UnaryExpression. A
            // bracketed literal such as -(5) folds too, since brackets add no node.
            if (op == Operator.PLUS)
            {
                return rhs;
            }
            if (op == Operator.MINUS)
            {
                // The negated copy spans from the sign, whereas the + case keeps the literal's own
                // narrower span.
                return new LiteralNumberExpression(-((LiteralNumberExpression)rhs).getValue(), makePosition());
            }
        }
        // The operand was parsed with op as lhOperator, so only binary operators binding tighter
        // than op joined it; weaker ones are left for the caller to apply to this whole node.
        return new UnaryExpression(op, rhs, makePosition());
    }

    private Expression parseLiteralStringExpression()
    {
        return new LiteralStringExpression(tokenizer.readLiteralString(), makePosition());
    }

    /**
     * readLiteralNumber may throw ExpressionTokenizerException for the number token, which
     * propagates unchanged.
     */
    private Expression parseLiteralNumberExpression() throws ExpressionTokenizerException
    {
        return new LiteralNumberExpression(tokenizer.readLiteralNumber(), makePosition());
    }

    private Expression parseLiteralBoolExpression()
    {
        return new LiteralBoolExpression(tokenizer.readLiteralBool(), makePosition());
    }

    /**
     * Requires one separator token equal to expected; a missing token or a token of another type
     * fails before anything is read.
     */
    private void assertSeparator(Separator expected) throws ExpressionSyntaxException
    {
        if (!tokenizer.hasNext() || tokenizer.peek() != TokenType.SEPARATOR)
        {
            expectedError(expected.toString());
        }
        Separator actual = tokenizer.readSeparator();
        if (actual != expected)
        {
            expectedError(expected.toString());
        }
    }

    /**
     * Always throws. The message reports the type of the next token, or, when no token remains,
     * that the expected text is missing at the end of the expression.
     */
    private void expectedError(String expected) throws ExpressionSyntaxException
    {
        if (tokenizer.hasNext())
        {
            throw new ExpressionSyntaxException("Expected '" + expected + "', but found '" +
                    tokenizer.peek() + "'", tokenizer.getPosition());
        }
        else
        {
            throw new ExpressionSyntaxException("Missing '" + expected + "' at end of expression",
                    tokenizer.getPosition());
        }
    }
}
