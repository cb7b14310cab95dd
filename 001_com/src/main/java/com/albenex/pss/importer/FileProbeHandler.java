package com.albenex.pss.importer;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.fragment.MovieExtendsBox;
import com.coremedia.iso.boxes.mdat.MediaDataBox;
import com.albenex.pss.manager.logic.download.MediaFileConversionInfo;
import com.albenex.pss.manager.logic.download.MediaFileConversionInfo.StreamDisposition;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.mediaserver.VideoGeneration;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.Sandbox;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.h264.H264ExtraData;
import com.albenex.pss.util.h264.H264Util;
import com.albenex.pss.util.mp4.Mp4BoxParser;
import com.albenex.pss.util.mp4.Mp4ParseUtil;
import com.albenex.pss.util.mp4.PssMediaDataBox;
import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;
import com.google.gson.GsonBuilder;
import com.googlecode.mp4parser.FileDataSourceImpl;

import java.awt.Dimension;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class FileProbeHandler {

	static {
		Mp4ParseUtil.setupAndCheckAssertions();
	}

	private static final Log LOG = Log.makeLog();

	/**
	 * Runs ffprobe, reprobes gifs to count frames, and picks a conversion. It then refines the
	 * choice with a Java parse of the ISO boxes when a copy into mov depends on them. Returns null
	 * for unsupported input.
	 */
	public static MediaFileConversionInfo probeFileType(String probeToolPath, String filename, String path, FileProbeCapability fileProbeCapability) throws InterruptedException, IOException {
		var gson = new GsonBuilder().create();

		// run ffprobe
		var response = runFfprobe(probeToolPath, path, null, false);
		FfProbeJsonOutput p = response.output;

		// reprobe for animated gifs
		p = reprobeForAnimGifs(p, probeToolPath, path, null);
		if (p != null) LOG.info("%s probe: %s", filename, gson.toJson(p));

		// compute required conversion strategy
		MediaFileConversionInfo ci = computeRequiredConversion(p, fileProbeCapability);

		// requires java probe?
		if (requiresJavaProbe(ci)) {

			// run java probe
			JavaProbeResult jp = probeIsomFile(path);
			LOG.info("%s jprobe: %s", filename, gson.toJson(jp));

			// refine the conversion using the java probe result
			computeRequiredConversion(ci, p, jp, fileProbeCapability);
		}

		// compute transcode stats and clip image size
		finalizeConversion(ci, p, fileProbeCapability);

		return ci;
	}

	/**
	 * Order matters. isBetterAudioCodec prefers entries nearer the end.
	 */
	private static final Codec[] PREFERRED_CODECS = new Codec[] {Codec.MP2, Codec.MP3, Codec.AC3, Codec.AAC};

	private static FfProbeJsonOutput reprobeForAnimGifs(FfProbeJsonOutput p, String probeToolPath, String path, Map<String, String> headers) throws InterruptedException, IOException {

		// must have parsed json container
		if (p == null || p.format == null || p.format.format_name == null || p.streams == null || p.streams.isEmpty()) return null;

		// if gif, then probe it again using count_frames so that we can identify and handle animated gifs
		if (p.format.format_name.equals("gif")) {
			var response = runFfprobe(probeToolPath, path, headers, true);
			p = response.output;
		}

		return p;
	}

	public static MediaFileConversionInfo computeRequiredConversion(FfProbeJsonOutput p, FileProbeCapability fileProbeCapability) {

		// must have parsed json container
		if (p == null || p.format == null || p.format.format_name == null || p.streams == null || p.streams.isEmpty()) return null;

		// parsed conversion info holder
		var ci = new MediaFileConversionInfo();

		// configure based on container type
		if (p.format.format_name.contains("mp4") || p.format.format_name.contains("mov")) {

			// mp4/mov is output as mov
			ci.newFileExtension = "mov";

			// pick compatible audio and video streams
			checkIsomStreamCompatibility(ci, p, true);

		} else if (p.format.format_name.equals("mpeg") || p.format.format_name.equals("mpegts") || p.format.format_name.equals("avi") || p.format.format_name.equals("asf") || p.format.format_name.equals("wav")) {

			// other containers are recontained into mov
			ci.mustRecontain = true;
			ci.newFileExtension = "mov";

			// pick compatible audio and video streams
			checkIsomStreamCompatibility(ci, p, !p.format.format_name.equals("avi"));

		} else if (p.format.format_name.equals("mp3")) {

			// raw mp3
			ci.newFileExtension = "mp3";
			ci.audio = StreamDisposition.COPY;
			ci.video = StreamDisposition.NONE;

		} else if (p.format.format_name.equals("image2") || p.format.format_name.equals("jpeg_pipe") || p.format.format_name.equals("png_pipe") || p.format.format_name.equals("bmp_pipe")) {

			// probably a raw image
			// exactly one video stream must be present
			if (p.streams.size() != 1) return null;

			// the stream must be video with a known codec name
			var s = p.streams.get(0);
			if (s == null || !"video".equals(s.codec_type) || s.codec_name == null) return null;

			// no audio, single video
			ci.newFileExtension = "jpeg";
			ci.audio = StreamDisposition.NONE;
			ci.video = StreamDisposition.COPY;
			if (s.codec_name.equals("mjpeg")) {
				// use default newFileExtension/disposition
			} else if (s.codec_name.equals("png")) {
				if (fileProbeCapability.supportsPng) {
					ci.newFileExtension = "png";
				} else {
					ci.originalVideoCodec = Codec.PNG;
					ci.video = StreamDisposition.TRANSCODE;
				}
			} else if (s.codec_name.equals("bmp")) {
				var maxBmpSize = fileProbeCapability.bmpSizeLimit == null ? 20_000_000 : fileProbeCapability.bmpSizeLimit;
				if (p.format.size <= maxBmpSize) {
					ci.newFileExtension = "bmp";
				} else {
					ci.originalVideoCodec = Codec.BMP;
					ci.video = StreamDisposition.TRANSCODE;
				}
			} else {
				// unknown image format
				return null;
			}

			// compute transcode size
			if (ci.video == StreamDisposition.TRANSCODE) {
				// For still images the estimate is the pixel count. For example, 4000x3000 gives
				// 12,000,000.
				ci.estimatedSize = (long)s.width * s.height;
			}
		}  else if (p.format.format_name.equals("gif")) {

			// probably a gif with one or more frames
			// exactly one video stream must be present
			if (p.streams.size() != 1) return null;

			// the stream must be video with a known codec name
			var s = p.streams.get(0);
			if (s == null || !"video".equals(s.codec_type) || s.codec_name == null) return null;

			// no audio, single video
			ci.audio = StreamDisposition.NONE;
			ci.newFileExtension = "jpeg";
			ci.video = StreamDisposition.COPY;
			var maxGifSize = fileProbeCapability.gifSizeLimit == null ? 20_000_000 : fileProbeCapability.gifSizeLimit;
			if (fileProbeCapability.supportsGif && p.format.size <= maxGifSize) {
				ci.newFileExtension = "gif";
				ci.video = StreamDisposition.COPY;
			} else {
				ci.video = StreamDisposition.TRANSCODE;
				ci.originalVideoCodec = Codec.GIF;
				// nb_read_frames is only filled when ffprobe ran with -count_frames, which
				// reprobeForAnimGifs does for gif.
				if (s.nb_read_frames > 1) {
					// animated gif
					ci.newFileExtension = "mov";
				} else {
					// static gif
					ci.newFileExtension = "jpeg";
					ci.estimatedSize = (long)s.width * s.height;
				}
			}
		}

		// reject if both audio and video are removed
		if (!ci.video.shouldOutput() && !ci.audio.shouldOutput()) return null;

		return ci;
	}

	private static void checkIsomStreamCompatibility(MediaFileConversionInfo ci, FfProbeJsonOutput p, boolean formatHasPtsFidelity) {

		// walk stream list
		int aindex = 0, vindex = 0;
		ci.video = StreamDisposition.NONE;
		ci.audio = StreamDisposition.NONE;
		for (var s : p.streams) {
			if (s == null || s.codec_type == null) continue;

			// process according to stream type
			int streamIndex = 0;
			switch (s.codec_type) {
			case "video":
				streamIndex = vindex++;

				// skip secondary video streams
				if (streamIndex > 0) break;

				// check for compatible video codec or transcode it if possible
				computeIsomVideoCodecCompatibility(ci, s, formatHasPtsFidelity);

				break;
			case "audio":
				streamIndex = aindex++;

				// check for compatible audio codec and select best for playback
				computeIsomAudioCodecCompatibility(ci, streamIndex, s);

				break;
			default:
				// discard all other stream types
				break;
			}

		}

	}

	private static void computeIsomVideoCodecCompatibility(MediaFileConversionInfo ci, FfProbeJsonOutput.Stream s, boolean formatHasPtsFidelity) {

		// check for compatible video codec or transcode it if possible
		switch (StringUtil.defaultIfEmpty(s.codec_name, "none")) {

		case "mpeg4":
			// copy without transcoding
			ci.originalVideoCodec = Codec.MPEG4;
			ci.video = StreamDisposition.COPY;
			break;

		case "msmpeg4v1":
		case "msmpeg4v2":
		case "msmpeg4v3":
			// transcode old video codecs
			ci.originalVideoCodec = Codec.MPEG4;
			ci.video = StreamDisposition.TRANSCODE;
			break;

		case "h264":
			ci.originalVideoCodec = Codec.H264;

			// copy h264 without transcoding when possible
			if (isNonInterlaceH264StreamWithRecognizedPixelFormat(s)) {
				ci.video = StreamDisposition.COPY;
			} else {
				ci.video = StreamDisposition.TRANSCODE;
			}
			break;

		case "h265":
		case "hevc":
			// transcode (always)
			ci.originalVideoCodec = Codec.H265;
			ci.video = StreamDisposition.TRANSCODE;
			break;

		case "wmv3":
			// transcode (always)
			ci.originalVideoCodec = Codec.WMV3VIDEO;
			ci.video = StreamDisposition.TRANSCODE;
			break;

		case "mpeg1video":
			// transcode (always)
			ci.originalVideoCodec = Codec.MPEG1VIDEO;
			ci.video = StreamDisposition.TRANSCODE;
			break;

		case "mpeg2video":
			// copy without transcoding
			ci.originalVideoCodec = Codec.MPEG2VIDEO;
			ci.video = StreamDisposition.COPY;
			break;

		case "mjpeg":
			// transcode (always)
			ci.originalVideoCodec = Codec.JPEG;
			ci.video = StreamDisposition.TRANSCODE;
			break;

		default:
			LOG.info("Discarding video codec %s", s.codec_name);
			ci.video = StreamDisposition.DISCARD;
			break;
		}

		// b-frames can only be copied when the source container keeps pts fidelity
		if (ci.video == StreamDisposition.COPY && !formatHasPtsFidelity && s.has_b_frames != 0) {
			ci.video = StreamDisposition.TRANSCODE;
		}

	}

	/** Checks that the h264 stream is progressive, its pixel format matches the one derived from the extra data, and its SPS codes frames only. */
	private static boolean isNonInterlaceH264StreamWithRecognizedPixelFormat(FfProbeJsonOutput.Stream s) {

		// reject interlaced field orders
		if (s.field_order != null && !"progressive".equals(s.field_order)) return false;

		// decode the hex dump of the codec extra data
		byte[] extraData = decodeExtraData(s.extradata);

		// pixel format from the extra data must match the one reported by ffprobe
		var pf = H264Util.computePixelFormat(extraData);
		if (!StringUtil.areEqual(pf.pixelFormat.getFfmpegName(), s.pix_fmt)) return false;

		// attempt to decode the extra data and get at the sps nal
		var ed = H264ExtraData.fromCodecExtraData(extraData);
		if (ed == null) return false;

		// decode the sps nal
		try {
			var sps = ed.decodeSps();
			if (sps == null) return false;

			// frames must not contain interlaced fields
			if (!sps.frame_mbs_only_flag) return false;

		} catch (IOException e) {
			LOG.info("Failed to decode SPS: %s", e.getMessage());
			return false;
		}

		return true;
	}

	/**
	 * Rebuilds the raw bytes from the hex dump that ffprobe prints for -show_data. Each row is an
	 * offset ending in ':', then up to 16 bytes in hex, then an ASCII column. Only lowercase hex
	 * digits count, and a byte is written once both of its nibbles are seen. Empty input gives an
	 * empty array.
	 */
	private static byte[] decodeExtraData(String extradata) {
		var baos = new ByteArrayOutputStream();

		int bytesRemainingOnLine = 0, whitespaceRemainingOnLine = 0;
		boolean awaitColon = true;
		boolean haveNibble = false;
		int i = 0;
		for (char c : extradata.toCharArray()) {
			// Only the first ':' on a row marks the end of the offset, so colons in the ASCII
			// column are not mistaken for a new row.
			if (c == ':' && awaitColon) {

				// start of address or offset
				awaitColon = false;
				// A row holds at most 16 bytes, and up to 8 spaces are allowed between the hex
				// groups. One more space means the hex part has ended and the ASCII column
				// follows, so its characters are not read as digits.
				bytesRemainingOnLine = 16;
				whitespaceRemainingOnLine = 8;

			} else if (c == ' ') {

				// whitespace before ascii at end of line
				if (whitespaceRemainingOnLine-- <= 0) bytesRemainingOnLine = 0;

			} else if (c == '\n') {

				// next row of data
				awaitColon = true;

			} else if (bytesRemainingOnLine > 0) {

				// valid payload data
				int digit = -1;
				if (c >= '0' && c <= '9') digit = c - '0';
				else if (c >= 'a' && c <= 'f') digit = c - 'a' + 10;

				if (digit >= 0) {
					if (haveNibble) {
						// The high nibble kept in i is shifted up and joined with the low nibble.
						// For example, "4d" gives 0x4d.
						baos.write((i << 4) | digit);
						haveNibble = false;
						--bytesRemainingOnLine;
					} else {
						i = digit;
						haveNibble = true;
					}
				}

			} // else ascii or whitespace next to address or offset: ignore

		}

		return baos.toByteArray();
	}

	private static void computeIsomAudioCodecCompatibility(MediaFileConversionInfo ci, int audioStreamIndex, FfProbeJsonOutput.Stream s) {
		Codec c;
		StreamDisposition d;
		switch (StringUtil.defaultIfEmpty(s.codec_name, "none")) {
		case "mp2":
			// copy without transcoding
			c = Codec.MP2;
			d = StreamDisposition.COPY;
			break;
		case "mp3":
			// copy without transcoding
			c = Codec.MP3;
			d = StreamDisposition.COPY;
			break;
		case "ac3":
			// transcode (always)
			c = Codec.AC3;
			d = StreamDisposition.TRANSCODE;
			break;
		case "aac":
			// copy without transcoding
			c = Codec.AAC;
			d = StreamDisposition.COPY;
			break;
		case "wmav2":
			// transcode (always)
			c = Codec.WMAV2;
			d = StreamDisposition.TRANSCODE;
			break;
		case "wmapro":
			// transcode (always)
			c = Codec.WMAPRO;
			d = StreamDisposition.TRANSCODE;
			break;
		case "pcm_s24le":
			// transcode (always)
			c = Codec.PCM_S24LE;
			d = StreamDisposition.TRANSCODE;
			break;
		case "pcm_s16le":
			// copy without transcoding
			c = Codec.PCM_S16LE;
			d = StreamDisposition.COPY;
			break;
		case "pcm_mulaw":
			// copy without transcoding
			c = Codec.ULAW;
			d = StreamDisposition.COPY;
			break;
		case "pcm_alaw":
			// copy without transcoding
			c = Codec.ALAW;
			d = StreamDisposition.COPY;
			break;
		case "adpcm_ms":
			// transcode (always)
			c = Codec.ADPCM_MS;
			d = StreamDisposition.TRANSCODE;
			break;
		case "opus":
			// transcode (always)
			c = Codec.OPUS;
			d = StreamDisposition.TRANSCODE;
			break;
		default:
			if (!ci.audio.shouldOutput()) LOG.info("Discarding audio stream %s unrecognized codec %s", audioStreamIndex, s.codec_name);
			c = null;
			d = StreamDisposition.DISCARD;
			break;
		}

		if (d.shouldOutput() && s.channels == 0) {
			if (!ci.audio.shouldOutput()) LOG.info("Discarding audio stream %s codec %s (channels = 0)", audioStreamIndex, s.codec_name);
			c = null;
			d = StreamDisposition.DISCARD;
		}

		// The first usable audio stream is taken. A later stream replaces it only when its codec
		// ranks higher in PREFERRED_CODECS.
		if (d.shouldOutput() && (!ci.audio.shouldOutput() || isBetterAudioCodec(c, ci.originalAudioCodec))) {

			if (ci.audio.shouldOutput()) LOG.info("Discarding audio stream %s codec %s (prefer codec %s)", ci.audioStreamIndex, ci.originalAudioCodec, c);
			ci.originalAudioCodec = c;
			ci.audio = d;
			ci.audioStreamIndex = audioStreamIndex;

			// if there are more than two channels compute the new channel count for stereo
			if (ci.audio.shouldOutput() && s.channels > 2) {
				ci.audio = StreamDisposition.TRANSCODE;
				ci.newAudioChannelCount = 2;
			}
		} else if (ci.audio == StreamDisposition.NONE) {

			// default to discarded
			ci.audio = StreamDisposition.DISCARD;
		}

	}

	/**
	 * A later position in PREFERRED_CODECS wins, so AAC is the most preferred. Codecs not in the
	 * list get index -1, so they never replace a listed codec, and they only replace each other
	 * when nothing has been picked yet.
	 */
	private static boolean isBetterAudioCodec(Codec c, Codec originalAudioCodec) {
		if (originalAudioCodec == null) return true;
		int newIndex = Arrays.asList(PREFERRED_CODECS).indexOf(c);
		int originalIndex = Arrays.asList(PREFERRED_CODECS).indexOf(originalAudioCodec);
		if (newIndex > originalIndex) return true;
		return false;
	}

	static boolean requiresJavaProbe(MediaFileConversionInfo ci) {
		// The Java probe is needed only when an ISO file would be copied into mov as-is with a
		// codec that has inter frames. Those are the cases where missing sync samples or
		// fragmentation matter.
		return ci != null && isCopyingVideoCodecFromIsomWithPframesWithoutTranscode(ci);
	}

	private static boolean isCopyingVideoCodecFromIsomWithPframesWithoutTranscode(MediaFileConversionInfo ci) {
		return "mov".equals(ci.newFileExtension) && !ci.mustRecontain && ci.video == StreamDisposition.COPY && (ci.originalVideoCodec == Codec.H264 || ci.originalVideoCodec == Codec.MPEG4 || ci.originalVideoCodec == Codec.MPEG2VIDEO);
	}

	static void computeRequiredConversion(MediaFileConversionInfo ci, FfProbeJsonOutput fp, JavaProbeResult jp, FileProbeCapability fileProbeCapability) {
		if (isCopyingVideoCodecFromIsomWithPframesWithoutTranscode(ci)) {

			// transcode the video when the sync sample table is missing
			if (jp.stssMissing) {

				for (var s : fp.streams) {
					if (!"video".equals(s.codec_type)) continue;
					ci.video = StreamDisposition.TRANSCODE;
					break;
				}

			} else if (!ci.isConversionRequired() && (jp.fMp4 || fileProbeCapability.mdatLimit != null && jp.mdats > fileProbeCapability.mdatLimit)) {

				// recontain fragmented mp4 or files with too many mdat boxes
				ci.mustRecontain = true;
				ci.newFileExtension = "mov";
			}

		}
	}

	public static void finalizeConversion(MediaFileConversionInfo ci, FfProbeJsonOutput fp, FileProbeCapability fileProbeCapability) {
		if (ci == null) return;

		// only mov output gets resolution limits and transcode estimates
		if ("mov".equals(ci.newFileExtension)) {

			// check each output video stream
			for (var s : fp.streams) {
				if (!ci.video.shouldOutput() || !"video".equals(s.codec_type)) continue;

				// set original dar
				ci.originalDar = getDar(s);

				// short side limit and pixel budget of a 16:9 image at that limit
				int maxHeight = fileProbeCapability.videoResolutionLimit == null ? 1080 : fileProbeCapability.videoResolutionLimit.intValue();
				// Pixel budget of a 16:9 frame at the short-side limit. With the default 1080 this
				// is 1080*1080*16/9 = 2,073,600, which is 1920x1080.
				long maxPixels = ((long)maxHeight * maxHeight * 16) / 9L;

				// if the image exceeds the pixel budget or the short side limit then scale it down
				if (((long)s.height * s.width > maxPixels) || (Math.min(s.height, s.width) > maxHeight)) {
					ci.video = StreamDisposition.TRANSCODE;

					// get the displayed size of the playback image
					var fullRes = ci.originalDar.getDisplaySize(new Dimension(s.width, s.height));

					// compute new image size that preserves dar, keeps total pixels under maxPixels, and keeps short side under maxHeight
					int newHeight, newWidth;
					if (s.width > s.height) {

						// landscape
						newHeight = 2 * Math.min(maxHeight / 2, (int)Math.round(Math.sqrt(((double)fullRes.height * maxPixels / fullRes.width)) / 2.0));
						newWidth = (int)Math.round((double)fullRes.width * newHeight / fullRes.height);
					} else {

						// portrait
						newWidth = 2 * Math.min(maxHeight / 2, (int)Math.round(Math.sqrt(((double)fullRes.width * maxPixels / fullRes.height)) / 2.0));
						newHeight = (int)Math.round((double)fullRes.height * newWidth / fullRes.width);
					}
					// Clearing the low bit keeps both output dimensions even, since the width is
					// derived from the height and may come out odd.
					ci.newVideoResolution = new Dimension(newWidth & ~1, newHeight & ~1);
				}

				// must have even width x height
				if (ci.video == StreamDisposition.TRANSCODE) {
					// Odd source sizes that were not scaled down are rounded up to even for
					// transcoding. For example, 1279x719 becomes 1280x720.
					if (ci.newVideoResolution == null && ((s.width & 1) != 0 || (s.height & 1) != 0)) ci.newVideoResolution = new Dimension((s.width + 1) & ~1, (s.height + 1) & ~1);

					// set original size
					if (s.width > 0 && s.height > 0) ci.originalVideoSize = new Dimension(s.width, s.height);

					// estimate transcoded size if transcoding
					var newResolution = ci.newVideoResolution != null ? ci.newVideoResolution : new Dimension(s.width, s.height);
					long newPixelCount = (long)newResolution.width * newResolution.height;
					double newBitRateAt1080p = fileProbeCapability.videoTranscodeBitRate == null ? 8_000_000 : fileProbeCapability.videoTranscodeBitRate;
					double bitRateScaler;
					// At or below 1080p the bit rate follows the ratio of VideoGeneration's rates.
					// Above 1080p it grows with the pixel count, capped at 4x. For example,
					// 3840x2160 is 4x, or 32,000,000 with the default.
					if (newPixelCount <= 1920 * 1080) bitRateScaler = (double)VideoGeneration.getVideoBitRate(newResolution) / VideoGeneration.getVideoBitRate(new Dimension(1920, 1080));
					else bitRateScaler = Math.min(4.0, (double)newPixelCount / (1920 * 1080));
					// Snaps values within 1% of 1 to exactly 1, so a 1080p transcode uses the
					// configured rate unchanged.
					if (bitRateScaler > 0.99 && bitRateScaler < 1.01) bitRateScaler = 1;
					ci.newVideoBitRate = (int)Math.round(newBitRateAt1080p * bitRateScaler);
					// Adds 10% plus a fixed 20000 to duration times bit rate. For example, 10 s at
					// 8,000,000 gives 88,020,000.
					ci.estimatedSize = (long)(fp.format.duration * ci.newVideoBitRate * 1.1 + 20000);
				}

				// only the primary video stream is output
				break;
			}

		}
	}

	private static VideoDar getDar(FfProbeJsonOutput.Stream s) {
		if (s.display_aspect_ratio != null) {
			String[] bits = s.display_aspect_ratio.split(":");
			if (bits.length == 2) {
				try {
					return VideoDar.from(Integer.parseInt(bits[0]), Integer.parseInt(bits[1]), s.width, s.height);
				} catch (NumberFormatException e) {}
			}
		}
		// Missing, malformed or non-numeric ratios fall back to square pixels.
		return VideoDar.SQUARE_PIXELS;
	}

	public static FfProbeResponse runFfprobe(String probeToolPath, String path, Map<String, String> headers, boolean countFrames) throws InterruptedException, IOException {
		Sandbox sandbox = null;
		if (Sandbox.isSandboxingEnabled()) {
			boolean pathIsUrl = path.startsWith("http://") || path.startsWith("https://");
			sandbox = Sandbox.boxFFProbe(pathIsUrl ? null : Collections.singletonList(path), pathIsUrl);
		}

		// build arguments
		var arguments = CollectionUtil.list(new String[] {
			"-hide_banner", // don't output version info
			"-show_format", // output general file info
			"-show_streams", // output stream info
			"-show_data", // dump extra data as hex
			"-show_error", // dump errors
			"-read_intervals", "%+0.5", // read only the first 0.5 s
			"-print_format", "json"
		});

		// add options for animated gif detection
		if (countFrames) arguments.addAll(CollectionUtil.list(new String[] {"-count_frames", "-read_intervals", "%+3.0"}));

		// add user headers
		if (headers != null && !headers.isEmpty()) {
			headers.forEach(((header, value) -> {
				arguments.add("-headers");
				// Header values are URL-encoded so that they travel as a single argument.
				arguments.add(header + ": " + StringUtil.urlEncode(value));
			}));
		}

		// input path
		arguments.add(path);

		// set os credentials in environment
		String userName = System.getProperty("user.name");
		String credentials = "os_user:" + userName;

		// add pipe arguments
		if (sandbox != null) sandbox.insertPipeArgs(arguments);

		// build ffprobe command
		var ffmpegCmd = ProcessCommand.withArgs(probeToolPath, arguments.toArray(new String[] { })).setDescription("ffprobe");
		ffmpegCmd.setEnv("PSS_CREDENTIALS", credentials);
		var stdOutCapture = new ProcessUtils.CaptureFilterFactory();
		var stdErrCapture = new ProcessUtils.CaptureFilterFactory();
		ffmpegCmd.setTerminateOnInterruptedException(true);

		// run ffprobe inside the sandbox when enabled
		ProcessCommand securedCommand;
		if (sandbox != null) {
			securedCommand = sandbox.secureCommand(ffmpegCmd, "ffprobe");
			securedCommand.setTerminateOnInterruptedException(true);
		} else {
			securedCommand = ffmpegCmd;
		}

		// run the command in the foreground
		int result;
		try {
			result = ProcessUtils.execForeground(securedCommand, new ProcessUtils.CaptureFilterFactory[] {stdOutCapture}, new ProcessUtils.CaptureFilterFactory[] {stdErrCapture}, true, true, false, sandbox);
			LOG.trace("probe %s -> %s", securedCommand.toString(), result);
		} finally {
			// The sandbox is cleaned even when the process fails or is interrupted.
			if (sandbox != null) sandbox.clean();
		}

		// handle returned error
		if (result != 0) {
			var f = new File(path);
			LOG.trace("err: %s %s %s", f.exists(), f.length(), stdErrCapture.utf8());
			try {
				// On failure ffprobe's -show_error JSON comes on stdout. If that doesn't parse,
				// the raw stderr text becomes the error message.
				return new FfProbeResponse((new GsonBuilder().create()).fromJson(stdOutCapture.utf8(), FfProbeJsonError.class));
			} catch (com.google.gson.JsonSyntaxException e) {
				return new FfProbeResponse(new FfProbeJsonError(stdErrCapture.utf8()));
			}
		}

		// return parsed json response
		try {
			return new FfProbeResponse((new GsonBuilder().create()).fromJson(stdOutCapture.utf8(), FfProbeJsonOutput.class));
		} catch (com.google.gson.JsonSyntaxException e) {
			LOG.trace("json decode err: %s", stdOutCapture.utf8());
			return new FfProbeResponse(new FfProbeJsonError("Json conversion error"));
		}

	}

	public static class FfProbeResponse {
		public FfProbeJsonOutput output;
		public FfProbeJsonError error;

		public FfProbeResponse(FfProbeJsonOutput output) {
			this.output = output;
		}

		public FfProbeResponse(FfProbeJsonError error) {
			this.error = error;
		}

	}

	@SuppressWarnings("unused")
	public static class FfProbeJsonError {

		@SuppressWarnings("unused")
		public class Error {
			public long code;
			public String string;
		}

		public Error error;

		public FfProbeJsonError() {}

		public FfProbeJsonError(String msg) {
			error = new Error();
			error.code = -1;
			error.string = msg;
		}

		@Override
		public String toString() {
			return (error != null) ? error.string : "Unknown error";
		}
	}

	@SuppressWarnings("unused")
	public class FfProbeJsonOutput {

		public class Stream {
			public String codec_type;
			public String codec_name;
			public int channels;
			public int width;
			public int height;
			public int has_b_frames;
			public String display_aspect_ratio;
			public String pix_fmt;
			public String field_order;
			public String extradata;
			public long nb_read_frames;
		}

		public class Format {
			public String format_name;
			public double duration;
			public long size;
		}

		public List<Stream> streams;
		public Format format;

	}

	public static JavaProbeResult probeIsomFile(String filePath) {
		var result = new JavaProbeResult();

		// parse iso base file
		boolean foundMoov = false;
		try (var isoFile = new IsoFile(new FileDataSourceImpl(filePath), Mp4BoxParser.get())) {

			box_walk:
			for (var box : isoFile.getBoxes()) {
				if (box instanceof MediaDataBox || box instanceof PssMediaDataBox) ++result.mdats;

				// check moov for fmp4
				if (!(box instanceof MovieBox moov)) continue;

				// check for mvex in moov
				for (var mvex : moov.getBoxes(MovieExtendsBox.class)) {
					result.fMp4 = true;
				}

				// fragmented files need no track checks
				if (result.fMp4) {
					foundMoov = true;
					break box_walk;
				}

				// get first video track
				boolean foundVideoTrack = false;
				for (var trackBox : moov.getBoxes(TrackBox.class)) {
					var mediaBox = trackBox.getMediaBox();
					if (mediaBox == null) continue;

					// check for video handler
					var handlerBox = mediaBox.getHandlerBox();
					if (handlerBox == null || !"vide".equals(handlerBox.getHandlerType())) continue;

					// ignore subsequent video tracks
					if (foundVideoTrack) continue;
					foundVideoTrack = true;

					var mediaInfoBox = mediaBox.getMediaInformationBox();
					if (mediaInfoBox != null) {
						var sampleTableBox = mediaInfoBox.getSampleTableBox();

						// stss lists the sync samples (keyframes)
						if (sampleTableBox.getSyncSampleBox() == null) {
							result.stssMissing = true;
						}
					}
				}

				// success
				foundMoov = true;
				break box_walk;
			}

			// A missing moov is logged like a parse failure, and the result keeps its default
			// values (not fragmented, stss present, mdats counted so far).
			if (!foundMoov) throw new IOException("moov not found");

		} catch (IOException e) {
			// Failures are swallowed, so callers always get a result object, never an exception.
			LOG.error(e, "Failed to java probe %s", filePath);
		}

		return result;
	}

	public static class JavaProbeResult {
		public boolean
			fMp4,
			stssMissing;
		public int
			mdats;
	}

}
