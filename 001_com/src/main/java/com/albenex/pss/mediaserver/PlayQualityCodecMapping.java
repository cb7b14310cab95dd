package com.albenex.pss.mediaserver;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Default mapping from PlayQuality and Codec to PlayQualityCodecValues
 * 
 * Can be overridden at runtime via addOverrides
 */
public class PlayQualityCodecMapping {
	/**
	 * Ordered by priority: overrides sit at the front, defaults fill the tail; guarded by
	 * synchronizing on this list.
	 */
	private static final ArrayList<PlayQualityRule> rules = new ArrayList<>();
	/**
	 * Count of default rules, fixed once the static block runs; everything before the last
	 * NUM_DEFAULT_RULES entries is an override.
	 */
	private static final int NUM_DEFAULT_RULES;
	
	private PlayQualityCodecMapping() {
	}

	/**
	 * Replace any previous overrides; the new rules take precedence over all default rules
	 * 
	 * @param overrides rules separated by `;`
	 */
	public static void addOverrides(String overrides) {
		synchronized (rules) {
			// Drop only the leading override entries so the defaults at the tail are kept; with 20
			// defaults and 23 rules, indices 0 to 2 go.
			if (rules.size() > NUM_DEFAULT_RULES) {
				rules.subList(0, rules.size() - NUM_DEFAULT_RULES).clear();
			}
			
			// A null, empty or blank string just clears the overrides.
			if (StringUtil.isNotEmptyIncludingWhitespace(overrides)) {
				// A malformed rule throws Error from parseRule; the old overrides have already
				// been removed by then, so only the defaults remain.
				List<PlayQualityRule> newRules = Arrays.stream(overrides.split(";")).map(PlayQualityCodecMapping::parseRule).toList();
				// Inserting at index 0 puts the overrides ahead of every default rule, in the
				// order given.
				rules.addAll(0, newRules);
			}
		}
	}

	static {
		// Must run before NUM_DEFAULT_RULES is assigned, as the count is taken from the list it
		// fills.
		addDefaultRules();
		NUM_DEFAULT_RULES = rules.size();
	}

	private static void addDefaultRules() {
		// the rules are specified in priority order:
		// earlier rules take precedence over later rules for the same setting
		
		//
		// Default quality values
		//
		
		// leaving out the settings for each quality gives a reasonable default
		// but if you want to fully customise each level, or especially if you
		// add your own levels, you need to make sure that you specify all of
		// these values
		
		// Lowest quality
		addRule("quality:LOWEST, audioBitRate:48000, maxPixelsPerFrame:180*130, jpegQscale:5, maxFrameRate:10, videoBitRate:200, videoPassthroughLimit:200, videoBitRateFactor:0.033");
		// Very low quality
		addRule("quality:VERY_LOW, audioBitRate:64000, maxPixelsPerFrame:200*160, jpegQscale:5, maxFrameRate:15, videoBitRate: 300, videoPassthroughLimit:300, videoBitRateFactor:0.05");		
		// Lower quality
		addRule("quality:LOWER, audioBitRate:80000, maxPixelsPerFrame:320*240, jpegQscale:4, maxFrameRate:30, videoBitRate: 500, videoPassthroughLimit:500, videoBitRateFactor:0.083");
		// Low quality
		addRule("quality:LOW, audioBitRate:96000, maxPixelsPerFrame:480*340, jpegQscale:4, maxFrameRate:30, videoBitRate: 1000, videoPassthroughLimit:1000, videoBitRateFactor:0.166");
		// Standard quality
		addRule("quality:STANDARD,audioBitRate:192000, maxPixelsPerFrame:640*480, jpegQscale:3, maxFrameRate:30, videoBitRate: 2000, videoPassthroughLimit:2200, videoBitRateFactor:0.333");
		// High quality: 720p
		addRule("agent: (Windows NT 6.1.*Trident|Android), quality:HIGHEST, maxPixelsPerFrame:1280*720");
		// Ordered before the 1080p rule so NAKED playback at HIGHEST is capped at 1280*720 before
		// the later rule can set a larger size.
		addRule("framePacking:NAKED, quality:HIGHEST, maxPixelsPerFrame:1280*720");
		// High quality: 1080p
		addRule("quality:HIGHEST, audioBitRate:192000, maxPixelsPerFrame:1920*1080, jpegQscale:2, maxFrameRate:30, videoPassthroughLimit:12000");
		// Video bitrate factors, chosen by the requested pixels per frame
		// Fake 4k res
		addRule("quality:HIGHEST, pixelsPerFrame:1760*990, videoBitRate: 6000, videoBitRateFactor:1.0");
		// Fake 2k res
		addRule("quality:HIGHEST, pixelsPerFrame:1440*810, videoBitRate: 5000, videoBitRateFactor:0.833");
		// Fake 1.5k res
		addRule("quality:HIGHEST, pixelsPerFrame:1120*650, videoBitRate: 4000, videoBitRateFactor:0.666");
		// HTML5/Windows player
		addRule("agent: (Windows NT 6.1.*Trident|Android), quality:HIGHEST, pixelsPerFrame:800*580, x264BufferSizeFrames:1.3");
		// Ordered ahead of the generic NAKED rule, whose 2.6 would otherwise win for these larger
		// frames.
		addRule("framePacking:NAKED, quality:HIGHEST, pixelsPerFrame:800*580, x264BufferSizeFrames:2.0");
		// Optimal res
		addRule("quality:HIGHEST, pixelsPerFrame:800*580, videoBitRate: 3000, videoBitRateFactor:0.5");
		// Default res
		addRule("quality:HIGHEST, videoBitRate: 2000, videoBitRateFactor:0.333");
		// Full quality
		addRule("quality:FULL_RES, audioBitRate:192000, maxPixelsPerFrame: 20000000, jpegQscale:2, minJpegQscale: 2, videoBitRate: 6000, maxFrameRate:1, videoPassthroughLimit:6000, videoBitRateFactor:1.0");
		
		//
		// Default jpegQscale values, given a resolution
		//
		addRule("pixelsPerFrame:1600*900, minJpegQscale: 6");
		// Lower threshold goes last; a 1600*900-plus frame matches both rules, and the first (6)
		// wins.
		addRule("pixelsPerFrame:1080*720, minJpegQscale: 4");
		
		//
		// Frame packing
		//
		addRule("framePacking:ZIP, agent: (Windows NT 6.1.*Trident|Android), x264BufferSizeFrames:2.6, maxSampleSizeFactor:1.5");
		// Any later x264BufferSizeFrames rule that matches only fills a value when this one does
		// not apply.
		addRule("framePacking:NAKED, x264BufferSizeFrames:2.6, maxSampleSizeFactor:1.5");
		// Short GOP
		addRule("shortGop: true, x264Opts:keyint=12");
		// Default framepacking and GOP
		addRule("framePacking:NONE, x264BufferSizeFrames:24");
		
		//
		// Default codec parameters
		//
		addRule("h264Profile:baseline, x264Preset:veryfast, x264Tune:zerolatency, x264Opts:keyint=50, threads:auto, x264BufferSizeFrames:8, maxSampleSizeFactor:1");
	}
	
	/**
	 * Only used while the static block runs; the list is not locked here.
	 */
	private static void addRule(String ruleString) {
		rules.add( parseRule(ruleString) );
	}
	
	/**
	 * Splits on ',' into name:value pairs; a part with no colon is skipped silently. A setting
	 * named twice keeps the last value.
	 */
	private static PlayQualityRule parseRule(String ruleString) {
		PlayQualityCondition.Builder condition = new PlayQualityCondition.Builder();
		PlayQualityCodecValues.Builder values = new PlayQualityCodecValues.Builder();
		
		// Values cannot hold commas, so an agent regex must not use one.
		for (String s : ruleString.split(",")) {
			int colonIndex = s.indexOf(':');
			
			if (colonIndex != -1) {
				String name = s.substring(0, colonIndex).trim();
				String value = s.substring(colonIndex+1).trim();
				
				try {
					switch (name) {
						case "codec" -> 			condition.setCodec( Codec.forName(value.toUpperCase()) );
						case "quality" -> 			condition.setQuality( PlayQuality.valueOf(value.toUpperCase()) );
						case "agent" -> 			condition.setAgent( Pattern.compile(value) );
						
						case "pixelsPerFrame" -> 	condition.setPixelsPerFrame(parseIntegerForRule(value)); 
						case "framePacking" -> 		condition.setFramePacking(FramePackingMode.valueOf(value.toUpperCase()));
						case "shortGop" -> 			condition.setShortGop(Boolean.parseBoolean(value));
	
						case "audioBitRate" -> 			values.setAudioBitRate(parseIntegerForRule(value));
						case "maxPixelsPerFrame" -> 	values.setMaxPixelsPerFrame(parseIntegerForRule(value));
						case "maxFrameRate" -> 			values.setMaxFrameRate(parseIntegerForRule(value));
						case "jpegQscale" -> 			values.setJpegQscale(parseIntegerForRule(value));
						case "minJpegQscale" -> 		values.setMinJpegQscale(parseIntegerForRule(value));
						case "videoBitRate" -> 			values.setVideoBitRate(parseIntegerForRule(value));
						case "videoBitRateFactor" ->	values.setVideoBitRateFactor(Double.parseDouble(value));
						case "videoPassthroughLimit" ->	values.setVideoPassthroughLimit(parseIntegerForRule(value));
						case "h264Profile" -> 			values.setH264Profile(value);
						case "x264Preset" -> 			values.setX264Preset(value);
						case "x264Tune" -> 				values.setX264Tune(value);
						case "x264Opts" -> 				values.setX264Opts(value);
						case "x264BufferSizeFrames" ->	values.setX264BufferSizeFrames(Double.parseDouble(value));
						case "maxSampleSizeFactor" ->	values.setMaxSampleSizeFactor(Double.parseDouble(value));
						case "threads" -> 				values.setThreads(value);
						// Raises Error, not an Exception, so the catch below does not wrap it
						// again.
						default -> 						throw new Error("Cannot parse '" + ruleString + "', setting '" + name + "'");
					}
				}
				catch (Exception e) {
					// Any parse failure, such as a bad enum name, number or regex, becomes an
					// Error naming the rule and the offending part.
					throw new Error("Cannot parse '" + ruleString + "', setting '" + s + "': " + e.getMessage());
				}
			}
		}
		
		return new PlayQualityRule(condition.build(), values.build());
	}
	
	/**
	 * Accepts "N" or "A*B" as a product, e.g. "640*480" gives 307200; only one '*' is supported
	 * and the product may overflow int.
	 */
	private static int parseIntegerForRule(String value) {
		int starIndex = value.indexOf('*');
		if (starIndex == -1) {
			return Integer.parseInt(value);
		}
		else {
			return Integer.parseInt( value.substring(0, starIndex) ) * Integer.parseInt(value.substring(starIndex+1));
		}
	}
	
	/**
	 * Get the encoding parameters for the given codec and client parameters
	 * 
	 * @param codec the codec to encode with
	 * @param clientParams quality, agent, frame packing and GOP settings of the client
	 * @param pixelsPerFrame the requested pixels per frame, or null
	 * @return the merged values of all matching rules
	 */
	public static PlayQualityCodecValues findMapping(Codec codec, ClientCodecParams clientParams, Integer pixelsPerFrame) {
		// Starts empty; each matching rule only fills fields still null, so the first matching
		// rule wins per field.
		PlayQualityCodecValues.Builder result = new PlayQualityCodecValues.Builder();
		
		// overrides come first in the list, so they take precedence over the default rules
		
		synchronized (rules) {
			for (PlayQualityRule rule : rules) {
				// clientParams must not be null; shortGop is unboxed from it.
				if (rule.condition().matches(codec, clientParams.quality(), clientParams.agentString(), pixelsPerFrame, clientParams.framePacking(), clientParams.shortGop())) {
					result.apply(rule.codecValues());
				}
			}
		}
		
		return result.build();
	}
}
