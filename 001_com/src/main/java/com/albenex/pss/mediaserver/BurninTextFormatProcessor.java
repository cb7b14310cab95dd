package com.albenex.pss.mediaserver;

import com.albenex.pss.manager.config.DeviceCdto;
import com.albenex.pss.manager.logic.device.DeviceCapabilities;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceOperatorAdto;
import com.albenex.pss.mediaserver.BurninTextFormat.BatteryLevel;
import com.albenex.pss.mediaserver.BurninTextFormat.Constant;
import com.albenex.pss.mediaserver.BurninTextFormat.DateTime;
import com.albenex.pss.mediaserver.BurninTextFormat.DeviceDid;
import com.albenex.pss.mediaserver.BurninTextFormat.DeviceName;
import com.albenex.pss.mediaserver.BurninTextFormat.DeviceSerial;
import com.albenex.pss.mediaserver.BurninTextFormat.FrameCounter;
import com.albenex.pss.mediaserver.BurninTextFormat.Gps;
import com.albenex.pss.mediaserver.BurninTextFormat.JsonBooleanFormatter;
import com.albenex.pss.mediaserver.BurninTextFormat.JsonNumberFormatter;
import com.albenex.pss.mediaserver.BurninTextFormat.JsonTextFormatter;
import com.albenex.pss.mediaserver.BurninTextFormat.OperatorName;
import com.albenex.pss.mediaserver.BurninTextFormat.PrerecordingIndicator;
import com.albenex.pss.mediaserver.BurninTextFormat.RecordingTime;
import com.albenex.pss.mediaserver.BurninTextFormat.TimeZone;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;

/**
 * Rewrites a parsed burn-in format for one device and dialect: device fields become literal text
 * or formatters, and fields that can't be filled are dropped along with their surrounding spaces.
 */
public class BurninTextFormatProcessor {

	/**
	 * The input format is only visited and a new format is returned; a null device or a null
	 * operator name makes the matching fields be omitted.
	 */
	public static BurninTextFormat setParameters(BurninTextFormat fmt, DeviceCdto device, String operatorUsername, BurninTextFormatDialect targetDialect, DeviceCapabilities deviceCapabilities) {
		Processor p = new Processor(device, operatorUsername, targetDialect, deviceCapabilities);
		fmt.accept(p);
		return new BurninTextFormat(p.getFormatters());
	}

	public static BurninTextFormat setParameters2(BurninTextFormat fmt, DeviceCdto device, DeviceOperatorAdto operator, BurninTextFormatDialect targetDialect, DeviceCapabilities deviceCapabilities) {
		// A null operator becomes a null name, so every operator field in the format is omitted.
		Processor p = new Processor(device, operator==null ? null : operator.name, targetDialect, deviceCapabilities);
		fmt.accept(p);
		return new BurninTextFormat(p.getFormatters());
	}

	private static class Processor implements BurninTextFormatVisitor {
		DeviceCdto device;
		String operatorName;
		BurninTextFormatDialect dialect;

		/**
		 * Adjacent literal text is merged here and becomes a single Constant only when a formatter
		 * is added or the result is read.
		 */
		final StringBuilder constantText = new StringBuilder();

		// Trimming is enabled when a format operation was omitted because data wasn't available.
		// It is disabled when the next format operation starts.
		// When trimming, spaces are omitted.
		private boolean trimming;
		// If allowSpace is true, a single space may still be kept while trimming;
		// if false, spaces are dropped.
		private boolean allowSpace;

		// Track whether a 'prerecording indicator' field has already been generated.
		// The same format ends up in PSS2 and PSSX, but only one of these will add to the burnin text.
		// The indicator should be used at most once - if both are included in the format,
		// only the first should be kept.
		private boolean prIndicator;

		private final ArrayList<BurninTextFormat.Formatter> formatters = new ArrayList<>();
		private final DeviceCapabilities deviceCapabilities;

		/**
		 * A device flagged isSource counts as no device, so serial, name and did are all omitted
		 * for it.
		 */
		public Processor(DeviceCdto device, String operatorName, BurninTextFormatDialect dialect, DeviceCapabilities deviceCapabilities) {
			// if the device isSource flag is set, ignore the device details.
			this.device = (device==null||device.isSource) ? null : device;
			this.operatorName = operatorName;
			this.dialect = dialect;
			this.deviceCapabilities = deviceCapabilities;
		}

		ArrayList<BurninTextFormat.Formatter> getFormatters() {
			// A space left pending right after an omitted field would trail at the end of the
			// output, so it is removed before the final flush.
			if (trimming && constantText.length() > 0 && constantText.charAt(constantText.length() - 1) == ' ') {
				constantText.setLength(constantText.length() - 1);
			}
			flushText();
			return formatters;
		}

		@Override
		public void visitConstant(Constant constant) {
			addText(constant.str);
		}

		@Override
		public void visitDeviceSerial(DeviceSerial serial) {
			if (device==null) {
				// The PSSX branch reads supportsBurninField, so deviceCapabilities must be
				// non-null whenever the dialect is PSSX and a device is present.
				fieldOmitted();
			} else if (dialect == BurninTextFormatDialect.PSSX && deviceCapabilities.supportsBurninField("longSerial")) {
				// Conditionally add field for PSSX
				add(serial);
			} else {
				addText(device.serialNumber);
			}
		}

		@Override
		public void visitDeviceName(DeviceName name) {
			if (device==null) {
				fieldOmitted();
			} else if (dialect == BurninTextFormatDialect.PSSX && deviceCapabilities.supportsBurninField("short_id")) {
				// Conditionally add field for PSSX
				add(name);
			} else {
				addText(device.shortId);
			}
		}

		@Override
		public void visitDeviceDid(DeviceDid did) {
			if (device==null) {
				fieldOmitted();
			} else {
				addText(device.longId);
			}
		}

		@Override
		public void visitDateTime(DateTime dt) {
			add(dt);
		}

		@Override
		public void visitTimeZone(TimeZone tz) {
			add(tz);
		}

		@Override
		public void visitPrerecordingIndicator(PrerecordingIndicator pr) {
			// Only the first prerecording indicator is kept, whether it came from a pr field or
			// from a recording time turned into one under PSS2.
			if (!prIndicator) {
				prIndicator = true;
				addDeviceOnly(pr);
			} else {
				fieldOmitted();
			}
		}

		@Override
		public void visitFrameCounter(FrameCounter fc) {
			addDeviceOnly(fc);
		}

		@Override
		public void visitRecordingTime(RecordingTime rect) {
			switch (dialect) {
				// PSS2:
				//  Treat the recording time as a pre-recording indicator.
				case PSS2:
					if (!prIndicator) {
						prIndicator = true;
						// Under PSS2 a recording time is emitted as a prerecording indicator, so
						// it uses up the one-indicator limit.
						add(new PrerecordingIndicator());
					} else {
						fieldOmitted();
					}
					break;
				// PSSX:
				case PSSX:
					add(rect);
					break;
				// other dialects:
				default:
					fieldOmitted();
					break;
			}
		}

		@Override
		public void visitOperatorName(OperatorName op) {
			if (operatorName==null) {
				// if operator detail is not provided or not available for substitution
				fieldOmitted();
			} else if (dialect == BurninTextFormatDialect.PSSX && deviceCapabilities.supportsBurninField("operator")) {
				// Conditionally add field for PSSX
				add(op);
			} else {
				// Braces are escaped so the name can't be read as a field tag when the format is
				// turned back into a string.
				addText(renderOperatorName(operatorName, op.minChars, op.maxChars, true));
			}
		}

		@Override
		public void visitGps(Gps gps) {
			switch (dialect) {
				case PSSX:
				case VIDEOMANAGER_EXPORT:
					// this field is present for PSSX and VideoManager exported videos.
					add(gps);
					break;
				default:
					fieldOmitted();
					break;
			}
		}

		@Override
		public void visitBatteryLevel(BatteryLevel batteryLevel) {
			switch (dialect) {
				case PSSX:
					// Add battery level field for PSSX only if device supports it.
					if (deviceCapabilities.supportsBurninField("bat_pct_level")) {
						add(batteryLevel);
					} else {
						fieldOmitted();
					}
					break;
				default:
					fieldOmitted();
					break;
			}
		}

		@Override
		public void visitJsonText(JsonTextFormatter text) {
			add(text);
		}

		@Override
		public void visitJsonBoolean(JsonBooleanFormatter bool) {
			add(bool);
		}

		@Override
		public void visitJsonNumber(JsonNumberFormatter number) {
			add(number);
		}

		private void add(BurninTextFormat.Formatter f) {
			// Pending text must go in before the formatter so that the output keeps the original
			// order.
			flushText();
			trimming = false;
			formatters.add(f);
		}

		private void fieldOmitted() {
			// Only allow spaces if there is content (text or formatter), and it must not already end in a space.
			if (formatters.isEmpty() && constantText.length() == 0) {
				allowSpace = false;
			} else if (constantText.length() > 0 && constantText.charAt(constantText.length() - 1) == ' ') {
				allowSpace = false;
			} else {
				allowSpace = true;
			}
			trimming = true;
		}

		private void addDeviceOnly(BurninTextFormat.Formatter f) {
			switch (dialect) {
				case PSS2:
				case PSSX:
					add(f);
					break;
				default:
					fieldOmitted();
					break;
			}
		}

		private void flushText() {
			if (constantText.length()>0) {
				formatters.add(new BurninTextFormat.Constant(constantText.toString()));
				constantText.setLength(0);
			}
		}

		private void addText(String text) {
			if (trimming) {
				// While trimming, a lone-space constant is kept at most once; any other text ends
				// trimming after losing a leading space that isn't allowed.
				if (" ".equals(text)) {
					if (!allowSpace) {
						return;
					}
					allowSpace = false;
				} else {
					if (text.startsWith(" ") && !allowSpace) {
						text = text.substring(1);
					}
					trimming = false;
				}
			}
			constantText.append(text);
		}

	}

	/**
	 * Cuts the name to maxChars and then pads it to minChars, so minChars must not exceed
	 * maxChars; for example "Alexander" with 2-4 gives "Alex".
	 */
	public static String renderOperatorName(String operatorName, int minChars, int maxChars, boolean escapeDynamicFieldMarkers) {
		String str = operatorName;
		if (escapeDynamicFieldMarkers) {
			str = str.replace('{', '(').replace('}', ')');
		}
		if (str.length() > maxChars) {
			// truncate text to max chars
			str = str.substring(0, maxChars);
		}
		if (str.length() < minChars) {
			// pad the text up to min chars
			str = StringUtil.pad(str, minChars);
		}
		return str;
	}

}
