/*
 * Holds the per-recording values that a BurninFormat reads to build burn-in text. The serial is
 * normalised once at construction, and each generateBurninText call refreshes dateTime in the
 * system default zone before passing the generator to the format.
 */
package com.albenex.pss.manager.logic.device.stream.recorder;

import com.albenex.pss.manager.webserver.rtsp.datasource.RtspTimingAnalyzer;
import com.albenex.pss.util.StringUtil;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;

public class BurninGenerator {
	private BurninFormat format;

	ZonedDateTime dateTime;
	String deviceSerial;
	RtspTimingAnalyzer timing;
	int frameNumber = 0;

	public BurninGenerator(BurninFormat format, String deviceSerial) {
		this.format = format;
		// An empty serial becomes "?", and a longer one is cut to 8 characters, so "ABCDEFGHIJ"
		// gives "ABCDEFGH".
		if (StringUtil.isEmpty(deviceSerial)) {
			this.deviceSerial = "?";
		} else if (deviceSerial.length()>8) {
			this.deviceSerial = deviceSerial.substring(0,8);
		} else {
			this.deviceSerial = deviceSerial;
		}
	}

	/** Generate current burnin text based on timestamp and format */
	public String generateBurninText(Instant timestamp) {
		dateTime = ZonedDateTime.ofInstant(timestamp, ZoneId.systemDefault());
		return format.generateBurninText(this);
	}

	public void setTiming(RtspTimingAnalyzer timing) {
		this.timing = timing;
	}
}
