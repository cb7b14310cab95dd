/*
 * Declares the JAX-WS service endpoint interface for device input and output: relays, digital
 * inputs, serial ports, and audio and video sources and outputs. A generated client proxy or a
 * server implementation maps each method to a SOAP operation. Wrapped methods spread their
 * arguments over children of a request wrapper bean and return the named child of the response
 * wrapper. The BARE methods instead send and receive whole request and response beans as the
 * message body. Wire names come from the annotations, so changing a name there changes the
 * protocol.
 */
package org.onvif.ver10.deviceio.wsdl;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.jws.soap.SOAPBinding;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.ws.Holder;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;

import java.math.BigInteger;
import java.util.List;

import javax.xml.datatype.Duration;

import org.onvif.ver10.schema.DigitalInput;
import org.onvif.ver10.schema.RelayLogicalState;
import org.onvif.ver10.schema.RelayOutput;
import org.onvif.ver10.schema.VideoOutput;

/**
 * The XmlSeeAlso list adds these object factories to the JAXB context built for this port. Types
 * from the listed packages can then be bound even when no method signature names them, which
 * covers elements that arrive in lax any-element lists.
 */
@WebService(targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", name = "DeviceIOPort")
@XmlSeeAlso({org.oasis_open.docs.wsrf.bf_2.ObjectFactory.class, org.w3._2004._08.xop.include.ObjectFactory.class, ObjectFactory.class, org.onvif.ver10.schema.ObjectFactory.class, org.oasis_open.docs.wsn.b_2.ObjectFactory.class, org.oasis_open.docs.wsn.t_1.ObjectFactory.class, org.w3._2003._05.soap_envelope.ObjectFactory.class, org.w3._2005._05.xmlmime.ObjectFactory.class})
public interface DeviceIOPort {

    // Wrapped operation: the token becomes the Token child of the request wrapper, and the
    // DigitalInputOptions child of the response wrapper is unwrapped as the return value.
    @WebMethod(operationName = "GetDigitalInputConfigurationOptions", action = "http://www.onvif.org/ver10/deviceio/wsdl/GetDigitalInputConfigurationOptions")
    @WebResult(name = "DigitalInputOptions", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl")
    @RequestWrapper(localName = "GetDigitalInputConfigurationOptions", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", className = "org.onvif.ver10.deviceio.wsdl.GetDigitalInputConfigurationOptions")
    @ResponseWrapper(localName = "GetDigitalInputConfigurationOptionsResponse", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", className = "org.onvif.ver10.deviceio.wsdl.GetDigitalInputConfigurationOptionsResponse")
    DigitalInputConfigurationInputOptions getDigitalInputConfigurationOptions(
            @WebParam(name = "Token", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl") String token);

    // Takes no arguments, so the request wrapper is sent empty; every DigitalInputs element in the
    // reply is bound to a DigitalInput and returned in document order.
    @WebMethod(operationName = "GetDigitalInputs", action = "http://www.onvif.org/ver10/deviceio/wsdl/GetDigitalInputs")
    @WebResult(name = "DigitalInputs", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl")
    @RequestWrapper(localName = "GetDigitalInputs", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", className = "org.onvif.ver10.deviceio.wsdl.GetDigitalInputs")
    @ResponseWrapper(localName = "GetDigitalInputsResponse", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", className = "org.onvif.ver10.deviceio.wsdl.GetDigitalInputsResponse")
    List<DigitalInput> getDigitalInputs();

    // Each list entry goes out as a separate DigitalInputs element in the request wrapper; the
    // void return means success is the absence of an exception, and a SOAP fault surfaces as a
    // thrown exception.
    @WebMethod(operationName = "SetDigitalInputConfigurations", action = "http://www.onvif.org/ver10/deviceio/wsdl/SetDigitalInputConfigurations")
    @RequestWrapper(localName = "SetDigitalInputConfigurations", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", className = "org.onvif.ver10.deviceio.wsdl.SetDigitalInputConfigurations")
    @ResponseWrapper(localName = "SetDigitalInputConfigurationsResponse", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", className = "org.onvif.ver10.deviceio.wsdl.SetDigitalInputConfigurationsResponse")
    void setDigitalInputConfigurations(
            @WebParam(name = "DigitalInputs", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl") List<DigitalInput> digitalInputs);

    // Returns audio output tokens as plain strings, one for each Token element in the reply, so
    // callers get identifiers rather than full output objects.
    @WebMethod(operationName = "GetAudioOutputs", action = "http://www.onvif.org/ver10/deviceio/wsdl/GetAudioOutputs")
    @WebResult(name = "Token", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl")
    @RequestWrapper(localName = "GetAudioOutputs", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", className = "org.onvif.ver10.deviceio.wsdl.Get")
    @ResponseWrapper(localName = "GetAudioOutputsResponse", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", className = "org.onvif.ver10.deviceio.wsdl.GetResponse")
    List<String> getAudioOutputs();

    // Sends the relay token as RelayOutputToken and collects every RelayOutputOptions element of
    // the reply into the returned list.
    @WebMethod(operationName = "GetRelayOutputOptions", action = "http://www.onvif.org/ver10/deviceio/wsdl/GetRelayOutputOptions")
    @WebResult(name = "RelayOutputOptions", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl")
    @RequestWrapper(localName = "GetRelayOutputOptions", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", className = "org.onvif.ver10.deviceio.wsdl.GetRelayOutputOptions")
    @ResponseWrapper(localName = "GetRelayOutputOptionsResponse", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", className = "org.onvif.ver10.deviceio.wsdl.GetRelayOutputOptionsResponse")
    List<RelayOutputOptions> getRelayOutputOptions(
            @WebParam(name = "RelayOutputToken", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl") String relayOutputToken);

    // No input; the reply's RelayOutputs elements are each bound to a RelayOutput and returned as
    // a list in the order they appear.
    @WebMethod(operationName = "GetRelayOutputs", action = "http://www.onvif.org/ver10/deviceio/wsdl/GetRelayOutputs")
    @WebResult(name = "RelayOutputs", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl")
    @RequestWrapper(localName = "GetRelayOutputs", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", className = "org.onvif.ver10.deviceio.wsdl.GetRelayOutputs")
    @ResponseWrapper(localName = "GetRelayOutputsResponse", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", className = "org.onvif.ver10.deviceio.wsdl.GetRelayOutputsResponse")
    List<RelayOutput> getRelayOutputs();

    // Sends the whole RelayOutput object as the single child of the request wrapper; no value
    // comes back, only success or a fault.
    @WebMethod(operationName = "SetRelayOutputSettings", action = "http://www.onvif.org/ver10/deviceio/wsdl/SetRelayOutputSettings")
    @RequestWrapper(localName = "SetRelayOutputSettings", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", className = "org.onvif.ver10.deviceio.wsdl.SetRelayOutputSettings")
    @ResponseWrapper(localName = "SetRelayOutputSettingsResponse", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", className = "org.onvif.ver10.deviceio.wsdl.SetRelayOutputSettingsResponse")
    void setRelayOutputSettings(
            @WebParam(name = "RelayOutput", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl") RelayOutput relayOutput);

    // Both arguments become children of the request wrapper in parameter order, RelayOutputToken
    // first and LogicalState second; renaming either WebParam name changes the message the peer
    // must accept.
    @WebMethod(operationName = "SetRelayOutputState", action = "http://www.onvif.org/ver10/deviceio/wsdl/SetRelayOutputState")
    @RequestWrapper(localName = "SetRelayOutputState", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", className = "org.onvif.ver10.deviceio.wsdl.SetRelayOutputState")
    @ResponseWrapper(localName = "SetRelayOutputStateResponse", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", className = "org.onvif.ver10.deviceio.wsdl.SetRelayOutputStateResponse")
    void setRelayOutputState(
            @WebParam(name = "RelayOutputToken", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl") String relayOutputToken,
            @WebParam(name = "LogicalState", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl") RelayLogicalState logicalState);

    // Returns video source tokens read from the repeated Token elements of the reply, one string
    // per element.
    @WebMethod(operationName = "GetVideoSources", action = "http://www.onvif.org/ver10/deviceio/wsdl/GetVideoSources")
    @WebResult(name = "Token", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl")
    @RequestWrapper(localName = "GetVideoSources", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", className = "org.onvif.ver10.deviceio.wsdl.Get")
    @ResponseWrapper(localName = "GetVideoSourcesResponse", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", className = "org.onvif.ver10.deviceio.wsdl.GetResponse")
    List<String> getVideoSources();

    // BARE style: the GetVideoSourceConfiguration bean is the whole request body element and the
    // response bean comes back whole. Callers therefore fill and read those beans instead of
    // passing separate arguments.
    @WebMethod(operationName = "GetVideoSourceConfiguration", action = "http://www.onvif.org/ver10/deviceio/wsdl/GetVideoSourceConfiguration")
    @SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
    @WebResult(name = "GetVideoSourceConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", partName = "parameters")
    GetVideoSourceConfigurationResponse getVideoSourceConfiguration(
            @WebParam(partName = "parameters", name = "GetVideoSourceConfiguration", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl") GetVideoSourceConfiguration parameters);

    // Also BARE: the single part named parameters is the request bean itself, and the options come
    // back inside the returned response bean rather than as a bare value.
    @WebMethod(operationName = "GetVideoSourceConfigurationOptions", action = "http://www.onvif.org/ver10/deviceio/wsdl/GetVideoSourceConfigurationOptions")
    @SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
    @WebResult(name = "GetVideoSourceConfigurationOptionsResponse", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", partName = "parameters")
    GetVideoSourceConfigurationOptionsResponse getVideoSourceConfigurationOptions(
            @WebParam(partName = "parameters", name = "GetVideoSourceConfigurationOptions", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl") GetVideoSourceConfigurationOptions parameters);

    // BARE update: the request bean carries the configuration to apply and the reply body is
    // returned as a response bean, which callers may ignore when only success matters.
    @WebMethod(operationName = "SetVideoSourceConfiguration", action = "http://www.onvif.org/ver10/deviceio/wsdl/SetVideoSourceConfiguration")
    @SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
    @WebResult(name = "SetVideoSourceConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", partName = "parameters")
    SetVideoSourceConfigurationResponse setVideoSourceConfiguration(
            @WebParam(partName = "parameters", name = "SetVideoSourceConfiguration", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl") SetVideoSourceConfiguration parameters);

    // Wrapped with no input; each VideoOutputs element in the reply is bound to a VideoOutput and
    // added to the returned list.
    @WebMethod(operationName = "GetVideoOutputs", action = "http://www.onvif.org/ver10/deviceio/wsdl/GetVideoOutputs")
    @WebResult(name = "VideoOutputs", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl")
    @RequestWrapper(localName = "GetVideoOutputs", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", className = "org.onvif.ver10.deviceio.wsdl.GetVideoOutputs")
    @ResponseWrapper(localName = "GetVideoOutputsResponse", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", className = "org.onvif.ver10.deviceio.wsdl.GetVideoOutputsResponse")
    List<VideoOutput> getVideoOutputs();

    // BARE: the request bean must serialize as the GetVideoOutputConfigurationOptions body
    // element, and the options are read from the returned response bean.
    @WebMethod(operationName = "GetVideoOutputConfigurationOptions", action = "http://www.onvif.org/ver10/deviceio/wsdl/GetVideoOutputConfigurationOptions")
    @SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
    @WebResult(name = "GetVideoOutputConfigurationOptionsResponse", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", partName = "parameters")
    GetVideoOutputConfigurationOptionsResponse getVideoOutputConfigurationOptions(
            @WebParam(partName = "parameters", name = "GetVideoOutputConfigurationOptions", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl") GetVideoOutputConfigurationOptions parameters);

    // BARE update for a video output: the configuration travels inside the request bean, and the
    // response bean stands for the reply body.
    @WebMethod(operationName = "SetVideoOutputConfiguration", action = "http://www.onvif.org/ver10/deviceio/wsdl/SetVideoOutputConfiguration")
    @SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
    @WebResult(name = "SetVideoOutputConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", partName = "parameters")
    SetVideoOutputConfigurationResponse setVideoOutputConfiguration(
            @WebParam(partName = "parameters", name = "SetVideoOutputConfiguration", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl") SetVideoOutputConfiguration parameters);

    // BARE read of one video output configuration: the request bean selects what to fetch, and the
    // configuration is inside the returned response bean.
    @WebMethod(operationName = "GetVideoOutputConfiguration", action = "http://www.onvif.org/ver10/deviceio/wsdl/GetVideoOutputConfiguration")
    @SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
    @WebResult(name = "GetVideoOutputConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", partName = "parameters")
    GetVideoOutputConfigurationResponse getVideoOutputConfiguration(
            @WebParam(partName = "parameters", name = "GetVideoOutputConfiguration", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl") GetVideoOutputConfiguration parameters);

    // Returns audio source tokens, one string for each Token element in the reply.
    @WebMethod(operationName = "GetAudioSources", action = "http://www.onvif.org/ver10/deviceio/wsdl/GetAudioSources")
    @WebResult(name = "Token", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl")
    @RequestWrapper(localName = "GetAudioSources", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", className = "org.onvif.ver10.deviceio.wsdl.Get")
    @ResponseWrapper(localName = "GetAudioSourcesResponse", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", className = "org.onvif.ver10.deviceio.wsdl.GetResponse")
    List<String> getAudioSources();

    // BARE: the whole GetAudioSourceConfiguration bean forms the body, and the configuration is
    // taken from the returned response bean.
    @WebMethod(operationName = "GetAudioSourceConfiguration", action = "http://www.onvif.org/ver10/deviceio/wsdl/GetAudioSourceConfiguration")
    @SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
    @WebResult(name = "GetAudioSourceConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", partName = "parameters")
    GetAudioSourceConfigurationResponse getAudioSourceConfiguration(
            @WebParam(partName = "parameters", name = "GetAudioSourceConfiguration", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl") GetAudioSourceConfiguration parameters);

    // BARE options query for audio sources; the request bean is the full body, and the options sit
    // inside the returned response bean.
    @WebMethod(operationName = "GetAudioSourceConfigurationOptions", action = "http://www.onvif.org/ver10/deviceio/wsdl/GetAudioSourceConfigurationOptions")
    @SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
    @WebResult(name = "GetAudioSourceConfigurationOptionsResponse", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", partName = "parameters")
    GetAudioSourceConfigurationOptionsResponse getAudioSourceConfigurationOptions(
            @WebParam(partName = "parameters", name = "GetAudioSourceConfigurationOptions", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl") GetAudioSourceConfigurationOptions parameters);

    // BARE update of an audio source configuration, sending the request bean as the body and
    // handing back the reply body as a response bean.
    @WebMethod(operationName = "SetAudioSourceConfiguration", action = "http://www.onvif.org/ver10/deviceio/wsdl/SetAudioSourceConfiguration")
    @SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
    @WebResult(name = "SetAudioSourceConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", partName = "parameters")
    SetAudioSourceConfigurationResponse setAudioSourceConfiguration(
            @WebParam(partName = "parameters", name = "SetAudioSourceConfiguration", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl") SetAudioSourceConfiguration parameters);

    // BARE read of an audio output configuration: the request bean is the body element, and the
    // configuration is carried in the response bean.
    @WebMethod(operationName = "GetAudioOutputConfiguration", action = "http://www.onvif.org/ver10/deviceio/wsdl/GetAudioOutputConfiguration")
    @SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
    @WebResult(name = "GetAudioOutputConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", partName = "parameters")
    GetAudioOutputConfigurationResponse getAudioOutputConfiguration(
            @WebParam(partName = "parameters", name = "GetAudioOutputConfiguration", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl") GetAudioOutputConfiguration parameters);

    // BARE options query for audio outputs; callers build the request bean and read the options
    // from the returned response bean.
    @WebMethod(operationName = "GetAudioOutputConfigurationOptions", action = "http://www.onvif.org/ver10/deviceio/wsdl/GetAudioOutputConfigurationOptions")
    @SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
    @WebResult(name = "GetAudioOutputConfigurationOptionsResponse", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", partName = "parameters")
    GetAudioOutputConfigurationOptionsResponse getAudioOutputConfigurationOptions(
            @WebParam(partName = "parameters", name = "GetAudioOutputConfigurationOptions", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl") GetAudioOutputConfigurationOptions parameters);

    // BARE update of an audio output configuration; the request bean is sent whole, and the reply
    // arrives as the returned response bean.
    @WebMethod(operationName = "SetAudioOutputConfiguration", action = "http://www.onvif.org/ver10/deviceio/wsdl/SetAudioOutputConfiguration")
    @SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
    @WebResult(name = "SetAudioOutputConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", partName = "parameters")
    SetAudioOutputConfigurationResponse setAudioOutputConfiguration(
            @WebParam(partName = "parameters", name = "SetAudioOutputConfiguration", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl") SetAudioOutputConfiguration parameters);

    // Wrapped with no input; every SerialPort element in the reply becomes one entry of the
    // returned list.
    @WebMethod(operationName = "GetSerialPorts", action = "http://www.onvif.org/ver10/deviceio/wsdl/GetSerialPorts")
    @WebResult(name = "SerialPort", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl")
    @RequestWrapper(localName = "GetSerialPorts", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", className = "org.onvif.ver10.deviceio.wsdl.GetSerialPorts")
    @ResponseWrapper(localName = "GetSerialPortsResponse", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", className = "org.onvif.ver10.deviceio.wsdl.GetSerialPortsResponse")
    List<SerialPort> getSerialPorts();

    // Sends the serial port token as SerialPortToken and returns the single
    // SerialPortConfiguration child of the reply.
    @WebMethod(operationName = "GetSerialPortConfiguration", action = "http://www.onvif.org/ver10/deviceio/wsdl/GetSerialPortConfiguration")
    @WebResult(name = "SerialPortConfiguration", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl")
    @RequestWrapper(localName = "GetSerialPortConfiguration", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", className = "org.onvif.ver10.deviceio.wsdl.GetSerialPortConfiguration")
    @ResponseWrapper(localName = "GetSerialPortConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", className = "org.onvif.ver10.deviceio.wsdl.GetSerialPortConfigurationResponse")
    SerialPortConfiguration getSerialPortConfiguration(
            @WebParam(name = "SerialPortToken", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl") String serialPortToken);

    // Sends the configuration and the ForcePersistance flag as two children of the request
    // wrapper; the flag is a primitive, so it is always written, and passing false writes false
    // rather than leaving it out.
    @WebMethod(operationName = "SetSerialPortConfiguration", action = "http://www.onvif.org/ver10/deviceio/wsdl/SetSerialPortConfiguration")
    @RequestWrapper(localName = "SetSerialPortConfiguration", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", className = "org.onvif.ver10.deviceio.wsdl.SetSerialPortConfiguration")
    @ResponseWrapper(localName = "SetSerialPortConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", className = "org.onvif.ver10.deviceio.wsdl.SetSerialPortConfigurationResponse")
    void setSerialPortConfiguration(
            @WebParam(name = "SerialPortConfiguration", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl") SerialPortConfiguration serialPortConfiguration,
            @WebParam(name = "ForcePersistance", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl") boolean forcePersistance);

    // Takes the same SerialPortToken input as the configuration getter and returns the
    // SerialPortOptions child of the reply.
    @WebMethod(operationName = "GetSerialPortConfigurationOptions", action = "http://www.onvif.org/ver10/deviceio/wsdl/GetSerialPortConfigurationOptions")
    @WebResult(name = "SerialPortOptions", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl")
    @RequestWrapper(localName = "GetSerialPortConfigurationOptions", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", className = "org.onvif.ver10.deviceio.wsdl.GetSerialPortConfigurationOptions")
    @ResponseWrapper(localName = "GetSerialPortConfigurationOptionsResponse", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", className = "org.onvif.ver10.deviceio.wsdl.GetSerialPortConfigurationOptionsResponse")
    SerialPortConfigurationOptions getSerialPortConfigurationOptions(
            @WebParam(name = "SerialPortToken", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl") String serialPortToken);

    // SerialData is an in-out Holder: its value goes into the request, and when the reply arrives
    // the proxy replaces the holder's value with the reply's SerialData. So a caller passing
    // holder h reads the answer from h.value after the call. TimeOut, DataLength and Delimiter go
    // only in the request, and TimeOut is written as an XML schema duration such as PT5S for five
    // seconds.
    @WebMethod(operationName = "SendReceiveSerialCommand", action = "http://www.onvif.org/ver10/deviceio/wsdl/SendReceiveSerialCommand")
    @RequestWrapper(localName = "SendReceiveSerialCommand", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", className = "org.onvif.ver10.deviceio.wsdl.SendReceiveSerialCommand")
    @ResponseWrapper(localName = "SendReceiveSerialCommandResponse", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", className = "org.onvif.ver10.deviceio.wsdl.SendReceiveSerialCommandResponse")
    void sendReceiveSerialCommand(
            @WebParam(name = "SerialData", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", mode = WebParam.Mode.INOUT) Holder<SerialData> serialData,
            @WebParam(name = "TimeOut", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl") Duration timeOut,
            @WebParam(name = "DataLength", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl") BigInteger dataLength,
            @WebParam(name = "Delimiter", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl") String delimiter);

    // Returns the Capabilities child of the reply, whose integer attributes hold values for each
    // kind of source, output and relay.
    @WebMethod(operationName = "GetServiceCapabilities", action = "http://www.onvif.org/ver10/deviceio/wsdl/GetServiceCapabilities")
    @WebResult(name = "Capabilities", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl")
    @RequestWrapper(localName = "GetServiceCapabilities", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", className = "org.onvif.ver10.deviceio.wsdl.GetServiceCapabilities")
    @ResponseWrapper(localName = "GetServiceCapabilitiesResponse", targetNamespace = "http://www.onvif.org/ver10/deviceIO/wsdl", className = "org.onvif.ver10.deviceio.wsdl.GetServiceCapabilitiesResponse")
    Capabilities getServiceCapabilities();
}
