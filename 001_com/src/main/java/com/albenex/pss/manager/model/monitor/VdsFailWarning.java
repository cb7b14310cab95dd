package com.albenex.pss.manager.model.monitor;

import com.albenex.pss.i18n.UiBundle.MessageFormatArgs;
import com.albenex.pss.manager.Brand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * {@link Warning} for problems relating to the inability of the site server to contact the central server.
 * <p>
 * These warnings don't remain in the warnings list indefinitely as they are used to provide information regarding
 * problems that might be transient, even after the problem has been resolved the warning is cleared. The next time one
 * of the associated problems occurs, the site server will add a warning to the warnings list.
 * 
 */
public class VdsFailWarning extends AbstractWarning implements SystemWarning {

	private static final long serialVersionUID = 1939626269727194589L;

	/**
	 * Types of failure. Controls the set of suggestions for resolving the problem
	 */
	public enum FailType {
		/**
		 * CLIENT_CONNECT means this site failed to reach the central server; SERVER_LISTEN means
		 * the local web server could not listen on its address and port.
		 */
		CLIENT_CONNECT, SERVER_LISTEN;
	}

	private MessageFormatArgs failure;

	private MessageFormatArgs failureDescription;

	private FailType failType;

	public VdsFailWarning(FailType failType, MessageFormatArgs failure, MessageFormatArgs failureDescription) {
		super(WarningCode.WEBSERVER_FAIL);
		this.failure = failure;
		this.failureDescription = failureDescription;
		this.failType = failType;
	}

	@Override
	public MessageFormatArgs getTitle() {
		return failure;
	}

	@Override
	public MessageFormatArgs getDescription() {
		return failureDescription;
	}

	@Override
	public List<String> getSuggestions() {
		List<String> suggestions = new ArrayList<>();

		// A null failType throws a NullPointerException here. A constant with no case gives an
		// empty list.
		switch (failType) {
			case CLIENT_CONNECT:
				suggestions.add("Check the address and port in the site manager settings.");
				suggestions.add("Check the site identifier and password in the site manager settings.");
				suggestions.add("Check that the connection to the central server is allowed by your firewall(s).");
				break;
			case SERVER_LISTEN:
				suggestions.add("Check the address and port in the web server settings.");
				suggestions.add("Check to see if there is another service running on your machine on the same address and port.");
				suggestions.add("Wait a few moments and try again.");
				// The product name is read at call time, not stored in the warning.
				suggestions.add("Restart the " + Brand.getManagerName() + " service.");
				break;
		}

		return suggestions;
	}

	@Override
	public boolean equals(Object object) {
		if (object != null && object instanceof VdsFailWarning) {
			VdsFailWarning other = (VdsFailWarning) object;
			// Message keys are compared by reference and message arguments are ignored, so
			// failures that differ only in their arguments are equal.
			return other.failType == this.failType && this.failure.getKey() == other.failure.getKey()
							&& this.failureDescription.getKey() == other.failureDescription.getKey();

		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Hashes the message keys only, matching equals, so message arguments do not affect the hash.
		return this.failType.hashCode() + Objects.hashCode(this.failure.getKey()) * 37 + Objects.hashCode(this.failureDescription.getKey());
	}

	@Override
	public String toString() {
		// Shows NONE when there are no arguments. A null argument would throw here, because
		// toString is called on each one.
		String failureTitleArgs = failure.hasArgs() ? Arrays.stream(failure.getArgs()).map(Object::toString).collect(Collectors.joining(",")) : "NONE";
		String failureDescriptionArgs = failureDescription.hasArgs() ? Arrays.stream(failureDescription.getArgs()).map(Object::toString).collect(Collectors.joining(",")) : "NONE";

		return String.format("VdsFailWarning: %s\n\nFailure:\n\tType: %s\n\tArgs: %s\nDescription:\n\tType: %s\n\tArgs: %s",
						failType,
						failure.getKey(),
						failureTitleArgs,
						failureDescription.getKey(),
						failureDescriptionArgs);
	}
}
