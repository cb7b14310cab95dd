package com.albenex.pss.onvif.nvt;

import com.albenex.pss.manager.logic.onvif.OnvifAuthenticator;
import com.albenex.pss.manager.logic.onvif.OnvifLogic;
import com.albenex.pss.manager.model.RtspOutputIp;
import com.albenex.pss.util.Log;

import jakarta.annotation.Resource;
import jakarta.jws.WebService;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.ws.BindingType;
import jakarta.xml.ws.Holder;
import jakarta.xml.ws.WebServiceContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

import org.onvif.ver10.recording.wsdl.Capabilities;
import org.onvif.ver10.recording.wsdl.ExportRecordedDataResponse;
import org.onvif.ver10.recording.wsdl.GetExportRecordedDataState;
import org.onvif.ver10.recording.wsdl.GetExportRecordedDataStateResponse;
import org.onvif.ver10.recording.wsdl.RecordingOptions;
import org.onvif.ver10.recording.wsdl.RecordingPort;
import org.onvif.ver10.recording.wsdl.StopExportRecordedData;
import org.onvif.ver10.recording.wsdl.StopExportRecordedDataResponse;
import org.onvif.ver10.schema.GetRecordingJobsResponseItem;
import org.onvif.ver10.schema.GetRecordingsResponseItem;
import org.onvif.ver10.schema.GetTracksResponseItem;
import org.onvif.ver10.schema.GetTracksResponseList;
import org.onvif.ver10.schema.RecordingConfiguration;
import org.onvif.ver10.schema.RecordingJobConfiguration;
import org.onvif.ver10.schema.RecordingJobStateInformation;
import org.onvif.ver10.schema.SearchScope;
import org.onvif.ver10.schema.StorageReferencePath;
import org.onvif.ver10.schema.TrackConfiguration;

/**
 * SOAP endpoint for the ONVIF recording service, bound to SOAP 1.2 over HTTP; only the read
 * operations return data, the rest just log the call.
 */
@WebService(
		targetNamespace = "http://www.onvif.org/ver10/recording/wsdl",
		serviceName = "RecordingService",
		portName = "RecordingPort",
		endpointInterface = "org.onvif.ver10.recording.wsdl.RecordingPort", 
		wsdlLocation = "wsdl/ver10/recording.wsdl")
@BindingType(value="http://www.w3.org/2003/05/soap/bindings/HTTP/")
public class RecordingPortImpl implements RecordingPort {
	
	private static final Log LOG = Log.makeLog();
	
    /**
     * Injected by the JAX-WS runtime per request; used to find the calling agent and the HTTP
     * request, so it is only meaningful inside a web service call.
     */
    @Resource
    WebServiceContext context;
    
    private final OnvifLogic service;

    public RecordingPortImpl(OnvifLogic service) {
        this.service = service;
}
    
  	
  	/**
  	 * Prefixes every log line with the calling agent so calls from different clients can be told
  	 * apart.
  	 */
  	private void logMethod(String msg, Object...args) {
  		LOG.info("[" + OnvifLogic.getAgent(context) + "]." + msg, args);
  	}

  	
	/**
	 * Resolves the encoder profile for the current HTTP request; several methods call it only for
	 * that lookup and discard the result.
	 */
	private OnvifEncoderProfile encoderProfile() {
		return service.getEncoderProfile(getRequest());
	}

	private HttpServletRequest getRequest() {
		return OnvifLogic.getRequest(context);
	}


	@Override
	//Returns the recordings available to the current user, each with a video and an audio track
	public List<GetRecordingsResponseItem> getRecordings() {
		logMethod("getRecordings");
		
		// The output's assigned channel range bounds which recordings are returned; it is logged
		// 1-based, so channels 0-3 show as 1-4.
		RtspOutputIp output = encoderProfile().getOutputIp();
		List<OnvifRecording> results = service.getRecordings(output, OnvifAuthenticator.getCurrentUsername());
		List<GetRecordingsResponseItem> recordings = new ArrayList<>();
		
		if (LOG.doTrace())
			LOG.trace("Retrieving details of %d recordings for channels %d-%d", results.size(), output.getAssignedStart() + 1, output.getAssignedEnd() + 1);
		
		// The lookup and the trace above still run when historic footage is disabled; only the
		// answer is empty.
		if (!service.isRtspHistoricFootageEnabled()) {
			//historic footage disabled: answer with an empty list
			return recordings;
		}
		
		// Each recording is answered with a fixed video and audio track pair, whatever track types
		// the recording itself carries.
		results.forEach(recording -> {
			GetRecordingsResponseItem item = new GetRecordingsResponseItem();
			// The recording token is the bare channel number, e.g. channel 7 gives "7", with no
			// track-type suffix.
			item.setRecordingToken(String.valueOf(recording.getChannel()));
			item.setConfiguration(RecordingUtil.toRecordingConfiguration(recording));
			GetTracksResponseList trackList = new GetTracksResponseList();
			item.setTracks(trackList);
			List<GetTracksResponseItem> tracks = trackList.getTrack();
	
			//video track
			OnvifRecordingTrack recordingTrack = new OnvifRecordingTrack(recording.getChannel(), OnvifTrackType.VIDEO);
			GetTracksResponseItem track = new GetTracksResponseItem();
			track.setTrackToken(recordingTrack.toString());
			TrackConfiguration trackConfiguration = RecordingUtil.toTrackConfiguration(recordingTrack);
			track.setConfiguration(trackConfiguration);
			tracks.add(track);
			//audio track
			recordingTrack = new OnvifRecordingTrack(recording.getChannel(), OnvifTrackType.AUDIO);
			track = new GetTracksResponseItem();
			track.setTrackToken(recordingTrack.toString());
			trackConfiguration = RecordingUtil.toTrackConfiguration(recordingTrack);
			track.setConfiguration(trackConfiguration);
			tracks.add(track);
				
			// For the trace, a recording with an operator names the operator's username, otherwise
			// the device's display id.
			if (LOG.doTrace()) 
				LOG.trace("Recording %d is for %s %s from %s to %s", recording.getChannel(), 
							recording.getOperator() != null ? "operator" : "device",
							recording.getOperator() != null ? recording.getOperator().getUsername() :
																recording.getDevice().getDisplayId(),
							new Date(recording.getStartTime()).toString(),
							new Date(recording.getEndTime()).toString());
			recordings.add(item);
		});
		
		return recordings;
	}

	@Override 	
	//Delete the specified Track from the specified recording
	public void deleteTrack(String recordingToken, String trackToken) {
		logMethod("deleteTrack");
		//Not supported!
	}

	
	@Override
	//Delete the specified Recording and all tracks associated with it.
	public void deleteRecording(String recordingToken) {
		logMethod("deleteRecording");
		//Not supported!
	}

	
	@Override
	//Create a track on the specified recording
	public String createTrack(String recordingToken, TrackConfiguration trackConfiguration) {
		logMethod("createTrack");
		//Not supported!
		return "";
	}

	
	
	@Override
	//Returns the properties of all recording jobs
	public List<GetRecordingJobsResponseItem> getRecordingJobs() {
		// Answers null rather than an empty list.
		logMethod("getRecordingJobs");
		//Not supported!
		return null;
	}

	
	@Override
	//Set the settings of a recording job
	public void setRecordingJobConfiguration(String jobToken, Holder<RecordingJobConfiguration> jobConfiguration) {
		logMethod("setRecordingJobConfiguration");
	}

	
	
	@Override
	//Set recording configuration
	public void setRecordingConfiguration(String recordingToken, RecordingConfiguration recordingConfiguration) {
		logMethod("setRecordingConfiguration");
		//Not supported!
	}

	
	@Override
	//Returns the configuration parameters of the recording
	//If the RecordingToken does not exist the device shall return a wsa:InvalidArgVal ter:NoRecording SOAP fault.
	public RecordingConfiguration getRecordingConfiguration(String recordingToken) {
		logMethod("getRecordingConfiguration(%s)", recordingToken);
		// Called only for the profile lookup; its result is not used here.
		encoderProfile();
		// Lookup is per current user, so a token the user cannot see faults as NoRecording just
		// like an unknown one.
		OnvifRecording recording = service.getRecording(recordingToken, OnvifAuthenticator.getCurrentUsername());
		if (recording == null)
			throw Onvif.onvifFaultInvalidArg("NoRecording");
		
		if (LOG.doTrace()) 
			LOG.trace("Recording %s is for channel %d and %s %s from %s to %s", 
						recordingToken,
						recording.getChannel(), 
						recording.getOperator() != null ? "operator" : "device",
						recording.getOperator() != null ? recording.getOperator().getUsername() :
															recording.getDevice().getDisplayId(),
						new Date(recording.getStartTime()).toString(),
						new Date(recording.getEndTime()).toString());
		
		return RecordingUtil.toRecordingConfiguration(recording);
	}

	@Override
	//Returns the status of a data export
	public GetExportRecordedDataStateResponse getExportRecordedDataState(GetExportRecordedDataState parameters) {
		logMethod("getExportRecordedDataState");
		return null;
	}

	@Override
	//Set the mode of a recording job
	public void setRecordingJobMode(String jobToken, String mode) {
		logMethod("setRecordingJobMode");
		//Not supported!
	}

	@Override
	//Returns the configuration parameters of the track
	//If the TrackToken does not exist the device shall return a wsa:InvalidArgVal ter:NoTrack SOAP fault.
	//If the RecordingToken does not exist the device shall return a wsa:InvalidArgVal ter:NoRecording SOAP fault.
	public TrackConfiguration getTrackConfiguration(String recordingToken, String trackToken) {
		logMethod("getTrackConfiguration(%s, %s)", recordingToken, trackToken);

		encoderProfile();
		// The recording is checked before the track, so a bad recording token faults as
		// NoRecording even if the track token is also bad.
		OnvifRecording recording = service.getRecording(recordingToken, OnvifAuthenticator.getCurrentUsername());
		if (recording == null)
			throw Onvif.onvifFaultInvalidArg("NoRecording");
				
		// The track token is resolved by the recording, not matched against the tokens listed by
		// getRecordings.
		OnvifRecordingTrack track = recording.getTrack(trackToken); 
		if (track == null)
			throw Onvif.onvifFaultInvalidArg("NoTrack");
		
		return RecordingUtil.toTrackConfiguration(track);
	}

	@Override
	//Starts exporting recorded data to the provided destination.
	public void exportRecordedData(XMLGregorianCalendar startPoint, XMLGregorianCalendar endPoint,
			SearchScope searchScope, String fileFormat, StorageReferencePath storageDestination,
			Holder<String> operationToken, Holder<List<String>> fileNames,
			Holder<ExportRecordedDataResponse.Extension> extension) {
		logMethod("exportRecordedData");
		//Not supported!
		operationToken.value = "";
		fileNames.value = null;	
		extension.value = null;
	}

	@Override
	//Create a recording even if no information about the recording is present.
	public String createRecording(RecordingConfiguration recordingConfiguration) {
		logMethod("createRecording");
		//Not supported
		return "";
	}
	
	
	@Override
	//Set the track configuration
	public void setTrackConfiguration(String recordingToken, String trackToken, TrackConfiguration trackConfiguration) {
		logMethod("setTrackConfiguration");
		//Not supported
	}

	@Override //createRecordingJob
	//Creates a recording job
	public void createRecordingJob(Holder<RecordingJobConfiguration> jobConfiguration, Holder<String> jobToken) {
		logMethod("createRecordingJob");
		//Not supported
		jobToken.value = "";
	}

	
	@Override //getRecordingJobConfiguration
	//Returns the configuration parameters of a recording job
	public RecordingJobConfiguration getRecordingJobConfiguration(String jobToken) {
		logMethod("getRecordingJobConfiguration");
		//Not supported
		return null;
	}

	
	@Override 
	//Stops exporting recorded data
	public StopExportRecordedDataResponse stopExportRecordedData(StopExportRecordedData parameters) {
		logMethod("stopExportRecordedData");
		return null;
	}

	@Override
	//Returns the range of all configuration parameters
	public RecordingOptions getRecordingOptions(String recordingToken) {
		logMethod("getRecordingOptions(%s)", recordingToken);
		return null;
	}

	
	@Override
	//Delete a recording job from a device
	public void deleteRecordingJob(String jobToken) {
		logMethod("deleteRecordingJob");
		//Not supported
	}

	
	@Override
	//Returns the capabilities of the recording service.
	//The result is returned in a typed answer.
	public Capabilities getServiceCapabilities() {
		logMethod("getServiceCapabilities");
		// Profile lookup done for the current request before answering the encoder-wide
		// capabilities.
		encoderProfile();
		return service.getEncoder().getRecordingCapabilities();
	}

	@Override
	//Returns the current state information for a recording job
	public RecordingJobStateInformation getRecordingJobState(String jobToken) {
		logMethod("getRecordingJobState(%s)", jobToken);
		//Not supported
		return null;
	}


}
