/*
 * Builds the comma-separated audio or video filter-graph description, plus the audio source
 * arguments, inside one FilterGraphValues object. A factory starts from the pass-through filter
 * for its kind. Each public filter method adds one or more filters through append, so filters run
 * in the order the methods are called. build hands back the same object, so any call made after
 * build still changes it. compose drops the pass-through placeholder once a real filter exists.
 */
package com.albenex.pss.mediaserver.codec;

import com.albenex.codecserver.AudioSampleFormat;
import com.albenex.codecserver.ColourRange;
import com.albenex.codecserver.FilterGraphValues;
import com.albenex.codecserver.PixelFormat;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ffmpeg.AvUtil;

public class FilterGraphValuesFactory {
	private static final String DEBLOCK_STRATEGY = "hb/vb/dr";
	private static final String AUDIO_NULL = "anull";
	private static final String VIDEO_NULL = "null";

	/**
	 * Shared mutable result; graphArgs always holds the graph built so far.
	 */
	FilterGraphValues values = new FilterGraphValues();

	private FilterGraphValuesFactory(String graphArgs) {
		values.graphArgs = graphArgs;
	}
	
	public static FilterGraphValuesFactory createAudio() {
		return new FilterGraphValuesFactory(AUDIO_NULL);
	}

	public static FilterGraphValuesFactory createVideo() {
		return new FilterGraphValuesFactory(VIDEO_NULL);
	}

	public FilterGraphValues build() {
		return values;
	}

	public void setAudioSrcArgs(int sampleRate, AudioSampleFormat sampleFmt, int channelLayout) {
		// The time base is fixed at 1/90000. The channel layout is written as eight upper-case hex
		// digits, so a layout of 3 becomes 0x00000003.
		values.srcArgs = String.format("time_base=1/90000:sample_rate=%d:sample_fmt=%s:channel_layout=0x%08X", sampleRate, sampleFmt.getFfmpegName(), channelLayout);
	}

	public void resample(int sampleRate) {
		append("aresample=" + sampleRate);
	}
	
	public void aformat(AudioSampleFormat sampleFormat, int sampleRate, String channelLayouts) {
		append("aformat=sample_fmts=" + sampleFormat.getFfmpegName()
				+ ":sample_rates=" + sampleRate
				+ ":channel_layouts=" + channelLayouts);
	}

	public void asetnsamples(int nbOutSamples) {
		append("asetnsamples=nb_out_samples=" + nbOutSamples);
	}

	public void vredact(String fontDir) {
		append(new AvUtil.AvFilter("redact").addArg(new AvUtil.AvFilterArg("fontdir", fontDir)).toString());
	}

	public void aredact() {
		append("aredact");
	}

	public void deblock() {
		append("pp=" + DEBLOCK_STRATEGY);
	}

	public void dynCrop() {
		append("crop=fr_eval=1");
	}

	public void eq() {
		append("eq");
	}

	public void agc(String filter) {
		append(filter);
	}
	
	public void scale(int width, int height, PixelFormat format, ColourRange targetColorRange) {
		// Appends two filters, a scale and then a format. For example, 640x360 gives
		// "scale=640:360:flags=fast_bilinear:out_range=<range>,format=pix_fmts=<fmt>".
		append("scale=" + width + ":" + height + ":flags=fast_bilinear:out_range=" + targetColorRange.getFfmpegName());
		append("format=" + "pix_fmts=" + format.getFfmpegName());
	}

	public void hflip() {
		append("hflip");
	}

	public void vflip() {
		append("vflip");
	}

	public void transpose(int val) {
		append("transpose=" + val);
	}
	
	private String filterParam(String param, String value) {
		// Yields "param=value:" with a trailing colon, so that several results can be joined
		// directly after a filter name. An empty param yields an empty string. The value is
		// escaped so that text such as an address cannot break the graph syntax.
		return (!param.isEmpty()) ? String.format("%s=%s:", param, escapeArg(value)) : "";
	}

	private int small() { return 14; }
	private int normal() { return 16; }
	private int large() { return 24; }
	private int huge() { return 30; }

	private String fontsize(int size) { return filterParam("fontsize", Integer.toString(size)); }
	private String fontfile(String file) { return filterParam("fontfile", file); }
	private String fontcolor(String color) { return filterParam("fontcolor", color); }

	private String blueScreenFontPath() { return "/usr/share/fonts/dejavu/DejaVuSans.ttf"; }
	private String blueScreenMonoFontPath() { return "/usr/share/fonts/dejavu/DejaVuSansMono.ttf"; }
	private String blueScreenColour() { return "blue"; }
	private String blueScreenFontColour() { return "yellow"; }
	private String blueScreenNotRecordingText() { return "Not Recording"; }
	private String blueScreenTimeText() { return "%{gmtime} [GMT]"; }

	private String text(String string) { return filterParam("text", string); }

	private String left() { return filterParam("x", "text_h/2"); }
	private String centre() { return filterParam("x", "(w-text_w)/2"); }
	private String right() { return filterParam("x", "(w-text_w)-text_h/2"); }
	private String middle() { return filterParam("y", "(h-text_h)/2"); }
	private String top() { return filterParam("y", "text_h/2"); }
	/**
	 * Evaluates to h - 1.5*text_h, which leaves half a text height below the text, matching the
	 * margin in top(). With h=480 and text_h=14, y=459 and the text ends at 473.
	 */
	private String bottom() { return filterParam("y", "(2*h-3*text_h)/2"); }

	private void notrecording() {
		append(String.format("drawtext=%s%s%s%s%s%s",
				text(blueScreenNotRecordingText()), middle(), centre(), fontfile(blueScreenFontPath()), fontcolor(blueScreenFontColour()), fontsize(huge())));
	}

	private void add_time() {
		append(String.format("drawtext=%s%s%s%s%s%s",
				text(blueScreenTimeText()), bottom(), left(), fontfile(blueScreenMonoFontPath()), fontcolor(blueScreenFontColour()), fontsize(small())));
	}

	private void add_address(String address) {
		append(String.format("drawtext=%s%s%s%s%s%s",
				text(address), top(), left(), fontfile(blueScreenMonoFontPath()), fontcolor(blueScreenFontColour()), fontsize(small())));
	}

	private String boxcolor(String color) { return filterParam("color", color); }

	private void drawbluebox() {
		append(String.format("drawbox=x=0:y=0:w=iw:h=ih:t=max:%s", boxcolor(blueScreenColour())));
	}

	/**
	 * The full-frame box is drawn first, so the three text overlays are painted over it: the
	 * centred large message, the time at bottom-left and the address at top-left.
	 */
	public void bluescreen(String address) {
		drawbluebox();
		notrecording();
		add_time();
		add_address(address);
	}

	public void transform(SimpleTransformMatrix transform) {
		// ROT_180 is done as a horizontal plus a vertical flip, not with transpose. The transpose
		// values follow ffmpeg: 0 counter-clockwise with flip, 1 clockwise, 2 counter-clockwise, 3
		// clockwise with flip.
		switch (transform) {
			case IDENT:
				break;
			case ROT_90:
				transpose(1);
				break;
			case ROT_180:
				hflip();
				vflip();
				break;
			case ROT_270:
				transpose(2);
				break;
			case HFLIP:
				hflip();
				break;
			case VFLIP:
				vflip();
				break;
			case ROT_90_VFLIP:
				transpose(3);
				break;
			case ROT_270_VFLIP:
				transpose(0);
				break;
			default:
				// Any enum constant that is not handled above fails loudly, so the graph is never
				// left silently untransformed.
				throw new Error("Unknown transform: " + transform);
		}
	}

	private void append(String filter) {
		values.graphArgs = compose(values.graphArgs, filter);
	}

	/**
	 * Joins the non-null inputs with commas and keeps a null filter only when nothing else
	 * remains. For example, "null" then "hflip" gives "hflip", and adding "vflip" gives
	 * "hflip,vflip".
	 */
	private static String compose(String... filters) {
		StringBuilder composed = new StringBuilder();
		String suppressed = null;
		for (String s : filters) {
			if (s.equals(AUDIO_NULL) || s.equals(VIDEO_NULL))
				suppressed = s;
			else {
				if (composed.length() > 0)
					composed.append(",");
				composed.append(s);
			}
		}
		if (composed.length() == 0 && suppressed != null)
			composed.append(suppressed);
		return composed.toString();
	}

	private static String escapeArg(String value) {
		// Escapes in two passes: first quote and colon, then the graph-level separators on the
		// already escaped text. This lets the value survive both option parsing and graph parsing.
		String escapedValue = StringUtil.backslashEscape(value, "':");
		return StringUtil.backslashEscape(escapedValue, ";,[]=\n");
	}
}
