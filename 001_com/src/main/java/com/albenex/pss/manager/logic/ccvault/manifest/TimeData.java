/*
 * Holds a timestamp as text together with its source.
 */
package com.albenex.pss.manager.logic.ccvault.manifest;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

public class TimeData {
	public String value; // JDOC: ISO format in UTC, millisecond precision

	public String source;

	protected TimeData() {}

	public TimeData(Instant value, String source) {
		// Truncates to milliseconds, so 10:15:30.123456Z becomes 10:15:30.123Z. Instant.toString
		// omits a zero fraction, so the result can also read 10:15:30Z.
		this.value = value.truncatedTo(ChronoUnit.MILLIS).toString();
		this.source = source;
	}
}
