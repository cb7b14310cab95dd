/*
 * Builds date and timestamp formatters from fixed patterns, and converts byte counts to and from
 * text in decimal units. Each formatter getter returns a new instance, so callers can keep one per
 * thread. The byte methods share TERMS and scan it from the largest unit down, so the first unit
 * not larger than the value is chosen.
 */
package com.albenex.pss.manager.util;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Date and time format constants and utility methods.
 * IMPORTANT: DateFormats are not thread-safe.
 * That is, they must not be accessed by two threads at the same time.
 */
public class FormatUtil {

	public static final String DATE_FORMAT = "MMM-dd yyyy";
	public static final String TIME_FORMAT_STRING_SECONDS = "HH:mm:ss";
	public static final String TIME_FORMAT_STRING = "HH:mm";
	public static final String TIME_FORMAT_STRING_MS = "HH:mm:ss.SS";
	public static final String TIMESTAMP_FORMAT_STRING_SECONDS = DATE_FORMAT + " " + TIME_FORMAT_STRING_SECONDS;
	public static final String TIMESTAMP_FORMAT_STRING = DATE_FORMAT + " " + TIME_FORMAT_STRING;

	private static final Log LOG = Log.makeLog();

	private static final long BYTE = 1;
	private static final long KILOBYTE = 1000;
	private static final long MEGABYTE = 1000000;
	private static final long GIGABYTE = 1000000000;
	private static final long TERABYTE = 1000000000000L;
	/**
	 * Kept in descending order; the byte methods rely on that, and on the unitless entry being
	 * last so that stringToBytes always finds a match.
	 */
	private static final List <Term> TERMS = new ArrayList <Term> ();

	static {
		TERMS.add(new Term(TERABYTE, TERABYTE, "Terabytes", "Terabyte", "TB"));
		TERMS.add(new Term(GIGABYTE, GIGABYTE, "Gigabytes", "Gigabyte", "GB"));
		TERMS.add(new Term(MEGABYTE, MEGABYTE, "Megabytes", "Megabyte", "MB"));
		TERMS.add(new Term(KILOBYTE, KILOBYTE, "Kilobytes", "Kilobyte", "KB"));
		TERMS.add(new Term(BYTE, BYTE, "bytes", "byte", "B"));
		TERMS.add(new Term(BYTE, BYTE, "")); /* a unitless fallback */
	}

	/**
	 * Gets timestamp formatter for specified locale.
	 */
	public static DateFormat getTimestampFormat(Locale locale, boolean withSeconds) {
		return new SimpleDateFormat(withSeconds ? TIMESTAMP_FORMAT_STRING_SECONDS : TIMESTAMP_FORMAT_STRING, locale);
	}

	public static DateFormat getTimestampFormat(boolean withSeconds) {
		return getTimestampFormat(Locale.getDefault(), withSeconds);
	}
	
	/**
	 * @return A new date formatter for the default locale
	 */
	public static DateFormat getDateFormat() {
		return new SimpleDateFormat(DATE_FORMAT);
	}

	public static DateTimeFormatter getLocalDateFormat() {
		return DateTimeFormatter.ofPattern(DATE_FORMAT);
	}
	
	public static DateFormat getTimestampWithMsFormat() {
		return new SimpleDateFormat(TIME_FORMAT_STRING_MS, Locale.getDefault());
	}

	private static final class Term {
		private Long startFrom;
		private Long scale;
		/**
		 * Spellings run from plural to short form; bytesToString uses the first,
		 * bytesToShortString the last, and stringToBytes tries all of them.
		 */
		private String[] terms;

		public Term(Long startFrom, Long scale, String... terms) {
			this.startFrom = startFrom;
			this.scale = scale;
			this.terms = terms;
		}
	}

	public static String bytesToShortString(long bytes) {
		for (Term term : TERMS) {
			// For example, 1,500,000 stops at the megabyte term and gives 1.5 of that unit; values
			// of 0 or below match no term and fall through.
			if (bytes >= term.startFrom) {
				return StringUtil.formatDouble(((double) bytes) / term.scale, 2) + term.terms[term.terms.length - 1];
			}
		}
		return bytes + "B";
	}

	public static String bytesToString(long bytes) {
		for (Term term : TERMS) {
			if (bytes >= term.startFrom) {
				// String.format uses the default locale, so the decimal separator may vary; 1000
				// gives "1.00 Kilobytes".
				return String.format("%.2f %s", ((double) bytes) / term.scale, term.terms[0]);
			}
		}
		return bytes + " bytes";
	}

	public static long stringToBytes(String string) throws NumberFormatException {
		try {
			if (StringUtil.isEmpty(string))
				throw new NumberFormatException();

			Long ret = null;

			string = string.toUpperCase(Locale.ROOT).trim();

			for (Term term : TERMS) {
				for (String name : term.terms) {
					name = name.toUpperCase(Locale.ROOT);
					// The empty fallback name matches any text, so a plain number is read as
					// bytes; lastIndexOf of an empty name is the string length, so nothing is cut.
					if (name.isEmpty() || string.endsWith(name)) {
						string = string.substring(0, string.lastIndexOf(name)).trim();
						// NumberFormat parses in the default locale and reads only the leading
						// number; with a dot separator, "1.5 GB" gives 1.5, then 1,500,000,000,
						// with the long cast truncating toward zero.
						Number number = NumberFormat.getInstance().parse(string);
						ret = (long) (number.doubleValue() * (double) term.scale);

						if (ret < 0) {
							throw new NumberFormatException("Value must be greater than or equal to zero");
						}

						return ret;
					}
				}
			}
			return ret;
		} catch (NumberFormatException nfe) {
			LOG.error(nfe, "Error parsing string to bytes: '%s'", string);
			throw nfe;
		} catch (ParseException e) {
			LOG.error(e, "Error parsing string to bytes: '%s'", string);
			// Parse failures are rethrown as NumberFormatException, the only exception callers
			// see.
			throw new NumberFormatException(string);
		}
	}
}
