/*
 * Computes the value of a parsed expression tree against one custom-field holder by walking the
 * tree as a visitor. Each visit method leaves its result in the single value field, so a parent
 * calls accept on a child and must copy value before visiting the next child. Results are plain
 * Java objects: String, Boolean, numbers, LocalDate for dates and Date for timestamps. Null means
 * unknown and passes through most operators. Identifiers are resolved through the field set on
 * each identifier node, and built-in functions read incident or video data only when the holder is
 * of that kind.
 */
package com.albenex.pss.manager.incident;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.IncidentControlState;
import com.albenex.pss.manager.model.Variant;
import com.albenex.pss.manager.model.custom_fields.CustomFieldHolder;
import com.albenex.pss.manager.model.custom_fields.IncidentCustomFieldHolder;
import com.albenex.pss.manager.model.custom_fields.VideoCustomFieldHolder;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.util.SqlUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.ObjectUtil;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.BiFunction;

import org.apache.commons.io.FilenameUtils;

public class ExpressionEvaluator implements ExpressionVisitor {
	private final UiBundle.Accessor uiBundle;
	private final CustomFieldHolder fieldHolder;
	/**
	 * Set only when the holder is an incident holder; otherwise null, and incident-only functions
	 * fall back to false or null.
	 */
	private IncidentCustomFieldHolder incidentFieldHolder;
	/**
	 * Set only when the holder is a video holder; video-only functions leave null when this is
	 * null.
	 */
	private VideoCustomFieldHolder videoFieldHolder;
	/**
	 * Result register shared by all visit methods; it is overwritten by every accept, so it is
	 * valid only until the next child is visited.
	 */
	private Object value;
	/**
	 * Cached on first use so every NOW in expressions run by this evaluator sees the same instant.
	 */
	private Date now;
	/**
	 * Cached like now, so TODAY stays fixed for the lifetime of this evaluator.
	 */
	private LocalDate today;

	/**
	 * The holder may be both an incident and a video holder, so both type checks run
	 * independently.
	 */
	public ExpressionEvaluator(CustomFieldHolder fieldHolder, UiBundle.Accessor uiBundle) {
		this.uiBundle = uiBundle;
		this.fieldHolder = fieldHolder;

		if ( fieldHolder instanceof VideoCustomFieldHolder ) {
			videoFieldHolder = (VideoCustomFieldHolder) fieldHolder;
		}

		if ( fieldHolder instanceof IncidentCustomFieldHolder ) {
			incidentFieldHolder = (IncidentCustomFieldHolder) fieldHolder;
		}
	}

	public Object evaluate(Expression e) {
		e.accept(this);
		return value;
	}

	/**
	 * Only String, Integer, LocalDate, Date and Boolean results are mapped; null and any other
	 * type, such as the Long produced by arithmetic, come back as empty text.
	 */
	public Variant evaluteAsVariant(Expression e) {
		Object value = evaluate(e);
		if ( value != null ) {
			if ( value instanceof String ) {
				return Variant.text((String) value);
			}

			if ( value instanceof Integer ) {
				return Variant.text(((Integer) value).toString());
			}

			if ( value instanceof LocalDate ) {
				return Variant.date((LocalDate) value);
			}

			if ( value instanceof Date ) {
				return Variant.timestamp((Date) value);
			}
			if ( value instanceof Boolean ) {
				return Variant.bool((Boolean) value);
			}
		}
		return Variant.text("");
	}

	@Override
	public void visit(BinaryExpression e) {
		// No short-cut evaluation
		e.getLeftExpression().accept(this);
		// Copied before the right side is visited, because that visit overwrites value.
		Object lhsValue = value;
		e.getRightExpression().accept(this);
		Object rhsValue = value;

		// Either operand being null makes the whole result null, even for AND and OR, so false AND
		// null is null rather than false.
		if ( lhsValue == null || rhsValue == null ) {
			value = null;
			return;
		}

		Object o;
		switch( e.getOperator() ) {
			case AND:
				// Both operands must be Booleans here; any other type fails the cast.
				o = (Boolean) lhsValue && (Boolean) rhsValue;
				break;
			case OR:
				o = (Boolean) lhsValue || (Boolean) rhsValue;
				break;
			case EQUALS:
				o = areEqual(lhsValue, rhsValue);
				break;
			case NOT_EQUALS:
			case NOT_EQUALS2:
				o = !areEqual(lhsValue, rhsValue);
				break;
			case GREATER_THAN:
				o = greaterThan(lhsValue, rhsValue);
				break;
			case GREATER_THAN_EQUALS:
				o = greaterThanOrEqual(lhsValue, rhsValue);
				break;
			case LESS_THAN:
				o = lessThan(lhsValue, rhsValue);
				break;
			case LESS_THAN_EQUALS:
				o = lessThanOrEquals(lhsValue, rhsValue);
				break;
			case PLUS:
				o = plus(lhsValue, rhsValue);
				break;
			case MINUS:
				o = minus(lhsValue, rhsValue);
				break;
			case LIKE:
				// LIKE and ILIKE need both operands to be Strings; the matching itself is done by
				// SqlUtil.
				o = SqlUtil.sqlLike((String) lhsValue, (String) rhsValue);
				break;
			case ILIKE:
				o = SqlUtil.sqlIlike((String) lhsValue, (String) rhsValue);
				break;
			default:
				o = null;
				break;
		}

		value = o;
	}

	/**
	 * Numbers are compared through longValue, so Integer 5 and Long 5 are equal; other types go to
	 * ObjectUtil.
	 */
	private boolean areEqual(Object lhsValue, Object rhsValue) {
		if ( lhsValue instanceof Number && rhsValue instanceof Number ) {
			return ((Number) lhsValue).longValue() == ((Number) rhsValue).longValue();
		}

		return ObjectUtil.areEqual(lhsValue, rhsValue);
	}


	private Object greaterThanOrEqual(Object lhsValue, Object rhsValue) {
		if ( lhsValue instanceof Number && rhsValue instanceof Number ) {
			return ((Number) lhsValue).longValue() >= ((Number) rhsValue).longValue();
		}

		// Non-numeric operands are compared only when both are dates or both are timestamps; mixed
		// or other types give null.
		return compareDates(lhsValue, rhsValue, DateUtil::isOnOrAfter);
	}

	private Object lessThan(Object lhsValue, Object rhsValue) {
		if ( lhsValue instanceof Number && rhsValue instanceof Number ) {
			return ((Number) lhsValue).longValue() < ((Number) rhsValue).longValue();
		}

		return compareDates(lhsValue, rhsValue, DateUtil::isBefore);
	}

	private Object lessThanOrEquals(Object lhsValue, Object rhsValue) {
		if ( lhsValue instanceof Number && rhsValue instanceof Number ) {
			return ((Number) lhsValue).longValue() <= ((Number) rhsValue).longValue();
		}


		return compareDates(lhsValue, rhsValue, DateUtil::isOnOrBefore);
	}

	private Object plus(Object lhsValue, Object rhsValue) {
		// Text is joined only when both sides are Strings, as in "ab" + "c" giving "abc"; a String
		// mixed with any other type gives null.
		if ( lhsValue instanceof String || rhsValue instanceof String ) {
			if ( lhsValue instanceof String && rhsValue instanceof String ) {
				return (String) lhsValue + rhsValue;
			}

			return null;
		}

		if ( lhsValue instanceof Number || rhsValue instanceof Number ) {
			if ( lhsValue instanceof Number && rhsValue instanceof Number ) {
				// The sum is a Long whatever the operand number types, for example Integer 2 plus
				// Integer 3 gives Long 5.
				return ((Number) lhsValue).longValue() + ((Number) rhsValue).longValue();
			}

			return null;
		}

		return null;
	}

	/**
	 * Only numbers can be subtracted, giving a Long; dates and text give null.
	 */
	private Object minus(Object lhsValue, Object rhsValue) {
		if ( lhsValue instanceof Number || rhsValue instanceof Number ) {
			if ( lhsValue instanceof Number && rhsValue instanceof Number ) {
				return ((Number) lhsValue).longValue() - ((Number) rhsValue).longValue();
			}

			return null;
		}

		return null;
	}

	private Object greaterThan(Object lhsValue, Object rhsValue) {
		if ( lhsValue instanceof Number && rhsValue instanceof Number ) {
			return ((Number) lhsValue).longValue() > ((Number) rhsValue).longValue();
		}

		return compareDates(lhsValue, rhsValue, DateUtil::isAfter);
	}

	/**
	 * Dates are turned into UTC-midnight Dates so a single Date comparer serves both kinds; the
	 * comparer receives left then right.
	 */
	private Object compareDates(Object lhsValue, Object rhsValue, BiFunction<Date, Date, Boolean> comparer) {

		if ( lhsValue instanceof LocalDate && rhsValue instanceof LocalDate ) {
			return comparer.apply(
					DateUtil.localDateToUtcMidnightDate((LocalDate) lhsValue),
					DateUtil.localDateToUtcMidnightDate((LocalDate) rhsValue));
		}

		if ( lhsValue instanceof Date && rhsValue instanceof Date ) {
			return comparer.apply((Date) lhsValue, (Date) rhsValue);
		}

		return null;
	}

	@Override
	public void visit(UnaryExpression e) {
		e.getExpression().accept(this);

		Object eValue = value;
		// A null operand leaves value null, so -null and NOT null stay null.
		if ( eValue == null ) {
			return;
		}

		switch( e.getOperator() ) {
			case PLUS:
				break;
			case MINUS:
				// The conditional mixes Integer and long, so numeric promotion makes the negated
				// result a Long in both branches.
				value = -(eValue instanceof Integer ? (Integer) eValue : ((Number) eValue).longValue());
				break;
			case NOT:
				// NOT needs a Boolean operand; identifiers of type BOOL default to false, so an
				// empty flag negates to true.
				value = !(Boolean) eValue;
				break;
			default:
				value = null;
				break;
		}
	}

	@Override
	public void visit(IdentifierExpression e) {
		// The field set on the identifier node decides how the field is read from the holder.
		Variant v = e.getFieldSet().evaluate(fieldHolder, e.getIdentifier(), uiBundle);

		value = null;

		// The first non-null part wins in this order: date, text, timestamp, bool.
		if ( v != null ) {
			if ( v.getDate() != null ) {
				value = v.getDate();
			}
			else if ( v.getText() != null ) {
				value = v.getText();
			}
			else if ( v.getTimestamp() != null ) {
				value = v.getTimestamp();
			}
			else if ( v.getBool() != null ) {
				value = v.getBool();
			}
		}

		// Empty boolean fields read as false and empty text-like fields as "", so comparisons on
		// them do not collapse to null; other types stay null.
		if ( value == null ) {
			// Default values for empty fields of these types
			switch ( e.getIdentifier().getValueType() ) {
				case BOOL:
					value = false;
					break;

				case TEXT:
				case URL:
				case ENUMERATION:
				case TAG_LIST:
					value = "";
					break;

				default:
					break;
			}
		}
	}

	@Override
	public void visit(BuiltInFunctionExpression e) {
		// Cleared first so functions that set nothing, such as video functions on a non-video
		// holder, yield null.
		value = null;
		switch( e.getFunction() ) {
			case CONCAT:
				StringBuilder sb = new StringBuilder();
				// Null arguments are skipped, so CONCAT('a', NULL, 'b') gives "ab" and CONCAT of
				// only nulls gives "".
				for ( Expression sube : e.getArgs() ) {
					sube.accept(this);
					if ( value != null ) {
						sb.append(value);
					}
				}
				value = sb.toString();
				break;

			case COALESCE:
				// Stops at the first non-null argument; when every argument is null, the last one
				// leaves value null.
				for ( Expression expr : e.getArgs() ) {
					expr.accept(this);
					if ( value != null ) {
						break;
					}
				}
				break;

			case NOW:
				value = getNow();
				break;

			case TODAY:
				value = getToday();
				break;

			case DATE_TO_TIMESTAMP:
				e.getArg().accept(this);
				if ( value instanceof LocalDate ) {
					value = DateUtil.fromServerLocalDate((LocalDate) value);
				}
				break;

			case TIMESTAMP_TO_DATE:
				e.getArg().accept(this);
				if ( value instanceof Date ) {
					value = DateUtil.toServerLocalDate((Date) value);
				}
				break;

			case AT_CENTRE:
				if ( incidentFieldHolder != null ) {
					// GONE counts as at centre as well as CENTRE.
					value = incidentFieldHolder.getControlState() == IncidentControlState.CENTRE
							|| incidentFieldHolder.getControlState() == IncidentControlState.GONE;
				}
				else {
					value = false;
				}
				break;

			case AT_CENTRE_OR_LOCAL:
				if ( incidentFieldHolder != null ) {
					value = incidentFieldHolder.getControlState() == IncidentControlState.CENTRE
							|| incidentFieldHolder.getControlState() == IncidentControlState.GONE
							|| incidentFieldHolder.getControlState() == IncidentControlState.LOCAL;
				}
				else {
					value = false;
				}
				break;

			case DELETED:
				// The holder counts as deleted exactly when it has a deletion timestamp.
				value = fieldHolder.getCfDeletionTimeStamp() != null;
				break;

			case DELETION_TIME:
				value = fieldHolder.getCfDeletionTimeStamp();
				break;

			case IS_NOT_NULL:
				e.getArg().accept(this);
				value = value != null;
				break;

			case IS_NULL:
				e.getArg().accept(this);
				value = value == null;
				break;

			case NULL_TO_NOT_NULL_BOOL:
				e.getArg().accept(this);
				// A null argument becomes false; a non-null argument is kept as it is.
				if ( value == null ) {
					value = false;
				}
				break;

			case BIT_TO_BOOL:
			case BOOL_TO_BIT:
				// Just keep the argument boolean value
				e.getArg().accept(this);
				break;

			case RESTRICTED:
				value = fieldHolder.isRestricted();
				break;

			case OWNER_USERNAME:
				PssUserOrGroup owner = fieldHolder.getOwner();
				value = owner == null ? "" : owner.getUsername();
				break;

			case ME:
			case OWNED_BY_ME:
			case SUPERVISED_BY_ME:
			case HAS_EXTERNAL_LINK:
			case HAS_ACTIVE_EXTERNAL_LINK:
			case IS_SHARED:
			case IS_SHARED_WITH:
			case IS_OWNED_BY:
			case IMPORT_SIGNATURE:
				// Not supported here; evaluates to null
				value = null;
				break;

			case IS_CHILD:
				// False rather than null when the holder is not an incident holder.
				value = incidentFieldHolder != null && incidentFieldHolder.isChildIncident();
				break;

			case MEDIA_EARLIEST_START_TIME:
				// true asks the holder for the earliest media start time and false for the latest.
				value = incidentFieldHolder != null ? incidentFieldHolder.getMediaStartTime(true) : null;
				break;

			case MEDIA_LATEST_START_TIME:
				value = incidentFieldHolder != null ? incidentFieldHolder.getMediaStartTime(false) : null;
				break;

			case ENCODE_URI_COMPONENT:
				e.getArg().accept(this);
				if ( value instanceof String ) {
					// Encoded with URLEncoder in UTF-8; non-String arguments pass through
					// unchanged.
					value = URLEncoder.encode((String) value, StandardCharsets.UTF_8);
				}
				break;

			case MEDIA_TYPE:
				if ( videoFieldHolder != null ) {
					value = videoFieldHolder.getMediaType().toMediaTypeString();
				}
				break;

			case AUDIO_CODEC:
				if ( videoFieldHolder != null ) {
					value = codecIdToString(videoFieldHolder.getAudioCodec());
				}
				break;

			case VIDEO_CODEC:
				if ( videoFieldHolder != null ) {
					value = codecIdToString(videoFieldHolder.getVideoCodec());
				}
				break;

			case DEVICE_ID:
				if ( videoFieldHolder != null ) {
					Device d = videoFieldHolder.getDevice();
					// Unlike most video functions, a video holder with no device gives empty text
					// rather than null.
					value = d != null ? d.getLongId() : "";
				}
				break;

			case DEVICE_NAME:
				if ( videoFieldHolder != null ) {
					Device d = videoFieldHolder.getDevice();
					value = d != null ? d.getShortId() : "";
				}
				break;

			case OPERATOR:
				if ( videoFieldHolder != null ) {
					PssUserOrGroup operator = videoFieldHolder.getOperator();
					value = operator == null ? "" : operator.getUsername();
				}
				break;

			case URN:
				if ( videoFieldHolder != null ) {
					value = videoFieldHolder.getUrn();
				}
				break;

			case WIDTH:
				if ( videoFieldHolder != null ) {
					value = videoFieldHolder.getFrameWidth();
				}
				break;

			case HEIGHT:
				if ( videoFieldHolder != null ) {
					value = videoFieldHolder.getFrameHeight();
				}
				break;

			case DURATION:
				if ( videoFieldHolder != null ) {
					// The duration in seconds is floored to a whole Integer, so 12.9 seconds gives
					// 12.
					value = (int) Math.floor(videoFieldHolder.getDurationInSeconds());
				}
				break;

			case START_TIME:
				if ( videoFieldHolder != null ) {
					value = videoFieldHolder.getStartTimeStamp();
				}
				break;

			case DOWNLOAD_TIME:
				if ( videoFieldHolder != null ) {
					value = videoFieldHolder.getDownloadTimeStamp();
				}
				break;

			case FORMAT_INTERVAL:
				e.getArg().accept(this);
				if ( value instanceof Number ) {
					value = formatInterval((Number) value);
				}
				break;

			case TEXT:
				e.getArg().accept(this);
				// Timestamps are formatted for display to the second; any other value, null
				// included, goes through String.valueOf.
				if (value instanceof Date) {
					value = uiBundle.formatLongDateTimeSecs((Date) value);
				} else {
					value = String.valueOf(value);
				}
				break;

			case ACTUAL_FILE_NAME:
				if ( videoFieldHolder != null ) {
					value = videoFieldHolder.getName();
				}
				break;

			case ORIGINAL_FILE_NAME:
				if ( videoFieldHolder != null ) {
					value = videoFieldHolder.getOriginalName();
				}
				break;

			case FILE_EXTENSION:
				if ( videoFieldHolder != null ) {
					// The extension comes from the stored name, not the original name, and is
					// lower-cased, so "Clip.MP4" gives "mp4".
					value = FilenameUtils.getExtension(videoFieldHolder.getName()).toLowerCase();
				}
				break;

			case RECORDING_UUID:
				if ( videoFieldHolder != null ) {
					value = videoFieldHolder.getRecordingIdentifier() == null ? "" : videoFieldHolder.getRecordingIdentifier().toString();
				}
				break;

			case FETCHED:
				if ( videoFieldHolder != null ) {
					value = videoFieldHolder.isLocal();
				}
				break;

			case BOOKMARKED:
				if ( videoFieldHolder != null ) {
					value = videoFieldHolder.isBookmarked();
				}
				break;

			default:
				// Reached only by a function constant that has no case above.
				throw new Error("Unknown built in function " + e.getFunction());
		}
	}

	private String formatInterval(Number interval) {
		// More than 60 seconds shows minutes and seconds, for example 125 gives 2 and 5; exactly
		// 60 falls to the seconds form.
		if ( interval.intValue() > 60 ) {
			return uiBundle.formatString(UiBundle.Key.IntervalWithMinutes, interval.intValue() / 60, interval.intValue() % 60);
		}

		if ( interval.intValue() > 0 ) {
			return uiBundle.formatString(UiBundle.Key.IntervalWithSeconds, interval);
		}

		// Zero and negative intervals both read as under a second.
		return uiBundle.getString(UiBundle.Key.IntervalUnderASecond);
	}

	private String codecIdToString(int codecId) {
		// Codecs unknown to Codec.forDbValue give empty text.
		Codec c = Codec.forDbValue(codecId);
		return c == null ? "" : c.toString();
	}

	@Override
	public void visit(DateAddExpression e) {
		e.getValueExpression().accept(this);
		// value is already null here, so returning leaves the result null.
		if ( value == null ) {
			// Already set to null
			return;
		}

		// The offset must evaluate to a Long; any other type fails the cast.
		Long offset = (Long) value;

		// Evaluated after the offset was copied, because this overwrites value.
		e.getDateExpression().accept(this);

		Date timestamp = null;
		LocalDate date = null;

		if ( value instanceof LocalDate ) {
			// A date stays a LocalDate only for parts that work on dates; smaller parts need a
			// timestamp, so adding two hours to a date yields a Date.
			if ( e.getDatePart().worksOnDates() ) {
				date = (LocalDate) value;
			}
			else {
				// Convert to a timestamp so parts below a day can be added
				timestamp = DateUtil.fromServerLocalDate((LocalDate) value);
			}
		}
		else {
			// Also reached when the date expression is null, which leaves both timestamp and date
			// null and so a null result.
			timestamp = (Date) value;
		}

		if ( timestamp != null ) {
			switch( e.getDatePart() ) {
				case DAY:
					// Timestamp arithmetic uses the JVM default time zone and locale.
					value = DateUtil.nDaysAfter(timestamp, offset, TimeZone.getDefault(), Locale.getDefault());
					break;
				case MONTH:
					value = DateUtil.nMonthsAfter(timestamp, offset, TimeZone.getDefault(), Locale.getDefault());
					break;
				case YEAR:
					value = DateUtil.nYearsAfter(timestamp, offset, TimeZone.getDefault(), Locale.getDefault());
					break;
				case HOUR:
					value = DateUtil.nHoursAfter(timestamp, offset, TimeZone.getDefault(), Locale.getDefault());
					break;
				case MINUTE:
					value = DateUtil.nMinutesAfter(timestamp, offset, TimeZone.getDefault(), Locale.getDefault());
					break;
				case SECOND:
					value = DateUtil.nSecondsAfter(timestamp, offset, TimeZone.getDefault(), Locale.getDefault());
					break;
				default:
					// Reached for a date part with no case in this switch.
					throw new Error("Not implemented");
			}
		}
		else if ( date != null ) {
			switch( e.getDatePart() ) {
				case DAY:
					value = date.plusDays(offset);
					break;
				case MONTH:
					value = date.plusMonths(offset);
					break;
				case YEAR:
					value = date.plusYears(offset);
					break;
				default:
					// Only day, month and year can be added to a LocalDate.
					throw new Error("Not implemented");
			}
		}
		else {
			value = null;
		}
	}

	@Override
	public void visit(CaseExpression e) {
		for ( CaseExpression.Case c : e.getCases() ) {
			c.getWhen().accept(this);
			// The When must evaluate to a Boolean or null; a null condition counts as false and
			// the next case is tried.
			Boolean condition = (Boolean) value;
			if ( condition != null  && condition) {
				// Only the first matching case is used; later cases are not evaluated.
				c.getThen().accept(this);
				return;
			}
		}

		if ( e.getElse() != null ) {
			e.getElse().accept(this);
		}
		else {
			// With no match and no Else, the result is null.
			value = null;
		}
	}

	@Override
	public void visit(LiteralStringExpression e) {
		value = e.getValue();
	}

	@Override
	public void visit(LiteralDateExpression e) {
		value = e.getValue();
	}

	@Override
	public void visit(LiteralTimestampExpression e) {
		value = e.getValue();
	}

	@Override
	public void visit(LiteralNumberExpression e) {
		value = e.getValue();
	}

	@Override
	public void visit(LiteralBoolExpression e) {
		value = e.getValue();
	}

	@Override
	public void visit(LiteralNullExpression e) {
		value = null;
	}

	private Date getNow() {
		if ( now == null ) {
			now = DateUtil.getNow();
		}
		return now;
	}

	private LocalDate getToday() {
		if ( today == null ) {
			today = DateUtil.getToday();
		}
		return today;
	}
}
