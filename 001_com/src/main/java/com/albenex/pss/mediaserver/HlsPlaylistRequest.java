/*
 * Builds HLS playlist text for one request from a random-access video source and writes it as the
 * HTTP response. execute picks the primary, audio or video playlist by type, and a HEAD request
 * skips generation and answers 200 with headers only. The primary playlist reads stream metadata
 * and names one audio rendition and one video stream, with combined bandwidth and codec strings.
 * The audio and video playlists first sum the durations of the passthrough manifest periods: audio
 * is split into fixed two-second segments, while video segments are cut from frame times read back
 * from the source. Each branch ends in sendResponse once its asynchronous reads call back, and
 * sendResponse sets the status and completes the context result.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.annotation.MediaRequestAnnotationProvider;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.RandomAccessVideoSource;
import com.albenex.pss.mediaserver.video.ReadFrameFlowControl;
import com.albenex.pss.mediaserver.video.VideoFrameReceiver;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.h264.H264Util;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class HlsPlaylistRequest
{
    private static final Log LOG = Log.makeLog();

    private static final boolean DEBUG_FORCE_IGNORE_ANNOTATIONS = true;

    private static final String HLS_PLAYLIST_MIME_TYPE = "application/vnd.apple.mpegurl";
    private static final int AUDIO_SEGMENT_DURATION = 2; // seconds
    private static final int HLS_VERSION = 7; // Version 7 supports using the EXT-X-MAP tag for specifying initialization segment details

    /**
     * Frame times in seconds are scaled by this to integer milliseconds, so 1.04 s becomes 1040.
     */
    private static final int VIDEO_TIMEBASE = 1000; // milliseconds
    /**
     * Start time and length of one playlist entry, in milliseconds. Audio entries keep timestamp 0
     * because their URIs use the entry index instead.
     */
    private static record Segment(long timestamp, long duration)
    {
    }

    private final ContextResultHolder contextResult;
    private final HttpServletResponse response;
    private final RandomAccessVideoSource source;
    private final MediaRequestAnnotationProvider annotations;
    private final boolean headOnly;
    private final HlsPlaylistType type;
    private final MediaRequestQueryParams qp;

    public HlsPlaylistRequest(ContextResultHolder contextResult, HttpServletResponse response,
            RandomAccessVideoSource source, MediaRequestAnnotationProvider annotations, MediaRequestQueryParams qp,
            boolean headOnly, HlsPlaylistType type)
    {
        this.contextResult = contextResult;
        this.response = response;
        this.source = source;
        this.annotations = annotations;
        this.headOnly = headOnly;
        this.type = type;
        this.qp = qp;
    }

    public void execute()
    {
        if (headOnly)
        {
            sendResponse(null, null);
            return;
        }
        annotations.canVideoPassthrough(true);
        annotations.canAudioPassthrough();
        switch (type)
        {
        case PRIMARY:
            createPrimaryPlaylist();
            break;
        case AUDIO:
            createAudioPlaylist();
            break;
        case VIDEO:
            createVideoPlaylist();
            break;
        default:
            sendResponse(null, "Unknown HLS playlist type requested");
        }
    }

    /**
     * Chooses the status from its arguments: HEAD gives 200 with no body, neither content nor
     * error gives 400, an error gives 500, and content gives 200 with the playlist as body. If
     * writing the body fails, an internal error is recorded but complete is still called
     * afterward.
     */
    private void sendResponse(String content, String error)
    {
        response.setCharacterEncoding(StandardCharsets.UTF_8.name());
        if (headOnly)
        {
            response.setContentType(HLS_PLAYLIST_MIME_TYPE);
            response.setStatus(200);
            contextResult.complete();
        }
        else if ((error == null) && (content == null))
        {
            response.setStatus(400);
            LOG.error("No data for HLS playlist");
            contextResult.completeWithInternalError("No data for HLS playlist");
        }
        else if (error != null)
        {
            response.setStatus(500);
            LOG.error("Error building HLS playlist: %s", error);
            contextResult.completeWithInternalError(error);
        }
        else
        {
            response.setContentLength(content.length());
            response.setContentType(HLS_PLAYLIST_MIME_TYPE);
            response.setStatus(200);
            try (PrintWriter out = response.getWriter())
            {
                out.write(content);
                out.flush();
            }
            catch (IOException e)
            {
                LOG.error(e, "Failed to write HLS playlist");
                contextResult.setInternalError(e.getMessage());
            }
            contextResult.complete();
        }
    }

    private void createPrimaryPlaylist()
    {
        // Request both audio and video metadata
        source.readMetadata(3, (metadata, error, flags) ->
        {
            if (error != null)
                sendResponse(null, error);
            else
                createPrimaryPlaylist(metadata.video, metadata.audio);
        }, contextResult.metrics());
    }

    private void createPrimaryPlaylist(VideoStreamMetadata vsm, AudioStreamMetadata asm)
    {
        boolean haveAudio = asm != null;
        boolean haveVideo = vsm != null;
        // Requires both tracks and H264 video. Bandwidth sums the two bit rates, so 2,000,000 for
        // video plus 128,000 for audio gives BANDWIDTH=2128000 after rounding.
        Double bandwidth = 0.0;
        if (haveAudio && haveVideo)
        {
            // For the time being, only support H264 video support for HLS
            if (vsm.codec != Codec.H264)
            {
                sendResponse(null, "Unsupported video codec");
                return;
            }
            final String videoCodecType = H264Util.getCodecString(vsm.codecData);

            bandwidth += vsm.bps;
            // Asssume AAC for the time being
            final String audioCodecType = "mp4a.40.2";

            bandwidth += asm.bps;

            String primaryPlaylist = createPrimaryPlaylistContent(bandwidth, audioCodecType, videoCodecType);
            sendResponse(primaryPlaylist, null);

        }
        else
        {
            sendResponse(null, "Only playback with both audio and video is supported");
        }
    }

    /**
     * Returns url unchanged when the parameters are empty; otherwise appends them after a question
     * mark.
     */
    private String decorateUrlWithQueryParameters(String url, String queryParameters)
    {
        return StringUtil.isEmpty(queryParameters) ? url : url + "?" + queryParameters;
    }

    private String getVideoPlaylistUrl(String queryParameters)
    {
        return decorateUrlWithQueryParameters(MediaResourceForm.HLS_VIDEO_PLAYLIST.getUrlName(), queryParameters);
    }

    private String getAudioPlaylistUrl(String queryParameters)
    {
        return decorateUrlWithQueryParameters(MediaResourceForm.HLS_AUDIO_PLAYLIST.getUrlName(), queryParameters);
    }

    /**
     * Declares one default audio rendition in group "aac" and one variant stream tied to that
     * group. Both URIs carry the request's DASH segment parameters, the video one built with an
     * extra true argument, and every line ends in CRLF.
     */
    private String createPrimaryPlaylistContent(Double bandwidth, String audioCodecType, String videoCodecType)
    {
        StringBuilder audioPlaylistQueryParameters = new StringBuilder();
        qp.getDashSegmentParams(audioPlaylistQueryParameters, false);
        StringBuilder videoPlaylistQueryParameters = new StringBuilder();
        qp.getDashSegmentParams(videoPlaylistQueryParameters, false, true);

        return String.format("""
                #EXTM3U\r
                #EXT-X-VERSION:%s\r
                #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="aac",LANGUAGE="en",NAME="English",AUTOSELECT=YES,DEFAULT=YES,URI="%s"\r
                #EXT-X-STREAM-INF:BANDWIDTH=%s,CODECS="%s,%s",AUDIO="aac"\r
                %s\r
                """, HLS_VERSION, getAudioPlaylistUrl(audioPlaylistQueryParameters.toString()),
                Math.round(bandwidth), audioCodecType, videoCodecType, getVideoPlaylistUrl(videoPlaylistQueryParameters.toString()));
    }

    private void createAudioPlaylist()
    {
        source.readPassthroughManifestPeriods((periods, error) ->
        {
            if (error != null)
                sendResponse(null, error);
            else
            {
                double totalDuration = periods.stream().mapToDouble(p -> p.duration).sum();
                // A total of 7.5 s gives count 3 and remainder 1500, so the list holds three 2000
                // ms segments followed by one 1500 ms segment; the remainder entry is always
                // appended.
                final double count = Math.floor(totalDuration / (double) AUDIO_SEGMENT_DURATION);
                final long remainder = Math.round(totalDuration % AUDIO_SEGMENT_DURATION * 1000);
                List<Segment> segments = new ArrayList<>();
                for (int i = 0; i < count; i++)
                    segments.add(new Segment(0, AUDIO_SEGMENT_DURATION * 1000));
                segments.add(new Segment(0, remainder));
                createTrackPlaylist(segments);
            }
        }, contextResult.metrics());
    }

    /**
     * Frame times drive segmentation: a segment closes at the first frame more than one second
     * past the current segment start, and finished adds the tail up to the summed period duration.
     */
    private void createVideoPlaylist()
    {
        source.readPassthroughManifestPeriods((periods, error) ->
        {
            if (error != null)
                sendResponse(null, error);
            else
            {
                List<Segment> segments = new ArrayList<>();
                double totalDuration = periods.stream().mapToDouble(p -> p.duration).sum();
                source.readFrames(0, totalDuration, 0, 60 * 60 * 24 * 365, 3145986, 0,
                        new VideoFrameReceiver()
                        {
                            long startT = 0;

                            @Override
                            public void receiveFrame(double frameDisplayTime, int frameDisplaySeq, ByteBuffer frame, int flags)
                            {
                                // Frames at 0.0, 0.5, 1.0 and 1.04 s give t=1040 on the last one;
                                // since 1040 > 1000, segment (0, 1040) is added and the next
                                // segment starts at 1040. A frame exactly 1000 ms after the start
                                // does not close a segment.
                                long t = (long) Math.floor(frameDisplayTime * VIDEO_TIMEBASE);
                                long duration = t - startT;
                                if (duration > VIDEO_TIMEBASE)
                                {
                                    segments.add(new Segment(startT, duration));
                                    startT += duration;
                                }
                            }

                            @Override
                            public void finished(double lastFrameTimeIncluded, String error, int flags)
                            {
                                if (error != null)
                                {
                                    sendResponse(null, error);
                                    return;
                                }
                                // The tail runs to the total duration in milliseconds but is at
                                // least 1 ms long: with startT 5200 and a total of 6.0 s it is 800
                                // ms, and if startT has already reached the total it is 1 ms.
                                long t = Math.max(startT + 1, (long) Math.floor(totalDuration * VIDEO_TIMEBASE));
                                long duration = t - startT;

                                Segment segment = new Segment(startT, duration);
                                segments.add(segment);
                                createTrackPlaylist(segments);
                            }
                        }, ReadFrameFlowControl.unthrottled(), contextResult.metrics());
            }
        }, contextResult.metrics());
    }

    /**
     * Builds the init segment URI and a segment URI format, both carrying the DASH segment
     * parameters and a representation number, 2 for video and 1 for audio. The %s placeholder is
     * later filled with the segment timestamp for video and the 1-based entry index for audio.
     */
    private void createTrackPlaylist(List<Segment> segments)
    {
        if (type == HlsPlaylistType.VIDEO)
        {
            final String representation = "2";
            StringBuilder segmentQueryParametersBuilder = new StringBuilder();
            segmentQueryParametersBuilder.append("&rep=").append(representation);
            qp.getDashSegmentParams(segmentQueryParametersBuilder, false, true);

            final String initSegmentUri = decorateUrlWithQueryParameters("dashiv", segmentQueryParametersBuilder.toString());

            segmentQueryParametersBuilder.append("&vsegment=%s-n");
            final String segmentUriFormat = decorateUrlWithQueryParameters("dashv", segmentQueryParametersBuilder.toString());
            writeTrackPlaylist(initSegmentUri, segments, segmentUriFormat, true);
        }
        else if (type == HlsPlaylistType.AUDIO)
        {
            final String representation = "1";
            StringBuilder builder = new StringBuilder();
            qp.getDashSegmentParams(builder, false);
            builder.append("&rep=").append(representation);

            final String initSegmentUri = decorateUrlWithQueryParameters("dashia", builder.toString());
            builder.append("&asegment=2-%s-1024-32000");
            final String segmentUriFormat = decorateUrlWithQueryParameters("dasha", builder.toString());
            writeTrackPlaylist(initSegmentUri, segments, segmentUriFormat, false);
        }
    }

    /**
     * Writes a VOD header with an EXT-X-MAP init segment, then one EXTINF duration in seconds and
     * one URI for each segment, and ends with EXT-X-ENDLIST. For audio, a third entry of 2000 ms
     * becomes EXTINF:2.0 followed by the format with 3 substituted; for video, a segment at
     * timestamp 1040 gives vsegment=1040-n.
     */
    private void writeTrackPlaylist(String initSegmentUri, List<Segment> segments, String segmentUriFormat, boolean useSegmentTimestamp)
    {
        final StringBuilder builder = new StringBuilder();

        builder.append(String.format("""
                #EXTM3U\r
                #EXT-X-VERSION:%s\r
                #EXT-X-TARGETDURATION:3\r
                #EXT-X-PLAYLIST-TYPE:VOD\r
                #EXT-X-MEDIA-SEQUENCE:0\r
                #EXT-X-MAP:URI="%s"\r
                """, HLS_VERSION, initSegmentUri));

        for (int i = 1; i <= segments.size(); i++)
        {
            Segment segment = segments.get(i - 1);
            Double duration = (double) segment.duration / 1000.0;
            builder.append(String.format("#EXTINF:%s\r\n", duration));
            builder.append(String.format(segmentUriFormat + "\r\n", useSegmentTimestamp ? segment.timestamp : i));
        }
        builder.append("#EXT-X-ENDLIST\r\n");
        sendResponse(builder.toString(), null);
    }

}
