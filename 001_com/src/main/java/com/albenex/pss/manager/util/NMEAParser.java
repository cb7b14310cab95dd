/*
 * Turns NMEA text lines into NMEAParsedLine records and writes GPRMC sentences from GeoFixEntry
 * values. parse needs a leading '$' and a '*'. It splits the text after '$' on commas and picks a
 * SentenceParser from the first token. It checks the hex checksum after '*' and only then hands
 * the tokens to that parser. RMC and GGA sentences from the GP, GN and GL talkers share one parser
 * per sentence kind. Both directions rely on the same coordinate conversion and the same checksum
 * routine.
 */
package com.albenex.pss.manager.util;

import com.albenex.pss.manager.model.GeoFix;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class NMEAParser {

	private static final Log LOG = Log.makeLog();
	
	public static final DateTimeFormatter DATE_FORMATTER = DateTimeFormatter.ofPattern("ddMMyy");
	/**
	 * When formatting, this always writes three fraction digits, so 12:35:19 becomes "123519.000".
	 */
	public static final DateTimeFormatter TIME_FORMATTER = new DateTimeFormatterBuilder()
			.appendPattern("HHmmss")
			.parseLenient() // ensure milliseconds are optional
			.appendFraction(ChronoField.MILLI_OF_SECOND, 3, 3, true)
			.toFormatter();

	/**
	 * size is the number of degree digits before the minutes (ddmm.mmmm or dddmm.mmmm), and max is
	 * the upper bound enforced when parsing.
	 */
	public enum LatLng {
		LAT("Latitude", 2, 90, "N", "S"),
		LNG("Longitude", 3, 180, "E", "W");
		
		public final String fullName;
		public final int size;
		public final int max;
		public final String posDirection;
		public final String negDirection;

		LatLng(String fullName, int size, int max, String posDirection, String negDirection) {
			this.fullName = fullName;
			this.size = size;
			this.max = max;
			this.posDirection = posDirection;
			this.negDirection = negDirection;
		}
	}
	
	/**
	 * The tokens come straight from the split, so token 0 is the sentence type and the last token
	 * still ends with "*" and the checksum.
	 */
	private interface SentenceParser {
		NMEAParsedLine parse(String[] tokens);
		String toSentence(GeoFixEntry gle);
	}

	/**
	 * Filled once in the static block and only read afterwards.
	 */
	private static final Map<String, SentenceParser> SENTENCE_PARSERS = new HashMap<>();
	
	static {
		GPRMC rmcParser = new GPRMC();
		SENTENCE_PARSERS.put("GPRMC", rmcParser);
		SENTENCE_PARSERS.put("GNRMC", rmcParser);
		SENTENCE_PARSERS.put("GLRMC", rmcParser);

		GXGGAParser ggaParser = new GXGGAParser();
		SENTENCE_PARSERS.put("GPGGA", ggaParser);
		SENTENCE_PARSERS.put("GNGGA", ggaParser);
		SENTENCE_PARSERS.put("GLGGA", ggaParser);
	}
	
	
	private NMEAParser() {
	}
	
	public static NMEAParsedLine parse(String line) {
		NMEAParsedLine gle = null;
		if (line.startsWith("$") && line.contains("*")) {
			String nmea = line.substring(1);
			String[] tokens = nmea.split(",");
			if (tokens.length > 1) {
				String type = tokens[0];
				SentenceParser parser = SENTENCE_PARSERS.get(type);
				if (parser != null) {
					// The given checksum is everything after the first '*', so any trailing
					// characters such as a line ending make the comparison fail. Lowercase hex is
					// also rejected.
					int endIndex = line.indexOf('*');
					String givenChecksum = line.substring(endIndex + 1);
					// The substring keeps both '$' and '*', which generateChecksum skips.
					String calculatedChecksum = generateChecksum(line.substring(0, endIndex + 1));
					if (givenChecksum.equals(calculatedChecksum)) {
						// Parse errors such as NumberFormatException, DateTimeParseException or a
						// short token array reach the caller uncaught.
						gle = parser.parse(tokens);
						if (gle != null) {
							gle.type = type;
						}
					} else {
						LOG.warn("Invalid checksum for line (expected '%s'): %s", calculatedChecksum, line);
					}
				}
			}
		}
		return gle;
	}
	
	/**
	 * Always uses the GPRMC parser; returns null for a null entry.
	 */
	public static String toRMCSentence(GeoFixEntry entry) {
		SentenceParser parser = SENTENCE_PARSERS.get("GPRMC");
		return parser == null ? null : parser.toSentence(entry);
	}
	
	private static class GPRMC implements SentenceParser {

		@Override
		public NMEAParsedLine parse(String[] tokens) {
			// RMC fields: 1 time, 2 status, 3-4 latitude, 5-6 longitude, 7 speed in knots, 8
			// bearing, 9 date. This needs at least 10 tokens.
			String rawTime = tokens[1];
			String rawDate = tokens[9];
			GeoFix fix = parseFix(tokens[3], tokens[4], tokens[5], tokens[6], tokens[7], tokens[8]);

			LocalTime time = null;
			Date gpsDateTime = null;
			if (!StringUtil.isEmpty(rawDate)) {
				// The "yy" pattern maps to years 2000-2099, so "230394" parses as 23 March 2094.
				LocalDate date = LocalDate.parse(rawDate, DATE_FORMATTER);
				if (!StringUtil.isEmpty(rawTime)) {
					// timeOfDay is set only when a date is also present, so an RMC line without a
					// date cannot be matched with isSameFix.
					time = LocalTime.parse(rawTime, TIME_FORMATTER);
					LocalDateTime dateTime = date.atTime(time);
					// NMEA date and time are read as UTC.
					Instant instant = dateTime.toInstant(ZoneOffset.UTC);
					gpsDateTime = Date.from(instant);
				}
			}
			NMEAParsedLine entry = new NMEAParsedLine();
			entry.time = gpsDateTime;
			entry.fix = fix;
			entry.rmcStatus = tokens[2];
			entry.timeOfDay = time;
			return entry;
		}
		
		@Override
		public String toSentence(GeoFixEntry entry) {
			if (entry == null) {
				return null;
			}
			String timeStr = TIME_FORMATTER.format(LocalDateTime.ofInstant(entry.getTimeStamp().toInstant(), ZoneOffset.UTC));
			String dateStr = DATE_FORMATTER.format(LocalDateTime.ofInstant(entry.getTimeStamp().toInstant(), ZoneOffset.UTC));

			GeoFix fix = entry.getFix();
			assert fix != null;
			String[] latStr = toDegreeMinutes(fix, LatLng.LAT);
			String[] lngStr = toDegreeMinutes(fix, LatLng.LNG);
			
			// Locale.ROOT keeps '.' as the decimal separator whatever the default locale.
			String speedKnotsStr = fix.hasSpeed() ? String.format(Locale.ROOT, "%.2f", fix.getSpeedKnots()) : "";
			String bearingStr = fix.hasBearing() ? String.format(Locale.ROOT, "%.2f", fix.getBearingOrNull()) : "";
			
			String[] tokens = new String[] {
					"$GPRMC",
					timeStr,
					"A",
					latStr[0], // lat
					latStr[1], // N/S
					lngStr[0], // lng
					lngStr[1], // E/W
					speedKnotsStr, // speed (knots)
					bearingStr, // bearing
					dateStr, // date
					"", // mag variation
					"", // mag variation E/W
					"A" // GPS quality
			};
			// The checksum covers the joined text, including the leading '$' and the '*', which
			// generateChecksum skips.
			String str = StringUtil.join(tokens, ",") + "*";
			return str + generateChecksum(str);
		}

	}
	
	private static class GXGGAParser implements SentenceParser {
		/**
		 * Unlike the shared formatter, this one takes 0 to 3 fraction digits, so both "123519" and
		 * "123519.5" parse.
		 */
		private static final DateTimeFormatter TIME_FORMATTER = new DateTimeFormatterBuilder()
				.appendPattern("HHmmss")
				.appendFraction(ChronoField.MILLI_OF_SECOND, 0, 3, true)
				.toFormatter();
		
		@Override
		public NMEAParsedLine parse(String[] tokens) {
			String rawTime = tokens[1];
			LocalTime time = null;
			if (!StringUtil.isEmpty(rawTime)) {
				time = LocalTime.parse(rawTime, TIME_FORMATTER);
			}

			// GGA fields: 1 time, 2-3 latitude, 4-5 longitude, 6 quality, 7 satellites, 8 HDOP.
			// GGA has no speed or bearing, and no date, so time stays null.
			GeoFix fix = parseFix(tokens[2], tokens[3], tokens[4], tokens[5], null, null);

			Integer qualityIndicator = parseInt(tokens[6]);
			Integer satellites = parseInt(tokens[7]);
			Double hdop = parseHdop(tokens[8]);

			NMEAParsedLine entry = new NMEAParsedLine();
			entry.fix = fix;
			entry.timeOfDay = time;
			entry.satelliteCount = satellites;
			entry.hdop = hdop;
			entry.gpsQualityIndicator = qualityIndicator;
			return entry;
		}

		private static Double parseHdop(String rawHdop) {
			return rawHdop.isEmpty() ? null : Double.parseDouble(rawHdop);
		}

		private static Integer parseInt(String raw) {
			// An empty field gives null, and non-numeric text throws NumberFormatException.
			return raw.isEmpty() ? null : Integer.parseInt(raw);
		}

		@Override
		public String toSentence(GeoFixEntry gle) {
			// GGA output is not produced; toRMCSentence never reaches this parser.
			return null;
		}

	}
	
	/**
	 * Example: "4807.038" with "N" for LAT gives 07.038 / 60 = 0.1173, plus 48, which is 48.1173.
	 * A field shorter than size, including an empty one, gives null.
	 */
	protected static Double fromDegreeMinutes(String latLngStr, String direction, LatLng latLng) {
		if (latLngStr == null || latLngStr.length() < latLng.size) {
			return null;
		}
		double degrees = Double.parseDouble(latLngStr.substring(latLng.size)) / 60.0;
		degrees += Double.parseDouble(latLngStr.substring(0, latLng.size));
		if (degrees > latLng.max) {
			throw new IllegalArgumentException(latLng.fullName + " too large");
		}
		if (direction.startsWith(latLng.negDirection)) { // invert if S/W
			degrees = -degrees;
		}
		return degrees;
	}

	public static String[] toDegreeMinutes(double degrees, LatLng latLng) {
		double absDegrees = Math.abs(degrees);
		int wholeDegrees = (int) (absDegrees);
		// Example: -48.1173 gives whole degrees 48 and minutes round(600000 × 0.1173) / 10000 =
		// 7.038. The result is "4807.0380" with "S".
		double minutes = Math.round(600000.0 * (absDegrees - wholeDegrees)) / 10000.0; // round to 4dp
		// Minutes are zero-padded to two digits, so 5.5 minutes prints as "05.5000" after the degrees.
		String format = "%0" + latLng.size + "d%07.4f"; // 0-pad degrees, 4dp for minutes 
		String degreeStr = String.format(Locale.ROOT, format, wholeDegrees, minutes);
		String directionMarker = degrees < 0 ? latLng.negDirection : latLng.posDirection;
		return new String[] {
				degreeStr,
				directionMarker
		};
	}
	
	/**
	 * A null location yields empty fields rather than failing.
	 */
	protected static String[] toDegreeMinutes(GeoFix loc, LatLng latLng) {
		if (loc == null) {
			return new String[] {
					"",
					""
			};
		}
		return toDegreeMinutes(latLng == LatLng.LAT ? loc.getLat() : loc.getLng(), latLng);
	}


	private static GeoFix parseFix(String rawLat, String latDirection, String rawLon, String lngDirection, String rawSpeedKnots, String rawBearing) {
		Double lat = fromDegreeMinutes(rawLat, latDirection, LatLng.LAT);
		Double lon = fromDegreeMinutes(rawLon, lngDirection, LatLng.LNG);
		// Example: 10 knots becomes about 5.144 m/s.
		Double speed = StringUtil.isEmpty(rawSpeedKnots) ? null : Double.parseDouble(rawSpeedKnots) * 0.514444444444; // Convert from knots to m/s
		Double bearing = StringUtil.isEmpty(rawBearing) ? null : Double.parseDouble(rawBearing);
		// A fix needs both coordinates; speed and bearing alone give null.
		return lat == null || lon == null ? null : new GeoFix(lat, lon, speed, bearing);
	}
	
	/**
	 * XORs the ASCII byte of every character not listed in CHECKSUM_IGNORES and returns two
	 * uppercase hex digits. Null or empty input gives null, and input not ending in '*' throws.
	 */
	public static String generateChecksum(String sentence) {
		if (StringUtil.isEmpty(sentence)) {
			return null;
		}
		if (!sentence.endsWith("*")) {
			throw new IllegalArgumentException("Invalid sentence - must end in *");
		}
		byte[] bytes = sentence.getBytes(StringUtil.ASCII);
		byte sum = 0;
		int len = sentence.length();
		for (int c = 0; c < len; c++) {
			if (CHECKSUM_IGNORES.indexOf(sentence.charAt(c)) == -1) {
				sum ^= bytes[c];
			}
		}
		// Formatting a byte with %x adds 256 to negative values, so the result is always two
		// digits.
		return String.format("%02x", sum).toUpperCase();
	}
	
	private static final String CHECKSUM_IGNORES = "$I*";
}
