package com.albenex.pss.onvif.nvt;

import com.albenex.pss.manager.logic.onvif.OnvifAuthenticator;
import com.albenex.pss.manager.logic.onvif.OnvifLogic;
import com.albenex.pss.util.Log;

import jakarta.annotation.Resource;
import jakarta.jws.WebService;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.ws.BindingType;
import jakarta.xml.ws.WebServiceContext;

import org.onvif.ver10.replay.wsdl.Capabilities;
import org.onvif.ver10.replay.wsdl.ReplayPort;
import org.onvif.ver10.schema.ReplayConfiguration;
import org.onvif.ver10.schema.StreamSetup;

/**
 * SOAP endpoint for the ONVIF replay service, bound to SOAP 1.2 over HTTP; only capabilities and
 * replay URIs are answered.
 */
@WebService(
targetNamespace = "http://www.onvif.org/ver10/replay/wsdl",
serviceName = "ReplayService",
portName = "ReplayPort",
endpointInterface = "org.onvif.ver10.replay.wsdl.ReplayPort", 
wsdlLocation = "wsdl/ver10/replay.wsdl")
@BindingType(value="http://www.w3.org/2003/05/soap/bindings/HTTP/")
public class ReplayPortImpl implements ReplayPort {

	private static final Log LOG = Log.makeLog();

	@Resource
    WebServiceContext context;

	private final OnvifLogic service;
	
    public ReplayPortImpl(OnvifLogic service) {
		this.service = service;
	}
    
	private void logMethod(String msg, Object...args) {
		LOG.info("[" + OnvifLogic.getAgent(context) + "]." + msg, args);
	}

	private OnvifEncoderProfile encoderProfile() {
		return service.getEncoderProfile(getRequest());
	}

	private HttpServletRequest getRequest() {
		return OnvifLogic.getRequest(context);
	}

	@Override
	//Returns the capabilities of the replay service.
	//The result is returned in a typed answer.
	public Capabilities getServiceCapabilities() {
		logMethod("getServiceCapabilities");
		encoderProfile();
		return service.getEncoder().getReplayCapabilities();
	}


	@Override
	//Request a Uri to stream the recording from historic data
	//Returns the replay address of the recording's channel
	public String getReplayUri(StreamSetup streamSetup, String recordingToken) {
		logMethod("getReplayUri(... , %s)", recordingToken);
		//streamSetup is ignored
		OnvifEncoderProfile profile = encoderProfile();
		// A token not visible to the current user faults as NoRecording.
		OnvifRecording recording = service.getRecording(recordingToken, OnvifAuthenticator.getCurrentUsername());
		if (recording == null)
			throw Onvif.onvifFaultInvalidArg("NoRecording");
		
		// The replay address depends on the channel and the incoming request, so it can differ per
		// client.
		String uri = profile.getReplayAddress(recording.getChannel(), getRequest());

		if (LOG.doTrace()) 
			LOG.trace("Reporting replayUri for channel %d as %s", recording.getChannel(), uri);
		
		return uri;
		
	}

	@Override
	//Gets the replay configuration of a device.
	public ReplayConfiguration getReplayConfiguration() {
		logMethod("getReplayConfiguration");
		//Not supported!
		return null;
	}

	@Override
	//Sets a replay configuration to the device
	public void setReplayConfiguration(ReplayConfiguration configuration) {
		logMethod("setReplayConfiguration");
		//Not supported!
	}

}
