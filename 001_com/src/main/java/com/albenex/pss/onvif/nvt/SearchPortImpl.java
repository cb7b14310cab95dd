/*
 * Serves the ONVIF recording search SOAP service for the media profile chosen by each request.
 * findRecordings opens a search session and returns its token; getRecordingSearchResults,
 * getSearchState and endSearch later find that session by token through service.search() and raise
 * an InvalidToken fault when none matches. Most handled calls first resolve the encoder profile
 * from the current HTTP request, and recording counts are reported as zero when historic RTSP
 * footage is disabled. getRecordingSummary and getRecordingInformation read recordings directly
 * for the authenticated user without a session.
 */
package com.albenex.pss.onvif.nvt;

import com.albenex.pss.manager.logic.onvif.OnvifAuthenticator;
import com.albenex.pss.manager.logic.onvif.OnvifLogic;
import com.albenex.pss.manager.model.RtspOutputIp;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.annotation.Resource;
import jakarta.jws.WebService;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.ws.BindingType;
import jakarta.xml.ws.WebServiceContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.datatype.Duration;
import javax.xml.datatype.XMLGregorianCalendar;

import org.onvif.ver10.schema.EventFilter;
import org.onvif.ver10.schema.FindEventResultList;
import org.onvif.ver10.schema.FindMetadataResultList;
import org.onvif.ver10.schema.FindPTZPositionResultList;
import org.onvif.ver10.schema.FindRecordingResultList;
import org.onvif.ver10.schema.MediaAttributes;
import org.onvif.ver10.schema.MetadataFilter;
import org.onvif.ver10.schema.PTZPositionFilter;
import org.onvif.ver10.schema.RecordingInformation;
import org.onvif.ver10.schema.RecordingSummary;
import org.onvif.ver10.schema.SearchScope;
import org.onvif.ver10.schema.SearchState;
import org.onvif.ver10.search.wsdl.Capabilities;
import org.onvif.ver10.search.wsdl.SearchPort;

@WebService(
    serviceName = "SearchService",
    portName = "SearchPort",
    targetNamespace = "http://www.onvif.org/ver10/search/wsdl",
    wsdlLocation = "wsdl/ver10/search.wsdl",
    endpointInterface = "org.onvif.ver10.search.wsdl.SearchPort")

@BindingType(value="http://www.w3.org/2003/05/soap/bindings/HTTP/")
public class SearchPortImpl implements SearchPort {
	private static final Log LOG = Log.makeLog();
	/**
	 * Injected by the JAX-WS runtime; it supplies the HTTP request and the caller's agent string
	 * for whichever call is running.
	 */
	@Resource WebServiceContext context;
	private final OnvifLogic service;
	// Extracts the TrackType values from a recording information filter such as //Track[TrackType = "Video"]
	private Pattern scopePattern = Pattern.compile("\\/\\/Track *\\[ *TrackType *= *\"([A-Za-z]+)\" *\\]");
	public SearchPortImpl(OnvifLogic service) {
		this.service = service;
	}
	
    /**
     * Prefixes each log line with the caller's agent, so one client's calls can be told apart;
     * args fill the format placeholders in msg.
     */
    private void logMethod(String msg, Object... args) {
    	LOG.info("[" + OnvifLogic.getAgent(context) + "]." + msg, args);
    }

    /**
     * Maps the current HTTP request to its encoder profile through the shared logic; the profile's
     * output IP decides which channels a search covers.
     */
    private OnvifEncoderProfile encoderProfile() {
    	return service.getEncoderProfile(getRequest());
    }
    private HttpServletRequest getRequest() {
		return OnvifLogic.getRequest(context);
	}
	@Override
	public Capabilities getServiceCapabilities() {
		logMethod("getServiceCapabilities");
		// Resolves the profile for this request as the other calls do, though only the encoder's
		// capabilities are returned.
		encoderProfile();
		return service.getEncoder().getSearchCapabilities();
	}

	@Override
	public String findPTZPosition(XMLGregorianCalendar startPoint, XMLGregorianCalendar endPoint, 
		SearchScope scope, PTZPositionFilter searchFilter, Integer maxMatches, Duration keepAliveTime) {
		logMethod("findPTZPosition");
		return "";
	}
	
	@Override
	public String findEvents(XMLGregorianCalendar startPoint, XMLGregorianCalendar endPoint, SearchScope scope,  
		EventFilter searchFilter, boolean includeStartState, Integer maxMatches, Duration keepAliveTime) {
		logMethod("findEvents");
		return "";
	}

	@Override
	public FindRecordingResultList getRecordingSearchResults(String searchToken, Integer minResults,
			Integer maxResults, Duration waitTime) {
		logMethod("getRecordingSearchResults(%s, %d, %d, %s)",
			searchToken, minResults, maxResults, waitTime);
		encoderProfile();
		RecordingSearchSession search = service.search().getSearch(searchToken);
		if (search == null)
			throw Onvif.onvifFaultInvalidArg("InvalidToken");
		FindRecordingResultList resultList = new FindRecordingResultList();
		// A missing waitTime means zero wait; otherwise the XML duration is converted by
		// Onvif.durationToTime.
		long wait = 0;
		if (waitTime != null)
			wait = Onvif.durationToTime(waitTime);
		// The state is read before results are fetched, so it describes the session as it was at
		// the start of this call.
		resultList.setSearchState(RecordingUtil.toSearchState(search.state()));
		List<org.onvif.ver10.schema.RecordingInformation> infoList = resultList.getRecordingInformation();
		// minResults and maxResults are passed through unchanged, and may be null when the client
		// omits them.
		List<OnvifRecording> recordings = search.getRecordings(minResults, maxResults, wait);
		if (LOG.doTrace())
			LOG.trace("Retrieving %d search results for %s",
				recordings.size(), searchToken);
		// The trace names the operator's username when the recording has an operator, and
		// otherwise the device's display ID.
		recordings.forEach((recording) -> {
			infoList.add(RecordingUtil.toRecordingInformation(recording));
			if (LOG.doTrace())
				LOG.trace("Recording %d is for %s %s from %s to %s", recording.getChannel(),
					recording.getOperator() != null ? "operator" : "device",
					recording.getOperator() != null ? recording.getOperator().getUsername() : recording.getDevice().getDisplayId(), 
					new Date(recording.getStartTime()).toString(), new Date(recording.getEndTime()).toString());	
		});
		return resultList;
	}

    @Override
    public RecordingSummary getRecordingSummary() {
		logMethod("getRecordingSummary");
		// The output IP selects the channel range that is summarised for the current user.
		RtspOutputIp output = encoderProfile().getOutputIp();
		RecordingSummary recordingSummary = new RecordingSummary();
		OnvifRecordingSummary summary = service.getRecordingSummary(output, OnvifAuthenticator.getCurrentUsername());
		XMLGregorianCalendar from = Onvif.toGregorianCalendar(summary.getStartTime(), false);
		XMLGregorianCalendar to = Onvif.toGregorianCalendar(summary.getEndTime(), false);
		// Channels are logged one-based: an assigned range of 0 to 3 appears as channels 1-4.
		if (LOG.doTrace())
			LOG.trace("Search on channels %d-%d found %d recordings from %s to %s",
				output.getAssignedStart()+1, output.getAssignedEnd()+1,
				summary.getRecordingCount(), new Date(summary.getStartTime()).toString(), new Date(summary.getEndTime()).toString());
		recordingSummary.setDataFrom(from);
		recordingSummary.setDataUntil(to);
		// With historic footage disabled the date range is still reported, but the count is forced
		// to zero.
		if (service.isRtspHistoricFootageEnabled())
			recordingSummary.setNumberRecordings(summary.getRecordingCount());
		else
			recordingSummary.setNumberRecordings(0);
		return recordingSummary;
	}

	@Override
	public FindPTZPositionResultList getPTZPositionSearchResults(String searchToken, Integer minResults,
			Integer maxResults, Duration waitTime) {
		logMethod("getPTZPositionSearchResults");
		return null;
	}

	@Override
	public SearchState getSearchState(String searchToken) {
		logMethod("getSearchState(%s)", searchToken);
		encoderProfile();
		RecordingSearchSession search = service.search().getSearch(searchToken);
		if (search == null)
			throw Onvif.onvifFaultInvalidArg("InvalidToken");
		return RecordingUtil.toSearchState(search.state());
	}

	@Override
	public String findMetadata(XMLGregorianCalendar startPoint, XMLGregorianCalendar endPoint, SearchScope scope, 
			MetadataFilter metadataFilter, Integer maxMatches, Duration keepAliveTime) {
		logMethod("findMetadata");
		return "";
	}

	@Override
	public FindEventResultList getEventSearchResults(String searchToken, Integer minResults, Integer maxResults, Duration waitTime) {
		logMethod("getEventSearchResults(%s, %d, %d, %s)", searchToken, minResults, maxResults, waitTime);
		return null;
	}

	@Override
	public XMLGregorianCalendar endSearch(String searchToken) {
		logMethod("endSearch(%s)", searchToken);
		encoderProfile();
		// Unlike getSearch, endSearch ends the session as it looks it up, so the token cannot be
		// used again afterwards.
		RecordingSearchSession search = service.search().endSearch(searchToken);
		if (search == null)
			throw Onvif.onvifFaultInvalidArg("InvalidToken");
		XMLGregorianCalendar cal;
		// The returned point is the end point when the search is complete, the last point reached
		// when it stopped part-way, the start point if nothing was reached yet, and the current
		// instant when the session has no start point.
		if (search.getStartPoint() != null) {
			if (search.isSearchComplete()){
				cal = Onvif.toGregorianCalendar(search.getEndPoint(), true);
			} else {
				if (search.getLastPoint() == null)
					cal = Onvif.toGregorianCalendar(search.getStartPoint(), true);
				else
					cal = Onvif.toGregorianCalendar(search.getLastPoint(), true);
			}
		} else {
			cal = Onvif.toGregorianCalendar(DateUtil.getInstant(), true);
		}
		return cal;
	}

	@Override
	public List<MediaAttributes> getMediaAttributes(List<String> recordingTokens, XMLGregorianCalendar time) {
		logMethod("getMediaAttributes");
		return null;
	}

	@Override
	public FindMetadataResultList getMetadataSearchResults(String searchToken, Integer minResults, Integer maxResults, Duration waitTime) {
		logMethod("getMetadataSearchResults");
		return null;
	}

	@Override
	public org.onvif.ver10.schema.RecordingInformation getRecordingInformation(String recordingToken) {
		logMethod("getRecordingInformation(%s)", recordingToken);
		encoderProfile();
		// The recording is looked up for the authenticated user, so a token that this user's
		// lookup does not return is reported as InvalidToken.
		OnvifRecording recording = service.getRecording(recordingToken, OnvifAuthenticator.getCurrentUsername());
		if (recording == null)
			throw Onvif.onvifFaultInvalidArg("InvalidToken");
		return RecordingUtil.toRecordingInformation(recording);
	}

	@Override
	public String findRecordings(SearchScope scope, Integer maxMatches, Duration keepAliveTime) {
		logMethod("findRecordings(..., %d, %s)", maxMatches, keepAliveTime);
		RtspOutputIp output = encoderProfile().getOutputIp();
		List<OnvifTrackType> trackTypes = new ArrayList<>();
		// Each match of the filter adds one track type: //Track[TrackType = "Video"] yields group
		// 1 "Video", which OnvifTrackType.getTrackType maps to a track type, and a filter with
		// several such clauses adds several.
		if (StringUtil.isNotEmpty(scope.getRecordingInformationFilter())) {
			Matcher scopeMatcher = scopePattern.matcher(
					scope.getRecordingInformationFilter());
			while (scopeMatcher.find())
				trackTypes.add(OnvifTrackType.getTrackType(scopeMatcher.group(1)));
		}
		if (LOG.doTrace())
			LOG.trace("Starting recording search on channels %d-%d",
				output.getAssignedStart()+1, output.getAssignedEnd()+1);
		// Zero matches makes the new session find nothing while still handing out a valid token.
		if (!service.isRtspHistoricFootageEnabled())
			maxMatches = 0;
		// An empty type list is passed as null because EnumSet.copyOf throws
		// IllegalArgumentException on an empty collection.
		RecordingSearchSession search = service.search().newSearch(output, maxMatches, Onvif.durationToTime(keepAliveTime), 
			OnvifAuthenticator.getCurrentUsername(), null, null, trackTypes.isEmpty() ? null : EnumSet.copyOf(trackTypes));
		return search.getToken();
	}
}
