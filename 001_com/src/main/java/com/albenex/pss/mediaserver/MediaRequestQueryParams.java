/*
 * Fills public request settings from a servlet query string. Defaults are set first from the
 * requested form, then each "&"-separated name=value pair is applied in order, so a later pair
 * overrides fields set by an earlier one. Names the switch does not know, and bare names without
 * "=", go to the parseParam hook. Any exception while handling a pair rejects the whole request
 * with a 400, and parse returns false. The getDashSegmentParams methods write the non-default
 * clip, pad, qdiv, maxDimension and quality settings back out in the same query syntax.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.dash.DashManifest;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *  Parses query params for a media request. Parsing of arbitrary custom query params (e.g. in a subclass) should be done in the
 *  protected parseParam() method.
 */
public class MediaRequestQueryParams {

    private static final Log LOG = Log.makeLog();

    public enum DashmQualities {
        DEFAULT,
        PASSTHROUGH,
        TRANSCODE,
    }

    public double start = 0;
    /**
     * Default duration is a tiny non-zero span; the download forms raise it to 1E10 before
     * parsing, and THUMBNAIL requests ignore the duration parameter, so they keep whatever
     * duration the other branches set.
     */
    public double duration = 1e-06;
    public double clipStart = 0;
    /**
     * getDashSegmentParams compares against this exact default to decide whether clipEnd was set.
     */
    public double clipEnd = 3.1536E07;
    public double padStart = 0;
    public double padEnd = 0;
    public double playbackSpeed = 1.0;
    public MediaRequest.SeekMode seekMode = MediaRequest.SeekMode.FASTEST;
    public int dashSegmentNumber;
    public boolean meta = false;
    public boolean exactDuration = false;
    public boolean allowVideoPassthrough = true;
    public boolean allowVideoTranscode = true;
    public double blankSegmentDuration;
    public boolean syncFrameTimesOnly;
    /** Explicitly requested audio/video passthrough, or null if the request doesn't specify it. */
    public Boolean audioVideoPassthrough;
    /**
     * Integer.MAX_VALUE means no limit; getMaxDimension reports it as null and
     * getDashSegmentParams leaves it out.
     */
    public int maxDimension = Integer.MAX_VALUE;
    public PlayQuality quality = PlayQuality.STANDARD;
    public int qdiv = 1;
    /**
     * Turned off by the segment, thumbnail and nothrottle parameters; no parameter turns it back
     * on.
     */
    public boolean throttled = true;
    public String segfile;
    public DashManifest.Range dashInitSegmentRange;
    public SimpleTransformMatrix dashInitSegmentTransform;
    public List<TimecodeTrackElementType> timecodeTrackElements;

    public boolean parse(HttpServletRequest request, HttpServletResponse response, MediaResourceForm form) throws IOException {
        // Set some defaults based on the requested MediaResourceForm
        switch (form) {
            case DOWNLOAD_MP4:
            case DOWNLOAD_MP4_MP3:
            case DOWNLOAD_MP4_SIZE:
                duration = 1E10;
                break;

            case VIDEO_FRAME_TIMES:
                seekMode = MediaRequest.SeekMode.SEEK;
                break;

            default:
                break;
        }
        // The raw query string is split without URL-decoding, so values are used as sent; only
        // segfile is decoded below.
        String query = request.getQueryString();
        if (!StringUtil.isEmpty(query)) {
            for(String queryParam : query.split("&")) {
                int equalsIndex = queryParam.indexOf('=');
                try {
                    if (equalsIndex != -1) {
                        String paramName = queryParam.substring(0, equalsIndex);
                        String paramValue = queryParam.substring(equalsIndex + 1);
                        switch (paramName) {
                            case "start":
                                start = Double.parseDouble(paramValue);
                                break;
                            case "duration":
                                if (form != MediaResourceForm.THUMBNAIL) {
                                    if (StringUtil.areEqual(paramValue,"full")) {
                                        // "full" asks for the largest possible duration; any other
                                        // value must parse as a double or the request is rejected.
                                        duration = Double.MAX_VALUE;
                                    } else {
                                        duration = Double.parseDouble(paramValue);
                                    }
                                }
                                break;
                            case "playbackSpeed":
                                playbackSpeed = Double.parseDouble(paramValue);
                                break;
                            case "asegment":
                                // DASH segment filter.
                                String[] bits = paramValue.split("-");
                                double segmentSize = Double.parseDouble(bits[0]);
                                int segmentIndex = Integer.parseInt(bits[1]);
                                start = segmentSize * (segmentIndex - 1);
                                duration = segmentSize;
                                dashSegmentNumber = segmentIndex;
                                if (bits.length >= 4) {
                                    // Audio quantum length. Move the start/duration onto whole packet boundaries.
                                    double quantaLength = Double.parseDouble(bits[2]) / Double.parseDouble(bits[3]);
                                    long startPacketPos = (long) (start / quantaLength);
                                    long endPacketPos = (long) ((start + duration) / quantaLength);
                                    start = startPacketPos * quantaLength;
                                    duration = (endPacketPos - startPacketPos) * quantaLength;
                                }
                                seekMode = MediaRequest.SeekMode.DASH_SEGMENT;
                                throttled = false;
                                break;
                            case "vsegment":
                            {
                                // Video segment filter. For a segment starting at zero, an optional third field gives
                                // the duration in tenths of a second.
                                bits = paramValue.split("-");
                                long stime = Long.parseLong(bits[0]);
                                start = stime / 1000.0;
                                duration = 1.79;
                                // Segments are counted from 1 in steps of 0.9 s. For "1800", start
                                // is 1.8 s and 1 + (int) 2.0 gives segment 3, with a fixed
                                // duration of 1.79 s.
                                dashSegmentNumber = 1 + (int) (start * 10 / 9);
                                // Only a second part of exactly "t" selects trick mode; any other
                                // second part still gives DASH_SEGMENT.
                                if (bits.length >= 2 && bits[1].contentEquals("t")) {
                                    seekMode = MediaRequest.SeekMode.DASH_SEGMENT_TRICK;
                                } else {
                                    seekMode = MediaRequest.SeekMode.DASH_SEGMENT;
                                }
                                // The third field applies only to the segment at time 0; "0-x-25"
                                // gives a duration of 2.5 s.
                                if (bits.length >= 3 && stime == 0) {
                                    long fstime = Long.parseLong(bits[2]);
                                    duration = fstime * 0.1;
                                }
                                throttled = false;
                                break;
                            }
                            case "bsegment":
                            {
                                // Blank segment info
                                bits = paramValue.split("-");
                                // Format is blankMs-startMs. For "500-1800", the blank duration is
                                // 0.5 s, start is 1.8 s and the segment number is 3 by the same
                                // 0.9 s spacing as vsegment.
                                blankSegmentDuration = Long.parseLong(bits[0]) * 0.001;
                                long stime = Long.parseLong(bits[1]);
                                start = stime / 1000.0;
                                duration = 1.79;
                                dashSegmentNumber = 1 + (int) (start * 10 / 9);
                                seekMode = MediaRequest.SeekMode.DASH_SEGMENT;
                                throttled = false;
                                break;
                            }
                            case "dthumb":
                                // Thumbnail info
                                bits = paramValue.split("-");
                                // Format is a-b-quality-maxDimension, with start = a × b. For
                                // "3-2.5-0-320", start is 7.5 s, quality becomes PlayQuality
                                // ordinal 1 and maxDimension is 320.
                                start = Integer.parseInt(bits[0]) * Double.parseDouble(bits[1]);
                                int i = Integer.parseInt(bits[2]) + 1;
                                // The sent level is shifted up by one, so only ordinals 1 to
                                // values().length - 1 can be chosen. A level of -1 (ordinal 0) or
                                // one past the end leaves quality unchanged without an error.
                                if (i > 0 && i < PlayQuality.values().length) {
                                    quality = PlayQuality.values()[i];
                                }
                                maxDimension = Integer.parseInt(bits[3]);
                                audioVideoPassthrough = false;
                                throttled = false;
                                break;

                            case "rep":
                                // DASH representation filter
                                if (paramValue.startsWith("t_")) {
                                    paramValue = paramValue.substring(2);
                                }
                                // "r" and "t_r" both select HIGHEST with passthrough; any other
                                // value must be an integer level, which also forces passthrough
                                // off.
                                if (paramValue.equals("r")) {
                                    quality = PlayQuality.HIGHEST;
                                    audioVideoPassthrough = true;
                                } else {
                                    i = Integer.parseInt(paramValue) + 1;
                                    if (i > 0 && i < PlayQuality.values().length) {
                                        quality = PlayQuality.values()[i];
                                    }
                                    audioVideoPassthrough = false;
                                }
                                break;

                            case "exactSeek":
                                // Boolean.parseBoolean is true only for "true" in any case, so
                                // "exactSeek=1" leaves seekMode as it was. When exactSeek, stepFwd
                                // and stepBack are all sent, the last one wins.
                                if (form != MediaResourceForm.THUMBNAIL && Boolean.parseBoolean(paramValue)) {
                                    seekMode = MediaRequest.SeekMode.SEEK;
                                }
                                break;
                            case "stepFwd":
                                if (form != MediaResourceForm.THUMBNAIL && Boolean.parseBoolean(paramValue)) {
                                    seekMode = MediaRequest.SeekMode.STEP_FWD;
                                }
                                break;
                            case "stepBack":
                                if (form != MediaResourceForm.THUMBNAIL && Boolean.parseBoolean(paramValue)) {
                                    seekMode = MediaRequest.SeekMode.STEP_BACK;
                                }
                                break;
                            case "exactDuration":
                                if (form != MediaResourceForm.THUMBNAIL) {
                                    exactDuration = Boolean.parseBoolean(paramValue);
                                }
                                break;
                            case "meta":
                                // The value is not read, so "meta=false" still sets meta. A bare
                                // "meta" without "=" goes to parseParam instead.
                                meta = true;
                                break;
                            case "clipStart":
                                clipStart = Double.parseDouble(paramValue);
                                break;
                            case "clipEnd":
                                clipEnd = Double.parseDouble(paramValue);
                                break;
                            case "padStart":
                                // Negative padding is clamped to 0 for this and padEnd.
                                padStart = Math.max(0, Double.parseDouble(paramValue));
                                break;
                            case "padEnd":
                                padEnd = Math.max(0, Double.parseDouble(paramValue));
                                break;
                            case "nothrottle":
                                throttled = false;
                                break;
                            case "quality":
                                // Custom quality levels
                                i = Integer.parseInt(paramValue) + 1;
                                if (i > 0 && i < PlayQuality.values().length) {
                                    quality = PlayQuality.values()[i];
                                }
                                break;
                            case "qdiv":
                                // Reduce quality level
                                qdiv = Math.max(1, Integer.parseInt(paramValue));
                                break;
                            case "maxDimension":
                                // Limit maximum dimension
                                maxDimension = (int) Math.max(0, Math.min(16000.0, Math.ceil(Double.parseDouble(paramValue))));
                                break;
                            case "squarePixels":
                                // Ignored
                                break;
                            case "qualities":
                                // DASHM qualities
                                DashmQualities qualities = StringUtil.parseEnumValueIgnoringCase(DashmQualities.class, paramValue);
                                if (qualities != null) {
                                    switch (qualities) {
                                        case TRANSCODE:
                                            allowVideoPassthrough = false;
                                            break;
                                        case PASSTHROUGH:
                                            allowVideoTranscode = false;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case "syncOnly":
                                // Sync frames only
                                syncFrameTimesOnly = true;
                                break;
                            case "segfile":
                                // Segment file name
                                segfile = StringUtil.urlDecode(paramValue);
                                break;
                            case "psstrans":
                                // DASH init segment byte range and simple transform matrix
                                String[] segBits = paramValue.split("-");
                                // Fewer than three parts leaves both fields unset without
                                // rejecting the request; non-numeric parts throw and give a 400.
                                if (segBits.length >= 3) {
                                    dashInitSegmentRange = new DashManifest.Range(Long.parseLong(segBits[0]), Long.parseLong(segBits[1]));
                                    dashInitSegmentTransform = SimpleTransformMatrix.fromOrdinal(Integer.parseInt(segBits[2]));
                                }
                                break;
                            case "timecodeTrackElements":
                                timecodeTrackElements = parseTimecodeTrackElements(paramValue);
                                break;
                            default:
                                // The hook may throw to reject the request with a 400 like the
                                // built-in parameters.
                                parseParam(paramName, paramValue);
                                break;
                        }
                    } else {
                        // A parameter without "=" is passed on with an empty value.
                        parseParam(queryParam, "");
                    }
                } catch (Throwable e) {
                    // Reject invalid requests with a 400 - client error - status.
                    LOG.info("Reject request with invalid query param %s", queryParam);
                    // Parameters handled before the bad one have already changed this object's
                    // fields.
                    response.setStatus(400);
                    response.getWriter().println("Invalid query param");
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Default ignores unknown parameters; subclasses override it to read their own.
     */
    protected void parseParam(String paramName, String paramValue) throws Exception {
    }

    /**
     * Appends the DASH segment parameters onto the existing query parameters. All setting are optional and are only added
     * if set to non-default values. The following parameters are added:
     *
     * <ul>
     * <li>clipStart: clip start time (seconds)</li>
     * <li>clipEnd: clip end time (seconds)</li>
     * <li>padStart: clip start padding duration (seconds)</li>
     * <li>padEnd: clip end padding duration (seconds)</li>
     * <li>qdiv: reduce quality level</li>
     * <li>maxDimension: pixel size of longest render dimension</li>
     * </ul>
     *
     * @param builder  parameter string builder to append parameters to
     * @param forThumbnails  if true skip segment parameters which be excluded or have truncated meaning
     */
    public void getDashSegmentParams(StringBuilder builder, boolean forThumbnails) {
        // Same output as the three-argument form, without the quality parameter.
        getDashSegmentParams(builder, forThumbnails, false);
    }

    /**
     * Appends the DASH segment parameters onto the existing query parameters as with the two-parameter version of this method,
     * optionally followed by the quality parameter.
     *
     * @param builder  parameter string builder to append parameters to
     * @param forThumbnails  if true skip segment parameters which be excluded or have truncated meaning
     * @param appendQuality append quality parameter
     */
    public void getDashSegmentParams(StringBuilder builder, boolean forThumbnails, boolean appendQuality) {
        if (clipStart != 0) {
            builder.append("&clipStart=").append(clipStart);
        }
        if (clipEnd != 3.1536E07) {
            builder.append("&clipEnd=").append(clipEnd);
        }
        if (padStart != 0) {
            builder.append("&padStart=").append(padStart);
        }
        if (padEnd != 0) {
            builder.append("&padEnd=").append(padEnd);
        }
        // Thumbnail URLs leave out qdiv and maxDimension, though the clip and pad settings are
        // still written.
        if (!forThumbnails && qdiv != 1) {
            builder.append("&qdiv=").append(qdiv);
        }
        if (!forThumbnails && maxDimension != Integer.MAX_VALUE) {
            builder.append("&maxDimension=").append(maxDimension);
        }
        if (appendQuality) {
            // Written as ordinal minus one, the reverse of the +1 applied when parsing, so ordinal
            // 3 becomes "&quality=2" and parses back to ordinal 3.
            builder.append("&quality=").append(quality.ordinal() - 1);
        }
    }

    /**
     * Returns the {@code maxDimension} query parameter, or {@code null} if not set.
     */
    public Integer getMaxDimension() {
        return maxDimension == Integer.MAX_VALUE ? null : maxDimension;
    }

    private static List<TimecodeTrackElementType> parseTimecodeTrackElements(String value) {
        if (StringUtil.isEmpty(value)) {
            return new ArrayList<>();
        } else {
            // Names must match TimecodeTrackElementType constants exactly, since valueOf is
            // case-sensitive. An unknown name throws and the request gets a 400. The list returned
            // by Stream.toList cannot be modified.
            return Arrays.stream(value.split(",")).map(x -> TimecodeTrackElementType.valueOf(x)).toList();
        }
    }
}
