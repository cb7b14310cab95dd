/*
 * Type-checks a parsed filter or computed-field expression and rewrites it into a tree whose value
 * type fits the context it is used in. processTypes chooses the set of allowed result types from
 * the process type and hands the root to an ExprVisitor. Each visit method records the node's type
 * as a bit set and builds fresh visitors, each with its own allowed set, for the child nodes.
 * process then compares the recorded type with the allowed set and either inserts conversion or
 * null-coalescing function calls or fails. Errors travel as the unchecked
 * UcExpressionTypeException and leave processTypes as the checked ExpressionTypeException,
 * carrying the sub-expression to blame.
 */
package com.albenex.pss.manager.incident;

import static com.albenex.pss.util.CollectionUtil.list;

import com.albenex.pss.manager.incident.BuiltInFunctionExpression.Function;
import com.albenex.pss.manager.incident.CaseExpression.Case;
import com.albenex.pss.manager.incident.Token.Operator;
import com.albenex.pss.manager.model.custom_fields.CFLocale;
import com.albenex.pss.manager.model.custom_fields.CustomField;
import com.albenex.pss.manager.model.custom_fields.CustomFieldConfig.CustomFieldValueConfig;
import com.albenex.pss.manager.model.custom_fields.CustomTagListField;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static members and nested types; the private constructor stops instances being
 * created.
 */
public class ExpressionTypeAnalyzer {
	private ExpressionTypeAnalyzer() { }

	/**
	 * Returns the rewritten tree, which may wrap or replace e rather than being e itself. Only
	 * UcExpressionTypeException is caught, but CannotConvertError extends it, so both kinds of
	 * error come out as ExpressionTypeException.
	 */
	public static Expression processTypes(Expression e, ExpressionParser.ProcessType type,
			CFLocale locale) throws ExpressionTypeException {
		try {
			ExprVisitor visitor = new ExprVisitor(locale);

			// Default label used as the prefix of top-level error messages; only the two
			// auto-delete cases replace it.
			visitor.whatIsIt = "Advanced filter expression";

			switch (type) {
				case INCIDENT_SEARCH:
				case MEDIA_SEARCH:
					// the overall expression must return boolean
					visitor.coerceTo = BOOL | NULLABLE;
					break;
	
				case INCIDENT_COMPUTED_FIELD:
				case MEDIA_COMPUTED_FIELD:
					// we can't really limit this
					visitor.coerceTo = ALLTYPES | NULLABLE;
					break;
	
				case INCIDENT_COMPUTED_FIELD_DISPLAY_TEXT:
				case MEDIA_COMPUTED_FIELD_DISPLAY_TEXT:
					visitor.coerceTo = STRING | NULLABLE;
					break;
	
				case COMPUTED_AUTO_DELETE_FILTER:
					// the overall expression must return boolean
					visitor.whatIsIt = "Auto-Delete filter expression";
					visitor.coerceTo = BOOL | NULLABLE;
					break;

				// A date result already matches DATE, so process keeps it as a date and does not
				// add DATE_TO_TIMESTAMP here.
				case COMPUTED_AUTO_DELETE_DATE:
					// the overall expression must return timestamp or date
					visitor.whatIsIt = "Auto-Delete date expression";
					visitor.coerceTo = TIMESTAMP | DATE | NULLABLE;
					break;

				// Any process type not listed above is rejected before any visiting is done.
				default:
					throw new ExpressionTypeException(
							"Unknown process type '" + type + "'", e);
			}

			// process leaves the converted top-level expression in visitor.result; the final type
			// flags are not returned to the caller.
			visitor.process(e);
			return visitor.result;
		}
		catch (UcExpressionTypeException ex) {
			throw new ExpressionTypeException(ex, ex.e);
		}
	}

	/**
	 * Being an Error, this propagates through the visit methods and nested visitors without throws
	 * clauses until processTypes converts it. The field e is the sub-expression blamed, and it is
	 * handed on to the checked exception.
	 */
	public static class UcExpressionTypeException extends Error {
		private static final long serialVersionUID = 6620512146423508052L;
		Expression e;
		UcExpressionTypeException(String error, Expression e) {
			super(error);
			this.e = e;
		}
	}

	/**
	 * Example: target BOOL|NULLABLE with a bare null literal gives "Advanced filter expression
	 * must be a Boolean, but found a null".
	 */
	public static class CannotConvertError extends UcExpressionTypeException {
		private static final long serialVersionUID = -2532884089866278868L;

		CannotConvertError(String whatIsIt, Expression e, int coerceTo, int actualType) {
			super(whatIsIt + " must be a " + typeToString(coerceTo, false) +
								", but found a " + typeToString(actualType, true), e);
		}

		/**
		 * Names the set bits in a fixed order joined with " or ", so NUMBER|STRING becomes "number
		 * or string". NULLABLE is never named. "null" appears only when showNull is set, and
		 * "nothing" appears when no bit matched.
		 */
		private static String typeToString(int t, boolean showNull) {
			List<String> target = new ArrayList<String>();

			if ((t & NUMBER) != 0) target.add("number");
			if ((t & STRING) != 0) target.add("string");
			if ((t & DATE) != 0) target.add("date");
			if ((t & TIMESTAMP) != 0) target.add("timestamp");
			if ((t & BIT) != 0) target.add("boolean");
			if ((t & BOOL) != 0) target.add("Boolean");
			if ((t & TAG_LIST) != 0) target.add("tag list");
			if (showNull && (t & LITERAL_NULL) != 0) target.add("null");
			if (target.isEmpty()) target.add("nothing");

			return StringUtil.join(target, " or ");
		}
	}

	/**
	 * One bit per type so sets of types can be ORed together. LITERAL_NULL marks the bare null
	 * literal, not a value that may be null.
	 */
	private static final int NUMBER = 1;
	private static final int STRING = 2;
	private static final int DATE = 4;
	private static final int TIMESTAMP = 8;
	private static final int BIT = 16;
	private static final int BOOL = 32;
	private static final int TAG_LIST = 64;
	private static final int LITERAL_NULL = 128;

	/**
	 * Every type bit including LITERAL_NULL, but not NULLABLE. A null literal therefore passes the
	 * type test in process only when the target contains LITERAL_NULL.
	 */
	private static final int ALLTYPES = NUMBER | STRING | DATE | TIMESTAMP | BOOL | BIT | TAG_LIST | LITERAL_NULL;
	/**
	 * Separate flag meaning the value may be null at run time. It lies outside ALLTYPES, so the
	 * type tests ignore it, and process handles it in a second step.
	 */
	private static final int NULLABLE = 0x100;

	/**
	 * One visitor checks one position in the tree. Child nodes always get their own ExprVisitor,
	 * so coerceTo, result and resultType describe only the node this visitor was last run on.
	 */
	static class ExprVisitor implements ExpressionVisitor {
		String whatIsIt = "expression";
		/**
		 * Allowed result types plus NULLABLE if null may be returned. Callers must set it before
		 * process, which asserts that at least one type bit is present.
		 */
		int coerceTo;

		// allows NULLable dates, timestamps and numbers to be coalesced to default values
		boolean allowUnsafeNotNullConversions;

		CFLocale locale;

		/**
		 * process seeds this with the visited node, so visit methods that need no rewrite leave
		 * the original node in place.
		 */
		Expression result;
		/**
		 * Type flags of result after the last process call. A visitor may be run again, and every
		 * run overwrites both fields.
		 */
		int resultType;

		public ExprVisitor(CFLocale locale) {
			super();
			this.locale = locale;
		}

		/**
		 * Runs the visit, then reconciles the type in two ordered steps. First it makes the type
		 * match coerceTo by adding one of three implicit conversions. Then it removes nullability
		 * when coerceTo forbids it. Step two depends on the type chosen in step one.
		 */
		void process(Expression e) {
			assert (this.coerceTo & ALLTYPES) != 0;

			// Must be reset on every call because the comparison and PLUS probes process the same
			// visitor up to three times.
			this.result = e;
			e.accept(this);

			assert (this.coerceTo & ALLTYPES) != 0;
			// No overlap with the allowed types. Only date to timestamp and BOOL to BIT in either
			// direction can be bridged; any other mismatch, such as NUMBER against STRING, throws
			// CannotConvertError.
			if ((this.resultType & ALLTYPES & this.coerceTo) == 0) {
				// now we have to decide how to convert it...
				if ((this.coerceTo & TIMESTAMP) != 0 && (this.resultType & DATE) != 0) {
					// The conversion keeps the source's nullability. For example, a DATE|NULLABLE
					// field required as TIMESTAMP becomes TIMESTAMP|NULLABLE and still goes
					// through the null step below.
					this.result = new BuiltInFunctionExpression(Function.DATE_TO_TIMESTAMP, this.result, e.getPosition());
					this.resultType = TIMESTAMP | (this.resultType & NULLABLE);
				}
				else if ((this.coerceTo & BIT) != 0 && (this.resultType & BOOL) != 0) {
					this.result = new BuiltInFunctionExpression(Function.BOOL_TO_BIT, this.result, e.getPosition());
					this.resultType = BIT | (this.resultType & NULLABLE);
				}
				else if ((this.coerceTo & BOOL) != 0 && (this.resultType & BIT) != 0) {
					this.result = new BuiltInFunctionExpression(Function.BIT_TO_BOOL, this.result, e.getPosition());
					this.resultType = BOOL | (this.resultType & NULLABLE);
				}
				else
					throw new CannotConvertError(this.whatIsIt, e, this.coerceTo, this.resultType);
			}
			// Booleans, bits and strings always get a non-null substitute (false or empty string).
			// Dates, timestamps and numbers get a default substitute only when
			// allowUnsafeNotNullConversions is set; otherwise the expression is rejected.
			if ((this.resultType & NULLABLE) != 0 && (this.coerceTo & NULLABLE) == 0) {
				// we need to get rid of the nullability, for example by coalescing nulls into false
				// which type is the result?
				this.resultType &= ~NULLABLE;
				// BOOL is tested before BIT, so a type carrying both is wrapped in
				// NULL_TO_NOT_NULL_BOOL rather than coalesced with false.
				if ((this.resultType & BOOL) != 0)
					this.result = new BuiltInFunctionExpression(Function.NULL_TO_NOT_NULL_BOOL,
							this.result, e.getPosition());
				else if ((this.resultType & BIT) != 0)
					this.result = new BuiltInFunctionExpression(Function.COALESCE,
															list(this.result, new LiteralBoolExpression(false, e.getPosition().end())),
															e.getPosition());
				else if ((this.resultType & STRING) != 0)
					this.result = new BuiltInFunctionExpression(Function.COALESCE,
															list(this.result, new LiteralStringExpression("", e.getPosition().end())),
															e.getPosition());
				else if (this.allowUnsafeNotNullConversions && ((this.resultType & DATE) != 0))
					this.result = new BuiltInFunctionExpression(Function.COALESCE,
															list(this.result, LiteralDateExpression.makeDefaultNullSubstitute(e.getPosition().end())),
															e.getPosition());
				else if (this.allowUnsafeNotNullConversions && ((this.resultType & TIMESTAMP) != 0))
					this.result = new BuiltInFunctionExpression(Function.COALESCE,
														list(this.result, LiteralTimestampExpression.makeDefaultNullSubstitute(e.getPosition().end())),
														e.getPosition());
				else if (this.allowUnsafeNotNullConversions && ((this.resultType & NUMBER) != 0))
					this.result = new BuiltInFunctionExpression(Function.COALESCE,
														list(this.result, new LiteralNumberExpression(0L, e.getPosition().end())),
														e.getPosition());
				else
					throw new UcExpressionTypeException("cannot use a NULLable expression here", e);
			}
		}

		@Override
		public void visit(LiteralNullExpression e) {
			// Accepted only where the target includes LITERAL_NULL. Comparisons later turn such an
			// operand into an IS_NULL or IS_NOT_NULL test.
			this.resultType = LITERAL_NULL;
		}

		@Override
		public void visit(LiteralStringExpression e) {
			// does this represent a date?
			if ((this.coerceTo & STRING) == 0) {
				if ((this.coerceTo & (DATE | TIMESTAMP)) != 0) {
					// convertToDate is told which of date and timestamp are allowed and returns
					// null when it produces nothing. A replacement node is processed recursively,
					// so it becomes result and goes through the same conversion and null rules.
					Expression newExpression = e.convertToDate((this.coerceTo & DATE) != 0, (this.coerceTo & TIMESTAMP) != 0);
					if (newExpression != null) {
						process(newExpression);
						return;
					}
				}

				// An empty string stands for null where a null literal is allowed. For example, in
				// the date rerun of a comparison, dateField = '' gives a LITERAL_NULL operand and
				// ends up as IS_NULL(dateField), provided the text yields no date first.
				if ((this.coerceTo & LITERAL_NULL) != 0 && "".equals(e.getValue())) {
					process(new LiteralNullExpression(e.getPosition()));
					return;
				}
			}

			// Fallback; if the target lacks STRING, the caller's process then reports the
			// mismatch.
			this.resultType = STRING;
		}

		@Override
		public void visit(LiteralDateExpression e) {
			this.resultType = DATE;
		}

		@Override
		public void visit(LiteralTimestampExpression e) {
			this.resultType = TIMESTAMP;
		}

		@Override
		public void visit(LiteralNumberExpression e) {
			this.resultType = NUMBER;
		}

		@Override
		public void visit(LiteralBoolExpression e) {
			// Boolean literals are typed BIT, not BOOL. Where a BOOL is required, process wraps
			// them in BIT_TO_BOOL.
			this.resultType = BIT;
		}

		@Override
		public void visit(BuiltInFunctionExpression e) {
			// One visitor is shared by the single-argument cases below. Functions without
			// arguments leave it unused and keep the original node as result.
			ExprVisitor argVisitor = new ExprVisitor(this.locale);
			argVisitor.whatIsIt = "Argument to " + e.getFunction().displayName + "()";

			switch (e.getFunction()) {
				// The owner or sharing argument may be a nullable string; the test itself is typed
				// as a non-null BOOL.
				case IS_SHARED_WITH:
					argVisitor.coerceTo = STRING | NULLABLE;
					argVisitor.process(e.getArg());
					this.result = new BuiltInFunctionExpression(e.getFunction(), argVisitor.result, e.getPosition());
					this.resultType = BOOL;
					break;
				case IS_OWNED_BY:
					argVisitor.coerceTo = STRING | NULLABLE;
					argVisitor.process(e.getArg());
					this.result = new BuiltInFunctionExpression(e.getFunction(), argVisitor.result, e.getPosition());
					this.resultType = BOOL;
					break;
				// Takes a possibly null number and reports a non-null STRING.
				case FORMAT_INTERVAL:
					argVisitor.coerceTo = NUMBER | NULLABLE;
					argVisitor.process(e.getArg());
					this.result = new BuiltInFunctionExpression(e.getFunction(), argVisitor.result, e.getPosition());
					this.resultType = STRING;
					break;
				// The three conversion functions pass the caller's nullability on to their
				// argument. In a non-null context the argument is made non-null before conversion,
				// and the result carries whatever nullability the argument kept.
				case BIT_TO_BOOL:
					argVisitor.coerceTo = BIT | (this.coerceTo & NULLABLE);
					argVisitor.process(e.getArg());
					this.result = new BuiltInFunctionExpression(e.getFunction(), argVisitor.result, e.getPosition());
					this.resultType = BOOL | (argVisitor.resultType & NULLABLE);
					break;
				case BOOL_TO_BIT:
					argVisitor.coerceTo = BOOL | (this.coerceTo & NULLABLE);
					argVisitor.process(e.getArg());
					this.result = new BuiltInFunctionExpression(e.getFunction(), argVisitor.result, e.getPosition());
					this.resultType = BIT | (argVisitor.resultType & NULLABLE);
					break;
				case DATE_TO_TIMESTAMP:
					argVisitor.coerceTo = DATE | (this.coerceTo & NULLABLE);
					argVisitor.process(e.getArg());
					this.result = new BuiltInFunctionExpression(e.getFunction(), argVisitor.result, e.getPosition());
					this.resultType = TIMESTAMP | (argVisitor.resultType & NULLABLE);
					break;
				// Unlike the other conversions, the argument may always be nullable. Any
				// nullability is carried into the result for the enclosing process to deal with.
				case TIMESTAMP_TO_DATE:
					argVisitor.coerceTo = TIMESTAMP | NULLABLE;
					argVisitor.process(e.getArg());
					this.result = new BuiltInFunctionExpression(e.getFunction(), argVisitor.result, e.getPosition());
					this.resultType = DATE | (argVisitor.resultType & NULLABLE);
					break;
				// The wrapped expression may be a nullable BOOL, but the call itself is a non-null
				// BOOL.
				case NULL_TO_NOT_NULL_BOOL:
					argVisitor.coerceTo = BOOL | NULLABLE;
					argVisitor.process(e.getArg());
					this.result = new BuiltInFunctionExpression(e.getFunction(), argVisitor.result, e.getPosition());
					this.resultType = BOOL;
					break;
				// Replaced by an OR chain of equality tests against the ids of the select values
				// flagged critical. For example, if values with ids idA and idC are critical, this
				// gives (f = 'idA') OR (f = 'idC'). The generated comparisons are typed BOOL
				// directly and are not visited again.
				case IS_CRITICAL:
					Expression orig = e.getArgs().get(0);
					if (orig instanceof IdentifierExpression) {
						IdentifierExpression ident = (IdentifierExpression) orig;
						CustomField cf = ident.getIdentifier();
						if (cf.getValueType() == CustomField.CustomFieldValueType.ENUMERATION) {
							// Cleared so the loop can tell the first matching value, which starts
							// the chain, from later ones, which are ORed onto it.
							this.result = null;
							for (CustomFieldValueConfig customFieldValueConfig : cf.getListConfig()) {
								if (!customFieldValueConfig.isValueCritical())
									continue;
								BinaryExpression expr =
										new BinaryExpression(ident, Operator.EQUALS,
												new LiteralStringExpression(customFieldValueConfig.getValueId(), ident.getPosition()));
								if (this.result == null)
									this.result = expr;
								else
									this.result =
											new BinaryExpression(this.result, Operator.OR, expr);
							}
							// If no value is critical, the call becomes a literal false. That is
							// typed BIT like any boolean literal, so it may later be converted to
							// BOOL.
							if (this.result != null)
								this.resultType = BOOL;
							else {
								// no values were marked as critical - so isCritical = false
								this.result = new LiteralBoolExpression(false, ident.getPosition());
								this.resultType = BIT;
							}
						} else
							throw new UcExpressionTypeException("First argument to isCritical() must be a select field", e.getArgs().get(0));
					} else
						throw new UcExpressionTypeException("First argument to isCritical() must be a select field", e.getArgs().get(0));
					break;
				// Rewritten as field LIKE pattern. The second argument must be a string literal
				// and is used directly, without being type-checked by a visitor.
				case CONTAINS:
					Expression arg0 = e.getArgs().get(0);
					if (arg0 instanceof IdentifierExpression) {
						IdentifierExpression ident = (IdentifierExpression) arg0;
						CustomField cf = ident.getIdentifier();
						if (cf.getValueType() == CustomField.CustomFieldValueType.TAG_LIST
								|| cf.getValueType() == CustomField.CustomFieldValueType.TEXT_LIST) {
							Expression arg1 = e.getArgs().get(1);
							if (arg1 instanceof LiteralStringExpression) {
								LiteralStringExpression literal = (LiteralStringExpression) arg1;
								String like;

								// For tag lists, the literal is a label, resolved to a tag id in
								// the visitor's locale. A missing config or an unknown label is an
								// error. The encoded tag is escaped and wrapped in % so it matches
								// anywhere in the stored value.
								if (cf.getValueType() == CustomField.CustomFieldValueType.TAG_LIST) {
									String id = cf.getConfig() == null ? null :
											cf.getConfig().getIdFromValueLabel(literal.getValue(), this.locale);
									if (id == null)
										throw new UcExpressionTypeException("'" + literal.getValue() + "' is not tag value for field " +
												ident.getIdentifier().getDisplayName(), literal);
									String matchString = CustomTagListField.getEncodedTag(id);
									like = "%" + StringUtil.escapeLikeLiteral(matchString) + "%";
								}
								else
									like = "%" + StringUtil.escapeLikeLiteral(literal.getValue()).
											replace(",", "%") + "%";

								this.result = new BinaryExpression(ident, Operator.LIKE,
																						new LiteralStringExpression(like, literal.getPosition()));
								this.resultType = BOOL;
							} else
								throw new UcExpressionTypeException("Second argument to contains() must be a tag or text value", e.getArgs().get(1));
						} else
							throw new UcExpressionTypeException("First argument to contains() must be a tag or text list", ident);
					} else
						throw new UcExpressionTypeException("First argument to contains() must be a tag or text list", e.getArgs().get(0));
					break;
				// Both variadic functions get per-argument visitors in the helpers below; those
				// helpers set result and resultType themselves.
				case CONCAT:
					parseConcatFunction(e);
					break;
				case COALESCE:
					parseCoalesceFunction(e);
					break;
				// Argument-free functions keep the original node as result; only their type is
				// recorded here.
				case NOW:
				case START_TIME:
				case DOWNLOAD_TIME:
				case DELETION_DATE:
				case MEDIA_EARLIEST_START_TIME:
				case MEDIA_LATEST_START_TIME:
					this.resultType = TIMESTAMP;
					break;
				case TODAY:
					this.resultType = DATE;
					break;
				case RESTRICTED:
					this.resultType = BIT;
					break;
				case DELETED:
				case AT_CENTRE:
				case AT_CENTRE_OR_LOCAL:
				case OWNED_BY_ME:
				case SUPERVISED_BY_ME:
				case IS_SHARED:
				case HAS_EXTERNAL_LINK:
				case HAS_ACTIVE_EXTERNAL_LINK:
				case IS_CHILD:
				case FETCHED:
				case BOOKMARKED:
					this.resultType = BOOL;
					break;
				// The only built-in listed here with a nullable result; the other timestamps are
				// non-null.
				case DELETION_TIME:
					this.resultType = TIMESTAMP | NULLABLE;
					break;
				case ME:
					this.resultType = STRING;
					break;
				// The argument must be a non-null string, so a nullable string argument is
				// coalesced to an empty string first.
				case ENCODE_URI_COMPONENT:
					argVisitor.coerceTo = STRING;
					argVisitor.process(e.getArg());
					this.result = new BuiltInFunctionExpression(e.getFunction(), argVisitor.result, e.getPosition());
					this.resultType = STRING;
					break;
				case MEDIA_TYPE:
				case AUDIO_CODEC:
				case VIDEO_CODEC:
				case URN:
				case DEVICE_ID:
				case DEVICE_NAME:
				case TEXT:
				case ACTUAL_FILE_NAME:
				case ORIGINAL_FILE_NAME:
				case FILE_EXTENSION:
				case RECORDING_UUID:
				case OWNER_USERNAME:
				case OPERATOR:
				case IMPORT_SIGNATURE:
					this.resultType = STRING;
					break;
				case WIDTH:
				case HEIGHT:
				case DURATION:
					this.resultType = NUMBER;
					break;
				// Also reached for any Function constant not handled above.
				default:
					throw new UcExpressionTypeException("Unknown built-in function " + e.getFunction(), e);
			}
		}

		@Override
		public void visit(IdentifierExpression e) {
			// Fields are left unchanged; only their type is derived from the field definition.
			CustomField f = e.getIdentifier();

			// Only user-defined fields and the four listed system fields may be referenced; any
			// other field type is rejected.
			switch (f.getFieldType()) {
				case USER_DEFINED:
				case UPDATE_TIME:
				case CREATION_TIME:
				case SIGNATURE:
				case OWNER:
					break;
				default:
					throw new UcExpressionTypeException(
							"Tests on field " + f.getName() + " are currently unsupported", e);
			}

			// Only date and timestamp fields are treated as nullable. Text, select and URL fields
			// are non-null strings, and boolean fields are BIT.
			switch (f.getValueType()) {
				case TEXT:
				case ENUMERATION:
				case URL:
					this.resultType = STRING;
					break;
				case DATE:
					this.resultType = DATE | NULLABLE;
					break;
				case TIMESTAMP:
					this.resultType = TIMESTAMP | NULLABLE;
					break;
				case BOOL:
					this.resultType = BIT;
					break;
				case TAG_LIST:
					this.resultType = TAG_LIST;
					break;
				default:
					throw new UcExpressionTypeException("You cannot use fields of type "
							+ f.getValueType() + " in expressions", e);
			}
		}

		@Override
		public void visit(DateAddExpression e) {
			// The date argument may be a plain date only if the date part works on dates;
			// otherwise a date operand is converted to a timestamp by process.
			ExprVisitor dateVisitor = new ExprVisitor(this.locale);
			dateVisitor.whatIsIt = "DATEADD() third argument";
			if (e.getDatePart().worksOnDates())
				dateVisitor.coerceTo = TIMESTAMP | DATE | NULLABLE;
			else
				dateVisitor.coerceTo = TIMESTAMP | NULLABLE;
			dateVisitor.process(e.getDateExpression());

			ExprVisitor valueVisitor = new ExprVisitor(this.locale);
			valueVisitor.whatIsIt = "DATEADD() first argument";
			// The amount must be a non-null number; with unsafe conversions allowed, a nullable
			// number is coalesced to 0.
			valueVisitor.coerceTo = NUMBER;
			valueVisitor.allowUnsafeNotNullConversions = true;
			valueVisitor.process(e.getValueExpression());

			this.result = new DateAddExpression(valueVisitor.result, e.getDatePart(), dateVisitor.result, e.getPosition());
			// The result takes the type of the date argument, including its nullability. For
			// example, DATEADD on a nullable date field is DATE|NULLABLE.
			this.resultType = dateVisitor.resultType;
		}

		@Override
		public void visit(BinaryExpression e) {
			// Probe visitors for the two operands. The equality, relational and PLUS branches may
			// run them again with different targets, which is why process resets result on each
			// run.
			ExprVisitor lhsProbe = new ExprVisitor(this.locale);
			lhsProbe.whatIsIt = "LHS of '" + e.getOperator() + "'";
			ExprVisitor rhsProbe = new ExprVisitor(this.locale);
			rhsProbe.whatIsIt = "RHS of '" + e.getOperator() + "'";

			switch (e.getOperator()) {
				// Both operands are nullable booleans; a BIT operand is converted with BIT_TO_BOOL
				// by the probe's process.
				case OR:
				case AND:
					rhsProbe.coerceTo = BOOL | NULLABLE;
					lhsProbe.coerceTo = BOOL | NULLABLE;
					lhsProbe.process(e.getLeftExpression());
					rhsProbe.process(e.getRightExpression());
					this.result = new BinaryExpression(lhsProbe.result, e.getOperator(), rhsProbe.result);
					// The combined result is nullable when either operand is.
					this.resultType = BOOL | ((lhsProbe.resultType | rhsProbe.resultType) & NULLABLE);
					break;
				case EQUALS:
				case NOT_EQUALS:
				case NOT_EQUALS2: {
					// Only '=' counts here; both not-equal spellings give IS_NOT_NULL below and
					// ignore the caller's nullability.
					boolean equals = e.getOperator() == Operator.EQUALS;
					// only '=' passes on the caller's nullability
					int nullability = equals ? (this.coerceTo & NULLABLE) : 0;

					// The first pass accepts any comparable type. With unsafe conversions allowed,
					// a non-null context coalesces nullable dates and numbers to defaults. BOOL is
					// not in the set, so a BOOL operand becomes BIT through BOOL_TO_BIT.
					lhsProbe.coerceTo = rhsProbe.coerceTo = TIMESTAMP | LITERAL_NULL | DATE | NUMBER | STRING | BIT | nullability;
					lhsProbe.allowUnsafeNotNullConversions = true;
					rhsProbe.allowUnsafeNotNullConversions = true;
					lhsProbe.process(e.getLeftExpression());
					rhsProbe.process(e.getRightExpression());

					// When the operands share no type, both are retyped toward the first present
					// of timestamp, date, string and bit. Example: a DATE|NULLABLE field compared
					// with NOW() shares nothing at first; the rerun targets timestamp, so the
					// field gets DATE_TO_TIMESTAMP.
					if ((lhsProbe.resultType & rhsProbe.resultType & ALLTYPES) == 0) {
						// try again using better defaults
						if (((lhsProbe.resultType | rhsProbe.resultType) & TIMESTAMP) != 0) {
							lhsProbe.coerceTo = rhsProbe.coerceTo = TIMESTAMP | LITERAL_NULL | NULLABLE;
						}
						else if (((lhsProbe.resultType | rhsProbe.resultType) & DATE) != 0) {
							lhsProbe.coerceTo = rhsProbe.coerceTo = DATE | LITERAL_NULL | NULLABLE;
						}
						else if (((lhsProbe.resultType | rhsProbe.resultType) & STRING) != 0) {
							lhsProbe.coerceTo = rhsProbe.coerceTo = STRING | nullability;
						}
						else {
							lhsProbe.coerceTo = rhsProbe.coerceTo = BIT | nullability;
						}

						// rerun!
						lhsProbe.process(e.getLeftExpression());
						rhsProbe.process(e.getRightExpression());

						// A third pass runs only if the context is non-nullable, a side became
						// nullable in the rerun, and neither side is a null literal. For example,
						// dateField <> NOW() is rerun without NULLABLE, so the converted field is
						// coalesced with the default timestamp substitute.
						if (((lhsProbe.resultType | rhsProbe.resultType) & LITERAL_NULL) == 0
								&& nullability == 0
								&& ((lhsProbe.resultType | rhsProbe.resultType) & NULLABLE) != 0) {
							// we've been forced to make something NULLable... let's get rid of that by
							// coercing nulls in the string/date/etc.
							lhsProbe.coerceTo &= ~NULLABLE;
							rhsProbe.coerceTo &= ~NULLABLE;
							lhsProbe.process(e.getLeftExpression());
							rhsProbe.process(e.getRightExpression());
						}
					}

					// we need to return a boolean and we cannot compare nulls (with = or <>)
					// instead we need to replace the expression with #null(xyz)
					if ((lhsProbe.resultType & LITERAL_NULL) != 0) {
						if ((rhsProbe.resultType & LITERAL_NULL) != 0)
							throw new UcExpressionTypeException("Cannot compare null to null", e);
						if ((rhsProbe.resultType & NULLABLE) == 0)
							throw new UcExpressionTypeException("Cannot compare non-nullable expression to null", e);
						this.result = new BuiltInFunctionExpression(
								equals ? Function.IS_NULL : Function.IS_NOT_NULL,
										rhsProbe.result, e.getPosition());
						this.resultType = BOOL;
					}
					else if((rhsProbe.resultType & LITERAL_NULL) != 0) {
						if ((lhsProbe.resultType & NULLABLE) == 0)
							throw new UcExpressionTypeException("Cannot compare non-nullable expression to null", e);
						this.result = new BuiltInFunctionExpression(
								equals ? Function.IS_NULL : Function.IS_NOT_NULL,
										lhsProbe.result, e.getPosition());
						this.resultType = BOOL;
					}
					else {
						// Ordinary comparison; it stays nullable if either operand is.
						this.result = new BinaryExpression(lhsProbe.result, e.getOperator(), rhsProbe.result);
						this.resultType = BOOL | ((lhsProbe.resultType | rhsProbe.resultType) & NULLABLE);
					}
					break;
				}
				case LESS_THAN:
				case LESS_THAN_EQUALS:
				case GREATER_THAN:
				case GREATER_THAN_EQUALS:
					// The first pass allows numbers, dates and timestamps. If the operands share
					// no type, both sides are retried as timestamps, which converts a date side
					// and makes a number side fail with CannotConvertError.
					rhsProbe.coerceTo = TIMESTAMP | DATE | NUMBER | NULLABLE;
					lhsProbe.coerceTo = TIMESTAMP | DATE | NUMBER | NULLABLE;
					lhsProbe.process(e.getLeftExpression());
					rhsProbe.process(e.getRightExpression());

					if ((lhsProbe.resultType & rhsProbe.resultType & ALLTYPES) == 0) {
						// try again using better defaults
						rhsProbe.coerceTo = TIMESTAMP | NULLABLE;
						lhsProbe.coerceTo = TIMESTAMP | NULLABLE;
						lhsProbe.process(e.getLeftExpression());
						rhsProbe.process(e.getRightExpression());
					}

					this.result = new BinaryExpression(lhsProbe.result, e.getOperator(), rhsProbe.result);
					this.resultType = BOOL | ((lhsProbe.resultType | rhsProbe.resultType) & NULLABLE);
					break;
				// Both sides must be non-null numbers or strings; a nullable number is coalesced
				// to 0 first.
				case PLUS:
					rhsProbe.coerceTo = NUMBER | STRING;
					lhsProbe.coerceTo = NUMBER | STRING;
					lhsProbe.allowUnsafeNotNullConversions = true;
					rhsProbe.allowUnsafeNotNullConversions = true;
					lhsProbe.process(e.getLeftExpression());
					rhsProbe.process(e.getRightExpression());

					// Two numbers give arithmetic addition. Otherwise both sides are rerun as
					// strings and joined with CONCAT, which succeeds only when each side can be
					// typed as a string.
					if ((lhsProbe.resultType & NUMBER) != 0 && (rhsProbe.resultType & NUMBER) != 0)
						this.result = new BinaryExpression(lhsProbe.result, e.getOperator(), rhsProbe.result);
					else {
						// convert to CONCAT isntead...
						rhsProbe.coerceTo = STRING;
						lhsProbe.coerceTo = STRING;
						lhsProbe.process(e.getLeftExpression());
						rhsProbe.process(e.getRightExpression());
						List<Expression> args = list(lhsProbe.result, rhsProbe.result);
						this.result = new BuiltInFunctionExpression(Function.CONCAT, args, e.getPosition());
					}
					// After the rerun this is STRING, otherwise NUMBER, so the sum is always
					// non-null.
					this.resultType = lhsProbe.resultType;
					break;
				// Both operands are non-null numbers, with nullable numbers coalesced to 0.
				case MINUS:
					rhsProbe.coerceTo = NUMBER;
					lhsProbe.coerceTo = NUMBER;
					lhsProbe.allowUnsafeNotNullConversions = true;
					rhsProbe.allowUnsafeNotNullConversions = true;
					lhsProbe.process(e.getLeftExpression());
					rhsProbe.process(e.getRightExpression());
					this.result = new BinaryExpression(lhsProbe.result, e.getOperator(), rhsProbe.result);
					this.resultType = lhsProbe.resultType;
					break;
				// Pattern and subject are non-null strings, so nullable strings are coalesced to
				// an empty string and the result is a non-null BOOL.
				case LIKE:
				case ILIKE:
					rhsProbe.coerceTo = STRING;
					lhsProbe.coerceTo = STRING;
					lhsProbe.process(e.getLeftExpression());
					rhsProbe.process(e.getRightExpression());
					this.result = new BinaryExpression(lhsProbe.result, e.getOperator(), rhsProbe.result);
					this.resultType = BOOL;
					break;
				default: throw new UcExpressionTypeException("Unknown binary operator" + e.getOperator(), e);
			}
		}

		@Override
		public void visit(UnaryExpression e) {
			// Only PLUS, MINUS and NOT are handled.
			ExprVisitor exprVisitor = new ExprVisitor(this.locale);

			switch (e.getOperator()) {
				case PLUS:
				case MINUS: // we only allow numeric sign
					exprVisitor.whatIsIt = "Unary " + e.getOperator() + " expression";
					// A numeric sign keeps its operand's nullability.
					exprVisitor.coerceTo = NUMBER | NULLABLE;
					exprVisitor.process(e.getExpression());
					this.result = new UnaryExpression(e.getOperator(), exprVisitor.result, e.getPosition());
					this.resultType = exprVisitor.resultType;
					break;
				case NOT:
					exprVisitor.whatIsIt = "NOT expression";
					// The operand must be a non-null BOOL: a BIT operand gets BIT_TO_BOOL and a
					// nullable one gets NULL_TO_NOT_NULL_BOOL. NOT therefore never yields a
					// nullable result.
					exprVisitor.coerceTo = BOOL;
					exprVisitor.process(e.getExpression());
					this.result = new UnaryExpression(e.getOperator(), exprVisitor.result, e.getPosition());
					this.resultType = exprVisitor.resultType;
					break;
			}
		}

		@Override
		public void visit(CaseExpression e) {
			int targetType;

			// coerceTo & (coerceTo - 1) clears the lowest set bit, so a type bit survives only
			// when two or more are allowed. Example: BOOL|NULLABLE = 0x120 gives 0x100, which is
			// masked to 0. TIMESTAMP|DATE|NULLABLE = 0x10C gives 0x108, which is masked to
			// TIMESTAMP, so there are several targets.
			if ((this.coerceTo & (this.coerceTo - 1) & ALLTYPES) != 0) {
				// several target types are allowed - we need to FIND the correct value to
				// convert *all* the THENs to
				int types = 0;
				// Each THEN is probed with a throwaway visitor only to collect its type. The
				// probes' results are discarded and the ELSE branch is not probed.
				for (Expression ce : e.getValueClauses()) {
					ExprVisitor thenVisitor = new ExprVisitor(this.locale);
					thenVisitor.whatIsIt = "THEN clause";
					thenVisitor.coerceTo = (this.coerceTo | NULLABLE) & ~LITERAL_NULL;
					thenVisitor.process(ce);
					types |= thenVisitor.resultType;
				}

				// The first present of timestamp, date, string, boolean and number wins. BOOL and
				// BIT both map to BIT, and NULLABLE is added because branches may be null.
				if ((types & TIMESTAMP) != 0)
					targetType = TIMESTAMP;
				else if ((types & DATE) != 0)
					targetType = DATE;
				else if ((types & STRING) != 0)
					targetType = STRING;
				else if ((types & (BIT | BOOL)) != 0)
					targetType = BIT;
				else
					targetType = NUMBER;

				targetType |= NULLABLE;
			}
			else if ((this.coerceTo & BOOL) != 0) {
				// boolean case: coerce bit to boolean
				targetType = NULLABLE | BIT;
			}
			else
				targetType = NULLABLE | this.coerceTo;

			// In the single-BOOL case the branches target BIT, so BOOL branches get BOOL_TO_BIT.
			// The enclosing process then converts the whole CASE back with BIT_TO_BOOL.
			List<Case> newCases = new ArrayList<Case>();
			Expression newElse = null;
			// Reset because the branch types are ORed into it below.
			this.resultType = 0;

			for (Case c : e.getCases()) {
				ExprVisitor whenVisitor = new ExprVisitor(this.locale);
				whenVisitor.whatIsIt = "WHEN clause";
				// Conditions may be nullable booleans and are checked separately from the branch
				// target.
				whenVisitor.coerceTo = BOOL | NULLABLE;
				whenVisitor.process(c.getWhen());

				ExprVisitor thenVisitor = new ExprVisitor(this.locale);
				thenVisitor.whatIsIt = "THEN clause";
				thenVisitor.coerceTo = targetType;
				thenVisitor.process(c.getThen());

				newCases.add(new Case(whenVisitor.result, thenVisitor.result));

				// The CASE type is the union of all branch types, including any nullability.
				this.resultType |= thenVisitor.resultType;
			}

			// Without an ELSE, unmatched rows yield null, so the CASE is marked nullable.
			if (e.getElse() != null) {
				ExprVisitor elseVisitor = new ExprVisitor(this.locale);
				elseVisitor.whatIsIt = "ELSE clause";
				elseVisitor.coerceTo = targetType;
				elseVisitor.process(e.getElse());
				newElse = elseVisitor.result;
				this.resultType |= elseVisitor.resultType;
			}
			else // the resulting type could potentially be null
				this.resultType |= NULLABLE;

			// A new node is built from the rewritten conditions and branches; the original
			// CaseExpression is not modified.
			this.result = new CaseExpression(newCases, newElse, e.getPosition());
		}

		/**
		 * Every argument must be a non-null string, so nullable string arguments are coalesced to
		 * an empty string. Numbers, dates and timestamps fail with CannotConvertError.
		 */
		private void parseConcatFunction(BuiltInFunctionExpression e) {
			List<Expression> expressions = e.getArgs();
			List<Expression> newExpressions = new ArrayList<Expression>();

			// coerce the args to allowable values...
			for (Expression sube : expressions) {
				ExprVisitor exprVisitor = new ExprVisitor(this.locale);
				exprVisitor.whatIsIt = "argument to concat()";
				exprVisitor.coerceTo = STRING;
				exprVisitor.process(sube);
				newExpressions.add(exprVisitor.result);
			}

			// result will be a string - and not null
			this.resultType = STRING;
			// The result is a fresh CONCAT node over the converted arguments, even when called for
			// a PLUS rewrite.
			this.result = new BuiltInFunctionExpression(Function.CONCAT, newExpressions, e.getPosition());
		}

		/**
		 * The first argument fixes the type, and each later argument must fit the type of the one
		 * before it. For example, coalesce(dateField, TODAY()) gives DATE|NULLABLE and then DATE,
		 * so the result is non-null DATE. A third argument would throw because the previous one
		 * can no longer be null.
		 */
		private void parseCoalesceFunction(BuiltInFunctionExpression e) {
			List<Expression> expressions = e.getArgs();
			List<Expression> newExpressions = new ArrayList<Expression>();

			// coerce the args to allowable values...
			// note that if type inference fails, we probably
			// won't get a useful error message :/
			boolean firstExpression = true;
			// Arguments are processed in order because each one's target is built from
			// this.resultType, which holds the type of the previous argument.
			for (Expression sube : expressions) {
				ExprVisitor exprVisitor = new ExprVisitor(this.locale);
				exprVisitor.whatIsIt = "argument to coalesce()";

				if (firstExpression) {
					// first expression can have pretty much any type
					// this will propegate to other expressions
					exprVisitor.coerceTo = ALLTYPES | NULLABLE;
					firstExpression = false;
				}
				else if ((this.resultType & NULLABLE) != 0) {
					// prev expression could be null, so let's be flexible about our target type
					exprVisitor.coerceTo = this.resultType | LITERAL_NULL | NULLABLE;
				}
				else {
					// prev expression was not null so there is no point coalescing it
					throw new UcExpressionTypeException("cannot coalesce as previous expression can never be NULL", sube);
				}

				// A later argument may itself be nullable, which keeps the chain open for another
				// argument.
				exprVisitor.process(sube);

				// A bare null argument is rejected even where the target allows LITERAL_NULL.
				if ((exprVisitor.resultType & LITERAL_NULL) != 0)
					throw new UcExpressionTypeException("cannot pass 'null' as argument to coalesce", sube);

				// The converted argument is kept; the original argument list is left unchanged.
				newExpressions.add(exprVisitor.result);

				// result takes the type of the latest argument
				this.resultType = exprVisitor.resultType;
			}

			// The rewritten COALESCE takes the type of its last argument, set in the loop above.
			this.result = new BuiltInFunctionExpression(Function.COALESCE, newExpressions, e.getPosition());
		}
	}
}
