/*
 * Decodes burnin data from video frames and synthesizes burnin text for a given moment. Subtitle
 * decoding prefixes the external device info when a static flag allows it. Structured metadata
 * decoding is used only when the source has a timecode track and a decoder factory was given;
 * otherwise it falls back to the subtitle text. Synthesis turns a frame display time into an
 * Instant offset from the external start time, then walks the burnin format with a Renderer
 * visitor that appends each element's text. The format is either passed in already parsed or
 * parsed from its string on first render and kept.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.mediaserver.burnin.BurninMetadata;
import com.albenex.pss.mediaserver.burnin.MediaRequestBurninGenerator;
import com.albenex.pss.mediaserver.codec.SubtitleDecoder;
import com.albenex.pss.mediaserver.video.VideoSourceExternalMetadata;
import com.albenex.pss.mediaserver.video.VideoSourceMetadata;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.TimeZoneUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Locale;
import java.util.Properties;

/**
 * Interprets the burnin to generate subtitle/metadata as well as synthesizing
 * the text for use in renders.
 */
public class BurninTextGenerator implements MediaRequestBurninGenerator {
	private static final Log LOG = Log.makeLog();

	private final VideoSourceExternalMetadata extMeta;
	private final String timeZone;

	/**
	 * The format used to generate the synthesized burnin text. Parsed lazily
	 * when no pre-parsed format was given.
	 */
	private final String syntheticBurnFormatStr;
	private BurninTextFormat syntheticBurnFormat;

	private final BurninTextFormat.BurninLocationProvider locationProvider;

	private final ParsedTimecodeTrack timecodeTrack;
	private final BurninDecoder burninDecoder;
	private final BurninMetadataBuilder burninMetadataBuilder;

	public BurninTextGenerator(VideoSourceMetadata meta,
							   String syntheticBurnFormatStr,
							   BurninTextFormat textFormat,
							   BurninTextFormat.BurninLocationProvider locationProvider,
							   BurninDecoderFactory burninDecoderFactory,
							   BurninMetadataBuilder burninMetadataBuilder) {
		// A null metadata leaves extMeta, timeZone and timecodeTrack all null, which later steers
		// decodeBurninMetadata to the plain subtitle path.
		extMeta = meta == null ? null : meta.externalMetadata;
		timeZone = meta == null ? null : meta.timeZone;
		this.syntheticBurnFormatStr = syntheticBurnFormatStr;
		this.syntheticBurnFormat = textFormat;
		this.locationProvider = locationProvider;
		this.burninMetadataBuilder = burninMetadataBuilder;
		timecodeTrack = meta != null ? meta.timecodeTrack : null;
		// The decoder is built once, and only when a factory is supplied; with a null timecode
		// track it is created with zero fields and empty properties.
		burninDecoder = burninDecoderFactory != null ? createBurninDecoder(burninDecoderFactory, timecodeTrack) : null;
	}

	@Override
	public String decodeSubtitle(ByteBuffer frame) {
		// When the flag is on and device info is present, the device info and a space go in front
		// of the decoded text, e.g. "cam7" and "12:00" give "cam7 12:00".
		String result = SubtitleDecoder.decodeSubtitle(frame);
		if(X100SerialNumberVideoBurnin.INCLUDE_USB_DEVICE_INFO_IN_BURNIN &&
				extMeta != null && extMeta.externalDeviceInfo != null) {
			result = extMeta.externalDeviceInfo + " " + result;
		}
		return result;
	}

	@Override
	public BurninMetadata decodeBurninMetadata(ByteBuffer frame) throws IOException {
		// Both a timecode track and a decoder are needed to split the frame into fields; missing
		// either yields metadata holding only the subtitle string.
		if (timecodeTrack == null || burninDecoder == null) {
			return new BurninMetadata(decodeSubtitle(frame));
		}

		BurninTrack burninTrack = burninDecoder.decode(frame);
		// The builder combines the track's field layout and separators with the values decoded
		// from this frame.
		return burninMetadataBuilder.build(timecodeTrack.fields(), timecodeTrack.separators(), burninTrack);
	}

	@Override
	public String synthesize(double frameDisplayTime) {
		// Seconds become milliseconds added to startTime, with the fraction truncated by the cast:
		// startTime 1,000,000 and 2.5004 s give 1,002,500 ms.
		return render(Instant.ofEpochMilli(extMeta.startTime+(long)(frameDisplayTime*1000)));
	}

	public String render(Instant time) {
		Renderer r = new Renderer(time);
		getBurninFormat().accept(r);
		return r.sb.toString();
	}

	/**
	 * The field count is the sum of the sizes of every field group, e.g. groups of 2 and 3 give 5.
	 * The Golomb divisor is passed to the factory under the "golomb_divisor" key.
	 */
	private static BurninDecoder createBurninDecoder(BurninDecoderFactory factory, ParsedTimecodeTrack timecodeTrack) {
		Properties properties = new Properties();
		int fieldCount = 0;

		if (timecodeTrack != null) {
			fieldCount = Arrays.stream(timecodeTrack.fields()).mapToInt(x -> x.size()).sum();
			properties.put("golomb_divisor", timecodeTrack.info().fieldOffsetsGolombM());
		}

		return factory.create(fieldCount, properties);
	}

	/**
	 * A format given to the constructor wins over the string. The parsed result is stored, so the
	 * string is parsed at most once, and null is returned when neither is set.
	 */
	private BurninTextFormat getBurninFormat() {
		if (syntheticBurnFormat == null) {
			if (syntheticBurnFormatStr == null) {
				return null;
			}

			syntheticBurnFormat = BurninTextFormatString.fromString(syntheticBurnFormatStr);
		}

		return syntheticBurnFormat;
	}
	
	/**
	 * A new Renderer is made per render call, so each call starts from an empty buffer. Device
	 * serial, name and DID render as "?", and several element kinds append nothing.
	 */
	private class Renderer implements BurninTextFormatVisitor {
		StringBuilder sb = new StringBuilder();
		Instant time;
		
		public Renderer(Instant time) {
			this.time = time;
		}
		
		@Override
		public void visitConstant(BurninTextFormat.Constant constant) {
			sb.append(constant.str);
		}

		@Override
		public void visitDeviceSerial(BurninTextFormat.DeviceSerial serial) {
			sb.append('?');
		}

		@Override
		public void visitDeviceName(BurninTextFormat.DeviceName name) {
			sb.append('?');
		}

		@Override
		public void visitDeviceDid(BurninTextFormat.DeviceDid did) {
			sb.append('?');
		}

		@Override
		public void visitDateTime(BurninTextFormat.DateTime dt) {
			// Lowercase am/pm markers produced by the formatter are raised to AM/PM after
			// formatting.
			sb.append(dt.getFormatter(timeZone).format(time)
					.replace("am", "AM").replace("pm", "PM"));
		}

		@Override
		public void visitTimeZone(BurninTextFormat.TimeZone tz) {
			// For TZ_NAME the zone name is formatted with a leading space in the abbreviation
			// locale. Other display modes use the element's own formatter.
			if(tz.display == BurninTextFormat.TimeZone.TimeZoneDisplay.TZ_NAME) {
				ZoneId zone = BurninTextFormat.BaseDateTimeFormatter.computeZoneId(timeZone, tz.useUtc());
				DateTimeFormatter formatter = DateTimeFormatter.ofPattern(" z")
						.withZone(zone)
						.withLocale(TimeZoneUtil.TIME_ZONE_ABBREVIATION_LOCALE);

				// Fall back to English when the zone has no abbreviation in the preferred locale
				LocalDate date = Instant.now().atZone(zone).toLocalDate();
				// The probe uses 2 January of the current year in that zone. This local time
				// shadows the renderer's field, so the final format on the next lines uses
				// this.time.
				Instant time = LocalDate.of(date.getYear(), 1, 2).atStartOfDay(zone).toInstant();
				String name = formatter.format(time).trim();
				// A probe name in "GMT+"/"GMT-" offset form means the preferred locale has no
				// abbreviation, so English is used for the real output.
				if (name.startsWith("GMT-") || name.startsWith("GMT+")) {
					formatter = formatter.withLocale(Locale.ENGLISH);
				}
				formatter.formatTo(this.time, sb);
			} else {
				tz.getFormatter(timeZone).formatTo(this.time, sb);
			}
		}

		@Override
		public void visitPrerecordingIndicator(BurninTextFormat.PrerecordingIndicator pr) {
		}

		@Override
		public void visitFrameCounter(BurninTextFormat.FrameCounter fc) {
		}

		@Override
		public void visitRecordingTime(BurninTextFormat.RecordingTime rect) {
		}

		@Override
		public void visitOperatorName(BurninTextFormat.OperatorName operator) {
		}

		@Override
		public void visitGps(BurninTextFormat.Gps gps) {
			// The location is looked up for the render time. With no provider or no location, LAT
			// and LON render "-".
			BurninTextFormat.BurninGeoLocationAdto location = null;
			if(locationProvider != null) {
				location = locationProvider.getLocation(time);
			}
			if(location == null) {
				switch(gps.type) {
					case LAT:
					case LON:
						sb.append("-");
						break;
				}
			} else {
				try {
					switch(gps.type) {
						case LAT:
							// Latitudes and longitudes get five decimals and a hemisphere letter,
							// e.g. -33.865 becomes "33.86500°S". Any failure is logged and renders
							// "#err" in place of the value.
							sb.append(String.format("%.5f°%s", Math.abs(location.getLat()),
									location.getLat() >= 0 ? "N" : "S"));
							break;
						case LON:
							sb.append(String.format("%.5f°%s", Math.abs(location.getLng()),
									location.getLng() >= 0 ? "E" : "W"));
							break;
					}
				} catch(Throwable t) {
					LOG.info("Invalid location format: %s", t.getMessage());
					sb.append("#err");
				}
			}
		}

		@Override
		public void visitBatteryLevel(BurninTextFormat.BatteryLevel batteryLevel) {
		}

		@Override
		public void visitJsonText(BurninTextFormat.JsonTextFormatter text) {
		}

		@Override
		public void visitJsonBoolean(BurninTextFormat.JsonBooleanFormatter bool) {
		}

		@Override
		public void visitJsonNumber(BurninTextFormat.JsonNumberFormatter number) {
		}
	}
}
