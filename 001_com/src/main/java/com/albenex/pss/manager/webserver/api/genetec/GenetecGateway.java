/*
 * Answers Genetec-style parameter queries, event subscriptions and recorded-video searches from
 * the application's settings and video database. The constructor registers the gateway as a
 * live-stream streaming listener, and shutdown removes it. getParam resolves dotted parameter
 * names by prefix and otherwise falls back to the params map, which setParam writes only for
 * allow-listed names. Streaming state changes become events pushed to every registered
 * subscription. Searches are paged: the unfinished request is kept in the searches map under its
 * session id until a continuation request resumes it.
 */
package com.albenex.pss.manager.webserver.api.genetec;

import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.logic.device.stream.LiveStreamManagerStreamingListener;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.RtspOutput;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.VdsSettings;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileFilter;
import com.albenex.pss.manager.model.VideoFileSortOrder;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.search.PagedSearchResults;
import com.albenex.pss.manager.model.search.PagedSearchSpec;
import com.albenex.pss.manager.webserver.rtsp.VideoManagerRtspEndpoints;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.NetworkUtil;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.xml.JaxbUtil;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.container.AsyncResponse;
import jakarta.ws.rs.core.Response;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.xml.sax.SAXException;

public class GenetecGateway implements LiveStreamManagerStreamingListener {

    public interface VideoInputListener {
        void videoInputStateChanged();
    }

    private static final Log LOG = Log.makeLog();

    private static final String GENETEC_PROTOCOL_VERSION = "1.00";
    private static final String STREAMING_STARTED_EVENT = "Streaming Started";
    private static final String STREAMING_STOPPED_EVENT = "Streaming Stopped";

    /**
     * Subtracted from every clip's end timestamp before filtering and reporting, so a clip ending
     * at 10:00:05.000 is reported as ending at 10:00:04.500.
     */
    private static final long VIDEO_END_TIME_ADJUSTMENT_MS = 500;
    /**
     * setParam stores only names in this list and ignores writes to any other name.
     */
    private static final List<String> ALLOWED_PARAMS = Arrays.asList("General.UnitName");

    private Logic logic;

    /**
     * Holds values written through setParam plus the lazily defaulted UnitName, and is the last
     * lookup in getParam for names not computed there; it is a plain HashMap with no locking.
     */
    private Map<String,String> params = new HashMap<>();
    /**
     * Incremented before use, so the first generated subscription id is "1".
     */
    private AtomicLong nextSubscriptionIndex = new AtomicLong(0);
    /**
     * Wrapped with Collections.synchronizedList for add and remove, but iteration must still lock
     * the list by hand, as cctvInputStreamingStateChanged does.
     */
    private List<GenetecSubscription> subscriptions = Collections.synchronizedList(new ArrayList<>());

    /**
     * Incremented before use, so the first search session is 1.
     */
    private AtomicLong nextSearchSessionId = new AtomicLong(0);
    /**
     * A session id is present here only while its search has more results to give; a continuation
     * removes the entry before resuming, so each stored state is used once.
     */
    private Map<Long,GenetecSearchHandler.SearchRequest> searches = new HashMap<>();

    /**
     * One Sequence in a search reply; input is the 1-based output identifier, and end is already
     * shortened by VIDEO_END_TIME_ADJUSTMENT_MS.
     */
    private class VideoSearchResult {
        long id;
        String input;
        Date start;
        Date end;
        public VideoSearchResult(long id, String input, Date start, Date end) {
            this.id = id;
            this.input = input;
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Registers this gateway with the live stream manager right away, so shutdown must be called
     * to detach it.
     */
    public GenetecGateway(Logic logic) {
        this.logic = logic;
        this.logic.deviceLogic().getLiveStreamManager().addStreamingListener(this);
    }

    public void shutdown() {
        this.logic.deviceLogic().getLiveStreamManager().removeStreamingListener(this);
    }

    /**
     * The index is zero-based into the configured RTSP outputs; an index out of range makes
     * List.get throw IndexOutOfBoundsException.
     */
    private RtspOutput getOutput(int index) {
        return logic.getSettings().getRtspOutputs().get(index);
    }

    /**
     * Maps the zero-based output index to the 1-based identifier used on the wire, for example 0
     * becomes "1".
     */
    private String getIdentifierFromIndex(int index) {
        return Integer.toString(index + 1);
    }

    /**
     * Uses the host from the configured public web address, or its fallback, and resolves it
     * through NetworkUtil; the RTSP address is therefore not the address that received the
     * request.
     */
    private String getRtspServerHost() {
        VdsSettings vdsSettings = logic.getSettings().vdsSettings();
        WebServerConfig webServerConfig = vdsSettings.getWebServerConfig();
        PublicAddressConfig publicAddressConfig = webServerConfig.getWebPublicAddressOrFallback();
        return NetworkUtil.resolveAddress(publicAddressConfig.parse().host);
    }

    private String getRtspServerPort() {
        return Integer.toString(logic.getSettings().getRtspPort());
    }

    private String getVideoPath(Settings.RtspVideoCodec codec, String id) {
        return VideoManagerRtspEndpoints.getOutputPath(codec, id, true);
    }

    private String getAudioPath(Settings.RtspAudioCodec codec, String id) {
        return VideoManagerRtspEndpoints.getOutputPath(codec, id);
    }

    /**
     * Finds the interface that owns the local address the request arrived on; when no interface
     * matches, the result is null, which the resource reports as unsupported.
     */
    private String getMacAddressFromRequest(HttpServletRequest request) {
        NetworkUtil.NetworkInterfaceDto info = NetworkUtil.getInterfaceFromIp(request.getLocalAddr());
        return info == null ? null : info.mac;
    }

    private boolean isH264Enabled() {
        return logic.getSettings().getRtspVideoCodec() == Settings.RtspVideoCodec.H264;
    }

    /**
     * Splits on the first dotted prefix and answers known suffixes from settings or fixed values;
     * any unmatched name drops to the params lookup at the end, which gives null unless setParam
     * stored it. For example, "VideoInput.2.<mpeg4 name>.1.Rtsp.Port" gives id "2", then suffix
     * "1.Rtsp.Port", and returns the RTSP port.
     */
    public String getParam(String param, HttpServletRequest request) {
        if (param.startsWith("General.")) {
            switch (param.substring("General.".length())) {
                case "Brand.CompanyName": return Brand.getCompanyShort();
                case "Brand.ModelName": return Brand.getProductName();
                case "ConfigUrl": return "/";
                case "DateTime.CurrentUTCDateTime": return GenetecUtils.getTimestamp();
                case "FirmwareVersion": return Version.getApplicationVersionLabel();
                case "ProtocolVersion": return GENETEC_PROTOCOL_VERSION;
                // Stores the product name on the first read, so later reads return that same value
                // until setParam replaces it.
                case "UnitName": return params.computeIfAbsent(param, key -> Brand.getProductName());
            }
        } else if (param.startsWith("Network.")) {
            switch (param.substring("Network.".length())) {
                // The address of the local socket for this connection, not the configured public
                // address.
                case "1.CurrentIpAddress": return request.getLocalAddr();
                case "1.Dhcp": return "false";
                case "1.MacAddress": return getMacAddressFromRequest(request);
            }
        } else if (param.startsWith("Storage.")) {
            String remainder = param.substring("Storage.".length());
            switch (remainder) {
                case "Capabilities.StorageSupported": return logic.getSettings().isRtspHistoricFootageEnabled()
                        ? "true"
                        : "false";
                case "Capabilities.ConnectionTypeList": return "rtsp_tcp";
                default:
                    // The id is the text before the first dot, for example
                    // "Storage.3.Capabilities.Rtsp.Port" gives id "3" and suffix
                    // "Capabilities.Rtsp.Port".
                    String id = remainder.substring(0, remainder.indexOf("."));
                    switch (remainder.substring(id.length() + 1)) {
                        case "Capabilities.Rtsp.Port": return getRtspServerPort();
                        case "Capabilities.Rtsp.IpAddress": return getRtspServerHost();
                        case "Capabilities.Rtsp.AbsolutePath":
                            return VideoManagerRtspEndpoints.getStoragePath(id);
                    }
            }
        } else if (param.startsWith("VideoInput.")) {
            String remainder = param.substring("VideoInput.".length());
            // The label lets an unmatched MPEG4 suffix leave the whole switch at once, so the H264
            // branch is not tried and the params lookup answers.
            videoInputSwitch:
            switch (remainder) {
                // Reports one video input per configured RTSP output.
                case "Capabilities.EntityCount": return "" + logic.getSettings().getRtspOutputs().size();
                case "Capabilities.RtspSupported": return "true";
                default:
                    String id = remainder.substring(0, remainder.indexOf("."));
                    remainder = remainder.substring(id.length() + 1);
                    String h264 = Settings.RtspVideoCodec.H264.getGenetecCodecName();
                    String mpeg4 = Settings.RtspVideoCodec.MPEG4.getGenetecCodecName();
                    switch (remainder) {
                        // MPEG4 is always listed; H264 is added only when it is the configured
                        // RTSP video codec.
                        case "Capabilities.CodecList": return mpeg4 + (isH264Enabled() ? "," + h264 : "");
                        case "Motion.Capabilities.MotionSupported": return "false";
                    }
                    if (remainder.startsWith(mpeg4)) {
                        // The +1 skips the dot after the codec name, leaving for example
                        // "1.Rtsp.Port".
                        switch (remainder.substring(mpeg4.length() + 1)) {
                            case "Capabilities.StreamCount": return "1";
                            case "1.Rtsp.Port": return getRtspServerPort();
                            case "1.Rtsp.IpAddress": return getRtspServerHost();
                            case "1.Rtsp.AbsolutePath":
                                return getVideoPath(Settings.RtspVideoCodec.MPEG4, id);
                            case "1.Capabilities.ResolutionList": return "640x368";
                            case "1.Capabilities.FrameRateList": return "12";
                            default: break videoInputSwitch;
                        }
                    }
                    // Answered only while H264 is the configured codec; otherwise the name falls
                    // through to the params lookup.
                    if (remainder.startsWith(h264) && isH264Enabled()) {
                        switch (remainder.substring(h264.length() + 1)) {
                            case "Capabilities.StreamCount": return "1";
                            case "1.Rtsp.Port": return getRtspServerPort();
                            case "1.Rtsp.IpAddress": return getRtspServerHost();
                            case "1.Rtsp.AbsolutePath":
                                return getVideoPath(Settings.RtspVideoCodec.H264, id);
                            case "1.Capabilities.ResolutionList": return "640x360";
                            case "1.Capabilities.FrameRateList": return "24";
                        }
                    }
            }
        } else if (param.startsWith("AudioInput.")) {
            String remainder = param.substring("AudioInput.".length());
            // The audio input count equals the video input count, since both count the RTSP
            // outputs.
            if (StringUtil.areEqual(remainder, "Capabilities.EntityCount")) {
                return "" + logic.getSettings().getRtspOutputs().size();
            }
            String id = remainder.substring(0, remainder.indexOf("."));
            Settings.RtspAudioCodec rtspAudioCodec = logic.getSettings().getRtspAudioCodec();
            // Only the single configured audio codec exists, so CodecList and Codec return the
            // same name.
            switch (remainder.substring(id.length() + 1)) {
                case "Capabilities.CodecList": return rtspAudioCodec.getGenetecCodecName();
                case "Codec": return rtspAudioCodec.getGenetecCodecName();
                case "Rtsp.Port": return getRtspServerPort();
                case "Rtsp.IpAddress": return getRtspServerHost();
                case "Rtsp.AbsolutePath":
                    return getAudioPath(rtspAudioCodec, id);
            }
        } else {
            // Fixed answers for names without one of the recognised prefixes.
            switch (param) {
                case "AudioOutput.Capabilities.EntityCount": return "0";
                case "CustomEvents.Capabilities.EventList":
                    return STREAMING_STARTED_EVENT + "," + STREAMING_STOPPED_EVENT;
                case "HttpsSupported": return "false";
                case "VideoOutput.Capabilities.EntityCount": return "0";
            }
        }
        return params.get(param);
    }

    /**
     * Names outside ALLOWED_PARAMS are ignored without an error; the caller still reads the name
     * back through getParam.
     */
    public void setParam(String param, String value) {
        if (ALLOWED_PARAMS.contains(param)) params.put(param, value);
    }

    /**
     * Builds one camera event named Started or Stopped and, while holding the list's lock so
     * subscribe or removal cannot change it mid-loop, queues it on each subscription and asks each
     * to respond.
     */
    @Override
    public void cctvInputStreamingStateChanged(int cctvIndex, String identifier, boolean streaming) {
        GenetecEvent event = GenetecEvent.createCameraEvent(cctvIndex,
                streaming ? STREAMING_STARTED_EVENT : STREAMING_STOPPED_EVENT,
                identifier);
        synchronized (subscriptions) {
            for (GenetecSubscription subscription : subscriptions) {
                subscription.addEvent(event);
                subscription.respond();
            }
        }
    }

    /**
     * A missing id is generated, and a heartbeat that is null or outside 0..120 becomes 120, so
     * 300 and -1 both become 120 while 0 stays 0.
     */
    public void subscribe(String id, GenetecEventFilter filter, Integer heartbeat,
            AsyncResponse asyncResponse, HttpServletResponse response) {
        if (id == null) id = Long.toString(nextSubscriptionIndex.incrementAndGet());
        if (heartbeat == null || heartbeat < 0 || heartbeat > 120) heartbeat = 120;
        // In JAX-RS a timeout of zero keeps the request suspended with no time limit, so only the
        // subscription's callback or the client ends it.
        asyncResponse.setTimeout(0, TimeUnit.SECONDS);
        // The callback removes the subscription from the list and cancels the suspended response.
        GenetecSubscription subscription = new GenetecSubscription(logic, id, filter, heartbeat,
                response,
                sub -> { subscriptions.remove(sub); asyncResponse.cancel(); });
        subscriptions.add(subscription);
        // Responds once right after registration, before any streaming event arrives.
        subscription.respond();
    }

    /**
     * Writes a SequenceSearchReply holding the session id, the MoreResults flag and one Sequence
     * per result; any writer failure becomes a 500 response.
     */
    private String createSearchResponse(long session, boolean more,
            List<VideoSearchResult> results) {
        try (StringWriter sw = new StringWriter()) {
            XMLOutputFactory factory = XMLOutputFactory.newInstance();
            XMLStreamWriter w = factory.createXMLStreamWriter(sw);
            w.writeStartElement("SequenceSearchReply");
            w.writeStartElement("SearchSessionId");
            w.writeCharacters(Long.toString(session));
            w.writeEndElement();
            w.writeStartElement("MoreResults");
            w.writeCharacters(more ? "true" : "false");
            w.writeEndElement();
            w.writeStartElement("SequenceList");
            for (VideoSearchResult result : results) writeSequence(w, result);
            w.writeEndElement();
            w.writeEndElement();
            w.flush();
            w.close();
            return sw.getBuffer().toString();
        } catch (XMLStreamException | IOException e) {
            LOG.error(e, "Error writing xml");
            throw new WebApplicationException(Response
                    .status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity("Unable to form XML response")
                    .build());
        }
    }

    /**
     * Writes the Sequence id and its input, with start and end nested inside a TimeSpan element.
     */
    private void writeSequence(XMLStreamWriter w, VideoSearchResult result)
            throws XMLStreamException {
        w.writeStartElement("Sequence");
        w.writeStartElement("SequenceId");
        w.writeCharacters(Long.toString(result.id));
        w.writeEndElement();
        w.writeStartElement("VideoInputNum");
        w.writeCharacters(result.input);
        w.writeEndElement();
        w.writeStartElement("TimeSpan");
        w.writeStartElement("StartTime");
        w.writeCharacters(GenetecUtils.getTimestamp(result.start));
        w.writeEndElement();
        w.writeStartElement("EndTime");
        w.writeCharacters(GenetecUtils.getTimestamp(result.end));
        w.writeEndElement();
        w.writeEndElement();
        w.writeEndElement();
    }

    /**
     * Parses the UTF-8 bytes of the body with a parser from JaxbUtil.createSecureSAXParserFactory
     * and a handler given the current RTSP outputs; any parse or setup failure becomes a 400
     * response.
     */
    private GenetecSearchHandler.SearchRequest parseSearchRequest(String body) {
        try {
            SAXParserFactory factory = JaxbUtil.createSecureSAXParserFactory();
            SAXParser parser = factory.newSAXParser();
            GenetecSearchHandler handler = new GenetecSearchHandler(logic.getSettings().getRtspOutputs());
            parser.parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), handler);
            return handler.getRequest();
        } catch (SAXException | IOException | ParserConfigurationException e) {
            LOG.error(e, "Error parsing xml");
            throw new WebApplicationException(Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity("Unable to parse request")
                    .build());
        }
    }

    /**
     * A continuation resumes the request stored for its session and ignores any other fields it
     * carries; an unknown or already used session gives 400. A new search takes the next session
     * id.
     */
    public String handleSearchRequest(String body) {
        GenetecSearchHandler.SearchRequest request = parseSearchRequest(body);
        if (request.continuation) {
            GenetecSearchHandler.SearchRequest continuation = searches.remove(request.session);
            if (continuation == null) throw new WebApplicationException(Response
                    .status(Response.Status.BAD_REQUEST)
                    .entity("Session ID not found")
                    .build());
            return performSearch(request.session, continuation);
        }
        return performSearch(nextSearchSessionId.incrementAndGet(), request);
    }

    /**
     * Walks request.outputs front to back, querying each output's clips in start-time order with a
     * page size equal to the remaining result budget. When a query has more pages or the budget
     * reaches zero, it saves the position under the session and stops; otherwise it moves to the
     * next output. For example, with a maximum of 10, output A yields 4 and output B is then asked
     * for 6; if B fills them, the session is stored and MoreResults is true.
     */
    private String performSearch(long session, GenetecSearchHandler.SearchRequest request) {
        List<VideoSearchResult> results = new ArrayList<>();
        VideoFileFilter filter = new VideoFileFilter();
        filter.start = request.start;
        filter.end = request.end;
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            // With null or empty outputs there is no query and no stored session, so the reply is
            // empty with MoreResults false.
            while (request.outputs != null && !request.outputs.isEmpty()) {
                int index = request.outputs.get(0);
                RtspOutput output = getOutput(index);
                // Limits the query to this output's device or operator; a field is null when the
                // output is not of that kind.
                filter.devices = output.isDeviceOutput()
                        ? Collections.singletonList(output.getDevice())
                        : null;
                filter.operators = output.isOperatorOutput()
                        ? Collections.singletonList(output.getOperator())
                        : null;
                // The budget counts results after filtering, so dropped clips leave room for more
                // in later queries.
                PagedSearchSpec spec = new PagedSearchSpec(0, request.maximumNumberOfResults - results.size());
                spec.setStartEntityId(request.startEntityId);
                PagedSearchResults<VideoFile> query = ctxt.db.videoFiles.find(filter,
                        VideoFileSortOrder.STARTTIME_ASC, spec);
                results.addAll(filterResultsAndAdjustEndTimes(
                        getIdentifierFromIndex(index), query.getResults(), filter.start, filter.end));
                if (query.hasMoreResults()
                        || request.maximumNumberOfResults - results.size() == 0) {
                    // The mutated request keeps the current output at the head of its list, so a
                    // continuation resumes on the same output from the last entity id.
                    request.startEntityId = query.getLastEntityId();
                    searches.put(session, request);
                    break;
                }
                // Each following output starts from its first page, and subList drops the output
                // just finished.
                request.startEntityId = null;
                request.outputs = request.outputs.subList(1, request.outputs.size());
            }
        }
        // MoreResults is true exactly when this call stored the session.
        return createSearchResponse(session, searches.containsKey(session), results);
    }

    /**
     * Skips clips whose adjusted length is under one second or that fall outside the requested
     * range, and stops at the first unavailable clip. For example, a clip from 10:00:00.000 to
     * 10:00:01.400 gets an adjusted end of 10:00:00.900, a length of 900 ms, and is skipped.
     */
    private List<VideoSearchResult> filterResultsAndAdjustEndTimes(String outputIdentifier,
            List<VideoFile> videos, Date start, Date end) {
        List<VideoSearchResult> filtered = new ArrayList<>();
        for (VideoFile video : videos) {
            Date adjustedEndTime = new Date(video.getEndTimeStamp().getTime() - VIDEO_END_TIME_ADJUSTMENT_MS);
            // Skip clips shorter than a second or outside the requested range
            if (video.getStartTimeStamp().after(adjustedEndTime)
                    || (adjustedEndTime.getTime() - video.getStartTimeStamp().getTime()) < 1000
                    || (start != null && adjustedEndTime.before(start))
                    || (end != null && video.getStartTimeStamp().after(end))) continue;
            // The unavailable clip and every later clip in this page are dropped, not just
            // skipped.
            if (!video.isAvailable()) break;
            filtered.add(new VideoSearchResult(video.getId(), outputIdentifier,
                    video.getStartTimeStamp(), adjustedEndTime));
        }
        return filtered;
    }
}
