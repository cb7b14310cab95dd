/*
 * Parses WebVTT one line at a time as a state machine. The caller feeds each line with its file
 * offset to processLine, then calls processEof. Each finished cue goes to the CueReceiver with the
 * offset of its first line, which is the identifier line if present, otherwise the timing line.
 * The pending-cue fields are reused for every cue. Once any exception occurs the state becomes
 * ERROR, which no switch case handles, so later lines do nothing.
 */
package com.albenex.pss.util.vtt;

import com.albenex.pss.util.StringUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebVttLineParser {

	public interface CueReceiver {
		void decodedCue(WebVttCue cue, long fileOffset);
	}

	private enum State {
		EXPECT_HEADER,
		EXPECT_POST_HEADER_BLANK_LINE,
		EXPECT_CUE_TIMING_OR_IDENTIFIER,
		EXPECT_CUE_TIMING,
		EXPECT_CUE_BODY,
		DISCARDING_BLOCK,
		ERROR,
	}

	/**
	 * If true, the cue block is flushed if the parser sees a timing line, even if there is no blank line
	 * before the timing line.
	 */
	public static boolean ALLOW_MISSING_NEWLINE_AFTER_CUE = true;

	/**
	 * Hours are optional with two or more digits; minutes and seconds are 00–59 and milliseconds
	 * are exactly three digits. Both "01:02.345" and "10:01:02.345" match.
	 */
	private static final String TIMESTAMP_REGEX =
			"((?:[0-9]{2,}:)?[0-5][0-9]:[0-5][0-9]\\.[0-9]{3})";
	private static final String TIMINGS_SEPARATOR = "-->";
	/**
	 * Requires exactly one whitespace character on each side of "-->". The whole line must match,
	 * and any trailing cue settings fall into group 3.
	 */
	private final Pattern cueTimingsMatcher = Pattern.compile(
			TIMESTAMP_REGEX + "\\s" + TIMINGS_SEPARATOR + '\\' + "s" + TIMESTAMP_REGEX + "\\s*(.*)");
	private State state;
	private CueReceiver cueReceiver;

	private String cueIdentifier;
	/**
	 * Set from the identifier line when there is one; parseCueStart does not overwrite it on the
	 * timing line that follows.
	 */
	private long cueStartFileOffset;
	private long cueStart, cueEnd;
	/**
	 * Shared across cues and cleared on each accepted timing line.
	 */
	private StringBuilder cueText = new StringBuilder();
	/** Only for error messages. */
	private int lineNumber = 0;

	public WebVttLineParser(CueReceiver cueReceiver, boolean expectHeader) {
		this.cueReceiver = cueReceiver;
		// Without a header, the first line is parsed as a cue identifier or timing.
		state = expectHeader ? State.EXPECT_HEADER : State.EXPECT_CUE_TIMING_OR_IDENTIFIER;
	}

	public void processLine(String line, long fileOffset) throws WebVttParseException {
		++lineNumber;
		try {
			switch (state) {
			case EXPECT_HEADER :
				parseHeader(line);
				break;
			case EXPECT_POST_HEADER_BLANK_LINE:
				parsePostHeaderLine(line);
				break;
			case EXPECT_CUE_TIMING_OR_IDENTIFIER:
				parseCueStartOrBlock(line, fileOffset, true);
				break;
			case EXPECT_CUE_TIMING:
				parseCueStartOrBlock(line, fileOffset, false);
				break;
			case DISCARDING_BLOCK:
				parseDiscardedBlock(line);
				break;
			case EXPECT_CUE_BODY:
				parseCueBody(line, fileOffset);
				break;
			}
		} catch(Throwable t) {
			// Parse errors are rethrown as they are. Any other failure, such as a
			// NumberFormatException from an oversized hour field, is wrapped with
			// sendMessageToClient set to true.
			state = State.ERROR;
			if (t instanceof WebVttParseException) {
				throw t;
			} else {
				throw new WebVttParseException("Error parsing VTT", t, true);
			}
		}
	}

	/**
	 * Reaching EOF still in EXPECT_HEADER means no line arrived. A cue body still open at EOF is
	 * delivered because no blank line followed it; every other state ends without action.
	 */
	public void processEof() throws WebVttParseException {
		switch(state) {
		case EXPECT_HEADER:
			throw new WebVttParseException("Input is empty", false);
		case EXPECT_CUE_BODY:
			flushCue();
			break;
		}
	}

	private void parseHeader(String fileHeader) throws WebVttParseException {
		// Only the first space-separated token is checked, so "WEBVTT - Title" passes and
		// "WEBVTTX" fails.
		String[] headerSplit = fileHeader.split(" ", 2);
		String webVttMarker = headerSplit[0];
		if (!StringUtil.areEqual("WEBVTT", webVttMarker)) {
			throw new WebVttParseException("WebVTT input does not start with string \"WEBVTT\"", false);
		}
		state = State.EXPECT_POST_HEADER_BLANK_LINE;
	}

	private void parsePostHeaderLine(String line) throws WebVttParseException {
		if (!StringUtil.isEmpty(line)) {
			throw new WebVttParseException("Expected blank line after WEBVTT header at line " + lineNumber,
					true);
		}
		state = State.EXPECT_CUE_TIMING_OR_IDENTIFIER;
	}

	private void parseCueStartOrBlock(String line, long fileOffset, boolean allowIdentifier) throws WebVttParseException {
		// Blank lines are skipped only while an identifier is allowed. Right after an identifier,
		// a blank line falls through to parseCueStart, fails the timing match and raises an error.
		if (allowIdentifier && StringUtil.isEmpty(line)) {
			// Discard blank lines (= trailing blank lines at end of cue body)
		} else if (line.startsWith("NOTE") || line.startsWith("STYLE")) {
			state = State.DISCARDING_BLOCK;
		} else {
			parseCueStart(line, fileOffset, allowIdentifier);
		}
	}

	private void parseDiscardedBlock(String line) {
		if (StringUtil.isEmpty(line)) {
			state = State.EXPECT_CUE_TIMING_OR_IDENTIFIER;
		}
	}

	private void parseCueStart(String line, long fileOffset, boolean allowIdentifier) throws WebVttParseException {
		if (state != State.EXPECT_CUE_TIMING) {
			cueStartFileOffset = fileOffset;
		}
		if (allowIdentifier) {
			// Any line without "-->" is taken as an identifier, and the next line must then be a
			// timing line.
			if (!line.contains(TIMINGS_SEPARATOR)) {
				cueIdentifier = line;
				state = State.EXPECT_CUE_TIMING;
				return;
			} else {
				cueIdentifier = null;
			}
		}
		Matcher matcher = cueTimingsMatcher.matcher(line);
		if (!matcher.matches()) {
			throw new WebVttParseException("Invalid cue timings at line " + lineNumber, true);
		}
		assert matcher.groupCount() == 3;
		String startTime = matcher.group(1);
		String endTime   = matcher.group(2);
		// "01:02.345" converts to 62345 ms.
		cueStart = convertTimeToMs(startTime);
		cueEnd = convertTimeToMs(endTime);
		// Equal start and end times are accepted.
		if (cueStart > cueEnd) {
			throw new WebVttParseException("Invalid timings at line " + lineNumber
				+ ": end time is before the start time", true);
		}
		cueText.setLength(0);
		state = State.EXPECT_CUE_BODY;
	}

	private void parseCueBody(String line, long fileOffset) throws WebVttParseException {
		if (StringUtil.isEmpty(line)) {
			flushCue();
		} else if (ALLOW_MISSING_NEWLINE_AFTER_CUE && line.contains(TIMINGS_SEPARATOR)) {
			flushCue();
			parseCueStartOrBlock(line, fileOffset, false);
		} else {
			// Decode character references in the cue payload.
			if (cueText.length() > 0) {
				// Payload lines are joined with "\n", with no separator before the first.
				cueText.append("\n");
			}
			cueText.append(unescapeCuePayload(line));
		}
	}

	private void flushCue() {
		// Identifier is null when the cue had no identifier line.
		cueReceiver.decodedCue(new WebVttCue(cueIdentifier, cueStart, cueEnd, cueText.toString()), cueStartFileOffset);
		state = State.EXPECT_CUE_TIMING_OR_IDENTIFIER;
	}

	/**
	 * "&amp;" is replaced last so that "&amp;lt;" becomes "&lt;" and not "<".
	 */
	private String unescapeCuePayload(String escapedText) {
		return escapedText.replace("&lt;", "<")
				.replace("&gt;", ">")
				.replace("&lrm;", "\u200E") // Left-to-right mark
				.replace("&rlm;", "\u200F") // Right-to-left mark
				.replace("&nbsp;", "\u00A0")
				.replace("&amp;", "&");
	}

	/**
	 * Splits on '.' and ':' into 3 or 4 parts. "01:02:03.004" gives ((1*60+2)*60+3)*1000+4 =
	 * 3723004.
	 */
	private long convertTimeToMs(String time) {
		String[] split = time.split("[.:]");
		assert split.length == 3 || split.length == 4;
		long hours = 0;
		int parsedTimeComponents = 0;
		if (split.length == 4) {
			hours = Integer.parseInt(split[parsedTimeComponents++]);
		}
		long minutes = Integer.parseInt(split[parsedTimeComponents++]);
		long seconds = Integer.parseInt(split[parsedTimeComponents++]);
		long millis  = Integer.parseInt(split[parsedTimeComponents]);
		assert minutes < 60;
		assert seconds < 60;
		minutes += hours * 60;
		seconds +=   minutes * 60;
		millis +=    seconds * 1000;
		return millis;
	}
}
