/*
 * JAX-WS service endpoint interface for the search service, in which each method is one SOAP
 * operation with its own action URI. The request and response wrapper annotations put it in
 * wrapped style: parameters become children of the named request element, and the @WebResult child
 * is pulled out of the response element. The Find operations return a string under the SearchToken
 * element, and the search-results, GetSearchState and EndSearch operations take a SearchToken
 * parameter, so a client starts with a Find call and passes that string to the others. Result
 * fetches take MinResults, MaxResults and WaitTime bounds. GetServiceCapabilities,
 * GetRecordingSummary, GetRecordingInformation and GetMediaAttributes take no search token.
 */
package org.onvif.ver10.search.wsdl;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;

import java.util.List;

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

@WebService(targetNamespace = "http://www.onvif.org/ver10/search/wsdl", name = "SearchPort")
@XmlSeeAlso({org.oasis_open.docs.wsrf.bf_2.ObjectFactory.class, org.w3._2004._08.xop.include.ObjectFactory.class, ObjectFactory.class, org.onvif.ver10.schema.ObjectFactory.class, org.oasis_open.docs.wsn.b_2.ObjectFactory.class, org.oasis_open.docs.wsn.t_1.ObjectFactory.class, org.w3._2003._05.soap_envelope.ObjectFactory.class, org.w3._2005._05.xmlmime.ObjectFactory.class})
public interface SearchPort {

    // Takes no arguments, so the GetServiceCapabilities request wrapper is an empty element. The
    // reply is unwrapped from GetServiceCapabilitiesResponse through its Capabilities child, which
    // matches that class's single field.
    @WebMethod(operationName = "GetServiceCapabilities", action = "http://www.onvif.org/ver10/search/wsdl/GetServiceCapabilities")
    @WebResult(name = "Capabilities", targetNamespace = "http://www.onvif.org/ver10/search/wsdl")
    @RequestWrapper(localName = "GetServiceCapabilities", targetNamespace = "http://www.onvif.org/ver10/search/wsdl", className = "org.onvif.ver10.search.wsdl.GetServiceCapabilities")
    @ResponseWrapper(localName = "GetServiceCapabilitiesResponse", targetNamespace = "http://www.onvif.org/ver10/search/wsdl", className = "org.onvif.ver10.search.wsdl.GetServiceCapabilitiesResponse")
    Capabilities getServiceCapabilities();

    // Takes a StartPoint to EndPoint dateTime range, a SearchScope and a PTZPositionFilter.
    // MaxMatches is a boxed Integer and KeepAliveTime an xs:duration object, so a caller can pass
    // either as null. The string returned under SearchToken has the type and element name that
    // getPTZPositionSearchResults, getSearchState and endSearch take.
    @WebMethod(operationName = "FindPTZPosition", action = "http://www.onvif.org/ver10/search/wsdl/FindPTZPosition")
    @WebResult(name = "SearchToken", targetNamespace = "http://www.onvif.org/ver10/search/wsdl")
    @RequestWrapper(localName = "FindPTZPosition", targetNamespace = "http://www.onvif.org/ver10/search/wsdl", className = "org.onvif.ver10.search.wsdl.FindPTZPosition")
    @ResponseWrapper(localName = "FindPTZPositionResponse", targetNamespace = "http://www.onvif.org/ver10/search/wsdl", className = "org.onvif.ver10.search.wsdl.FindPTZPositionResponse")
    String findPTZPosition(
            @WebParam(name = "StartPoint", targetNamespace = "http://www.onvif.org/ver10/search/wsdl") XMLGregorianCalendar startPoint,
            @WebParam(name = "EndPoint", targetNamespace = "http://www.onvif.org/ver10/search/wsdl") XMLGregorianCalendar endPoint,
            @WebParam(name = "Scope", targetNamespace = "http://www.onvif.org/ver10/search/wsdl") SearchScope scope,
            @WebParam(name = "SearchFilter", targetNamespace = "http://www.onvif.org/ver10/search/wsdl") PTZPositionFilter searchFilter,
            @WebParam(name = "MaxMatches", targetNamespace = "http://www.onvif.org/ver10/search/wsdl") Integer maxMatches,
            @WebParam(name = "KeepAliveTime", targetNamespace = "http://www.onvif.org/ver10/search/wsdl") Duration keepAliveTime);

    // Same shape as findPTZPosition but with an EventFilter, plus IncludeStartState. That flag is
    // a primitive boolean, unlike the other nullable arguments, so it can never be null and
    // callers must pass true or false explicitly.
    @WebMethod(operationName = "FindEvents", action = "http://www.onvif.org/ver10/search/wsdl/FindEvents")
    @WebResult(name = "SearchToken", targetNamespace = "http://www.onvif.org/ver10/search/wsdl")
    @RequestWrapper(localName = "FindEvents", targetNamespace = "http://www.onvif.org/ver10/search/wsdl", className = "org.onvif.ver10.search.wsdl.FindEvents")
    @ResponseWrapper(localName = "FindEventsResponse", targetNamespace = "http://www.onvif.org/ver10/search/wsdl", className = "org.onvif.ver10.search.wsdl.FindEventsResponse")
    String findEvents(
            @WebParam(name = "StartPoint", targetNamespace = "http://www.onvif.org/ver10/search/wsdl") XMLGregorianCalendar startPoint,
            @WebParam(name = "EndPoint", targetNamespace = "http://www.onvif.org/ver10/search/wsdl") XMLGregorianCalendar endPoint,
            @WebParam(name = "Scope", targetNamespace = "http://www.onvif.org/ver10/search/wsdl") SearchScope scope,
            @WebParam(name = "SearchFilter", targetNamespace = "http://www.onvif.org/ver10/search/wsdl") EventFilter searchFilter,
            @WebParam(name = "IncludeStartState", targetNamespace = "http://www.onvif.org/ver10/search/wsdl") boolean includeStartState,
            @WebParam(name = "MaxMatches", targetNamespace = "http://www.onvif.org/ver10/search/wsdl") Integer maxMatches,
            @WebParam(name = "KeepAliveTime", targetNamespace = "http://www.onvif.org/ver10/search/wsdl") Duration keepAliveTime);

    // Takes a search token and the nullable MinResults, MaxResults and WaitTime bounds. The reply
    // is GetRecordingSearchResultsResponse, and its ResultList field becomes the
    // FindRecordingResultList this method returns.
    @WebMethod(operationName = "GetRecordingSearchResults", action = "http://www.onvif.org/ver10/search/wsdl/GetRecordingSearchResults")
    @WebResult(name = "ResultList", targetNamespace = "http://www.onvif.org/ver10/search/wsdl")
    @RequestWrapper(localName = "GetRecordingSearchResults", targetNamespace = "http://www.onvif.org/ver10/search/wsdl", className = "org.onvif.ver10.search.wsdl.GetRecordingSearchResults")
    @ResponseWrapper(localName = "GetRecordingSearchResultsResponse", targetNamespace = "http://www.onvif.org/ver10/search/wsdl", className = "org.onvif.ver10.search.wsdl.GetRecordingSearchResultsResponse")
    FindRecordingResultList getRecordingSearchResults(
            @WebParam(name = "SearchToken", targetNamespace = "http://www.onvif.org/ver10/search/wsdl") String searchToken,
            @WebParam(name = "MinResults", targetNamespace = "http://www.onvif.org/ver10/search/wsdl") Integer minResults,
            @WebParam(name = "MaxResults", targetNamespace = "http://www.onvif.org/ver10/search/wsdl") Integer maxResults,
            @WebParam(name = "WaitTime", targetNamespace = "http://www.onvif.org/ver10/search/wsdl") Duration waitTime);

    // No parameters and no search token. The Summary child of GetRecordingSummaryResponse becomes
    // the returned RecordingSummary.
    @WebMethod(operationName = "GetRecordingSummary", action = "http://www.onvif.org/ver10/search/wsdl/GetRecordingSummary")
    @WebResult(name = "Summary", targetNamespace = "http://www.onvif.org/ver10/search/wsdl")
    @RequestWrapper(localName = "GetRecordingSummary", targetNamespace = "http://www.onvif.org/ver10/search/wsdl", className = "org.onvif.ver10.search.wsdl.GetRecordingSummary")
    @ResponseWrapper(localName = "GetRecordingSummaryResponse", targetNamespace = "http://www.onvif.org/ver10/search/wsdl", className = "org.onvif.ver10.search.wsdl.GetRecordingSummaryResponse")
    RecordingSummary getRecordingSummary();

    // Same token-plus-bounds signature as getRecordingSearchResults, but unwraps a
    // FindPTZPositionResultList from the ResultList child. That result type pairs with the
    // PTZPositionFilter search that findPTZPosition starts.
    @WebMethod(operationName = "GetPTZPositionSearchResults", action = "http://www.onvif.org/ver10/search/wsdl/GetPTZPositionSearchResults")
    @WebResult(name = "ResultList", targetNamespace = "http://www.onvif.org/ver10/search/wsdl")
    @RequestWrapper(localName = "GetPTZPositionSearchResults", targetNamespace = "http://www.onvif.org/ver10/search/wsdl", className = "org.onvif.ver10.search.wsdl.GetPTZPositionSearchResults")
    @ResponseWrapper(localName = "GetPTZPositionSearchResultsResponse", targetNamespace = "http://www.onvif.org/ver10/search/wsdl", className = "org.onvif.ver10.search.wsdl.GetPTZPositionSearchResultsResponse")
    FindPTZPositionResultList getPTZPositionSearchResults(
            @WebParam(name = "SearchToken", targetNamespace = "http://www.onvif.org/ver10/search/wsdl") String searchToken,
            @WebParam(name = "MinResults", targetNamespace = "http://www.onvif.org/ver10/search/wsdl") Integer minResults,
            @WebParam(name = "MaxResults", targetNamespace = "http://www.onvif.org/ver10/search/wsdl") Integer maxResults,
            @WebParam(name = "WaitTime", targetNamespace = "http://www.onvif.org/ver10/search/wsdl") Duration waitTime);

    // Takes only a SearchToken and returns the State child of GetSearchStateResponse. The
    // parameter is the same plain String every Find operation returns, so any of their tokens can
    // be passed here.
    @WebMethod(operationName = "GetSearchState", action = "http://www.onvif.org/ver10/search/wsdl/GetSearchState")
    @WebResult(name = "State", targetNamespace = "http://www.onvif.org/ver10/search/wsdl")
    @RequestWrapper(localName = "GetSearchState", targetNamespace = "http://www.onvif.org/ver10/search/wsdl", className = "org.onvif.ver10.search.wsdl.GetSearchState")
    @ResponseWrapper(localName = "GetSearchStateResponse", targetNamespace = "http://www.onvif.org/ver10/search/wsdl", className = "org.onvif.ver10.search.wsdl.GetSearchStateResponse")
    SearchState getSearchState(
            @WebParam(name = "SearchToken", targetNamespace = "http://www.onvif.org/ver10/search/wsdl") String searchToken);

    // Metadata counterpart of findPTZPosition. Its filter element is named MetadataFilter rather
    // than SearchFilter, so renaming this WebParam would change the element name sent on the wire.
    @WebMethod(operationName = "FindMetadata", action = "http://www.onvif.org/ver10/search/wsdl/FindMetadata")
    @WebResult(name = "SearchToken", targetNamespace = "http://www.onvif.org/ver10/search/wsdl")
    @RequestWrapper(localName = "FindMetadata", targetNamespace = "http://www.onvif.org/ver10/search/wsdl", className = "org.onvif.ver10.search.wsdl.FindMetadata")
    @ResponseWrapper(localName = "FindMetadataResponse", targetNamespace = "http://www.onvif.org/ver10/search/wsdl", className = "org.onvif.ver10.search.wsdl.FindMetadataResponse")
    String findMetadata(
            @WebParam(name = "StartPoint", targetNamespace = "http://www.onvif.org/ver10/search/wsdl") XMLGregorianCalendar startPoint,
            @WebParam(name = "EndPoint", targetNamespace = "http://www.onvif.org/ver10/search/wsdl") XMLGregorianCalendar endPoint,
            @WebParam(name = "Scope", targetNamespace = "http://www.onvif.org/ver10/search/wsdl") SearchScope scope,
            @WebParam(name = "MetadataFilter", targetNamespace = "http://www.onvif.org/ver10/search/wsdl") MetadataFilter metadataFilter,
            @WebParam(name = "MaxMatches", targetNamespace = "http://www.onvif.org/ver10/search/wsdl") Integer maxMatches,
            @WebParam(name = "KeepAliveTime", targetNamespace = "http://www.onvif.org/ver10/search/wsdl") Duration keepAliveTime);

    // Event counterpart of getRecordingSearchResults, which unwraps a FindEventResultList from the
    // ResultList child. WaitTime is an xs:duration, for example PT5S for five seconds, and may be
    // null like the two Integer bounds.
    @WebMethod(operationName = "GetEventSearchResults", action = "http://www.onvif.org/ver10/search/wsdl/GetEventSearchResults")
    @WebResult(name = "ResultList", targetNamespace = "http://www.onvif.org/ver10/search/wsdl")
    @RequestWrapper(localName = "GetEventSearchResults", targetNamespace = "http://www.onvif.org/ver10/search/wsdl", className = "org.onvif.ver10.search.wsdl.GetEventSearchResults")
    @ResponseWrapper(localName = "GetEventSearchResultsResponse", targetNamespace = "http://www.onvif.org/ver10/search/wsdl", className = "org.onvif.ver10.search.wsdl.GetEventSearchResultsResponse")
    FindEventResultList getEventSearchResults(
            @WebParam(name = "SearchToken", targetNamespace = "http://www.onvif.org/ver10/search/wsdl") String searchToken,
            @WebParam(name = "MinResults", targetNamespace = "http://www.onvif.org/ver10/search/wsdl") Integer minResults,
            @WebParam(name = "MaxResults", targetNamespace = "http://www.onvif.org/ver10/search/wsdl") Integer maxResults,
            @WebParam(name = "WaitTime", targetNamespace = "http://www.onvif.org/ver10/search/wsdl") Duration waitTime);

    // Takes a search token and returns a dateTime under the element Endpoint with a lowercase p.
    // XML names are case-sensitive, so this spelling differs from the EndPoint parameters of the
    // Find operations and must stay as written to match the response.
    @WebMethod(operationName = "EndSearch", action = "http://www.onvif.org/ver10/search/wsdl/EndSearch")
    @WebResult(name = "Endpoint", targetNamespace = "http://www.onvif.org/ver10/search/wsdl")
    @RequestWrapper(localName = "EndSearch", targetNamespace = "http://www.onvif.org/ver10/search/wsdl", className = "org.onvif.ver10.search.wsdl.EndSearch")
    @ResponseWrapper(localName = "EndSearchResponse", targetNamespace = "http://www.onvif.org/ver10/search/wsdl", className = "org.onvif.ver10.search.wsdl.EndSearchResponse")
    XMLGregorianCalendar endSearch(
            @WebParam(name = "SearchToken", targetNamespace = "http://www.onvif.org/ver10/search/wsdl") String searchToken);

    // Takes a List of recording tokens, marshalled as repeated RecordingTokens elements, plus one
    // Time instant. The repeated MediaAttributes elements of the reply come back as a List, and an
    // empty token list sends no token elements at all.
    @WebMethod(operationName = "GetMediaAttributes", action = "http://www.onvif.org/ver10/search/wsdl/GetMediaAttributes")
    @WebResult(name = "MediaAttributes", targetNamespace = "http://www.onvif.org/ver10/search/wsdl")
    @RequestWrapper(localName = "GetMediaAttributes", targetNamespace = "http://www.onvif.org/ver10/search/wsdl", className = "org.onvif.ver10.search.wsdl.GetMediaAttributes")
    @ResponseWrapper(localName = "GetMediaAttributesResponse", targetNamespace = "http://www.onvif.org/ver10/search/wsdl", className = "org.onvif.ver10.search.wsdl.GetMediaAttributesResponse")
    List<MediaAttributes> getMediaAttributes(
            @WebParam(name = "RecordingTokens", targetNamespace = "http://www.onvif.org/ver10/search/wsdl") List<String> recordingTokens,
            @WebParam(name = "Time", targetNamespace = "http://www.onvif.org/ver10/search/wsdl") XMLGregorianCalendar time);

    // Metadata counterpart of the other result fetches, taking the same MinResults, MaxResults and
    // WaitTime parameters and returning a FindMetadataResultList from the ResultList child.
    @WebMethod(operationName = "GetMetadataSearchResults", action = "http://www.onvif.org/ver10/search/wsdl/GetMetadataSearchResults")
    @WebResult(name = "ResultList", targetNamespace = "http://www.onvif.org/ver10/search/wsdl")
    @RequestWrapper(localName = "GetMetadataSearchResults", targetNamespace = "http://www.onvif.org/ver10/search/wsdl", className = "org.onvif.ver10.search.wsdl.GetMetadataSearchResults")
    @ResponseWrapper(localName = "GetMetadataSearchResultsResponse", targetNamespace = "http://www.onvif.org/ver10/search/wsdl", className = "org.onvif.ver10.search.wsdl.GetMetadataSearchResultsResponse")
    FindMetadataResultList getMetadataSearchResults(
            @WebParam(name = "SearchToken", targetNamespace = "http://www.onvif.org/ver10/search/wsdl") String searchToken,
            @WebParam(name = "MinResults", targetNamespace = "http://www.onvif.org/ver10/search/wsdl") Integer minResults,
            @WebParam(name = "MaxResults", targetNamespace = "http://www.onvif.org/ver10/search/wsdl") Integer maxResults,
            @WebParam(name = "WaitTime", targetNamespace = "http://www.onvif.org/ver10/search/wsdl") Duration waitTime);

    // Looks up one recording directly by its RecordingToken rather than by a search token, and
    // returns the RecordingInformation child of the reply.
    @WebMethod(operationName = "GetRecordingInformation", action = "http://www.onvif.org/ver10/search/wsdl/GetRecordingInformation")
    @WebResult(name = "RecordingInformation", targetNamespace = "http://www.onvif.org/ver10/search/wsdl")
    @RequestWrapper(localName = "GetRecordingInformation", targetNamespace = "http://www.onvif.org/ver10/search/wsdl", className = "org.onvif.ver10.search.wsdl.GetRecordingInformation")
    @ResponseWrapper(localName = "GetRecordingInformationResponse", targetNamespace = "http://www.onvif.org/ver10/search/wsdl", className = "org.onvif.ver10.search.wsdl.GetRecordingInformationResponse")
    RecordingInformation getRecordingInformation(
            @WebParam(name = "RecordingToken", targetNamespace = "http://www.onvif.org/ver10/search/wsdl") String recordingToken);

    // The only Find operation without StartPoint and EndPoint. It takes a Scope, MaxMatches and
    // KeepAliveTime and returns a SearchToken whose type matches the parameter of
    // getRecordingSearchResults.
    @WebMethod(operationName = "FindRecordings", action = "http://www.onvif.org/ver10/search/wsdl/FindRecordings")
    @WebResult(name = "SearchToken", targetNamespace = "http://www.onvif.org/ver10/search/wsdl")
    @RequestWrapper(localName = "FindRecordings", targetNamespace = "http://www.onvif.org/ver10/search/wsdl", className = "org.onvif.ver10.search.wsdl.FindRecordings")
    @ResponseWrapper(localName = "FindRecordingsResponse", targetNamespace = "http://www.onvif.org/ver10/search/wsdl", className = "org.onvif.ver10.search.wsdl.FindRecordingsResponse")
    String findRecordings(
            @WebParam(name = "Scope", targetNamespace = "http://www.onvif.org/ver10/search/wsdl") SearchScope scope,
            @WebParam(name = "MaxMatches", targetNamespace = "http://www.onvif.org/ver10/search/wsdl") Integer maxMatches,
            @WebParam(name = "KeepAliveTime", targetNamespace = "http://www.onvif.org/ver10/search/wsdl") Duration keepAliveTime);
}
