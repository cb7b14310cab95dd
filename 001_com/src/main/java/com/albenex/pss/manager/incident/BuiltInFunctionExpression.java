/*
 * Represents a call to one of a fixed set of built-in functions with zero or more argument
 * expressions. Each Function constant carries the name used when printing and a flag saying
 * whether it can be evaluated in memory. The node can be evaluated in memory only if its
 * function's flag is set and every argument also allows it. Visitors reach the node through
 * accept.
 */
package com.albenex.pss.manager.incident;

import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class BuiltInFunctionExpression extends Expression {
	/**
	 * Constants flagged false, such as ME or IS_SHARED, make any expression that contains them
	 * unevaluable in memory.
	 */
	public enum Function {
		NOW("now", true),
		TODAY("today", true),
		TIMESTAMP_TO_DATE("date", true),
		DATE_TO_TIMESTAMP("timestamp", true),
		BIT_TO_BOOL("tobool", true),
		BOOL_TO_BIT("tobit", true),
		NULL_TO_NOT_NULL_BOOL("unknowntofalse", true),
		IS_NULL("is_null", true),
		IS_NOT_NULL("is_not_null", true),
		DELETED("deleted", true),
		DELETION_TIME("deletion_time", true),
		ME("me", false),
		OWNED_BY_ME("ownedByMe", false),
		SUPERVISED_BY_ME("supervisedByMe", true),
		RESTRICTED("restricted", true),
		IS_SHARED_WITH("isSharedWith", false),
		IS_SHARED("isShared", false),
		IS_OWNED_BY("isOwnedBy", false),
		CONCAT("concat", true),
		COALESCE("coalesce", true),
		ENCODE_URI_COMPONENT("encodeURIComponent", true),
		OWNER_USERNAME("owner", true),
		AT_CENTRE_OR_LOCAL("atCentreOrLocal", true),
		AT_CENTRE("atCentre", true),
		HAS_EXTERNAL_LINK("hasExternalLink", false),
		HAS_ACTIVE_EXTERNAL_LINK("hasActiveExternalLink", false),
		IS_CHILD("isChild", true),
		MEDIA_EARLIEST_START_TIME("mediaEarliestStartTime", true),
		MEDIA_LATEST_START_TIME("mediaLatestStartTime", true),
		MEDIA_TYPE("mediaType", true),
		AUDIO_CODEC("audioCodec", true),
		VIDEO_CODEC("videoCodec", true),
		WIDTH("width", true),
		HEIGHT("height", true),
		START_TIME("startTime", true),
		DURATION("duration", true),
		DOWNLOAD_TIME("downloadTime", true),
		DEVICE_ID("deviceId", true),
		DEVICE_NAME("deviceName", true),
		URN("urn", true),
		FORMAT_INTERVAL("formatInterval", true),
		TEXT("text", true),
		ACTUAL_FILE_NAME("actualFileName", true),
		ORIGINAL_FILE_NAME("fileName", true),
		FILE_EXTENSION("fileExtension", true),
		RECORDING_UUID("recordingUuid", true),
		CONTAINS("contains", true),
		DELETION_DATE("deletionDate", false),
		OPERATOR("operator", true),
		IMPORT_SIGNATURE("importSignature", false),
		FETCHED("fetched", true),
		BOOKMARKED("bookmarked", true),
		IS_CRITICAL("isCritical", true);

		/**
		 * Returned by toString and may differ from the constant name; for example,
		 * TIMESTAMP_TO_DATE prints as "date".
		 */
		public final String displayName;

		// Whether the function can be evaluated in memory
		public final boolean canEvaluateInMemory;

		Function(final String displayName, final boolean canEvaluateInMemory) {
			this.displayName = displayName;
			this.canEvaluateInMemory = canEvaluateInMemory;
		}

		@Override
		public String toString() {
			return displayName;
		}
	}

	private final Function function;
	private final List<Expression> args;

	public BuiltInFunctionExpression(final Function function, final ExpressionSourcePosition position) {
		// A fresh mutable list, so a call with no arguments never holds null.
		this(function, new ArrayList<>(), position);
	}

	public BuiltInFunctionExpression(final Function function, final Expression arg,
			final ExpressionSourcePosition position) {
		this(function, CollectionUtil.singletonListOrEmpty(arg), position);
	}

	public BuiltInFunctionExpression(final Function function, final List<Expression> args,
			final ExpressionSourcePosition position) {
		super(position);
		this.function = function;
		// Null becomes an empty list, so getArgs and canEvaluateInMemory never see null. A list
		// that is passed in is stored as it is.
		this.args = args == null ? new ArrayList<>() : args;
	}

	public Function getFunction() {
		return function;
	}

	public Expression getArg() {
		// Returns the first argument, or null when there are none; any further arguments are
		// ignored.
		return !args.isEmpty() ? args.get(0) : null;
	}

	public List<Expression> getArgs() {
		return args;
	}

	@Override
	public String toString() {
		// IS_NULL and IS_NOT_NULL print in postfix form, such as "x is null"; every other function
		// prints as a call.
		switch (function) {
		case IS_NULL:
			return getArg() + " is null";
		case IS_NOT_NULL:
			return getArg() + " is not null";
		default:
			if (args.isEmpty()) {
				// The display name is lowercased, so OWNED_BY_ME prints "ownedbyme()" rather than
				// "ownedByMe()".
				return (function + "()").toLowerCase();
			} else {
				// Only the name and the opening parenthesis are lowercased; the arguments keep
				// their own text and are joined by StringUtil.cnsList.
				return (function + "(").toLowerCase() + StringUtil.cnsList(args) + ")";
			}
		}
	}

	@Override
	public void accept(final ExpressionVisitor visitor) {
		visitor.visit(this);
	}

	@Override
	public boolean canEvaluateInMemory() {
		// allMatch on an empty list is true, so a call with no arguments depends only on its flag:
		// now() gives true, me() gives false.
		return function.canEvaluateInMemory && args.stream().allMatch(Expression::canEvaluateInMemory);
	}

}
