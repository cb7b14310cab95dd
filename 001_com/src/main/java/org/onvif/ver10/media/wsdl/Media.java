package org.onvif.ver10.media.wsdl;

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

import org.onvif.ver10.schema.AudioDecoderConfiguration;
import org.onvif.ver10.schema.AudioDecoderConfigurationOptions;
import org.onvif.ver10.schema.AudioEncoderConfiguration;
import org.onvif.ver10.schema.AudioEncoderConfigurationOptions;
import org.onvif.ver10.schema.AudioOutput;
import org.onvif.ver10.schema.AudioOutputConfiguration;
import org.onvif.ver10.schema.AudioOutputConfigurationOptions;
import org.onvif.ver10.schema.AudioSource;
import org.onvif.ver10.schema.AudioSourceConfiguration;
import org.onvif.ver10.schema.AudioSourceConfigurationOptions;
import org.onvif.ver10.schema.MediaUri;
import org.onvif.ver10.schema.MetadataConfiguration;
import org.onvif.ver10.schema.MetadataConfigurationOptions;
import org.onvif.ver10.schema.OSDConfiguration;
import org.onvif.ver10.schema.Profile;
import org.onvif.ver10.schema.StreamSetup;
import org.onvif.ver10.schema.VideoAnalyticsConfiguration;
import org.onvif.ver10.schema.VideoEncoderConfiguration;
import org.onvif.ver10.schema.VideoEncoderConfigurationOptions;
import org.onvif.ver10.schema.VideoSource;
import org.onvif.ver10.schema.VideoSourceConfiguration;
import org.onvif.ver10.schema.VideoSourceConfigurationOptions;

@WebService(targetNamespace = "http://www.onvif.org/ver10/media/wsdl", name = "Media")
@XmlSeeAlso({org.oasis_open.docs.wsrf.bf_2.ObjectFactory.class, org.w3._2004._08.xop.include.ObjectFactory.class, ObjectFactory.class, org.onvif.ver10.schema.ObjectFactory.class, org.oasis_open.docs.wsn.b_2.ObjectFactory.class, org.oasis_open.docs.wsn.t_1.ObjectFactory.class, org.w3._2003._05.soap_envelope.ObjectFactory.class, org.w3._2005._05.xmlmime.ObjectFactory.class})
public interface Media {


	/**
	 * This operation returns the URI of the snapshot image associated with the specific media profile.
	 *.
	 * @param profileToken
	 * @return returns org.onvif.ver10.schema.MediaUri
	 */
	@WebMethod(operationName = "GetSnapshotUri", action = "http://www.onvif.org/ver10/media/wsdl/GetSnapshotUri")
	@WebResult(name = "MediaUri", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
	@RequestWrapper(localName = "GetSnapshotUri", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetSnapshotUri")
	@ResponseWrapper(localName = "GetSnapshotUriResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetSnapshotUriResponse")
	public MediaUri getSnapshotUri(
			@WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String profileToken
	);

	/**
	 * This operation synchronizes the video part with respect to the audio part according to the settings that are specified in the synchronization point. In order to avoid unnecessary resource consumption, this operation should only be used when needed, e.g., audio/video synchronization is clearly lost and if there is no automatic mechanism available for continuous lip synchronization. The command is non-blocking and returns immediately.
	 * .
	 * @param profileToken
	 */
	@WebMethod(operationName = "SetSynchronizationPoint", action = "http://www.onvif.org/ver10/media/wsdl/SetSynchronizationPoint")
	@RequestWrapper(localName = "SetSynchronizationPoint", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.SetSynchronizationPoint")
	@ResponseWrapper(localName = "SetSynchronizationPointResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.SetSynchronizationPointResponse")
	public void setSynchronizationPoint(
			@WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String profileToken
	);

	/**
	 * This operation lists all existing media profiles for this device. Each media profile consists at least of a video source configuration and a video encoder configuration. It may also contain references to PTZ and video analytics configurations. GetProfiles returns all existing profiles, GetProfile only returns the requested profile.
	 * .
	 * @return returns java.util.List<org.onvif.ver10.schema.Profile>
	 */
	@WebMethod(operationName = "GetProfiles", action = "http://www.onvif.org/ver10/media/wsdl/GetProfiles")
	@WebResult(name = "Profiles", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
	@RequestWrapper(localName = "GetProfiles", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetProfiles")
	@ResponseWrapper(localName = "GetProfilesResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetProfilesResponse")
	public List<Profile> getProfiles(

	);

	/**
	 * This operation creates a new empty media profile. The media profile shall be created in the media service scope and can be retrieved by using the GetProfiles command. The new profile does not contain any configurations, but its fixed flag shall be set to false and the name of the new profile shall be set to the Name parameter.
	 * .
	 * @param name
	 * @param token
	 * @return returns org.onvif.ver10.schema.Profile
	 */
	@WebMethod(operationName = "CreateProfile", action = "http://www.onvif.org/ver10/media/wsdl/CreateProfile")
	@WebResult(name = "Profile", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
	@RequestWrapper(localName = "CreateProfile", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.CreateProfile")
	@ResponseWrapper(localName = "CreateProfileResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.CreateProfileResponse")
	public Profile createProfile(
			@WebParam(name = "Name", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String name,
			@WebParam(name = "Token", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String token
	);

	/**
	 * This operation adds a Video Source Configuration to an existing media profile. If a configuration of the same type already exists, or that type may not be added to the profile, the device shall report an error. If the Video Source Configuration does not fit to the already included Video Source, an error shall be returned. The change shall be persistent.
	 * .
	 * @param profileToken
	 * @param configurationToken
	 */
	@WebMethod(operationName = "AddVideoSourceConfiguration", action = "http://www.onvif.org/ver10/media/wsdl/AddVideoSourceConfiguration")
	@RequestWrapper(localName = "AddVideoSourceConfiguration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.AddVideoSourceConfiguration")
	@ResponseWrapper(localName = "AddVideoSourceConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.AddVideoSourceConfigurationResponse")
	public void addVideoSourceConfiguration(
			@WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String profileToken,
			@WebParam(name = "ConfigurationToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String configurationToken
	);

	/**
	 * This operation adds a Video Encoder Configuration to an existing media profile. If a configuration of the same type already exists, or that type is may not be added to the profile, the device shall report an error. If the Video Encoder Configuration does not fit to the already included Video Source, an error shall be returned. The change shall be persistent.
	 * .
	 * @param profileToken
	 * @param configurationToken
	 */
	@WebMethod(operationName = "AddVideoEncoderConfiguration", action = "http://www.onvif.org/ver10/media/wsdl/AddVideoEncoderConfiguration")
	@RequestWrapper(localName = "AddVideoEncoderConfiguration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.AddVideoEncoderConfiguration")
	@ResponseWrapper(localName = "AddVideoEncoderConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.AddVideoEncoderConfigurationResponse")
	public void addVideoEncoderConfiguration(
			@WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String profileToken,
			@WebParam(name = "ConfigurationToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String configurationToken
	);

	/**
	 * This operation removes the PTZ configuration from an existing media profile. If the PTZ configuration does not exist in the media profile, an InvalidArgVal error shall be returned. The change shall be persistent.
	 * .
	 * @param profileToken
	 */
	@WebMethod(operationName = "RemovePTZConfiguration", action = "http://www.onvif.org/ver10/media/wsdl/RemovePTZConfiguration")
	@RequestWrapper(localName = "RemovePTZConfiguration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.RemovePTZConfiguration")
	@ResponseWrapper(localName = "RemovePTZConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.RemovePTZConfigurationResponse")
	public void removePTZConfiguration(
			@WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String profileToken
	);

	/**
	 * This operation deletes the video analytics configurations from an existing media profile. If the video analytics configuration does not exist in the media profile, an InvalidArgVal error shall be returned. All configurations shall be deleted for in the requested media profile. The change shall be persistent.
	 * .
	 * @param profileToken
	 */
	@WebMethod(operationName = "RemoveVideoAnalyticsConfiguration", action = "http://www.onvif.org/ver10/media/wsdl/RemoveVideoAnalyticsConfiguration")
	@RequestWrapper(localName = "RemoveVideoAnalyticsConfiguration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.RemoveVideoAnalyticsConfiguration")
	@ResponseWrapper(localName = "RemoveVideoAnalyticsConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.RemoveVideoAnalyticsConfigurationResponse")
	public void removeVideoAnalyticsConfiguration(
			@WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String profileToken
	);

	/**
	 * This operation adds a PTZ configuration to an existing media profile. If a configuration of the same type already exists, or that type is may not be added to the profile, the device shall report an error. If the PTZ configuration can not be used together with other existing configurations, an error shall be returned. The change shall be persistent.
	 * .
	 * @param profileToken
	 * @param configurationToken
	 */
	@WebMethod(operationName = "AddPTZConfiguration", action = "http://www.onvif.org/ver10/media/wsdl/AddPTZConfiguration")
	@RequestWrapper(localName = "AddPTZConfiguration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.AddPTZConfiguration")
	@ResponseWrapper(localName = "AddPTZConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.AddPTZConfigurationResponse")
	public void addPTZConfiguration(
			@WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String profileToken,
			@WebParam(name = "ConfigurationToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String configurationToken
	);

	/**
	 * This operation deletes the Video Encoder Configuration from an existing media profile. If the Video Encoder configuration does not exist in the media profile, an InvalidArgVal error shall be returned. All configurations shall be deleted for in the requested media profile. The change shall be persistent.
	 * .
	 * @param profileToken
	 */
	@WebMethod(operationName = "RemoveVideoEncoderConfiguration", action = "http://www.onvif.org/ver10/media/wsdl/RemoveVideoEncoderConfiguration")
	@RequestWrapper(localName = "RemoveVideoEncoderConfiguration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.RemoveVideoEncoderConfiguration")
	@ResponseWrapper(localName = "RemoveVideoEncoderConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.RemoveVideoEncoderConfigurationResponse")
	public void removeVideoEncoderConfiguration(
			@WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String profileToken
	);

	/**
	 * This operation adds a Video Analytics configuration to an existing media profile. If a configuration of the same type already exists, or that type is may not be added to the profile, the device shall report an error. If the Video Analytics configuration can not be used together with other existing configurations, an error shall be returned. The change shall be persistent.
	 * .
	 * @param profileToken
	 * @param configurationToken
	 */
	@WebMethod(operationName = "AddVideoAnalyticsConfiguration", action = "http://www.onvif.org/ver10/media/wsdl/AddVideoAnalyticsConfiguration")
	@RequestWrapper(localName = "AddVideoAnalyticsConfiguration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.AddVideoAnalyticsConfiguration")
	@ResponseWrapper(localName = "AddVideoAnalyticsConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.AddVideoAnalyticsConfigurationResponse")
	public void addVideoAnalyticsConfiguration(
			@WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String profileToken,
			@WebParam(name = "ConfigurationToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String configurationToken
	);

	/**
	 * This operation adds a metadata configuration to an existing media profile.
	 * .
	 * @param profileToken
	 * @param configurationToken
	 */
	@WebMethod(operationName = "AddMetadataConfiguration", action = "http://www.onvif.org/ver10/media/wsdl/AddMetadataConfiguration")
	@RequestWrapper(localName = "AddMetadataConfiguration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.AddMetadataConfiguration")
	@ResponseWrapper(localName = "AddMetadataConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.AddMetadataConfigurationResponse")
	public void addMetadataConfiguration(
			@WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String profileToken,
			@WebParam(name = "ConfigurationToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String configurationToken
	);

	/**
	 * This operation deletes a metadata configuration from an existing media profile. If the metadata configuration does not exist in the media profile, an InvalidArgVal error shall be returned. All configurations shall be deleted for in the requested media profile. The change shall be persistent.
	 * .
	 * @param profileToken
	 */
	@WebMethod(operationName = "RemoveMetadataConfiguration", action = "http://www.onvif.org/ver10/media/wsdl/RemoveMetadataConfiguration")
	@RequestWrapper(localName = "RemoveMetadataConfiguration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.RemoveMetadataConfiguration")
	@ResponseWrapper(localName = "RemoveMetadataConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.RemoveMetadataConfigurationResponse")
	public void removeMetadataConfiguration(
			@WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String profileToken
	);

	/**
	 * This method starts multicasting an RTP stream. The streaming will continue until the transmitter stops after a timeout defined in the configuration. If a multicast stream is not explicitly stopped, a device may refuse to restart it, by generating a SOAP Receiver fault.
	 * .
	 * @param profileToken
	 */
	@WebMethod(operationName = "StartMulticastStreaming", action = "http://www.onvif.org/ver10/media/wsdl/StartMulticastStreaming")
	@RequestWrapper(localName = "StartMulticastStreaming", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.StartMulticastStreaming")
	@ResponseWrapper(localName = "StartMulticastStreamingResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.StartMulticastStreamingResponse")
	public void startMulticastStreaming(
			@WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String profileToken
	);

	/**
	 * This operation stops the multicast streaming using a specific media profile. The multicast stream shall only be stopped for the Real Time Streaming using RTP via UDP as specified in the used profile. The unicast RTP and RTSP streaming (see GetStreamUri command) shall remain uneffected for all media profiles.
	 * .
	 * @param profileToken
	 */
	@WebMethod(operationName = "StopMulticastStreaming", action = "http://www.onvif.org/ver10/media/wsdl/StopMulticastStreaming")
	@RequestWrapper(localName = "StopMulticastStreaming", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.StopMulticastStreaming")
	@ResponseWrapper(localName = "StopMulticastStreamingResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.StopMulticastStreamingResponse")
	public void stopMulticastStreaming(
			@WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String profileToken
	);

	/**
	 * This operation requests a URI that can be used to initiate a live media stream using RTSP as the control protocol. The returned URI shall remain valid indefinitely even if the profile is changed. The validity time of the returned URI shall be indicted by the parameter values inside the URI. If a “0” value is passed as parameter to GetStreamUri, the URI shall be valid until it is used for the first time. This implies that after a “0” time parameter value, a device shall return a “not available” error whenever a URI is requested the second time via GetStreamUri. Please note that a device may be able to return the same URI for multiple RTSP unicast streams. In any case, a device shall return different URIs (or the same URI with different parameter values) if a change in the command parameters (StreamSetup or ProfileToken) results in different stream characteristics.
	 * .
	 * @param streamSetup
	 * @param profileToken
	 * @return returns org.onvif.ver10.schema.MediaUri
	 */
	@WebMethod(operationName = "GetStreamUri", action = "http://www.onvif.org/ver10/media/wsdl/GetStreamUri")
	@WebResult(name = "MediaUri", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
	@RequestWrapper(localName = "GetStreamUri", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetStreamUri")
	@ResponseWrapper(localName = "GetStreamUriResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetStreamUriResponse")
	public MediaUri getStreamUri(
			@WebParam(name = "StreamSetup", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            StreamSetup streamSetup,
			@WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String profileToken
	);

	/**
	 * This operation returns the capabilities of the media service.
	 * .
	 * @return returns org.onvif.ver10.media.wsdl.Capabilities
	 */
	@WebMethod(operationName = "GetServiceCapabilities", action = "http://www.onvif.org/ver10/media/wsdl/GetServiceCapabilities")
	@WebResult(name = "Capabilities", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
	@RequestWrapper(localName = "GetServiceCapabilities", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetServiceCapabilities")
	@ResponseWrapper(localName = "GetServiceCapabilitiesResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetServiceCapabilitiesResponse")
	public Capabilities getServiceCapabilities(

	);

	/**
	 * This operation returns a particular OSD configuration.
	 * .
	 * @param parameters
	 * @return returns org.onvif.ver10.media.wsdl.GetOSDResponse
	 */
	@WebMethod(operationName = "GetOSD", action = "http://www.onvif.org/ver10/media/wsdl/GetOSD")
	@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
	@WebResult(name = "GetOSDResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", partName = "parameters")
	public GetOSDResponse getOSD(
			@WebParam(partName = "parameters", name = "GetOSD", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            GetOSD parameters
	);

	/**
	 * This operation returns the OSD configuration options.
	 * .
	 * @param parameters
	 * @return returns org.onvif.ver10.media.wsdl.GetOSDOptionsResponse
	 */
	@WebMethod(operationName = "GetOSDOptions", action = "http://www.onvif.org/ver10/media/wsdl/GetOSDOptions")
	@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
	@WebResult(name = "GetOSDOptionsResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", partName = "parameters")
	public GetOSDOptionsResponse getOSDOptions(
			@WebParam(partName = "parameters", name = "GetOSDOptions", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            GetOSDOptions parameters
	);

	/**
	 * This operation creates a new OSD configuration and assigned it to the VideoSource.
	 * .
	 * @param parameters
	 * @return returns org.onvif.ver10.media.wsdl.CreateOSDResponse
	 */
	@WebMethod(operationName = "CreateOSD", action = "http://www.onvif.org/ver10/media/wsdl/CreateOSD")
	@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
	@WebResult(name = "CreateOSDResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", partName = "parameters")
	public CreateOSDResponse createOSD(
			@WebParam(partName = "parameters", name = "CreateOSD", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            CreateOSD parameters
	);

	/**
	 * This operation sets the OSD configuration for the VideoSource given by the OSD Token.
	 * .
	 * @param parameters
	 * @return returns org.onvif.ver10.media.wsdl.SetOSDResponse
	 */
	@WebMethod(operationName = "SetOSD", action = "http://www.onvif.org/ver10/media/wsdl/SetOSD")
	@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
	@WebResult(name = "SetOSDResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", partName = "parameters")
	public SetOSDResponse setOSD(
			@WebParam(partName = "parameters", name = "SetOSD", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            SetOSD parameters
	);

	/**
	 * This operation sets an audio decoder configuration.
	 * .
	 * @param configuration
	 * @param forcePersistence
	 */
	@WebMethod(operationName = "SetAudioDecoderConfiguration", action = "http://www.onvif.org/ver10/media/wsdl/SetAudioDecoderConfiguration")
	@RequestWrapper(localName = "SetAudioDecoderConfiguration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.SetAudioDecoderConfiguration")
	@ResponseWrapper(localName = "SetAudioDecoderConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.SetAudioDecoderConfigurationResponse")
	public void setAudioDecoderConfiguration(
			@WebParam(name = "Configuration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            AudioDecoderConfiguration configuration,
			@WebParam(name = "ForcePersistence", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            boolean forcePersistence
	);

	/**
	 * This operation sets a metadata configuration.
	 * .
	 * @param configuration
	 * @param forcePersistence
	 */
	@WebMethod(operationName = "SetMetadataConfiguration", action = "http://www.onvif.org/ver10/media/wsdl/SetMetadataConfiguration")
	@RequestWrapper(localName = "SetMetadataConfiguration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.SetMetadataConfiguration")
	@ResponseWrapper(localName = "SetMetadataConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.SetMetadataConfigurationResponse")
	public void setMetadataConfiguration(
			@WebParam(name = "Configuration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            MetadataConfiguration configuration,
			@WebParam(name = "ForcePersistence", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            boolean forcePersistence
	);

	/**
	 * This operation deletes the OSD configuration for the VideoSource given by the OSD Token.
	 * .
	 * @param parameters
	 * @return returns org.onvif.ver10.media.wsdl.DeleteOSDResponse
	 */
	@WebMethod(operationName = "DeleteOSD", action = "http://www.onvif.org/ver10/media/wsdl/DeleteOSD")
	@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
	@WebResult(name = "DeleteOSDResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", partName = "parameters")
	public DeleteOSDResponse deleteOSD(
			@WebParam(partName = "parameters", name = "DeleteOSD", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            DeleteOSD parameters
	);

	/**
	 * This operation gets all video source configurations from a device.
	 * .
	 * @return returns java.util.List<org.onvif.ver10.schema.VideoSourceConfiguration>
	 */
	@WebMethod(operationName = "GetVideoSourceConfigurations", action = "http://www.onvif.org/ver10/media/wsdl/GetVideoSourceConfigurations")
	@WebResult(name = "Configurations", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
	@RequestWrapper(localName = "GetVideoSourceConfigurations", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetVideoSourceConfigurations")
	@ResponseWrapper(localName = "GetVideoSourceConfigurationsResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetVideoSourceConfigurationsResponse")
	public List<VideoSourceConfiguration> getVideoSourceConfigurations(

	);

	/**
	 * This operation gets all video encoder configurations from a device.
	 * .
	 * @return returns java.util.List<org.onvif.ver10.schema.VideoEncoderConfiguration>
	 */
	@WebMethod(operationName = "GetVideoEncoderConfigurations", action = "http://www.onvif.org/ver10/media/wsdl/GetVideoEncoderConfigurations")
	@WebResult(name = "Configurations", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
	@RequestWrapper(localName = "GetVideoEncoderConfigurations", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetVideoEncoderConfigurations")
	@ResponseWrapper(localName = "GetVideoEncoderConfigurationsResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetVideoEncoderConfigurationsResponse")
	public List<VideoEncoderConfiguration> getVideoEncoderConfigurations(

	);

	/**
	 * This operation gets all audio source configurations from a device.
	 * .
	 * @return returns java.util.List<org.onvif.ver10.schema.AudioSourceConfiguration>
	 */
	@WebMethod(operationName = "GetAudioSourceConfigurations", action = "http://www.onvif.org/ver10/media/wsdl/GetAudioSourceConfigurations")
	@WebResult(name = "Configurations", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
	@RequestWrapper(localName = "GetAudioSourceConfigurations", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetAudioSourceConfigurations")
	@ResponseWrapper(localName = "GetAudioSourceConfigurationsResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetAudioSourceConfigurationsResponse")
	public List<AudioSourceConfiguration> getAudioSourceConfigurations(

	);

	/**
	 * This operation gets all audio encoder configurations from a device.
	 * .
	 * @return returns java.util.List<org.onvif.ver10.schema.AudioEncoderConfiguration>
	 */
	@WebMethod(operationName = "GetAudioEncoderConfigurations", action = "http://www.onvif.org/ver10/media/wsdl/GetAudioEncoderConfigurations")
	@WebResult(name = "Configurations", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
	@RequestWrapper(localName = "GetAudioEncoderConfigurations", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetAudioEncoderConfigurations")
	@ResponseWrapper(localName = "GetAudioEncoderConfigurationsResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetAudioEncoderConfigurationsResponse")
	public List<AudioEncoderConfiguration> getAudioEncoderConfigurations(

	);

	/**
	 * This operation gets all audio output configurations from a device.
	 * .
	 * @return returns java.util.List<org.onvif.ver10.schema.AudioOutputConfiguration>
	 */
	@WebMethod(operationName = "GetAudioOutputConfigurations", action = "http://www.onvif.org/ver10/media/wsdl/GetAudioOutputConfigurations")
	@WebResult(name = "Configurations", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
	@RequestWrapper(localName = "GetAudioOutputConfigurations", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetAudioOutputConfigurations")
	@ResponseWrapper(localName = "GetAudioOutputConfigurationsResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetAudioOutputConfigurationsResponse")
	public List<AudioOutputConfiguration> getAudioOutputConfigurations(

	);

	/**
	 * This operation gets all video analytics configurations from a device.
	 * .
	 * @return returns java.util.List<org.onvif.ver10.schema.VideoAnalyticsConfiguration>
	 */
	@WebMethod(operationName = "GetVideoAnalyticsConfigurations", action = "http://www.onvif.org/ver10/media/wsdl/GetVideoAnalyticsConfigurations")
	@WebResult(name = "Configurations", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
	@RequestWrapper(localName = "GetVideoAnalyticsConfigurations", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetVideoAnalyticsConfigurations")
	@ResponseWrapper(localName = "GetVideoAnalyticsConfigurationsResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetVideoAnalyticsConfigurationsResponse")
	public List<VideoAnalyticsConfiguration> getVideoAnalyticsConfigurations(

	);

	/**
	 * This operation lists all audio sources of a device.
	 * .
	 * @return returns java.util.List<org.onvif.ver10.schema.AudioSource>
	 */
	@WebMethod(operationName = "GetAudioSources", action = "http://www.onvif.org/ver10/media/wsdl/GetAudioSources")
	@WebResult(name = "AudioSources", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
	@RequestWrapper(localName = "GetAudioSources", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetAudioSources")
	@ResponseWrapper(localName = "GetAudioSourcesResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetAudioSourcesResponse")
	public List<AudioSource> getAudioSources(

	);

	/**
	 * This operation lists all video sources of a device.
	 * .
	 * @return returns java.util.List<org.onvif.ver10.schema.VideoSource>
	 */
	@WebMethod(operationName = "GetVideoSources", action = "http://www.onvif.org/ver10/media/wsdl/GetVideoSources")
	@WebResult(name = "VideoSources", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
	@RequestWrapper(localName = "GetVideoSources", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetVideoSources")
	@ResponseWrapper(localName = "GetVideoSourcesResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetVideoSourcesResponse")
	public List<VideoSource> getVideoSources(

	);

	/**
	 * This operation returns a particular video source configuration. If an unknown ConfigurationToken is specified, an InvalidArgs fault shall be returned.
	 * .
	 * @param configurationToken
	 * @return returns org.onvif.ver10.schema.VideoSourceConfiguration
	 */
	@WebMethod(operationName = "GetVideoSourceConfiguration", action = "http://www.onvif.org/ver10/media/wsdl/GetVideoSourceConfiguration")
	@WebResult(name = "Configuration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
	@RequestWrapper(localName = "GetVideoSourceConfiguration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetVideoSourceConfiguration")
	@ResponseWrapper(localName = "GetVideoSourceConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetVideoSourceConfigurationResponse")
	public VideoSourceConfiguration getVideoSourceConfiguration(
			@WebParam(name = "ConfigurationToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String configurationToken
	);

	/**
	 * This operation returns a particular audio source configuration. If an unknown ConfigurationToken is specified, an InvalidArgs fault shall be returned.
	 * .
	 * @param configurationToken
	 * @return returns org.onvif.ver10.schema.AudioSourceConfiguration
	 */
	@WebMethod(operationName = "GetAudioSourceConfiguration", action = "http://www.onvif.org/ver10/media/wsdl/GetAudioSourceConfiguration")
	@WebResult(name = "Configuration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
	@RequestWrapper(localName = "GetAudioSourceConfiguration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetAudioSourceConfiguration")
	@ResponseWrapper(localName = "GetAudioSourceConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetAudioSourceConfigurationResponse")
	public AudioSourceConfiguration getAudioSourceConfiguration(
			@WebParam(name = "ConfigurationToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String configurationToken
	);

	/**
	 * This operation returns a particular video analytics configuration. If an unknown ConfigurationToken is specified, an InvalidArgs fault shall be returned.
	 * .
	 * @param configurationToken
	 * @return returns org.onvif.ver10.schema.VideoAnalyticsConfiguration
	 */
	@WebMethod(operationName = "GetVideoAnalyticsConfiguration", action = "http://www.onvif.org/ver10/media/wsdl/GetVideoAnalyticsConfiguration")
	@WebResult(name = "Configuration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
	@RequestWrapper(localName = "GetVideoAnalyticsConfiguration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetVideoAnalyticsConfiguration")
	@ResponseWrapper(localName = "GetVideoAnalyticsConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetVideoAnalyticsConfigurationResponse")
	public VideoAnalyticsConfiguration getVideoAnalyticsConfiguration(
			@WebParam(name = "ConfigurationToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String configurationToken
	);

	/**
	 * This operation returns a particular audio output configuration. If an unknown ConfigurationToken is specified, an InvalidArgs fault shall be returned.
	 * .
	 * @param configurationToken
	 * @return returns org.onvif.ver10.schema.AudioOutputConfiguration
	 */
	@WebMethod(operationName = "GetAudioOutputConfiguration", action = "http://www.onvif.org/ver10/media/wsdl/GetAudioOutputConfiguration")
	@WebResult(name = "Configuration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
	@RequestWrapper(localName = "GetAudioOutputConfiguration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetAudioOutputConfiguration")
	@ResponseWrapper(localName = "GetAudioOutputConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetAudioOutputConfigurationResponse")
	public AudioOutputConfiguration getAudioOutputConfiguration(
			@WebParam(name = "ConfigurationToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String configurationToken
	);

	/**
	 * This operation returns the OSD configurations for the given configuration token.
	 * .
	 * @param oSDToken
	 * @return returns java.util.List<org.onvif.ver10.schema.OSDConfiguration>
	 */
	@WebMethod(operationName = "GetOSDs", action = "http://www.onvif.org/ver10/media/wsdl/GetOSDs")
	@WebResult(name = "OSDs", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
	@RequestWrapper(localName = "GetOSDs", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetOSDs")
	@ResponseWrapper(localName = "GetOSDsResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetOSDsResponse")
	public List<OSDConfiguration> getOSDs(
			@WebParam(name = "ConfigurationToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String oSDToken
	);

	/**
	 * This operation lists all audio outputs of a device.
	 * .
	 * @return returns java.util.List<org.onvif.ver10.schema.AudioOutput>
	 */
	@WebMethod(operationName = "GetAudioOutputs", action = "http://www.onvif.org/ver10/media/wsdl/GetAudioOutputs")
	@WebResult(name = "AudioOutputs", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
	@RequestWrapper(localName = "GetAudioOutputs", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetAudioOutputs")
	@ResponseWrapper(localName = "GetAudioOutputsResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetAudioOutputsResponse")
	public List<AudioOutput> getAudioOutputs(

	);

	/**
	 * This operation sets a video source configuration. The configuration will be stored persistently.
	 * .
	 * @param configuration
	 * @param forcePersistence
	 */
	@WebMethod(operationName = "SetVideoSourceConfiguration", action = "http://www.onvif.org/ver10/media/wsdl/SetVideoSourceConfiguration")
	@RequestWrapper(localName = "SetVideoSourceConfiguration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.SetVideoSourceConfiguration")
	@ResponseWrapper(localName = "SetVideoSourceConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.SetVideoSourceConfigurationResponse")
	public void setVideoSourceConfiguration(
			@WebParam(name = "Configuration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            VideoSourceConfiguration configuration,
			@WebParam(name = "ForcePersistence", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            boolean forcePersistence
	);

	/**
	 * This operation sets a video encoder configuration.
	 * .
	 * @param configuration
	 * @param forcePersistence
	 */
	@WebMethod(operationName = "SetVideoEncoderConfiguration", action = "http://www.onvif.org/ver10/media/wsdl/SetVideoEncoderConfiguration")
	@RequestWrapper(localName = "SetVideoEncoderConfiguration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.SetVideoEncoderConfiguration")
	@ResponseWrapper(localName = "SetVideoEncoderConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.SetVideoEncoderConfigurationResponse")
	public void setVideoEncoderConfiguration(
			@WebParam(name = "Configuration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            VideoEncoderConfiguration configuration,
			@WebParam(name = "ForcePersistence", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            boolean forcePersistence
	);

	/**
	 * This operation sets a video analytics configuration.
	 * .
	 * @param configuration
	 * @param forcePersistence
	 */
	@WebMethod(operationName = "SetVideoAnalyticsConfiguration", action = "http://www.onvif.org/ver10/media/wsdl/SetVideoAnalyticsConfiguration")
	@RequestWrapper(localName = "SetVideoAnalyticsConfiguration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.SetVideoAnalyticsConfiguration")
	@ResponseWrapper(localName = "SetVideoAnalyticsConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.SetVideoAnalyticsConfigurationResponse")
	public void setVideoAnalyticsConfiguration(
			@WebParam(name = "Configuration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            VideoAnalyticsConfiguration configuration,
			@WebParam(name = "ForcePersistence", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            boolean forcePersistence
	);

	/**
	 * This operation sets an audio source configuration. The configuration will be stored persistently.
	 * .
	 * @param configuration
	 * @param forcePersistence
	 */
	@WebMethod(operationName = "SetAudioSourceConfiguration", action = "http://www.onvif.org/ver10/media/wsdl/SetAudioSourceConfiguration")
	@RequestWrapper(localName = "SetAudioSourceConfiguration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.SetAudioSourceConfiguration")
	@ResponseWrapper(localName = "SetAudioSourceConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.SetAudioSourceConfigurationResponse")
	public void setAudioSourceConfiguration(
			@WebParam(name = "Configuration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            AudioSourceConfiguration configuration,
			@WebParam(name = "ForcePersistence", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            boolean forcePersistence
	);

	/**
	 * This operation sets an audio encoder configuration. The configuration shall be stored persistently.
	 * .
	 * @param configuration
	 * @param forcePersistence
	 */
	@WebMethod(operationName = "SetAudioEncoderConfiguration", action = "http://www.onvif.org/ver10/media/wsdl/SetAudioEncoderConfiguration")
	@RequestWrapper(localName = "SetAudioEncoderConfiguration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.SetAudioEncoderConfiguration")
	@ResponseWrapper(localName = "SetAudioEncoderConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.SetAudioEncoderConfigurationResponse")
	public void setAudioEncoderConfiguration(
			@WebParam(name = "Configuration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            AudioEncoderConfiguration configuration,
			@WebParam(name = "ForcePersistence", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            boolean forcePersistence
	);

	/**
	 * This operation sets an audio output configuration. The configuration shall be stored persistently.
	 * .
	 * @param configuration
	 * @param forcePersistence
	 */
	@WebMethod(operationName = "SetAudioOutputConfiguration", action = "http://www.onvif.org/ver10/media/wsdl/SetAudioOutputConfiguration")
	@RequestWrapper(localName = "SetAudioOutputConfiguration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.SetAudioOutputConfiguration")
	@ResponseWrapper(localName = "SetAudioOutputConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.SetAudioOutputConfigurationResponse")
	public void setAudioOutputConfiguration(
			@WebParam(name = "Configuration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            AudioOutputConfiguration configuration,
			@WebParam(name = "ForcePersistence", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            boolean forcePersistence
	);

	/**
	 * This operation returns a particular metadata configuration. If an unknown ConfigurationToken is specified, an InvalidArgs fault shall be returned.
	 * .
	 * @param configurationToken
	 * @return returns org.onvif.ver10.schema.MetadataConfiguration
	 */
	@WebMethod(operationName = "GetMetadataConfiguration", action = "http://www.onvif.org/ver10/media/wsdl/GetMetadataConfiguration")
	@WebResult(name = "Configuration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
	@RequestWrapper(localName = "GetMetadataConfiguration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetMetadataConfiguration")
	@ResponseWrapper(localName = "GetMetadataConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetMetadataConfigurationResponse")
	public MetadataConfiguration getMetadataConfiguration(
			@WebParam(name = "ConfigurationToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String configurationToken
	);

	/**
	 * This operation returns a particular audio decoder configuration. If an unknown ConfigurationToken is specified, an InvalidArgs fault shall be returned.
	 * .
	 * @param configurationToken
	 * @return returns org.onvif.ver10.schema.AudioDecoderConfiguration
	 */
	@WebMethod(operationName = "GetAudioDecoderConfiguration", action = "http://www.onvif.org/ver10/media/wsdl/GetAudioDecoderConfiguration")
	@WebResult(name = "Configuration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
	@RequestWrapper(localName = "GetAudioDecoderConfiguration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetAudioDecoderConfiguration")
	@ResponseWrapper(localName = "GetAudioDecoderConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetAudioDecoderConfigurationResponse")
	public AudioDecoderConfiguration getAudioDecoderConfiguration(
			@WebParam(name = "ConfigurationToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String configurationToken
	);

	/**
	 * This operation returns a particular audio encoder configuration. If an unknown ConfigurationToken is specified, an InvalidArgs fault shall be returned.
	 * .
	 * @param configurationToken
	 * @return returns org.onvif.ver10.schema.AudioEncoderConfiguration
	 */
	@WebMethod(operationName = "GetAudioEncoderConfiguration", action = "http://www.onvif.org/ver10/media/wsdl/GetAudioEncoderConfiguration")
	@WebResult(name = "Configuration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
	@RequestWrapper(localName = "GetAudioEncoderConfiguration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetAudioEncoderConfiguration")
	@ResponseWrapper(localName = "GetAudioEncoderConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetAudioEncoderConfigurationResponse")
	public AudioEncoderConfiguration getAudioEncoderConfiguration(
			@WebParam(name = "ConfigurationToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String configurationToken
	);

	/**
	 * This operation returns a list of all available metadata configurations for a media profile.
	 * .
	 * @param profileToken
	 * @return returns java.util.List<org.onvif.ver10.schema.MetadataConfiguration>
	 */
	@WebMethod(operationName = "GetCompatibleMetadataConfigurations", action = "http://www.onvif.org/ver10/media/wsdl/GetCompatibleMetadataConfigurations")
	@WebResult(name = "Configurations", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
	@RequestWrapper(localName = "GetCompatibleMetadataConfigurations", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetCompatibleMetadataConfigurations")
	@ResponseWrapper(localName = "GetCompatibleMetadataConfigurationsResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetCompatibleMetadataConfigurationsResponse")
	public List<MetadataConfiguration> getCompatibleMetadataConfigurations(
			@WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String profileToken
	);

	/**
	 * This operation returns a list of all compatible video encoder configurations for a media profile.
	 * .
	 * @param profileToken
	 * @return returns java.util.List<org.onvif.ver10.schema.VideoEncoderConfiguration>
	 */
	@WebMethod(operationName = "GetCompatibleVideoEncoderConfigurations", action = "http://www.onvif.org/ver10/media/wsdl/GetCompatibleVideoEncoderConfigurations")
	@WebResult(name = "Configurations", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
	@RequestWrapper(localName = "GetCompatibleVideoEncoderConfigurations", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetCompatibleVideoEncoderConfigurations")
	@ResponseWrapper(localName = "GetCompatibleVideoEncoderConfigurationsResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetCompatibleVideoEncoderConfigurationsResponse")
	public List<VideoEncoderConfiguration> getCompatibleVideoEncoderConfigurations(
			@WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String profileToken
	);

	/**
	 * This operation returns a list of all compatible video source configurations for a media profile.
	 * .
	 * @param profileToken
	 * @return returns java.util.List<org.onvif.ver10.schema.VideoSourceConfiguration>
	 */
	@WebMethod(operationName = "GetCompatibleVideoSourceConfigurations", action = "http://www.onvif.org/ver10/media/wsdl/GetCompatibleVideoSourceConfigurations")
	@WebResult(name = "Configurations", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
	@RequestWrapper(localName = "GetCompatibleVideoSourceConfigurations", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetCompatibleVideoSourceConfigurations")
	@ResponseWrapper(localName = "GetCompatibleVideoSourceConfigurationsResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetCompatibleVideoSourceConfigurationsResponse")
	public List<VideoSourceConfiguration> getCompatibleVideoSourceConfigurations(
			@WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String profileToken
	);

	/**
	 * This operation returns a list of all compatible video analytics configurations for a media profile.
	 * .
	 * @param profileToken
	 * @return returns java.util.List<org.onvif.ver10.schema.VideoAnalyticsConfiguration>
	 */
	@WebMethod(operationName = "GetCompatibleVideoAnalyticsConfigurations", action = "http://www.onvif.org/ver10/media/wsdl/GetCompatibleVideoAnalyticsConfigurations")
	@WebResult(name = "Configurations", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
	@RequestWrapper(localName = "GetCompatibleVideoAnalyticsConfigurations", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetCompatibleVideoAnalyticsConfigurations")
	@ResponseWrapper(localName = "GetCompatibleVideoAnalyticsConfigurationsResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetCompatibleVideoAnalyticsConfigurationsResponse")
	public List<VideoAnalyticsConfiguration> getCompatibleVideoAnalyticsConfigurations(
			@WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String profileToken
	);

	/**
	 * This operation returns a list of all compatible audio source configurations for a media profile.
	 * .
	 * @param profileToken
	 * @return returns java.util.List<org.onvif.ver10.schema.AudioSourceConfiguration>
	 */
	@WebMethod(operationName = "GetCompatibleAudioSourceConfigurations", action = "http://www.onvif.org/ver10/media/wsdl/GetCompatibleAudioSourceConfigurations")
	@WebResult(name = "Configurations", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
	@RequestWrapper(localName = "GetCompatibleAudioSourceConfigurations", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetCompatibleAudioSourceConfigurations")
	@ResponseWrapper(localName = "GetCompatibleAudioSourceConfigurationsResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetCompatibleAudioSourceConfigurationsResponse")
	public List<AudioSourceConfiguration> getCompatibleAudioSourceConfigurations(
			@WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String profileToken
	);

	/**
	 * This operation returns a list of all compatible audio encoder configurations for a media profile.
	 * .
	 * @param profileToken
	 * @return returns java.util.List<org.onvif.ver10.schema.AudioEncoderConfiguration>
	 */
	@WebMethod(operationName = "GetCompatibleAudioEncoderConfigurations", action = "http://www.onvif.org/ver10/media/wsdl/GetCompatibleAudioEncoderConfigurations")
	@WebResult(name = "Configurations", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
	@RequestWrapper(localName = "GetCompatibleAudioEncoderConfigurations", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetCompatibleAudioEncoderConfigurations")
	@ResponseWrapper(localName = "GetCompatibleAudioEncoderConfigurationsResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetCompatibleAudioEncoderConfigurationsResponse")
	public List<AudioEncoderConfiguration> getCompatibleAudioEncoderConfigurations(
			@WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String profileToken
	);

	/**
	 * This operation returns a list of all compatible audio output configurations for a media profile.
	 * .
	 * @param profileToken
	 * @return returns java.util.List<org.onvif.ver10.schema.AudioOutputConfiguration>
	 */
	@WebMethod(operationName = "GetCompatibleAudioOutputConfigurations", action = "http://www.onvif.org/ver10/media/wsdl/GetCompatibleAudioOutputConfigurations")
	@WebResult(name = "Configurations", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
	@RequestWrapper(localName = "GetCompatibleAudioOutputConfigurations", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetCompatibleAudioOutputConfigurations")
	@ResponseWrapper(localName = "GetCompatibleAudioOutputConfigurationsResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetCompatibleAudioOutputConfigurationsResponse")
	public List<AudioOutputConfiguration> getCompatibleAudioOutputConfigurations(
			@WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String profileToken
	);

	/**
	 * This operation returns a list of all compatible audio decoder configurations for a media profile.
	 * .
	 * @param profileToken
	 * @return returns java.util.List<org.onvif.ver10.schema.AudioDecoderConfiguration>
	 */
	@WebMethod(operationName = "GetCompatibleAudioDecoderConfigurations", action = "http://www.onvif.org/ver10/media/wsdl/GetCompatibleAudioDecoderConfigurations")
	@WebResult(name = "Configurations", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
	@RequestWrapper(localName = "GetCompatibleAudioDecoderConfigurations", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetCompatibleAudioDecoderConfigurations")
	@ResponseWrapper(localName = "GetCompatibleAudioDecoderConfigurationsResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetCompatibleAudioDecoderConfigurationsResponse")
	public List<AudioDecoderConfiguration> getCompatibleAudioDecoderConfigurations(
			@WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String profileToken
	);

	/**
	 * This operation deletes a Video source configuration from an existing media profile. If the Video source configuration does not exist in the media profile, an InvalidArgVal error shall be returned. All configurations shall be deleted for in the requested media profile. The change shall be persistent.
	 * .
	 * @param profileToken
	 */
	@WebMethod(operationName = "RemoveVideoSourceConfiguration", action = "http://www.onvif.org/ver10/media/wsdl/RemoveVideoSourceConfiguration")
	@RequestWrapper(localName = "RemoveVideoSourceConfiguration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.RemoveVideoSourceConfiguration")
	@ResponseWrapper(localName = "RemoveVideoSourceConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.RemoveVideoSourceConfigurationResponse")
	public void removeVideoSourceConfiguration(
			@WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String profileToken
	);

	/**
	 * This operation deletes the audio encoder configuration from an existing media profile. If the audio encoder configuration does not exist in the media profile, an InvalidArgVal error shall be returned. All configurations shall be deleted for in the requested media profile. The change shall be persistent.
	 * .
	 * @param profileToken
	 */
	@WebMethod(operationName = "RemoveAudioEncoderConfiguration", action = "http://www.onvif.org/ver10/media/wsdl/RemoveAudioEncoderConfiguration")
	@RequestWrapper(localName = "RemoveAudioEncoderConfiguration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.RemoveAudioEncoderConfiguration")
	@ResponseWrapper(localName = "RemoveAudioEncoderConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.RemoveAudioEncoderConfigurationResponse")
	public void removeAudioEncoderConfiguration(
			@WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String profileToken
	);

	/**
	 * This operation deletes an Audio source configuration from an existing media profile. If the Audio source configuration does not exist in the media profile, an InvalidArgVal error shall be returned. All configurations shall be deleted for in the requested media profile. The change shall be persistent.
	 * .
	 * @param profileToken
	 */
	@WebMethod(operationName = "RemoveAudioSourceConfiguration", action = "http://www.onvif.org/ver10/media/wsdl/RemoveAudioSourceConfiguration")
	@RequestWrapper(localName = "RemoveAudioSourceConfiguration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.RemoveAudioSourceConfiguration")
	@ResponseWrapper(localName = "RemoveAudioSourceConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.RemoveAudioSourceConfigurationResponse")
	public void removeAudioSourceConfiguration(
			@WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String profileToken
	);

	/**
	 * This operation removes the audio output configuration from an existing media profile.
	 * .
	 * @param profileToken
	 */
	@WebMethod(operationName = "RemoveAudioOutputConfiguration", action = "http://www.onvif.org/ver10/media/wsdl/RemoveAudioOutputConfiguration")
	@RequestWrapper(localName = "RemoveAudioOutputConfiguration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.RemoveAudioOutputConfiguration")
	@ResponseWrapper(localName = "RemoveAudioOutputConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.RemoveAudioOutputConfigurationResponse")
	public void removeAudioOutputConfiguration(
			@WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String profileToken
	);

	/**
	 * This operation removes the audio decoder configuration from an existing media profile.
	 * .
	 * @param profileToken
	 */
	@WebMethod(operationName = "RemoveAudioDecoderConfiguration", action = "http://www.onvif.org/ver10/media/wsdl/RemoveAudioDecoderConfiguration")
	@RequestWrapper(localName = "RemoveAudioDecoderConfiguration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.RemoveAudioDecoderConfiguration")
	@ResponseWrapper(localName = "RemoveAudioDecoderConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.RemoveAudioDecoderConfigurationResponse")
	public void removeAudioDecoderConfiguration(
			@WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String profileToken
	);

	/**
	 * This operation adds an audio encoder configuration to an existing media profile. If a configuration of the same type already exists, or that type is may not be added to the profile, the device shall report an error. If the audio encoder configuration does not fit to the already included audio source, an error shall be returned. The change shall be persistent.
	 * .
	 * @param profileToken
	 * @param configurationToken
	 */
	@WebMethod(operationName = "AddAudioEncoderConfiguration", action = "http://www.onvif.org/ver10/media/wsdl/AddAudioEncoderConfiguration")
	@RequestWrapper(localName = "AddAudioEncoderConfiguration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.AddAudioEncoderConfiguration")
	@ResponseWrapper(localName = "AddAudioEncoderConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.AddAudioEncoderConfigurationResponse")
	public void addAudioEncoderConfiguration(
			@WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String profileToken,
			@WebParam(name = "ConfigurationToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String configurationToken
	);

	/**
	 * This operation adds an audio source configuration to an existing media profile. If a configuration of the same type already exists, or that type is may not be added to the profile, the device shall report an error. If the audio source configuration does not fit to the already included audio encoder, an error shall be returned. The change shall be persistent.
	 * .
	 * @param profileToken
	 * @param configurationToken
	 */
	@WebMethod(operationName = "AddAudioSourceConfiguration", action = "http://www.onvif.org/ver10/media/wsdl/AddAudioSourceConfiguration")
	@RequestWrapper(localName = "AddAudioSourceConfiguration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.AddAudioSourceConfiguration")
	@ResponseWrapper(localName = "AddAudioSourceConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.AddAudioSourceConfigurationResponse")
	public void addAudioSourceConfiguration(
			@WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String profileToken,
			@WebParam(name = "ConfigurationToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String configurationToken
	);

	/**
	 * This operation adds an audio output configuration to an existing media profile.
	 * .
	 * @param profileToken
	 * @param configurationToken
	 */
	@WebMethod(operationName = "AddAudioOutputConfiguration", action = "http://www.onvif.org/ver10/media/wsdl/AddAudioOutputConfiguration")
	@RequestWrapper(localName = "AddAudioOutputConfiguration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.AddAudioOutputConfiguration")
	@ResponseWrapper(localName = "AddAudioOutputConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.AddAudioOutputConfigurationResponse")
	public void addAudioOutputConfiguration(
			@WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String profileToken,
			@WebParam(name = "ConfigurationToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String configurationToken
	);

	/**
	 * This operation adds an audio decoder configuration to an existing media profile.
	 * .
	 * @param profileToken
	 * @param configurationToken
	 */
	@WebMethod(operationName = "AddAudioDecoderConfiguration", action = "http://www.onvif.org/ver10/media/wsdl/AddAudioDecoderConfiguration")
	@RequestWrapper(localName = "AddAudioDecoderConfiguration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.AddAudioDecoderConfiguration")
	@ResponseWrapper(localName = "AddAudioDecoderConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.AddAudioDecoderConfigurationResponse")
	public void addAudioDecoderConfiguration(
			@WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String profileToken,
			@WebParam(name = "ConfigurationToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String configurationToken
	);

	/**
	 * This operation fetches an existing profile from a device.
	 * .
	 * @param profileToken
	 * @return returns org.onvif.ver10.schema.Profile
	 */
	@WebMethod(operationName = "GetProfile", action = "http://www.onvif.org/ver10/media/wsdl/GetProfile")
	@WebResult(name = "Profile", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
	@RequestWrapper(localName = "GetProfile", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetProfile")
	@ResponseWrapper(localName = "GetProfileResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetProfileResponse")
	public Profile getProfile(
			@WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String profileToken
	);

	/**
	 * This operation deletes a profile. If the device does not support deletion of fixed profiles it shall respond with a SOAP InvalidArgVal fault. The device may support deletion of profiles which are created by CreateProfile.
	 * .
	 * @param profileToken
	 */
	@WebMethod(operationName = "DeleteProfile", action = "http://www.onvif.org/ver10/media/wsdl/DeleteProfile")
	@RequestWrapper(localName = "DeleteProfile", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.DeleteProfile")
	@ResponseWrapper(localName = "DeleteProfileResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.DeleteProfileResponse")
	public void deleteProfile(
			@WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String profileToken
	);

	/**
	 * This operation lists the modes of a video source.
	 * .
	 * @param videoSourceToken
	 * @return returns java.util.List<org.onvif.ver10.media.wsdl.VideoSourceMode>
	 */
	@WebMethod(operationName = "GetVideoSourceModes", action = "http://www.onvif.org/ver10/media/wsdl/GetVideoSourceModes")
	@WebResult(name = "VideoSourceModes", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
	@RequestWrapper(localName = "GetVideoSourceModes", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetVideoSourceModes")
	@ResponseWrapper(localName = "GetVideoSourceModesResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetVideoSourceModesResponse")
	public List<VideoSourceMode> getVideoSourceModes(
			@WebParam(name = "VideoSourceToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String videoSourceToken
	);

	/**
	 * This operation will set the video source mode.
	 * .
	 * @param videoSourceToken
	 * @param videoSourceModeToken
	 * @return returns boolean
	 */
	@WebMethod(operationName = "SetVideoSourceMode", action = "http://www.onvif.org/ver10/media/wsdl/SetVideoSourceMode")
	@WebResult(name = "Reboot", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
	@RequestWrapper(localName = "SetVideoSourceMode", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.SetVideoSourceMode")
	@ResponseWrapper(localName = "SetVideoSourceModeResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.SetVideoSourceModeResponse")
	public boolean setVideoSourceMode(
			@WebParam(name = "VideoSourceToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String videoSourceToken,
			@WebParam(name = "VideoSourceModeToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String videoSourceModeToken
	);

	/**
	 * This operation returns a particular video encoder configuration.
	 * .
	 * @param configurationToken
	 * @return returns org.onvif.ver10.schema.VideoEncoderConfiguration
	 */
	@WebMethod(operationName = "GetVideoEncoderConfiguration", action = "http://www.onvif.org/ver10/media/wsdl/GetVideoEncoderConfiguration")
	@WebResult(name = "Configuration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
	@RequestWrapper(localName = "GetVideoEncoderConfiguration", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetVideoEncoderConfiguration")
	@ResponseWrapper(localName = "GetVideoEncoderConfigurationResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetVideoEncoderConfigurationResponse")
	public VideoEncoderConfiguration getVideoEncoderConfiguration(
			@WebParam(name = "ConfigurationToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String configurationToken
	);

	/**
	 * This operation gets all metadata configurations from a device.
	 * .
	 * @return returns java.util.List<org.onvif.ver10.schema.MetadataConfiguration>
	 */
	@WebMethod(operationName = "GetMetadataConfigurations", action = "http://www.onvif.org/ver10/media/wsdl/GetMetadataConfigurations")
	@WebResult(name = "Configurations", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
	@RequestWrapper(localName = "GetMetadataConfigurations", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetMetadataConfigurations")
	@ResponseWrapper(localName = "GetMetadataConfigurationsResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetMetadataConfigurationsResponse")
	public List<MetadataConfiguration> getMetadataConfigurations(

	);

	/**
	 * This operation gets audio decoder configurations from a device.
	 * .
	 * @return returns java.util.List<org.onvif.ver10.schema.AudioDecoderConfiguration>
	 */
	@WebMethod(operationName = "GetAudioDecoderConfigurations", action = "http://www.onvif.org/ver10/media/wsdl/GetAudioDecoderConfigurations")
	@WebResult(name = "Configurations", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
	@RequestWrapper(localName = "GetAudioDecoderConfigurations", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetAudioDecoderConfigurations")
	@ResponseWrapper(localName = "GetAudioDecoderConfigurationsResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetAudioDecoderConfigurationsResponse")
	public List<AudioDecoderConfiguration> getAudioDecoderConfigurations(

	);

	/**
	 * This operation returns a particular metadata configuration options. If metadata configuration options are requested for an existing metadata configuration without a specific profile, the options shall be compatible with the specified configuration. If metadata configuration options are requested for an existing metadata configuration and an existing media profile, the options shall be compatible with this specific configuration and profile.
	 * .
	 * @param configurationToken
	 * @param profileToken
	 * @return returns org.onvif.ver10.schema.MetadataConfigurationOptions
	 */
	@WebMethod(operationName = "GetMetadataConfigurationOptions", action = "http://www.onvif.org/ver10/media/wsdl/GetMetadataConfigurationOptions")
	@WebResult(name = "Options", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
	@RequestWrapper(localName = "GetMetadataConfigurationOptions", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetMetadataConfigurationOptions")
	@ResponseWrapper(localName = "GetMetadataConfigurationOptionsResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetMetadataConfigurationOptionsResponse")
	public MetadataConfigurationOptions getMetadataConfigurationOptions(
			@WebParam(name = "ConfigurationToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String configurationToken,
			@WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String profileToken
	);

	/**
	 * This operation returns the capabilities of the audio decoder configuration. If the corresponding media profile is given the options shall be compatible with that profile.
	 * .
	 * @param configurationToken
	 * @param profileToken
	 * @return returns org.onvif.ver10.schema.AudioDecoderConfigurationOptions
	 */
	@WebMethod(operationName = "GetAudioDecoderConfigurationOptions", action = "http://www.onvif.org/ver10/media/wsdl/GetAudioDecoderConfigurationOptions")
	@WebResult(name = "Options", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
	@RequestWrapper(localName = "GetAudioDecoderConfigurationOptions", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetAudioDecoderConfigurationOptions")
	@ResponseWrapper(localName = "GetAudioDecoderConfigurationOptionsResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetAudioDecoderConfigurationOptionsResponse")
	public AudioDecoderConfigurationOptions getAudioDecoderConfigurationOptions(
			@WebParam(name = "ConfigurationToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String configurationToken,
			@WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String profileToken
	);

	/**
	 * This operation returns the capabilities of the video source configuration. If the corresponding media profile is given the options shall be compatible with that profile.
	 * .
	 * @param configurationToken
	 * @param profileToken
	 * @return returns org.onvif.ver10.schema.VideoSourceConfigurationOptions
	 */
	@WebMethod(operationName = "GetVideoSourceConfigurationOptions", action = "http://www.onvif.org/ver10/media/wsdl/GetVideoSourceConfigurationOptions")
	@WebResult(name = "Options", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
	@RequestWrapper(localName = "GetVideoSourceConfigurationOptions", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetVideoSourceConfigurationOptions")
	@ResponseWrapper(localName = "GetVideoSourceConfigurationOptionsResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetVideoSourceConfigurationOptionsResponse")
	public VideoSourceConfigurationOptions getVideoSourceConfigurationOptions(
			@WebParam(name = "ConfigurationToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String configurationToken,
			@WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String profileToken
	);

	/**
	 * This operation returns the capabilities of the video encoder configuration. If the corresponding media profile is given the options shall be compatible with that profile.
	 * .
	 * @param configurationToken
	 * @param profileToken
	 * @return returns org.onvif.ver10.schema.VideoEncoderConfigurationOptions
	 */
	@WebMethod(operationName = "GetVideoEncoderConfigurationOptions", action = "http://www.onvif.org/ver10/media/wsdl/GetVideoEncoderConfigurationOptions")
	@WebResult(name = "Options", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
	@RequestWrapper(localName = "GetVideoEncoderConfigurationOptions", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetVideoEncoderConfigurationOptions")
	@ResponseWrapper(localName = "GetVideoEncoderConfigurationOptionsResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetVideoEncoderConfigurationOptionsResponse")
	public VideoEncoderConfigurationOptions getVideoEncoderConfigurationOptions(
			@WebParam(name = "ConfigurationToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String configurationToken,
			@WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String profileToken
	);

	/**
	 * This operation returns the capabilities of the audio source configuration. If the corresponding media profile is given the options shall be compatible with that profile.
	 * .
	 * @param configurationToken
	 * @param profileToken
	 * @return returns org.onvif.ver10.schema.AudioSourceConfigurationOptions
	 */
	@WebMethod(operationName = "GetAudioSourceConfigurationOptions", action = "http://www.onvif.org/ver10/media/wsdl/GetAudioSourceConfigurationOptions")
	@WebResult(name = "Options", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
	@RequestWrapper(localName = "GetAudioSourceConfigurationOptions", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetAudioSourceConfigurationOptions")
	@ResponseWrapper(localName = "GetAudioSourceConfigurationOptionsResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetAudioSourceConfigurationOptionsResponse")
	public AudioSourceConfigurationOptions getAudioSourceConfigurationOptions(
			@WebParam(name = "ConfigurationToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String configurationToken,
			@WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String profileToken
	);

	/**
	 * This operation returns the capabilities of the audio encoder configuration. If the corresponding media profile is given the options shall be compatible with that profile.
	 * .
	 * @param configurationToken
	 * @param profileToken
	 * @return returns org.onvif.ver10.schema.AudioEncoderConfigurationOptions
	 */
	@WebMethod(operationName = "GetAudioEncoderConfigurationOptions", action = "http://www.onvif.org/ver10/media/wsdl/GetAudioEncoderConfigurationOptions")
	@WebResult(name = "Options", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
	@RequestWrapper(localName = "GetAudioEncoderConfigurationOptions", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetAudioEncoderConfigurationOptions")
	@ResponseWrapper(localName = "GetAudioEncoderConfigurationOptionsResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetAudioEncoderConfigurationOptionsResponse")
	public AudioEncoderConfigurationOptions getAudioEncoderConfigurationOptions(
			@WebParam(name = "ConfigurationToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String configurationToken,
			@WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String profileToken
	);

	/**
	 * This operation returns the capabilities of the audio output configuration. If the corresponding media profile is given the options shall be compatible with that profile.
	 * .
	 * @param configurationToken
	 * @param profileToken
	 * @return returns org.onvif.ver10.schema.AudioOutputConfigurationOptions
	 */
	@WebMethod(operationName = "GetAudioOutputConfigurationOptions", action = "http://www.onvif.org/ver10/media/wsdl/GetAudioOutputConfigurationOptions")
	@WebResult(name = "Options", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
	@RequestWrapper(localName = "GetAudioOutputConfigurationOptions", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetAudioOutputConfigurationOptions")
	@ResponseWrapper(localName = "GetAudioOutputConfigurationOptionsResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetAudioOutputConfigurationOptionsResponse")
	public AudioOutputConfigurationOptions getAudioOutputConfigurationOptions(
			@WebParam(name = "ConfigurationToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String configurationToken,
			@WebParam(name = "ProfileToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String profileToken
	);

	/**
	 * This call returns the guaranteed number of video encoder instances for a video source configuration, in total and per encoding.
	 * .
	 * @param configurationToken
	 * @param tOTAL
	 * @param jPEGRef
	 * @param h264
	 * @param mPEG4
	 */
	@WebMethod(operationName = "GetGuaranteedNumberOfVideoEncoderInstances", action = "http://www.onvif.org/ver10/media/wsdl/GetGuaranteedNumberOfVideoEncoderInstances")
	@RequestWrapper(localName = "GetGuaranteedNumberOfVideoEncoderInstances", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetGuaranteedNumberOfVideoEncoderInstances")
	@ResponseWrapper(localName = "GetGuaranteedNumberOfVideoEncoderInstancesResponse", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", className = "org.onvif.ver10.media.wsdl.GetGuaranteedNumberOfVideoEncoderInstancesResponse")
	public void getGuaranteedNumberOfVideoEncoderInstances(
			@WebParam(name = "ConfigurationToken", targetNamespace = "http://www.onvif.org/ver10/media/wsdl")
            String configurationToken,
			@WebParam(name = "TotalNumber", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", mode = WebParam.Mode.OUT)
            Holder<Integer> tOTAL,
			@WebParam(name = "JPEG", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", mode = WebParam.Mode.OUT)
            Holder<Integer> jPEGRef,
			@WebParam(name = "H264", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", mode = WebParam.Mode.OUT)
            Holder<Integer> h264,
			@WebParam(name = "MPEG4", targetNamespace = "http://www.onvif.org/ver10/media/wsdl", mode = WebParam.Mode.OUT)
            Holder<Integer> mPEG4
	);
}
