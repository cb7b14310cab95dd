package com.albenex.pss.discovery.external_agent;

import com.albenex.pss.discovery.Log;
import com.albenex.pss.discovery.platform.Systemd;
import com.albenex.pss.discovery.util.OsUtil;

import org.apache.log4j.Logger;

/**
 * Correct current time with offset from server.
 */
public class AgentServerTime {

	public static Logger LOG = Log.makeLog();

	// changed in seperate thread, so use volatile
	private static final long offset_threshold_ms = 2000;
	private static volatile long offset = 0;
	private static volatile String timezoneOffset = "0";
	
	/**
	 * Return a millisecond time corrected for this client's clock skew relative to the server.
	 */
	public static long now() {
		// offset is server time minus local time, so adding it gives server time.
		return System.currentTimeMillis() + offset;
	}

	/**
	 * Store the offset to the server time and correct the system clock if it is too far out.
	 * @param offset Server time minus current time when time was received.
	 * @param roundTripTime Used to widen the threshold to allow for network latency.
	 */
	public static void setOffset(long offset, long roundTripTime) {
		// diff is used only in the log line and is the change since the previous offset.
		long diff = offset - AgentServerTime.offset;
		AgentServerTime.offset = offset;
		// sanity check clock - dont let it be out of whack by more than 2 sec plus the round trip time
		if(Math.abs(offset) > (offset_threshold_ms + Math.abs(roundTripTime))) {
			LOG.info(String.format("offset %sms(%sms) exceeds threshold +-%sms", offset, diff, offset_threshold_ms + Math.abs(roundTripTime)));
			// The new offset is stored first so that now() returns server time. It is then zeroed
			// because the system clock itself now matches.
			OsUtil.setSystemTime(now());
			AgentServerTime.offset = 0;
			// need to notify Apache
			try {
				Systemd.restartUnit("apache2.service");
			} catch (Throwable throwable) {
				LOG.error("attempted to restart apache due to change in system clock but failed", throwable);
			}
		}
	}

	/**
	 * @return offset of server timezone from GMT
	 */
	public static String getTimezoneOffset() {
		return timezoneOffset;
	}

	/**
	 * @param timezoneOffset offset of server timezone from GMT
	 */
	public static void setTimezoneOffset(String timezoneOffset) {
		AgentServerTime.timezoneOffset = timezoneOffset;
	}
}
