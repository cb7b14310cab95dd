/*
 * Declares the contract for the recording SOAP service. A JAX-WS runtime turns each method into
 * one operation, either as a client proxy call or as an endpoint dispatch. For most methods the
 * runtime packs the arguments into the named request wrapper bean, marshals it with JAXB and sends
 * it with the given SOAP action. It then unpacks the response wrapper into the return value or
 * into Holder arguments. Two export operations skip wrapping and exchange whole request and
 * response beans instead. The string tokens that the create operations return carry the same
 * element names (RecordingToken, TrackToken, JobToken) that the get, set and delete operations
 * take, and the interface itself keeps no state.
 */
package org.onvif.ver10.recording.wsdl;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.jws.soap.SOAPBinding;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.ws.Holder;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;

import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

import org.onvif.ver10.schema.GetRecordingJobsResponseItem;
import org.onvif.ver10.schema.GetRecordingsResponseItem;
import org.onvif.ver10.schema.RecordingConfiguration;
import org.onvif.ver10.schema.RecordingJobConfiguration;
import org.onvif.ver10.schema.RecordingJobStateInformation;
import org.onvif.ver10.schema.SearchScope;
import org.onvif.ver10.schema.StorageReferencePath;
import org.onvif.ver10.schema.TrackConfiguration;

@WebService(targetNamespace = "http://www.onvif.org/ver10/recording/wsdl", name = "RecordingPort")
@XmlSeeAlso({org.oasis_open.docs.wsrf.bf_2.ObjectFactory.class, org.w3._2004._08.xop.include.ObjectFactory.class, org.onvif.ver10.schema.ObjectFactory.class, org.oasis_open.docs.wsn.b_2.ObjectFactory.class, org.oasis_open.docs.wsn.t_1.ObjectFactory.class, ObjectFactory.class, org.w3._2003._05.soap_envelope.ObjectFactory.class, org.w3._2005._05.xmlmime.ObjectFactory.class })
public interface RecordingPort {

    // Takes no arguments, so the request wrapper is an empty element. Each RecordingItem child of
    // the response wrapper becomes one list element, in the order the elements appear in the
    // message.
    @WebMethod(operationName = "GetRecordings", action = "http://www.onvif.org/ver10/recording/wsdl/GetRecordings")
    @RequestWrapper(localName = "GetRecordings", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl", className = "org.onvif.ver10.recording.wsdl.GetRecordings")
    @ResponseWrapper(localName = "GetRecordingsResponse", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl", className = "org.onvif.ver10.recording.wsdl.GetRecordingsResponse")
    @WebResult(name = "RecordingItem", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
    public List<GetRecordingsResponseItem> getRecordings();

    // Both tokens go out as child elements of the wrapper, in parameter order. With a void return
    // the response wrapper carries no data, so the call simply completes when it arrives, and
    // service errors surface as SOAP fault exceptions.
    @WebMethod(operationName = "DeleteTrack", action = "http://www.onvif.org/ver10/recording/wsdl/DeleteTrack")
    @RequestWrapper(localName = "DeleteTrack", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl", className = "org.onvif.ver10.recording.wsdl.DeleteTrack")
    @ResponseWrapper(localName = "DeleteTrackResponse", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl", className = "org.onvif.ver10.recording.wsdl.DeleteTrackResponse")
    public void deleteTrack(
        @WebParam(name = "RecordingToken", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
        java.lang.String recordingToken,
        @WebParam(name = "TrackToken", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
        java.lang.String trackToken
    );

    // Sends one recording token and gets only the empty response wrapper back, so success shows
    // only as the absence of a fault.
    @WebMethod(operationName = "DeleteRecording", action = "http://www.onvif.org/ver10/recording/wsdl/DeleteRecording")
    @RequestWrapper(localName = "DeleteRecording", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl", className = "org.onvif.ver10.recording.wsdl.DeleteRecording")
    @ResponseWrapper(localName = "DeleteRecordingResponse", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl", className = "org.onvif.ver10.recording.wsdl.DeleteRecordingResponse")
    public void deleteRecording(
        @WebParam(name = "RecordingToken", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
        java.lang.String recordingToken
    );

    // The TrackToken element of the response wrapper is returned directly. The same element name
    // is what getTrackConfiguration, setTrackConfiguration and deleteTrack take alongside the
    // recording token.
    @WebMethod(operationName = "CreateTrack", action = "http://www.onvif.org/ver10/recording/wsdl/CreateTrack")
    @RequestWrapper(localName = "CreateTrack", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl", className = "org.onvif.ver10.recording.wsdl.CreateTrack")
    @ResponseWrapper(localName = "CreateTrackResponse", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl", className = "org.onvif.ver10.recording.wsdl.CreateTrackResponse")
    @WebResult(name = "TrackToken", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
    public java.lang.String createTrack(
        @WebParam(name = "RecordingToken", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
        java.lang.String recordingToken,
        @WebParam(name = "TrackConfiguration", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
        TrackConfiguration trackConfiguration
    );

    // Works like getRecordings: it takes nothing and returns one list entry per JobItem element of
    // the response.
    @WebMethod(operationName = "GetRecordingJobs", action = "http://www.onvif.org/ver10/recording/wsdl/GetRecordingJobs")
    @RequestWrapper(localName = "GetRecordingJobs", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl", className = "org.onvif.ver10.recording.wsdl.GetRecordingJobs")
    @ResponseWrapper(localName = "GetRecordingJobsResponse", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl", className = "org.onvif.ver10.recording.wsdl.GetRecordingJobsResponse")
    @WebResult(name = "JobItem", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
    public List<GetRecordingJobsResponseItem> getRecordingJobs();

    // The configuration is INOUT. The holder's value is sent in the request, and after the call
    // the runtime replaces it with the JobConfiguration from SetRecordingJobConfigurationResponse,
    // where that element is required. Callers must pass a non-null Holder and should read the
    // configuration back from it rather than reuse the object they sent.
    @WebMethod(operationName = "SetRecordingJobConfiguration", action = "http://www.onvif.org/ver10/recording/wsdl/SetRecordingJobConfiguration")
    @RequestWrapper(localName = "SetRecordingJobConfiguration", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl", className = "org.onvif.ver10.recording.wsdl.SetRecordingJobConfiguration")
    @ResponseWrapper(localName = "SetRecordingJobConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl", className = "org.onvif.ver10.recording.wsdl.SetRecordingJobConfigurationResponse")
    public void setRecordingJobConfiguration(
        @WebParam(name = "JobToken", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
        java.lang.String jobToken,
        @WebParam(mode = WebParam.Mode.INOUT, name = "JobConfiguration", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
        Holder<RecordingJobConfiguration> jobConfiguration
    );

    // Unlike the job variant, the configuration here is a plain input.
    // SetRecordingConfigurationResponse has no content, so nothing comes back to the caller.
    @WebMethod(operationName = "SetRecordingConfiguration", action = "http://www.onvif.org/ver10/recording/wsdl/SetRecordingConfiguration")
    @RequestWrapper(localName = "SetRecordingConfiguration", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl", className = "org.onvif.ver10.recording.wsdl.SetRecordingConfiguration")
    @ResponseWrapper(localName = "SetRecordingConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl", className = "org.onvif.ver10.recording.wsdl.SetRecordingConfigurationResponse")
    public void setRecordingConfiguration(
        @WebParam(name = "RecordingToken", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
        java.lang.String recordingToken,
        @WebParam(name = "RecordingConfiguration", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
        RecordingConfiguration recordingConfiguration
    );

    // Returns the RecordingConfiguration child of the response wrapper, the same type that
    // setRecordingConfiguration and createRecording send.
    @WebMethod(operationName = "GetRecordingConfiguration", action = "http://www.onvif.org/ver10/recording/wsdl/GetRecordingConfiguration")
    @RequestWrapper(localName = "GetRecordingConfiguration", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl", className = "org.onvif.ver10.recording.wsdl.GetRecordingConfiguration")
    @ResponseWrapper(localName = "GetRecordingConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl", className = "org.onvif.ver10.recording.wsdl.GetRecordingConfigurationResponse")
    @WebResult(name = "RecordingConfiguration", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
    public RecordingConfiguration getRecordingConfiguration(
        @WebParam(name = "RecordingToken", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
        java.lang.String recordingToken
    );

    // Uses BARE style, so no wrapper is built from the arguments. The caller fills the whole
    // GetExportRecordedDataState bean, which becomes the single body part, and the whole response
    // bean is returned. Adding parameters here would change the message shape, because a bare
    // operation carries its body as this one part.
    @WebResult(name = "GetExportRecordedDataStateResponse", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl", partName = "parameters")
    @WebMethod(operationName = "GetExportRecordedDataState", action = "http://www.onvif.org/ver10/recording/wsdl/GetExportRecordedDataState")
    @SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
    public GetExportRecordedDataStateResponse getExportRecordedDataState(
        @WebParam(partName = "parameters", name = "GetExportRecordedDataState", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
        GetExportRecordedDataState parameters
    );

    // The mode is a plain string with no check in this interface. Whatever text is passed goes out
    // as the Mode element, and a value the service rejects only shows up as a fault.
    @WebMethod(operationName = "SetRecordingJobMode", action = "http://www.onvif.org/ver10/recording/wsdl/SetRecordingJobMode")
    @RequestWrapper(localName = "SetRecordingJobMode", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl", className = "org.onvif.ver10.recording.wsdl.SetRecordingJobMode")
    @ResponseWrapper(localName = "SetRecordingJobModeResponse", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl", className = "org.onvif.ver10.recording.wsdl.SetRecordingJobModeResponse")
    public void setRecordingJobMode(
        @WebParam(name = "JobToken", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
        java.lang.String jobToken,
        @WebParam(name = "Mode", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
        java.lang.String mode
    );

    // A track is addressed by two tokens, the recording token and the track token, the same pair
    // that deleteTrack and setTrackConfiguration take.
    @WebMethod(operationName = "GetTrackConfiguration", action = "http://www.onvif.org/ver10/recording/wsdl/GetTrackConfiguration")
    @RequestWrapper(localName = "GetTrackConfiguration", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl", className = "org.onvif.ver10.recording.wsdl.GetTrackConfiguration")
    @ResponseWrapper(localName = "GetTrackConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl", className = "org.onvif.ver10.recording.wsdl.GetTrackConfigurationResponse")
    @WebResult(name = "TrackConfiguration", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
    public TrackConfiguration getTrackConfiguration(
        @WebParam(name = "RecordingToken", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
        java.lang.String recordingToken,
        @WebParam(name = "TrackToken", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
        java.lang.String trackToken
    );

    // The five inputs form the request. Because the method returns void, the results travel
    // through the three OUT holders, which the runtime fills after the call with the response's
    // OperationToken, FileNames and Extension. Callers pass non-null empty Holder objects and read
    // them afterwards; FileNames arrives as a list.
    @WebMethod(operationName = "ExportRecordedData", action = "http://www.onvif.org/ver10/recording/wsdl/ExportRecordedData")
    @RequestWrapper(localName = "ExportRecordedData", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl", className = "org.onvif.ver10.recording.wsdl.ExportRecordedData")
    @ResponseWrapper(localName = "ExportRecordedDataResponse", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl", className = "org.onvif.ver10.recording.wsdl.ExportRecordedDataResponse")
    public void exportRecordedData(
        @WebParam(name = "StartPoint", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
        XMLGregorianCalendar startPoint,
        @WebParam(name = "EndPoint", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
        XMLGregorianCalendar endPoint,
        @WebParam(name = "SearchScope", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
        SearchScope searchScope,
        @WebParam(name = "FileFormat", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
        java.lang.String fileFormat,
        @WebParam(name = "StorageDestination", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
        StorageReferencePath storageDestination,
        @WebParam(mode = WebParam.Mode.OUT, name = "OperationToken", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
        Holder<java.lang.String> operationToken,
        @WebParam(mode = WebParam.Mode.OUT, name = "FileNames", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
        Holder<List<java.lang.String>> fileNames,
        @WebParam(mode = WebParam.Mode.OUT, name = "Extension", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
        Holder<ExportRecordedDataResponse.Extension> extension
    );

    // Returns the RecordingToken element of the response. Other operations in this interface take
    // a parameter under that same element name.
    @WebMethod(operationName = "CreateRecording", action = "http://www.onvif.org/ver10/recording/wsdl/CreateRecording")
    @RequestWrapper(localName = "CreateRecording", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl", className = "org.onvif.ver10.recording.wsdl.CreateRecording")
    @ResponseWrapper(localName = "CreateRecordingResponse", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl", className = "org.onvif.ver10.recording.wsdl.CreateRecordingResponse")
    @WebResult(name = "RecordingToken", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
    public java.lang.String createRecording(
        @WebParam(name = "RecordingConfiguration", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
        RecordingConfiguration recordingConfiguration
    );

    // Takes the same recording and track tokens as getTrackConfiguration plus the new
    // configuration. SetTrackConfigurationResponse is empty, so nothing comes back.
    @WebMethod(operationName = "SetTrackConfiguration", action = "http://www.onvif.org/ver10/recording/wsdl/SetTrackConfiguration")
    @RequestWrapper(localName = "SetTrackConfiguration", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl", className = "org.onvif.ver10.recording.wsdl.SetTrackConfiguration")
    @ResponseWrapper(localName = "SetTrackConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl", className = "org.onvif.ver10.recording.wsdl.SetTrackConfigurationResponse")
    public void setTrackConfiguration(
        @WebParam(name = "RecordingToken", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
        java.lang.String recordingToken,
        @WebParam(name = "TrackToken", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
        java.lang.String trackToken,
        @WebParam(name = "TrackConfiguration", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
        TrackConfiguration trackConfiguration
    );

    // Has two result channels. jobConfiguration is INOUT, so the configuration sent is replaced by
    // the one in the response. jobToken is OUT and is filled with the JobToken from the response.
    // Both holders must be non-null, and that token is the element name that the job get, set,
    // mode, state and delete operations take.
    @WebMethod(operationName = "CreateRecordingJob", action = "http://www.onvif.org/ver10/recording/wsdl/CreateRecordingJob")
    @RequestWrapper(localName = "CreateRecordingJob", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl", className = "org.onvif.ver10.recording.wsdl.CreateRecordingJob")
    @ResponseWrapper(localName = "CreateRecordingJobResponse", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl", className = "org.onvif.ver10.recording.wsdl.CreateRecordingJobResponse")
    public void createRecordingJob(
        @WebParam(mode = WebParam.Mode.INOUT, name = "JobConfiguration", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
        Holder<RecordingJobConfiguration> jobConfiguration,
        @WebParam(mode = WebParam.Mode.OUT, name = "JobToken", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
        Holder<java.lang.String> jobToken
    );

    // Returns the JobConfiguration element of the response, the same type that the create and set
    // job operations exchange through their holders.
    @WebMethod(operationName = "GetRecordingJobConfiguration", action = "http://www.onvif.org/ver10/recording/wsdl/GetRecordingJobConfiguration")
    @RequestWrapper(localName = "GetRecordingJobConfiguration", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl", className = "org.onvif.ver10.recording.wsdl.GetRecordingJobConfiguration")
    @ResponseWrapper(localName = "GetRecordingJobConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl", className = "org.onvif.ver10.recording.wsdl.GetRecordingJobConfigurationResponse")
    @WebResult(name = "JobConfiguration", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
    public RecordingJobConfiguration getRecordingJobConfiguration(
        @WebParam(name = "JobToken", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
        java.lang.String jobToken
    );

    // Uses BARE style like getExportRecordedDataState: the caller builds the
    // StopExportRecordedData request bean as a whole and receives the whole response bean back.
    @WebResult(name = "StopExportRecordedDataResponse", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl", partName = "parameters")
    @WebMethod(operationName = "StopExportRecordedData", action = "http://www.onvif.org/ver10/recording/wsdl/StopExportRecordedData")
    @SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
    public StopExportRecordedDataResponse stopExportRecordedData(
        @WebParam(partName = "parameters", name = "StopExportRecordedData", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
        StopExportRecordedData parameters
    );

    // The return type is written with its full package name. It is this wsdl package's
    // RecordingOptions, not a type from the schema package that supplies most other types here.
    @WebMethod(operationName = "GetRecordingOptions", action = "http://www.onvif.org/ver10/recording/wsdl/GetRecordingOptions")
    @RequestWrapper(localName = "GetRecordingOptions", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl", className = "org.onvif.ver10.recording.wsdl.GetRecordingOptions")
    @ResponseWrapper(localName = "GetRecordingOptionsResponse", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl", className = "org.onvif.ver10.recording.wsdl.GetRecordingOptionsResponse")
    @WebResult(name = "Options", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
    public org.onvif.ver10.recording.wsdl.RecordingOptions getRecordingOptions(
        @WebParam(name = "RecordingToken", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
        java.lang.String recordingToken
    );

    // Takes a JobToken, the element that createRecordingJob fills. As with the other deletes,
    // success shows only as the absence of a fault.
    @WebMethod(operationName = "DeleteRecordingJob", action = "http://www.onvif.org/ver10/recording/wsdl/DeleteRecordingJob")
    @RequestWrapper(localName = "DeleteRecordingJob", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl", className = "org.onvif.ver10.recording.wsdl.DeleteRecordingJob")
    @ResponseWrapper(localName = "DeleteRecordingJobResponse", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl", className = "org.onvif.ver10.recording.wsdl.DeleteRecordingJobResponse")
    public void deleteRecordingJob(
        @WebParam(name = "JobToken", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
        java.lang.String jobToken
    );

    // Takes no arguments and returns the Capabilities element of the response. The type is this
    // package's Capabilities class, written fully qualified.
    @WebMethod(operationName = "GetServiceCapabilities", action = "http://www.onvif.org/ver10/recording/wsdl/GetServiceCapabilities")
    @RequestWrapper(localName = "GetServiceCapabilities", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl", className = "org.onvif.ver10.recording.wsdl.GetServiceCapabilities")
    @ResponseWrapper(localName = "GetServiceCapabilitiesResponse", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl", className = "org.onvif.ver10.recording.wsdl.GetServiceCapabilitiesResponse")
    @WebResult(name = "Capabilities", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
    public org.onvif.ver10.recording.wsdl.Capabilities getServiceCapabilities();

    // Returns state information for one job token as the schema package's
    // RecordingJobStateInformation type, which is separate from the configuration that
    // getRecordingJobConfiguration returns.
    @WebMethod(operationName = "GetRecordingJobState", action = "http://www.onvif.org/ver10/recording/wsdl/GetRecordingJobState")
    @RequestWrapper(localName = "GetRecordingJobState", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl", className = "org.onvif.ver10.recording.wsdl.GetRecordingJobState")
    @ResponseWrapper(localName = "GetRecordingJobStateResponse", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl", className = "org.onvif.ver10.recording.wsdl.GetRecordingJobStateResponse")
    @WebResult(name = "State", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
    public RecordingJobStateInformation getRecordingJobState(
        @WebParam(name = "JobToken", targetNamespace = "http://www.onvif.org/ver10/recording/wsdl")
        java.lang.String jobToken
    );
}
