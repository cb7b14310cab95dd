/*
 * Declares the JAX-WS service endpoint interface for the PTZ service in the default
 * document/literal wrapped style. For each call, the runtime packs the arguments into the class
 * its @RequestWrapper names and sends it with the SOAP action from @WebMethod. It then unpacks the
 * reply from the @ResponseWrapper class. Every @WebParam and @WebResult name must line up with a
 * child element of that wrapper's @XmlType, so renaming either side alone breaks the binding. Void
 * methods read nothing back, except setPreset through its INOUT Holder. A SOAP fault in a reply
 * comes back to the caller as a runtime exception, not a return value.
 */
package org.onvif.ver20.ptz.wsdl;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.ws.Holder;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;

import java.util.List;

import javax.xml.datatype.Duration;

import org.onvif.ver10.schema.PTZConfiguration;
import org.onvif.ver10.schema.PTZConfigurationOptions;
import org.onvif.ver10.schema.PTZNode;
import org.onvif.ver10.schema.PTZPreset;
import org.onvif.ver10.schema.PTZPresetTourOperation;
import org.onvif.ver10.schema.PTZPresetTourOptions;
import org.onvif.ver10.schema.PTZSpeed;
import org.onvif.ver10.schema.PTZStatus;
import org.onvif.ver10.schema.PTZVector;
import org.onvif.ver10.schema.PresetTour;

@WebService(targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", name = "PTZ")
@XmlSeeAlso({org.oasis_open.docs.wsrf.bf_2.ObjectFactory.class, org.w3._2004._08.xop.include.ObjectFactory.class, ObjectFactory.class, org.onvif.ver10.schema.ObjectFactory.class, org.oasis_open.docs.wsn.b_2.ObjectFactory.class, org.oasis_open.docs.wsn.t_1.ObjectFactory.class, org.w3._2003._05.soap_envelope.ObjectFactory.class, org.w3._2005._05.xmlmime.ObjectFactory.class})
public interface PTZ {

    // Sends ProfileToken, PresetName and PresetToken in a SetPreset wrapper. Because PresetToken
    // is INOUT, the Holder's value goes out in the request and is then replaced by the PresetToken
    // in SetPresetResponse. Callers read the resulting token from the Holder after the call
    // returns.
    @WebMethod(operationName = "SetPreset", action = "http://www.onvif.org/ver20/ptz/wsdl/SetPreset")
    @RequestWrapper(localName = "SetPreset", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.SetPreset")
    @ResponseWrapper(localName = "SetPresetResponse", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.SetPresetResponse")
    void setPreset(
            @WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") String profileToken,
            @WebParam(name = "PresetName", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") String presetName,
            @WebParam(name = "PresetToken", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", mode = WebParam.Mode.INOUT) Holder<String> presetToken);

    // Wraps ProfileToken, Velocity and Timeout in the ContinuousMove class. A null timeout leaves
    // the Timeout element out of the request. Nothing comes back, because ContinuousMoveResponse
    // binds no fields.
    @WebMethod(operationName = "ContinuousMove", action = "http://www.onvif.org/ver20/ptz/wsdl/ContinuousMove")
    @RequestWrapper(localName = "ContinuousMove", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.ContinuousMove")
    @ResponseWrapper(localName = "ContinuousMoveResponse", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.ContinuousMoveResponse")
    void continuousMove(
            @WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") String profileToken,
            @WebParam(name = "Velocity", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") PTZSpeed velocity,
            @WebParam(name = "Timeout", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") Duration timeout);

    // Sends only ProfileToken. It returns the PTZStatus child of GetStatusResponse, found by the
    // @WebResult name PTZStatus; if the reply lacks that child, the result is null.
    @WebMethod(operationName = "GetStatus", action = "http://www.onvif.org/ver20/ptz/wsdl/GetStatus")
    @WebResult(name = "PTZStatus", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl")
    @RequestWrapper(localName = "GetStatus", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.GetStatus")
    @ResponseWrapper(localName = "GetStatusResponse", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.GetStatusResponse")
    PTZStatus getStatus(
            @WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") String profileToken);

    // Sends ProfileToken, PresetTourToken and Operation, in that order, inside OperatePresetTour.
    // A normal return carries no data, since the response wrapper is empty.
    @WebMethod(operationName = "OperatePresetTour", action = "http://www.onvif.org/ver20/ptz/wsdl/OperatePresetTour")
    @RequestWrapper(localName = "OperatePresetTour", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.OperatePresetTour")
    @ResponseWrapper(localName = "OperatePresetTourResponse", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.OperatePresetTourResponse")
    void operatePresetTour(
            @WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") String profileToken,
            @WebParam(name = "PresetTourToken", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") String presetTourToken,
            @WebParam(name = "Operation", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") PTZPresetTourOperation operation);

    // Carries only ProfileToken in a SetHomePosition wrapper. The reply wrapper,
    // SetHomePositionResponse, gives back no value.
    @WebMethod(operationName = "SetHomePosition", action = "http://www.onvif.org/ver20/ptz/wsdl/SetHomePosition")
    @RequestWrapper(localName = "SetHomePosition", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.SetHomePosition")
    @ResponseWrapper(localName = "SetHomePositionResponse", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.SetHomePositionResponse")
    void setHomePosition(
            @WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") String profileToken);

    // Sends ProfileToken and returns the PresetTourToken child of CreatePresetTourResponse as a
    // plain String. The @WebResult name must stay PresetTourToken to match that wrapper's element.
    @WebMethod(operationName = "CreatePresetTour", action = "http://www.onvif.org/ver20/ptz/wsdl/CreatePresetTour")
    @WebResult(name = "PresetTourToken", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl")
    @RequestWrapper(localName = "CreatePresetTour", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.CreatePresetTour")
    @ResponseWrapper(localName = "CreatePresetTourResponse", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.CreatePresetTourResponse")
    String createPresetTour(
            @WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") String profileToken);

    // Sends a whole PresetTour object together with ProfileToken. ModifyPresetTour's propOrder
    // places ProfileToken before PresetTour on the wire, and the empty response means nothing
    // comes back.
    @WebMethod(operationName = "ModifyPresetTour", action = "http://www.onvif.org/ver20/ptz/wsdl/ModifyPresetTour")
    @RequestWrapper(localName = "ModifyPresetTour", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.ModifyPresetTour")
    @ResponseWrapper(localName = "ModifyPresetTourResponse", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.ModifyPresetTourResponse")
    void modifyPresetTour(
            @WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") String profileToken,
            @WebParam(name = "PresetTour", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") PresetTour presetTour);

    // PanTilt and Zoom are boxed Booleans, so null may be passed for either one.
    // setConfiguration's primitive forcePersistence, by contrast, always carries true or false.
    @WebMethod(operationName = "Stop", action = "http://www.onvif.org/ver20/ptz/wsdl/Stop")
    @RequestWrapper(localName = "Stop", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.Stop")
    @ResponseWrapper(localName = "StopResponse", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.StopResponse")
    void stop(
            @WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") String profileToken,
            @WebParam(name = "PanTilt", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") Boolean panTilt,
            @WebParam(name = "Zoom", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") Boolean zoom);

    // Takes no arguments, so the request is the empty GetConfigurations element. The returned list
    // is built from each PTZConfiguration child of GetConfigurationsResponse, in document order.
    @WebMethod(operationName = "GetConfigurations", action = "http://www.onvif.org/ver20/ptz/wsdl/GetConfigurations")
    @WebResult(name = "PTZConfiguration", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl")
    @RequestWrapper(localName = "GetConfigurations", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.GetConfigurations")
    @ResponseWrapper(localName = "GetConfigurationsResponse", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.GetConfigurationsResponse")
    List<PTZConfiguration> getConfigurations();

    // Sends ProfileToken and returns the PresetTour children of GetPresetToursResponse as a list,
    // in document order. The @WebResult name PresetTour must match that wrapper's element name.
    @WebMethod(operationName = "GetPresetTours", action = "http://www.onvif.org/ver20/ptz/wsdl/GetPresetTours")
    @WebResult(name = "PresetTour", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl")
    @RequestWrapper(localName = "GetPresetTours", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.GetPresetTours")
    @ResponseWrapper(localName = "GetPresetToursResponse", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.GetPresetToursResponse")
    List<PresetTour> getPresetTours(
            @WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") String profileToken);

    // Sends ProfileToken and PresetToken to the RemovePreset operation. A normal return carries no
    // data, and a SOAP fault surfaces as an exception.
    @WebMethod(operationName = "RemovePreset", action = "http://www.onvif.org/ver20/ptz/wsdl/RemovePreset")
    @RequestWrapper(localName = "RemovePreset", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.RemovePreset")
    @ResponseWrapper(localName = "RemovePresetResponse", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.RemovePresetResponse")
    void removePreset(
            @WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") String profileToken,
            @WebParam(name = "PresetToken", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") String presetToken);

    // Sends ProfileToken and PresetTourToken in GetPresetTour, in that order. It returns the
    // single PresetTour child of GetPresetTourResponse, matched by the @WebResult name.
    @WebMethod(operationName = "GetPresetTour", action = "http://www.onvif.org/ver20/ptz/wsdl/GetPresetTour")
    @WebResult(name = "PresetTour", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl")
    @RequestWrapper(localName = "GetPresetTour", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.GetPresetTour")
    @ResponseWrapper(localName = "GetPresetTourResponse", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.GetPresetTourResponse")
    PresetTour getPresetTour(
            @WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") String profileToken,
            @WebParam(name = "PresetTourToken", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") String presetTourToken);

    // Translation uses the same PTZVector type that absoluteMove sends as Position; only the
    // element name differs. Speed is the PTZSpeed type that the other move calls also take.
    @WebMethod(operationName = "RelativeMove", action = "http://www.onvif.org/ver20/ptz/wsdl/RelativeMove")
    @RequestWrapper(localName = "RelativeMove", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.RelativeMove")
    @ResponseWrapper(localName = "RelativeMoveResponse", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.RelativeMoveResponse")
    void relativeMove(
            @WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") String profileToken,
            @WebParam(name = "Translation", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") PTZVector translation,
            @WebParam(name = "Speed", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") PTZSpeed speed);

    // Sends ProfileToken and an optional Speed in the GotoHomePosition wrapper; a null speed
    // leaves out the Speed element. GotoHomePositionResponse is empty, so nothing is returned.
    @WebMethod(operationName = "GotoHomePosition", action = "http://www.onvif.org/ver20/ptz/wsdl/GotoHomePosition")
    @RequestWrapper(localName = "GotoHomePosition", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.GotoHomePosition")
    @ResponseWrapper(localName = "GotoHomePositionResponse", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.GotoHomePositionResponse")
    void gotoHomePosition(
            @WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") String profileToken,
            @WebParam(name = "Speed", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") PTZSpeed speed);

    // Sends an empty GetServiceCapabilities element and returns the Capabilities child of the
    // response. That class binds no fields, so the returned object holds none of the reply's
    // content.
    @WebMethod(operationName = "GetServiceCapabilities", action = "http://www.onvif.org/ver20/ptz/wsdl/GetServiceCapabilities")
    @WebResult(name = "Capabilities", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl")
    @RequestWrapper(localName = "GetServiceCapabilities", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.GetServiceCapabilities")
    @ResponseWrapper(localName = "GetServiceCapabilitiesResponse", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.GetServiceCapabilitiesResponse")
    Capabilities getServiceCapabilities();

    // The parameter element is PTZConfigurationToken, matching the GetConfiguration field name.
    // The result is the PTZConfiguration child of GetConfigurationResponse.
    @WebMethod(operationName = "GetConfiguration", action = "http://www.onvif.org/ver20/ptz/wsdl/GetConfiguration")
    @WebResult(name = "PTZConfiguration", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl")
    @RequestWrapper(localName = "GetConfiguration", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.GetConfiguration")
    @ResponseWrapper(localName = "GetConfigurationResponse", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.GetConfigurationResponse")
    PTZConfiguration getConfiguration(
            @WebParam(name = "PTZConfigurationToken", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") String ptzConfigurationToken);

    // Both AuxiliaryData going out and AuxiliaryResponse coming back are plain Strings that this
    // interface passes as they are. The @WebResult name AuxiliaryResponse selects which response
    // child is returned.
    @WebMethod(operationName = "SendAuxiliaryCommand", action = "http://www.onvif.org/ver20/ptz/wsdl/SendAuxiliaryCommand")
    @WebResult(name = "AuxiliaryResponse", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl")
    @RequestWrapper(localName = "SendAuxiliaryCommand", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.SendAuxiliaryCommand")
    @ResponseWrapper(localName = "SendAuxiliaryCommandResponse", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.SendAuxiliaryCommandResponse")
    String sendAuxiliaryCommand(
            @WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") String profileToken,
            @WebParam(name = "AuxiliaryData", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") String auxiliaryData);

    // forcePersistence is a primitive boolean, so the ForcePersistence element always carries true
    // or false and cannot be left out. The whole PTZConfiguration object is sent, and nothing is
    // returned.
    @WebMethod(operationName = "SetConfiguration", action = "http://www.onvif.org/ver20/ptz/wsdl/SetConfiguration")
    @RequestWrapper(localName = "SetConfiguration", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.SetConfiguration")
    @ResponseWrapper(localName = "SetConfigurationResponse", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.SetConfigurationResponse")
    void setConfiguration(
            @WebParam(name = "PTZConfiguration", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") PTZConfiguration ptzConfiguration,
            @WebParam(name = "ForcePersistence", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") boolean forcePersistence);

    // The result elements are named Preset, not PTZPreset, and that name must match
    // GetPresetsResponse's @XmlElement. Each one becomes a list entry in document order.
    @WebMethod(operationName = "GetPresets", action = "http://www.onvif.org/ver20/ptz/wsdl/GetPresets")
    @WebResult(name = "Preset", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl")
    @RequestWrapper(localName = "GetPresets", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.GetPresets")
    @ResponseWrapper(localName = "GetPresetsResponse", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.GetPresetsResponse")
    List<PTZPreset> getPresets(
            @WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") String profileToken);

    // Sends NodeToken, not a profile token, in the GetNode wrapper. It returns the single PTZNode
    // child of GetNodeResponse, matched by the @WebResult name.
    @WebMethod(operationName = "GetNode", action = "http://www.onvif.org/ver20/ptz/wsdl/GetNode")
    @WebResult(name = "PTZNode", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl")
    @RequestWrapper(localName = "GetNode", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.GetNode")
    @ResponseWrapper(localName = "GetNodeResponse", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.GetNodeResponse")
    PTZNode getNode(
            @WebParam(name = "NodeToken", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") String nodeToken);

    // Sends ProfileToken, PresetToken and Speed in the GotoPreset order; a null speed leaves the
    // Speed element out. The empty GotoPresetResponse means nothing is returned.
    @WebMethod(operationName = "GotoPreset", action = "http://www.onvif.org/ver20/ptz/wsdl/GotoPreset")
    @RequestWrapper(localName = "GotoPreset", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.GotoPreset")
    @ResponseWrapper(localName = "GotoPresetResponse", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.GotoPresetResponse")
    void gotoPreset(
            @WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") String profileToken,
            @WebParam(name = "PresetToken", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") String presetToken,
            @WebParam(name = "Speed", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") PTZSpeed speed);

    // Sends ProfileToken and PresetTourToken to the RemovePresetTour operation. A normal return
    // carries no data, and a fault surfaces as an exception.
    @WebMethod(operationName = "RemovePresetTour", action = "http://www.onvif.org/ver20/ptz/wsdl/RemovePresetTour")
    @RequestWrapper(localName = "RemovePresetTour", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.RemovePresetTour")
    @ResponseWrapper(localName = "RemovePresetTourResponse", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.RemovePresetTourResponse")
    void removePresetTour(
            @WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") String profileToken,
            @WebParam(name = "PresetTourToken", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") String presetTourToken);

    // Takes no arguments, so the request is the bare GetNodes element. Each PTZNode child of
    // GetNodesResponse becomes one list entry, in document order.
    @WebMethod(operationName = "GetNodes", action = "http://www.onvif.org/ver20/ptz/wsdl/GetNodes")
    @WebResult(name = "PTZNode", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl")
    @RequestWrapper(localName = "GetNodes", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.GetNodes")
    @ResponseWrapper(localName = "GetNodesResponse", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.GetNodesResponse")
    List<PTZNode> getNodes();

    // Sends ProfileToken and PresetTourToken. The result comes from the child named Options, not
    // from one named after its PTZPresetTourOptions type, so the @WebResult name must stay
    // Options.
    @WebMethod(operationName = "GetPresetTourOptions", action = "http://www.onvif.org/ver20/ptz/wsdl/GetPresetTourOptions")
    @WebResult(name = "Options", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl")
    @RequestWrapper(localName = "GetPresetTourOptions", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.GetPresetTourOptions")
    @ResponseWrapper(localName = "GetPresetTourOptionsResponse", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.GetPresetTourOptionsResponse")
    PTZPresetTourOptions getPresetTourOptions(
            @WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") String profileToken,
            @WebParam(name = "PresetTourToken", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") String presetTourToken);

    // Sends ProfileToken, a target Position and an optional Speed, in AbsoluteMove's propOrder.
    // AbsoluteMoveResponse is empty, so nothing is returned.
    @WebMethod(operationName = "AbsoluteMove", action = "http://www.onvif.org/ver20/ptz/wsdl/AbsoluteMove")
    @RequestWrapper(localName = "AbsoluteMove", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.AbsoluteMove")
    @ResponseWrapper(localName = "AbsoluteMoveResponse", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.AbsoluteMoveResponse")
    void absoluteMove(
            @WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") String profileToken,
            @WebParam(name = "Position", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") PTZVector position,
            @WebParam(name = "Speed", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") PTZSpeed speed);

    // Sends ProfileToken and returns every PTZConfiguration child of
    // GetCompatibleConfigurationsResponse as a list, in document order.
    @WebMethod(operationName = "GetCompatibleConfigurations", action = "http://www.onvif.org/ver20/ptz/wsdl/GetCompatibleConfigurations")
    @WebResult(name = "PTZConfiguration", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl")
    @RequestWrapper(localName = "GetCompatibleConfigurations", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.GetCompatibleConfigurations")
    @ResponseWrapper(localName = "GetCompatibleConfigurationsResponse", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.GetCompatibleConfigurationsResponse")
    List<PTZConfiguration> getCompatibleConfigurations(
            @WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") String profileToken);

    // The parameter element here is ConfigurationToken, not the PTZConfigurationToken used by
    // getConfiguration, and it must match GetConfigurationOptions's field element name. The result
    // is the PTZConfigurationOptions child of the response.
    @WebMethod(operationName = "GetConfigurationOptions", action = "http://www.onvif.org/ver20/ptz/wsdl/GetConfigurationOptions")
    @WebResult(name = "PTZConfigurationOptions", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl")
    @RequestWrapper(localName = "GetConfigurationOptions", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.GetConfigurationOptions")
    @ResponseWrapper(localName = "GetConfigurationOptionsResponse", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl", className = "org.onvif.ver20.ptz.wsdl.GetConfigurationOptionsResponse")
    PTZConfigurationOptions getConfigurationOptions(
            @WebParam(name = "ConfigurationToken", targetNamespace = "http://www.onvif.org/ver20/ptz/wsdl") String configurationToken);
}
