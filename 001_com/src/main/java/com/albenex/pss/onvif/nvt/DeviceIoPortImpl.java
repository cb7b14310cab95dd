/*
 * Serves the ONVIF DeviceIO SOAP port by implementing the generated DeviceIOPort interface, with
 * an OnvifLogic instance supplied at construction and the per-request WebServiceContext injected
 * as a resource. Every operation first passes its name and arguments to logMethod, which prefixes
 * them with the calling agent read from the context. Only two operations produce data:
 * getDigitalInputs builds a fixed list holding one input, and getServiceCapabilities asks the
 * OnvifLogic encoder. The other getters return null and the setters keep nothing, so no call
 * changes what later calls return.
 */
package com.albenex.pss.onvif.nvt;

import com.albenex.pss.manager.logic.onvif.OnvifLogic;
import com.albenex.pss.util.Log;

import jakarta.annotation.Resource;
import jakarta.jws.WebService;
import jakarta.xml.ws.BindingType;
import jakarta.xml.ws.Holder;
import jakarta.xml.ws.WebServiceContext;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.datatype.Duration;

import org.onvif.ver10.deviceio.wsdl.Capabilities;
import org.onvif.ver10.deviceio.wsdl.DeviceIOPort;
import org.onvif.ver10.deviceio.wsdl.DigitalInputConfigurationInputOptions;
import org.onvif.ver10.deviceio.wsdl.GetAudioOutputConfiguration;
import org.onvif.ver10.deviceio.wsdl.GetAudioOutputConfigurationOptions;
import org.onvif.ver10.deviceio.wsdl.GetAudioOutputConfigurationOptionsResponse;
import org.onvif.ver10.deviceio.wsdl.GetAudioOutputConfigurationResponse;
import org.onvif.ver10.deviceio.wsdl.GetAudioSourceConfiguration;
import org.onvif.ver10.deviceio.wsdl.GetAudioSourceConfigurationOptions;
import org.onvif.ver10.deviceio.wsdl.GetAudioSourceConfigurationOptionsResponse;
import org.onvif.ver10.deviceio.wsdl.GetAudioSourceConfigurationResponse;
import org.onvif.ver10.deviceio.wsdl.GetVideoOutputConfiguration;
import org.onvif.ver10.deviceio.wsdl.GetVideoOutputConfigurationOptions;
import org.onvif.ver10.deviceio.wsdl.GetVideoOutputConfigurationOptionsResponse;
import org.onvif.ver10.deviceio.wsdl.GetVideoOutputConfigurationResponse;
import org.onvif.ver10.deviceio.wsdl.GetVideoSourceConfiguration;
import org.onvif.ver10.deviceio.wsdl.GetVideoSourceConfigurationOptions;
import org.onvif.ver10.deviceio.wsdl.GetVideoSourceConfigurationOptionsResponse;
import org.onvif.ver10.deviceio.wsdl.GetVideoSourceConfigurationResponse;
import org.onvif.ver10.deviceio.wsdl.RelayOutputOptions;
import org.onvif.ver10.deviceio.wsdl.SerialData;
import org.onvif.ver10.deviceio.wsdl.SerialPort;
import org.onvif.ver10.deviceio.wsdl.SerialPortConfiguration;
import org.onvif.ver10.deviceio.wsdl.SerialPortConfigurationOptions;
import org.onvif.ver10.deviceio.wsdl.SetAudioOutputConfiguration;
import org.onvif.ver10.deviceio.wsdl.SetAudioOutputConfigurationResponse;
import org.onvif.ver10.deviceio.wsdl.SetAudioSourceConfiguration;
import org.onvif.ver10.deviceio.wsdl.SetAudioSourceConfigurationResponse;
import org.onvif.ver10.deviceio.wsdl.SetVideoOutputConfiguration;
import org.onvif.ver10.deviceio.wsdl.SetVideoOutputConfigurationResponse;
import org.onvif.ver10.deviceio.wsdl.SetVideoSourceConfiguration;
import org.onvif.ver10.deviceio.wsdl.SetVideoSourceConfigurationResponse;
import org.onvif.ver10.schema.DigitalIdleState;
import org.onvif.ver10.schema.DigitalInput;
import org.onvif.ver10.schema.RelayLogicalState;
import org.onvif.ver10.schema.RelayOutput;
import org.onvif.ver10.schema.VideoOutput;

/**
 * endpointInterface makes the JAX-WS runtime take operation names and message shapes from
 * DeviceIOPort rather than from this class, and the binding type selects SOAP 1.2 over HTTP, so
 * requests must arrive as SOAP 1.2 envelopes.
 */
@WebService(serviceName = "DeviceIoService", 
		portName = "DeviceIoPort", 
		targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl",
		wsdlLocation = "wsdl/ver10/deviceio.wsdl",
		endpointInterface = "org.onvif.ver10.deviceio.wsdl.DeviceIOPort")
@BindingType("http://www.w3.org/2003/05/soap/bindings/HTTP/")
public class DeviceIoPortImpl implements DeviceIOPort {

	/**
	 * Shared by all instances; every entry goes through logMethod so it carries the agent prefix.
	 */
	private static final Log LOG = Log.makeLog();
	
	/**
	 * Filled by resource injection rather than the constructor; it exposes the current request, so
	 * logMethod only yields a meaningful agent while a call is in progress.
	 */
	@Resource
	WebServiceContext context;
	
    /**
     * Used only by getServiceCapabilities; the other operations never consult it.
     */
    private final OnvifLogic service;
    
    public DeviceIoPortImpl(OnvifLogic service) {
    	this.service = service;
    }
    
	/**
	 * Builds the log line as "[" + agent + "]." + msg, so an agent reported as X turns
	 * getDigitalInputs into "[X].getDigitalInputs"; the %s placeholders in msg line up with args
	 * in order.
	 */
	private void logMethod(String msg, Object... args) {
		LOG.info("[" + OnvifLogic.getAgent(context) + "]." + msg, args);
	}

	
	/* Digital inputs. */
	
	@Override
	public DigitalInputConfigurationInputOptions getDigitalInputConfigurationOptions(String token) {
		logMethod("getDigitalInputConfigurationOptions(%s)", token);
		return null;
	}

	@Override
	public List<DigitalInput> getDigitalInputs() {
		logMethod("getDigitalInputs");
		// The list is rebuilt on each call and always holds exactly one input, token di0 with idle
		// state OPEN, since setDigitalInputConfigurations stores nothing that could change it.
		List<DigitalInput> _return = new ArrayList<>();
		DigitalInput di = new DigitalInput();
		di.setToken("di0");
		di.setIdleState(DigitalIdleState.OPEN);
		_return.add(di);
		return _return;
	}
	
	@Override
	public void setDigitalInputConfigurations(List<DigitalInput> digitalInputs) {
		// Only logged; the submitted inputs are discarded, so a following getDigitalInputs still
		// reports di0 as OPEN.
		logMethod("setDigitalInputConfigurations(%s)", digitalInputs);
	}


	/* Audio outputs. */

	@Override
	public List<String> getAudioOutputs() {
		logMethod("getAudioOutputs");
		// Like the other list getters here, answers with null rather than an empty list.
		return null;
	}
	
	
	/* Relay outputs. */
	
	@Override
	public List<RelayOutputOptions> getRelayOutputOptions(String relayOutputToken) {
		// The relay token is only logged; no relay is looked up by it.
		logMethod("getRelayOutputOptions(%s)", relayOutputToken);
		return null;
	}

	@Override
	public List<RelayOutput> getRelayOutputs() {
		logMethod("getRelayOutputs");
		return null;
	}
	

	@Override
	public void setRelayOutputSettings(RelayOutput relayOutput) {
		logMethod("setRelayOutputSettings(%s)", relayOutput);
	}

	@Override
	public void setRelayOutputState(String relayOutputToken, RelayLogicalState logicalState) {
		// Only logged; no relay state is held in this class, and getRelayOutputs returns null.
		logMethod("setRelayOutputState(%s, %s)", relayOutputToken, logicalState);
	}

	
	/* Video sources. */
	
	@Override
	public List<String> getVideoSources() {
		logMethod("getVideoSources");
		return null;
	}
	
	/**
	 * The configuration operations use wrapper request and response types from the interface; each
	 * returns null here instead of a response object.
	 */
	@Override
	public GetVideoSourceConfigurationResponse getVideoSourceConfiguration(GetVideoSourceConfiguration parameters) {
		logMethod("getVideoSourceConfiguration(%s)", parameters);
		return null;
	}
	
	@Override
	public GetVideoSourceConfigurationOptionsResponse getVideoSourceConfigurationOptions(GetVideoSourceConfigurationOptions parameters) {
		logMethod("getVideoSourceConfigurationOptions(%s)", parameters);
		return null;
	}
	
	@Override
	public SetVideoSourceConfigurationResponse setVideoSourceConfiguration(SetVideoSourceConfiguration parameters) {
		// The parameters object is logged as a whole, so its toString decides what the log shows.
		logMethod("setVideoSourceConfiguration(%s)", parameters);
		return null;
	}


	/* Video outputs. */
	
	@Override
	public List<VideoOutput> getVideoOutputs() {
		// Returns null, so the client receives no video outputs from this port.
		logMethod("getVideoOutputs");
		return null;
	}
	
	@Override
    public GetVideoOutputConfigurationOptionsResponse getVideoOutputConfigurationOptions(GetVideoOutputConfigurationOptions parameters) {
		logMethod("getVideoOutputConfigurationOptions(%s)", parameters);
		return null;
	}

    @Override
    public SetVideoOutputConfigurationResponse setVideoOutputConfiguration(SetVideoOutputConfiguration parameters) {
		logMethod("setVideoOutputConfiguration(%s)", parameters);
		return null;
	}

    @Override
    public GetVideoOutputConfigurationResponse getVideoOutputConfiguration(GetVideoOutputConfiguration parameters) {
		logMethod("getVideoOutputConfiguration(%s)", parameters);
		return null;
	}
    

	/* Audio inputs. */
    
	@Override
	public List<String> getAudioSources() {
		logMethod("getAudioSources");
		return null;
	}
	
	
	/* Audio sources. */
	
	@Override
	public GetAudioSourceConfigurationResponse getAudioSourceConfiguration(GetAudioSourceConfiguration parameters) {
		logMethod("getAudioSourceConfiguration(%s)", parameters);
		return null;
	}

	@Override
	public GetAudioSourceConfigurationOptionsResponse getAudioSourceConfigurationOptions(GetAudioSourceConfigurationOptions parameters) {
		logMethod("getAudioSourceConfigurationOptions(%s)", parameters);
		return null;
	}

	@Override
	public SetAudioSourceConfigurationResponse setAudioSourceConfiguration(SetAudioSourceConfiguration parameters) {
		logMethod("setAudioSourceConfiguration(%s)", parameters);
		return null;
	}
	

	/* Audio outputs. */

	@Override
	public GetAudioOutputConfigurationResponse getAudioOutputConfiguration(GetAudioOutputConfiguration parameters) {
		logMethod("getAudioOutputConfiguration(%s)", parameters);
		return null;
	}

	@Override
	public GetAudioOutputConfigurationOptionsResponse getAudioOutputConfigurationOptions(GetAudioOutputConfigurationOptions parameters) {
		logMethod("getAudioOutputConfigurationOptions(%s)", parameters);
		return null;
	}

	@Override
	public SetAudioOutputConfigurationResponse setAudioOutputConfiguration(SetAudioOutputConfiguration parameters) {
		logMethod("setAudioOutputConfiguration(%s)", parameters);
		return null;
	}
    
	
	/* Serial ports. */
	
	@Override
	public List<SerialPort> getSerialPorts() {
		logMethod("getSerialPorts");
		return null;
	}

	@Override
	public SerialPortConfiguration getSerialPortConfiguration(String serialPortToken) {
		// No serial port is looked up; the token appears only in the log.
		logMethod("getSerialPortConfiguration(%s)", serialPortToken);
		return null;
	}
	
	@Override
	public void setSerialPortConfiguration(SerialPortConfiguration serialPortConfiguration, boolean forcePersistance) {
		// forcePersistance is logged but has no effect, since nothing is stored.
		logMethod("setSerialPortConfiguration(%s, %s)", serialPortConfiguration, forcePersistance);
	}
	
	@Override
	public SerialPortConfigurationOptions getSerialPortConfigurationOptions(String serialPortToken) {
		logMethod("getSerialPortConfigurationOptions(%s)", serialPortToken);
		return null;
	}

	@Override
	public void sendReceiveSerialCommand(Holder<SerialData> serialData, Duration timeOut, BigInteger dataLength, String delimiter) {
		// serialData.value is read only for the log; the holder is never written, so the value
		// sent back is the one that came in.
		logMethod("sendReceiveSerialCommand(%s, %s, %s, %s)", serialData.value, timeOut, dataLength, delimiter);
	}
	
	
	/* Service. */
	
	@Override
	public Capabilities getServiceCapabilities() {
		logMethod("getServiceCapabilities");
		// The one answer taken from OnvifLogic: capabilities come from the encoder object it
		// returns, so they follow whatever that encoder reports.
		return service.getEncoder().getDeviceIOCapabilities();
	}
}
