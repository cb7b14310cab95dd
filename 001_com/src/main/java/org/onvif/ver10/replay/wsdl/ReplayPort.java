/*
 * Service endpoint interface for the replay service, from which JAX-WS builds client proxies or
 * endpoints. Each operation is document/literal wrapped. The runtime packs the Java parameters
 * into the named request wrapper bean and sends it with the given SOAP action. It then unpacks the
 * WebResult child from the response wrapper, so callers work with plain arguments and return
 * values and never see the wrappers.
 */
package org.onvif.ver10.replay.wsdl;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;

import org.onvif.ver10.schema.ReplayConfiguration;
import org.onvif.ver10.schema.StreamSetup;

/**
 * XmlSeeAlso adds these object factories to the JAXB context, so types from the listed schema
 * packages can be bound, for example inside lax wildcard elements.
 */
@WebService(targetNamespace = "http://www.onvif.org/ver10/replay/wsdl", name = "ReplayPort")
@XmlSeeAlso({org.oasis_open.docs.wsrf.bf_2.ObjectFactory.class, org.w3._2004._08.xop.include.ObjectFactory.class, ObjectFactory.class, org.onvif.ver10.schema.ObjectFactory.class, org.oasis_open.docs.wsn.b_2.ObjectFactory.class, org.oasis_open.docs.wsn.t_1.ObjectFactory.class, org.w3._2003._05.soap_envelope.ObjectFactory.class, org.w3._2005._05.xmlmime.ObjectFactory.class})
public interface ReplayPort {

    // Takes no arguments, so the request wrapper is empty; the return value is the Capabilities
    // child of GetServiceCapabilitiesResponse.
    @WebMethod(operationName = "GetServiceCapabilities", action = "http://www.onvif.org/ver10/replay/wsdl/GetServiceCapabilities")
    @WebResult(name = "Capabilities", targetNamespace = "http://www.onvif.org/ver10/replay/wsdl")
    @RequestWrapper(localName = "GetServiceCapabilities", targetNamespace = "http://www.onvif.org/ver10/replay/wsdl", className = "org.onvif.ver10.replay.wsdl.GetServiceCapabilities")
    @ResponseWrapper(localName = "GetServiceCapabilitiesResponse", targetNamespace = "http://www.onvif.org/ver10/replay/wsdl", className = "org.onvif.ver10.replay.wsdl.GetServiceCapabilitiesResponse")
    Capabilities getServiceCapabilities();

    // The two parameters become the StreamSetup and RecordingToken children of GetReplayUri, in
    // the order its propOrder fixes. The result is the Uri string taken from GetReplayUriResponse.
    @WebMethod(operationName = "GetReplayUri", action = "http://www.onvif.org/ver10/replay/wsdl/GetReplayUri")
    @WebResult(name = "Uri", targetNamespace = "http://www.onvif.org/ver10/replay/wsdl")
    @RequestWrapper(localName = "GetReplayUri", targetNamespace = "http://www.onvif.org/ver10/replay/wsdl", className = "org.onvif.ver10.replay.wsdl.GetReplayUri")
    @ResponseWrapper(localName = "GetReplayUriResponse", targetNamespace = "http://www.onvif.org/ver10/replay/wsdl", className = "org.onvif.ver10.replay.wsdl.GetReplayUriResponse")
    String getReplayUri(
            @WebParam(name = "StreamSetup", targetNamespace = "http://www.onvif.org/ver10/replay/wsdl") StreamSetup streamSetup,
            @WebParam(name = "RecordingToken", targetNamespace = "http://www.onvif.org/ver10/replay/wsdl") String recordingToken);

    // Has no parameters, so the request wrapper carries no children; the return value is the
    // Configuration child of the response wrapper.
    @WebMethod(operationName = "GetReplayConfiguration", action = "http://www.onvif.org/ver10/replay/wsdl/GetReplayConfiguration")
    @WebResult(name = "Configuration", targetNamespace = "http://www.onvif.org/ver10/replay/wsdl")
    @RequestWrapper(localName = "GetReplayConfiguration", targetNamespace = "http://www.onvif.org/ver10/replay/wsdl", className = "org.onvif.ver10.replay.wsdl.GetReplayConfiguration")
    @ResponseWrapper(localName = "GetReplayConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/replay/wsdl", className = "org.onvif.ver10.replay.wsdl.GetReplayConfigurationResponse")
    ReplayConfiguration getReplayConfiguration();

    // There is no WebResult, so nothing is read back from the response wrapper and the method
    // returns void. The configuration is sent as the Configuration child.
    @WebMethod(operationName = "SetReplayConfiguration", action = "http://www.onvif.org/ver10/replay/wsdl/SetReplayConfiguration")
    @RequestWrapper(localName = "SetReplayConfiguration", targetNamespace = "http://www.onvif.org/ver10/replay/wsdl", className = "org.onvif.ver10.replay.wsdl.SetReplayConfiguration")
    @ResponseWrapper(localName = "SetReplayConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/replay/wsdl", className = "org.onvif.ver10.replay.wsdl.SetReplayConfigurationResponse")
    void setReplayConfiguration(
            @WebParam(name = "Configuration", targetNamespace = "http://www.onvif.org/ver10/replay/wsdl") ReplayConfiguration configuration);
}
