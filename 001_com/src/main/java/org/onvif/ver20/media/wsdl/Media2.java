/*
 * Declares a SOAP media service contract through Jakarta XML Web Services annotations, with one
 * Java method per named operation. Each method maps to a document/literal wrapped exchange: its
 * parameters become child elements of a request wrapper bean, and its return value is read from
 * one named element of a response wrapper bean. The operations cover profile management, per-kind
 * configuration getters, setters and option queries, stream and snapshot URI lookups, video source
 * modes, on-screen displays, masks and WebRTC settings. String tokens returned by the create
 * operations are the kind of value later passed back in token parameters. The interface holds no
 * state; every call is an independent request-response exchange.
 */
package org.onvif.ver20.media.wsdl;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.ws.RequestWrapper;
import jakarta.xml.ws.ResponseWrapper;

import java.util.List;

import org.onvif.ver10.schema.AudioDecoderConfiguration;
import org.onvif.ver10.schema.AudioEncoder2Configuration;
import org.onvif.ver10.schema.AudioEncoder2ConfigurationOptions;
import org.onvif.ver10.schema.AudioOutputConfiguration;
import org.onvif.ver10.schema.AudioOutputConfigurationOptions;
import org.onvif.ver10.schema.AudioSourceConfiguration;
import org.onvif.ver10.schema.AudioSourceConfigurationOptions;
import org.onvif.ver10.schema.MetadataConfiguration;
import org.onvif.ver10.schema.MetadataConfigurationOptions;
import org.onvif.ver10.schema.OSDConfiguration;
import org.onvif.ver10.schema.OSDConfigurationOptions;
import org.onvif.ver10.schema.VideoAnalyticsConfiguration;
import org.onvif.ver10.schema.VideoEncoder2Configuration;
import org.onvif.ver10.schema.VideoEncoder2ConfigurationOptions;
import org.onvif.ver10.schema.VideoSourceConfiguration;
import org.onvif.ver10.schema.VideoSourceConfigurationOptions;

@WebService(
        name = "Media2",
        targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
@XmlSeeAlso({
    // @XmlSeeAlso adds these ObjectFactory classes to the JAXB context built for the service. That
    // lets types from the notification, resource fault, SOAP envelope, XOP, xmlmime and addressing
    // schemas be marshalled even though no method signature names them. Removing an entry can make
    // such elements fail to bind at runtime instead of at compile time.
    org.oasis_open.docs.wsn.b_2.ObjectFactory.class,
    org.oasis_open.docs.wsn.t_1.ObjectFactory.class,
    org.oasis_open.docs.wsrf.bf_2.ObjectFactory.class,
    org.onvif.ver10.schema.ObjectFactory.class,
    org.onvif.ver20.media.wsdl.ObjectFactory.class,
    org.w3._2003._05.soap_envelope.ObjectFactory.class,
    org.w3._2004._08.xop.include.ObjectFactory.class,
    org.w3._2005._05.xmlmime.ObjectFactory.class,
    org.w3._2005._08.addressing.ObjectFactory.class
})
public interface Media2 {

    // Takes no arguments, so the request wrapper carries no child elements. The Capabilities
    // element of the response wrapper is unwrapped into the returned Capabilities2 object. The
    // action string is sent as the SOAP action for this operation and has to match what the
    // endpoint expects.
    @WebMethod(operationName = "GetServiceCapabilities",
            action = "http://www.onvif.org/ver20/media/wsdl/GetServiceCapabilities")
    @WebResult(name = "Capabilities",
               targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
    @RequestWrapper(
            localName = "GetServiceCapabilities",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetServiceCapabilities")
    @ResponseWrapper(
            localName = "GetServiceCapabilitiesResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetServiceCapabilitiesResponse")
    public Capabilities2 getServiceCapabilities();

    // Sends a Name element plus one Configuration element per list entry, so an empty list sends
    // none. The result is the String read from the response's Token element, and later operations
    // accept that kind of value as a profile token. Because the operation is not one-way, the call
    // blocks until a response or fault arrives. No checked exceptions are declared, so faults
    // surface as unchecked web service exceptions.
    @WebMethod(operationName = "CreateProfile",
            action = "http://www.onvif.org/ver20/media/wsdl/CreateProfile")
    @WebResult(name = "Token",
               targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
    @RequestWrapper(
            localName = "CreateProfile",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.CreateProfile")
    @ResponseWrapper(
            localName = "CreateProfileResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.CreateProfileResponse")
    public java.lang.String createProfile(
            @WebParam(name = "Name",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String name,
            @WebParam(name = "Configuration",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            List<ConfigurationRef> configuration
    );

    // Both parameters become request elements: Token as a single string and Type as one repeated
    // element per list entry. The repeated Profiles elements of the response are gathered into the
    // returned list, in the order they appear in the response body.
    @WebMethod(operationName = "GetProfiles",
            action = "http://www.onvif.org/ver20/media/wsdl/GetProfiles")
    @WebResult(name = "Profiles",
               targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
    @RequestWrapper(
            localName = "GetProfiles",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetProfiles")
    @ResponseWrapper(
            localName = "GetProfilesResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetProfilesResponse")
    public List<MediaProfile> getProfiles(
            @WebParam(name = "Token",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String token,
            @WebParam(name = "Type",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            List<java.lang.String> type
    );

    // Returns nothing to the caller, yet a response wrapper is still declared. The call is
    // therefore request-response and waits for the reply, and a fault from the endpoint is raised
    // as an exception rather than dropped. ProfileToken selects the profile, Name is sent
    // alongside it, and each ConfigurationRef entry becomes its own Configuration element.
    @WebMethod(operationName = "AddConfiguration",
            action = "http://www.onvif.org/ver20/media/wsdl/AddConfiguration")
    @RequestWrapper(
            localName = "AddConfiguration",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.AddConfiguration")
    @ResponseWrapper(
            localName = "AddConfigurationResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.AddConfigurationResponse")
    public void addConfiguration(
            @WebParam(name = "ProfileToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String profileToken,
            @WebParam(name = "Name",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String name,
            @WebParam(name = "Configuration",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            List<ConfigurationRef> configuration
    );

    // Same shape as addConfiguration but without the Name element: the profile token and the
    // repeated Configuration references go in the request, and an empty reply comes back.
    // ConfigurationRef is shared with addConfiguration and createProfile, so a change to its
    // binding affects all three operations.
    @WebMethod(operationName = "RemoveConfiguration",
            action = "http://www.onvif.org/ver20/media/wsdl/RemoveConfiguration")
    @RequestWrapper(
            localName = "RemoveConfiguration",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.RemoveConfiguration")
    @ResponseWrapper(
            localName = "RemoveConfigurationResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.RemoveConfigurationResponse")
    public void removeConfiguration(
            @WebParam(name = "ProfileToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String profileToken,
            @WebParam(name = "Configuration",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            List<ConfigurationRef> configuration
    );

    // Sends only a Token element. Most other operations call the profile token ProfileToken, so
    // the element name on the wire differs here even though the Java type is the same. When
    // editing, keep the WebParam name, not the Java parameter name, in step with the schema.
    @WebMethod(operationName = "DeleteProfile",
            action = "http://www.onvif.org/ver20/media/wsdl/DeleteProfile")
    @RequestWrapper(
            localName = "DeleteProfile",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.DeleteProfile")
    @ResponseWrapper(
            localName = "DeleteProfileResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.DeleteProfileResponse")
    public void deleteProfile(
            @WebParam(name = "Token",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String token
    );

    // The request bean is the shared GetConfiguration class, while localName gives the element its
    // operation-specific name. The two strings become that request's ConfigurationToken and
    // ProfileToken elements. Many getters and option queries below reuse the same bean, so
    // changing its fields changes all of them at once. The repeated Configurations elements of the
    // response form the returned list.
    @WebMethod(operationName = "GetVideoSourceConfigurations",
            action = "http://www.onvif.org/ver20/media/wsdl/GetVideoSourceConfigurations")
    @WebResult(name = "Configurations",
               targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
    @RequestWrapper(
            localName = "GetVideoSourceConfigurations",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetConfiguration")
    @ResponseWrapper(
            localName = "GetVideoSourceConfigurationsResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetVideoSourceConfigurationsResponse")
    public List<VideoSourceConfiguration> getVideoSourceConfigurations(
            @WebParam(name = "ConfigurationToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String configurationToken,
            @WebParam(name = "ProfileToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String profileToken
    );

    // Same request shape as the video source getter: the shared GetConfiguration bean with its two
    // token elements. Only the action, the wrapper local names and the response bean differ. Each
    // Configurations element in the response is unmarshalled into VideoEncoder2Configuration.
    @WebMethod(operationName = "GetVideoEncoderConfigurations",
            action = "http://www.onvif.org/ver20/media/wsdl/GetVideoEncoderConfigurations")
    @WebResult(name = "Configurations",
               targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
    @RequestWrapper(
            localName = "GetVideoEncoderConfigurations",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetConfiguration")
    @ResponseWrapper(
            localName = "GetVideoEncoderConfigurationsResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetVideoEncoderConfigurationsResponse")
    public List<VideoEncoder2Configuration> getVideoEncoderConfigurations(
            @WebParam(name = "ConfigurationToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String configurationToken,
            @WebParam(name = "ProfileToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String profileToken
    );

    // Follows the shared GetConfiguration request pattern: a configuration token and a profile
    // token go out, and a list built from the repeated Configurations elements comes back, each
    // bound to AudioSourceConfiguration. The response wrapper class is separate for each operation
    // even where the request bean is shared.
    @WebMethod(operationName = "GetAudioSourceConfigurations",
            action = "http://www.onvif.org/ver20/media/wsdl/GetAudioSourceConfigurations")
    @WebResult(name = "Configurations",
               targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
    @RequestWrapper(
            localName = "GetAudioSourceConfigurations",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetConfiguration")
    @ResponseWrapper(
            localName = "GetAudioSourceConfigurationsResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetAudioSourceConfigurationsResponse")
    public List<AudioSourceConfiguration> getAudioSourceConfigurations(
            @WebParam(name = "ConfigurationToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String configurationToken,
            @WebParam(name = "ProfileToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String profileToken
    );

    // Returns entries bound to AudioEncoder2Configuration. As with the other getters, both token
    // strings travel in the shared GetConfiguration bean under this operation's own element name.
    // A JAX-WS endpoint can use that element name and the action to tell these operations apart,
    // so neither should be copied unchanged from a neighbouring method.
    @WebMethod(operationName = "GetAudioEncoderConfigurations",
            action = "http://www.onvif.org/ver20/media/wsdl/GetAudioEncoderConfigurations")
    @WebResult(name = "Configurations",
               targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
    @RequestWrapper(
            localName = "GetAudioEncoderConfigurations",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetConfiguration")
    @ResponseWrapper(
            localName = "GetAudioEncoderConfigurationsResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetAudioEncoderConfigurationsResponse")
    public List<AudioEncoder2Configuration> getAudioEncoderConfigurations(
            @WebParam(name = "ConfigurationToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String configurationToken,
            @WebParam(name = "ProfileToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String profileToken
    );

    // Each Configurations element in the response is unmarshalled into VideoAnalyticsConfiguration
    // from the ver10 schema package. The request again goes through the GetConfiguration bean with
    // ConfigurationToken and ProfileToken elements, under the GetAnalyticsConfigurations local
    // name.
    @WebMethod(operationName = "GetAnalyticsConfigurations",
            action = "http://www.onvif.org/ver20/media/wsdl/GetAnalyticsConfigurations")
    @WebResult(name = "Configurations",
               targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
    @RequestWrapper(
            localName = "GetAnalyticsConfigurations",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetConfiguration")
    @ResponseWrapper(
            localName = "GetAnalyticsConfigurationsResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetAnalyticsConfigurationsResponse")
    public List<VideoAnalyticsConfiguration> getAnalyticsConfigurations(
            @WebParam(name = "ConfigurationToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String configurationToken,
            @WebParam(name = "ProfileToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String profileToken
    );

    // Returns a list of MetadataConfiguration built from the repeated Configurations elements. The
    // request shares the GetConfiguration bean, so it carries the same two optional-looking token
    // elements as every other configuration getter, with only the local name and action changed.
    @WebMethod(operationName = "GetMetadataConfigurations",
            action = "http://www.onvif.org/ver20/media/wsdl/GetMetadataConfigurations")
    @WebResult(name = "Configurations",
               targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
    @RequestWrapper(
            localName = "GetMetadataConfigurations",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetConfiguration")
    @ResponseWrapper(
            localName = "GetMetadataConfigurationsResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetMetadataConfigurationsResponse")
    public List<MetadataConfiguration> getMetadataConfigurations(
            @WebParam(name = "ConfigurationToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String configurationToken,
            @WebParam(name = "ProfileToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String profileToken
    );

    // Reads AudioOutputConfiguration entries from the repeated Configurations elements. The
    // request is bound through GetConfiguration like the other getters, and the response wrapper
    // GetAudioOutputConfigurationsResponse is specific to this operation.
    @WebMethod(operationName = "GetAudioOutputConfigurations",
            action = "http://www.onvif.org/ver20/media/wsdl/GetAudioOutputConfigurations")
    @WebResult(name = "Configurations",
               targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
    @RequestWrapper(
            localName = "GetAudioOutputConfigurations",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetConfiguration")
    @ResponseWrapper(
            localName = "GetAudioOutputConfigurationsResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetAudioOutputConfigurationsResponse")
    public List<AudioOutputConfiguration> getAudioOutputConfigurations(
            @WebParam(name = "ConfigurationToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String configurationToken,
            @WebParam(name = "ProfileToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String profileToken
    );

    // Returns AudioDecoderConfiguration entries, one per Configurations element in the response.
    // The shared GetConfiguration request bean supplies the ConfigurationToken and ProfileToken
    // elements under the GetAudioDecoderConfigurations local name.
    @WebMethod(operationName = "GetAudioDecoderConfigurations",
            action = "http://www.onvif.org/ver20/media/wsdl/GetAudioDecoderConfigurations")
    @WebResult(name = "Configurations",
               targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
    @RequestWrapper(
            localName = "GetAudioDecoderConfigurations",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetConfiguration")
    @ResponseWrapper(
            localName = "GetAudioDecoderConfigurationsResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetAudioDecoderConfigurationsResponse")
    public List<AudioDecoderConfiguration> getAudioDecoderConfigurations(
            @WebParam(name = "ConfigurationToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String configurationToken,
            @WebParam(name = "ProfileToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String profileToken
    );

    // Sends one Configuration element holding the whole VideoSourceConfiguration object and
    // returns nothing. The response bean is the shared SetConfigurationResponse class, which each
    // of the seven configuration setters here reuses, as do the multicast, OSD and mask
    // operations, so its binding has to suit all of them.
    @WebMethod(operationName = "SetVideoSourceConfiguration",
            action = "http://www.onvif.org/ver20/media/wsdl/SetVideoSourceConfiguration")
    @RequestWrapper(
            localName = "SetVideoSourceConfiguration",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.SetVideoSourceConfiguration")
    @ResponseWrapper(
            localName = "SetVideoSourceConfigurationResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.SetConfigurationResponse")
    public void setVideoSourceConfiguration(
            @WebParam(name = "Configuration",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            VideoSourceConfiguration configuration
    );

    // Sends the full VideoEncoder2Configuration under a Configuration element. The same schema
    // type is returned by getVideoEncoderConfigurations, so a value read there can be modified and
    // passed straight back here. The reply is the shared SetConfigurationResponse wrapper.
    @WebMethod(operationName = "SetVideoEncoderConfiguration",
            action = "http://www.onvif.org/ver20/media/wsdl/SetVideoEncoderConfiguration")
    @RequestWrapper(
            localName = "SetVideoEncoderConfiguration",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.SetVideoEncoderConfiguration")
    @ResponseWrapper(
            localName = "SetVideoEncoderConfigurationResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.SetConfigurationResponse")
    public void setVideoEncoderConfiguration(
            @WebParam(name = "Configuration",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            VideoEncoder2Configuration configuration
    );

    // Sends the AudioSourceConfiguration as a single Configuration element and waits for the
    // shared SetConfigurationResponse. The parameter type matches the element type of
    // getAudioSourceConfigurations, so a read, modify, write sequence needs no conversion.
    @WebMethod(operationName = "SetAudioSourceConfiguration",
            action = "http://www.onvif.org/ver20/media/wsdl/SetAudioSourceConfiguration")
    @RequestWrapper(
            localName = "SetAudioSourceConfiguration",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.SetAudioSourceConfiguration")
    @ResponseWrapper(
            localName = "SetAudioSourceConfigurationResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.SetConfigurationResponse")
    public void setAudioSourceConfiguration(
            @WebParam(name = "Configuration",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            AudioSourceConfiguration configuration
    );

    // Takes AudioEncoder2Configuration, the same type getAudioEncoderConfigurations returns, and
    // sends it as the Configuration element. The call is request-response with the shared
    // SetConfigurationResponse reply, so failures appear as exceptions on return.
    @WebMethod(operationName = "SetAudioEncoderConfiguration",
            action = "http://www.onvif.org/ver20/media/wsdl/SetAudioEncoderConfiguration")
    @RequestWrapper(
            localName = "SetAudioEncoderConfiguration",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.SetAudioEncoderConfiguration")
    @ResponseWrapper(
            localName = "SetAudioEncoderConfigurationResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.SetConfigurationResponse")
    public void setAudioEncoderConfiguration(
            @WebParam(name = "Configuration",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            AudioEncoder2Configuration configuration
    );

    // Sends a MetadataConfiguration under the Configuration element. The request wrapper is
    // specific to this operation, while the response reuses SetConfigurationResponse like the
    // other setters.
    @WebMethod(operationName = "SetMetadataConfiguration",
            action = "http://www.onvif.org/ver20/media/wsdl/SetMetadataConfiguration")
    @RequestWrapper(
            localName = "SetMetadataConfiguration",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.SetMetadataConfiguration")
    @ResponseWrapper(
            localName = "SetMetadataConfigurationResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.SetConfigurationResponse")
    public void setMetadataConfiguration(
            @WebParam(name = "Configuration",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            MetadataConfiguration configuration
    );

    // Sends an AudioOutputConfiguration as the Configuration element and returns nothing. The
    // request wrapper SetAudioOutputConfiguration is specific to this operation, and the reply is
    // the shared SetConfigurationResponse.
    @WebMethod(operationName = "SetAudioOutputConfiguration",
            action = "http://www.onvif.org/ver20/media/wsdl/SetAudioOutputConfiguration")
    @RequestWrapper(
            localName = "SetAudioOutputConfiguration",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.SetAudioOutputConfiguration")
    @ResponseWrapper(
            localName = "SetAudioOutputConfigurationResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.SetConfigurationResponse")
    public void setAudioOutputConfiguration(
            @WebParam(name = "Configuration",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            AudioOutputConfiguration configuration
    );

    // Sends an AudioDecoderConfiguration as the Configuration element, the same type
    // getAudioDecoderConfigurations returns. This is the last setter that shares
    // SetConfigurationResponse within the configuration block.
    @WebMethod(operationName = "SetAudioDecoderConfiguration",
            action = "http://www.onvif.org/ver20/media/wsdl/SetAudioDecoderConfiguration")
    @RequestWrapper(
            localName = "SetAudioDecoderConfiguration",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.SetAudioDecoderConfiguration")
    @ResponseWrapper(
            localName = "SetAudioDecoderConfigurationResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.SetConfigurationResponse")
    public void setAudioDecoderConfiguration(
            @WebParam(name = "Configuration",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            AudioDecoderConfiguration configuration
    );

    // Unlike the getters, the result comes from a single Options element and is returned as one
    // VideoSourceConfigurationOptions object rather than a list. The request still uses the shared
    // GetConfiguration bean, so the two tokens are sent exactly as for the configuration getters.
    @WebMethod(operationName = "GetVideoSourceConfigurationOptions",
            action = "http://www.onvif.org/ver20/media/wsdl/GetVideoSourceConfigurationOptions")
    @WebResult(name = "Options",
               targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
    @RequestWrapper(
            localName = "GetVideoSourceConfigurationOptions",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetConfiguration")
    @ResponseWrapper(
            localName = "GetVideoSourceConfigurationOptionsResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetVideoSourceConfigurationOptionsResponse")
    public VideoSourceConfigurationOptions getVideoSourceConfigurationOptions(
            @WebParam(name = "ConfigurationToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String configurationToken,
            @WebParam(name = "ProfileToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String profileToken
    );

    // Here Options is a repeated element, so the result is a list of
    // VideoEncoder2ConfigurationOptions, one per Options element. Code that handles video source
    // options as a single object has to iterate here instead.
    @WebMethod(operationName = "GetVideoEncoderConfigurationOptions",
            action = "http://www.onvif.org/ver20/media/wsdl/GetVideoEncoderConfigurationOptions")
    @WebResult(name = "Options",
               targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
    @RequestWrapper(
            localName = "GetVideoEncoderConfigurationOptions",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetConfiguration")
    @ResponseWrapper(
            localName = "GetVideoEncoderConfigurationOptionsResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetVideoEncoderConfigurationOptionsResponse")
    public List<VideoEncoder2ConfigurationOptions> getVideoEncoderConfigurationOptions(
            @WebParam(name = "ConfigurationToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String configurationToken,
            @WebParam(name = "ProfileToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String profileToken
    );

    // Returns one AudioSourceConfigurationOptions object read from the single Options element. The
    // request goes through the shared GetConfiguration bean with both token elements.
    @WebMethod(operationName = "GetAudioSourceConfigurationOptions",
            action = "http://www.onvif.org/ver20/media/wsdl/GetAudioSourceConfigurationOptions")
    @WebResult(name = "Options",
               targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
    @RequestWrapper(
            localName = "GetAudioSourceConfigurationOptions",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetConfiguration")
    @ResponseWrapper(
            localName = "GetAudioSourceConfigurationOptionsResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetAudioSourceConfigurationOptionsResponse")
    public AudioSourceConfigurationOptions getAudioSourceConfigurationOptions(
            @WebParam(name = "ConfigurationToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String configurationToken,
            @WebParam(name = "ProfileToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String profileToken
    );

    // Returns a list with one AudioEncoder2ConfigurationOptions per Options element in the
    // response, like the video encoder options query and unlike the single-object source queries.
    // The request uses the same GetConfiguration bean and token elements.
    @WebMethod(operationName = "GetAudioEncoderConfigurationOptions",
            action = "http://www.onvif.org/ver20/media/wsdl/GetAudioEncoderConfigurationOptions")
    @WebResult(name = "Options",
               targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
    @RequestWrapper(
            localName = "GetAudioEncoderConfigurationOptions",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetConfiguration")
    @ResponseWrapper(
            localName = "GetAudioEncoderConfigurationOptionsResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetAudioEncoderConfigurationOptionsResponse")
    public List<AudioEncoder2ConfigurationOptions> getAudioEncoderConfigurationOptions(
            @WebParam(name = "ConfigurationToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String configurationToken,
            @WebParam(name = "ProfileToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String profileToken
    );

    // Returns a single MetadataConfigurationOptions object taken from the Options element. The
    // request carries ConfigurationToken and ProfileToken through the shared GetConfiguration bean
    // under this operation's local name.
    @WebMethod(operationName = "GetMetadataConfigurationOptions",
            action = "http://www.onvif.org/ver20/media/wsdl/GetMetadataConfigurationOptions")
    @WebResult(name = "Options",
               targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
    @RequestWrapper(
            localName = "GetMetadataConfigurationOptions",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetConfiguration")
    @ResponseWrapper(
            localName = "GetMetadataConfigurationOptionsResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetMetadataConfigurationOptionsResponse")
    public MetadataConfigurationOptions getMetadataConfigurationOptions(
            @WebParam(name = "ConfigurationToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String configurationToken,
            @WebParam(name = "ProfileToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String profileToken
    );

    // Returns a single AudioOutputConfigurationOptions object from the Options element. The
    // request reuses GetConfiguration, and the response wrapper is this operation's own.
    @WebMethod(operationName = "GetAudioOutputConfigurationOptions",
            action = "http://www.onvif.org/ver20/media/wsdl/GetAudioOutputConfigurationOptions")
    @WebResult(name = "Options",
               targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
    @RequestWrapper(
            localName = "GetAudioOutputConfigurationOptions",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetConfiguration")
    @ResponseWrapper(
            localName = "GetAudioOutputConfigurationOptionsResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetAudioOutputConfigurationOptionsResponse")
    public AudioOutputConfigurationOptions getAudioOutputConfigurationOptions(
            @WebParam(name = "ConfigurationToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String configurationToken,
            @WebParam(name = "ProfileToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String profileToken
    );

    // Returns one list entry per Options element in the response. The request has the same shape
    // as the other option queries, carrying both tokens in the shared GetConfiguration bean under
    // the GetAudioDecoderConfigurationOptions local name.
    @WebMethod(operationName = "GetAudioDecoderConfigurationOptions",
            action = "http://www.onvif.org/ver20/media/wsdl/GetAudioDecoderConfigurationOptions")
    @WebResult(name = "Options",
               targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
    @RequestWrapper(
            localName = "GetAudioDecoderConfigurationOptions",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetConfiguration")
    @ResponseWrapper(
            localName = "GetAudioDecoderConfigurationOptionsResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetAudioDecoderConfigurationOptionsResponse")
    public List<AudioEncoder2ConfigurationOptions> getAudioDecoderConfigurationOptions(
            @WebParam(name = "ConfigurationToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String configurationToken,
            @WebParam(name = "ProfileToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String profileToken
    );

    // Takes only a ConfigurationToken, so it uses its own GetVideoEncoderInstances request bean
    // rather than GetConfiguration. The single Info element of the response is returned as an
    // EncoderInstanceInfo object.
    @WebMethod(operationName = "GetVideoEncoderInstances",
            action = "http://www.onvif.org/ver20/media/wsdl/GetVideoEncoderInstances")
    @WebResult(name = "Info",
               targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
    @RequestWrapper(
            localName = "GetVideoEncoderInstances",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetVideoEncoderInstances")
    @ResponseWrapper(
            localName = "GetVideoEncoderInstancesResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetVideoEncoderInstancesResponse")
    public EncoderInstanceInfo getVideoEncoderInstances(
            @WebParam(name = "ConfigurationToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String configurationToken
    );

    // Sends the Protocol string and the profile token. The Uri element of the response comes back
    // as a plain String, not a parsed URI, so callers have to parse it themselves. Protocol is
    // free text in this Java signature; no enumeration constrains the value sent.
    @WebMethod(operationName = "GetStreamUri",
            action = "http://www.onvif.org/ver20/media/wsdl/GetStreamUri")
    @WebResult(name = "Uri",
               targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
    @RequestWrapper(
            localName = "GetStreamUri",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetStreamUri")
    @ResponseWrapper(
            localName = "GetStreamUriResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetStreamUriResponse")
    public java.lang.String getStreamUri(
            @WebParam(name = "Protocol",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String protocol,
            @WebParam(name = "ProfileToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String profileToken
    );

    // The request bean StartStopMulticastStreaming is shared with stopMulticastStreaming, so the
    // local name and action are what tell the two operations apart. Only a profile token is sent,
    // and the reply reuses SetConfigurationResponse.
    @WebMethod(operationName = "StartMulticastStreaming",
            action = "http://www.onvif.org/ver20/media/wsdl/StartMulticastStreaming")
    @RequestWrapper(
            localName = "StartMulticastStreaming",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.StartStopMulticastStreaming")
    @ResponseWrapper(
            localName = "StartMulticastStreamingResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.SetConfigurationResponse")
    public void startMulticastStreaming(
            @WebParam(name = "ProfileToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String profileToken
    );

    // Shares its request bean with startMulticastStreaming and its response bean with the setters,
    // so the wire difference from the start operation is only the StopMulticastStreaming element
    // name and the action. Only the profile token is sent.
    @WebMethod(operationName = "StopMulticastStreaming",
            action = "http://www.onvif.org/ver20/media/wsdl/StopMulticastStreaming")
    @RequestWrapper(
            localName = "StopMulticastStreaming",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.StartStopMulticastStreaming")
    @ResponseWrapper(
            localName = "StopMulticastStreamingResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.SetConfigurationResponse")
    public void stopMulticastStreaming(
            @WebParam(name = "ProfileToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String profileToken
    );

    // Sends only the profile token and waits for its own SetSynchronizationPointResponse wrapper.
    // Unlike many of the void operations here, it does not reuse SetConfigurationResponse.
    @WebMethod(operationName = "SetSynchronizationPoint",
            action = "http://www.onvif.org/ver20/media/wsdl/SetSynchronizationPoint")
    @RequestWrapper(
            localName = "SetSynchronizationPoint",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.SetSynchronizationPoint")
    @ResponseWrapper(
            localName = "SetSynchronizationPointResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.SetSynchronizationPointResponse")
    public void setSynchronizationPoint(
            @WebParam(name = "ProfileToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String profileToken
    );

    // Needs only the profile token. The Uri element of the response is returned as a String,
    // handled the same way as in getStreamUri but without a protocol choice.
    @WebMethod(operationName = "GetSnapshotUri",
            action = "http://www.onvif.org/ver20/media/wsdl/GetSnapshotUri")
    @WebResult(name = "Uri",
               targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
    @RequestWrapper(
            localName = "GetSnapshotUri",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetSnapshotUri")
    @ResponseWrapper(
            localName = "GetSnapshotUriResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetSnapshotUriResponse")
    public java.lang.String getSnapshotUri(
            @WebParam(name = "ProfileToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String profileToken
    );

    // Keyed by a video source token rather than a profile or configuration token. The repeated
    // VideoSourceModes elements of the response are collected into the returned list of
    // VideoSourceMode.
    @WebMethod(operationName = "GetVideoSourceModes",
            action = "http://www.onvif.org/ver20/media/wsdl/GetVideoSourceModes")
    @WebResult(name = "VideoSourceModes",
               targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
    @RequestWrapper(
            localName = "GetVideoSourceModes",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetVideoSourceModes")
    @ResponseWrapper(
            localName = "GetVideoSourceModesResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetVideoSourceModesResponse")
    public List<VideoSourceMode> getVideoSourceModes(
            @WebParam(name = "VideoSourceToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String videoSourceToken
    );

    // Sends the video source token and the mode token and returns the boolean read from the Reboot
    // element. It is the only operation here with a primitive boolean result, so callers receive a
    // plain true or false rather than a nullable value.
    @WebMethod(operationName = "SetVideoSourceMode",
            action = "http://www.onvif.org/ver20/media/wsdl/SetVideoSourceMode")
    @WebResult(name = "Reboot",
               targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
    @RequestWrapper(
            localName = "SetVideoSourceMode",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.SetVideoSourceMode")
    @ResponseWrapper(
            localName = "SetVideoSourceModeResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.SetVideoSourceModeResponse")
    public boolean setVideoSourceMode(
            @WebParam(name = "VideoSourceToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String videoSourceToken,
            @WebParam(name = "VideoSourceModeToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String videoSourceModeToken
    );

    // Sends OSDToken and ConfigurationToken as separate request elements. Every OSDs element in
    // the response becomes one OSDConfiguration in the returned list.
    @WebMethod(operationName = "GetOSDs",
            action = "http://www.onvif.org/ver20/media/wsdl/GetOSDs")
    @WebResult(name = "OSDs",
               targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
    @RequestWrapper(
            localName = "GetOSDs",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetOSDs")
    @ResponseWrapper(
            localName = "GetOSDsResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetOSDsResponse")
    public List<OSDConfiguration> getOSDs(
            @WebParam(name = "OSDToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String osdToken,
            @WebParam(name = "ConfigurationToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String configurationToken
    );

    // Takes only a ConfigurationToken and returns the single OSDOptions element as an
    // OSDConfigurationOptions object, so it has its own request bean rather than GetConfiguration.
    @WebMethod(operationName = "GetOSDOptions",
            action = "http://www.onvif.org/ver20/media/wsdl/GetOSDOptions")
    @WebResult(name = "OSDOptions",
               targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
    @RequestWrapper(
            localName = "GetOSDOptions",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetOSDOptions")
    @ResponseWrapper(
            localName = "GetOSDOptionsResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetOSDOptionsResponse")
    public OSDConfigurationOptions getOSDOptions(
            @WebParam(name = "ConfigurationToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String configurationToken
    );

    // Sends the entire OSDConfiguration under the OSD element and reuses the shared
    // SetConfigurationResponse wrapper. createOSD sends the same type under the same element name,
    // so one object can be built and passed to either call.
    @WebMethod(operationName = "SetOSD",
            action = "http://www.onvif.org/ver20/media/wsdl/SetOSD")
    @RequestWrapper(
            localName = "SetOSD",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.SetOSD")
    @ResponseWrapper(
            localName = "SetOSDResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.SetConfigurationResponse")
    public void setOSD(
            @WebParam(name = "OSD",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            OSDConfiguration osd
    );

    // Sends an OSDConfiguration as the OSD element and returns the String from the OSDToken
    // element. That token has the same element name and type as the deleteOSD parameter, so the
    // value can be passed there directly.
    @WebMethod(operationName = "CreateOSD",
            action = "http://www.onvif.org/ver20/media/wsdl/CreateOSD")
    @WebResult(name = "OSDToken",
               targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
    @RequestWrapper(
            localName = "CreateOSD",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.CreateOSD")
    @ResponseWrapper(
            localName = "CreateOSDResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.CreateOSDResponse")
    public java.lang.String createOSD(
            @WebParam(name = "OSD",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            OSDConfiguration osd
    );

    // Sends only the OSDToken element and reuses SetConfigurationResponse for the reply. Being
    // request-response, the call reports a failed deletion through an exception rather than
    // silently.
    @WebMethod(operationName = "DeleteOSD",
            action = "http://www.onvif.org/ver20/media/wsdl/DeleteOSD")
    @RequestWrapper(
            localName = "DeleteOSD",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.DeleteOSD")
    @ResponseWrapper(
            localName = "DeleteOSDResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.SetConfigurationResponse")
    public void deleteOSD(
            @WebParam(name = "OSDToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String osdToken
    );

    // Sends a Token and a ConfigurationToken as separate elements. The repeated Masks elements in
    // the response become the returned list of Mask, in document order.
    @WebMethod(operationName = "GetMasks",
            action = "http://www.onvif.org/ver20/media/wsdl/GetMasks")
    @WebResult(name = "Masks",
               targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
    @RequestWrapper(
            localName = "GetMasks",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetMasks")
    @ResponseWrapper(
            localName = "GetMasksResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetMasksResponse")
    public List<Mask> getMasks(
            @WebParam(name = "Token",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String token,
            @WebParam(name = "ConfigurationToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String configurationToken
    );

    // Takes a ConfigurationToken and returns the single Options element as a MaskOptions object,
    // using its own GetMaskOptions request bean rather than the shared configuration bean.
    @WebMethod(operationName = "GetMaskOptions",
            action = "http://www.onvif.org/ver20/media/wsdl/GetMaskOptions")
    @WebResult(name = "Options",
               targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
    @RequestWrapper(
            localName = "GetMaskOptions",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetMaskOptions")
    @ResponseWrapper(
            localName = "GetMaskOptionsResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetMaskOptionsResponse")
    public MaskOptions getMaskOptions(
            @WebParam(name = "ConfigurationToken",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String configurationToken
    );

    // Sends a whole Mask under the Mask element and waits for the shared SetConfigurationResponse.
    // createMask takes the same type and element name, so one Mask value suits either call.
    @WebMethod(operationName = "SetMask",
            action = "http://www.onvif.org/ver20/media/wsdl/SetMask")
    @RequestWrapper(
            localName = "SetMask",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.SetMask")
    @ResponseWrapper(
            localName = "SetMaskResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.SetConfigurationResponse")
    public void setMask(
            @WebParam(name = "Mask",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            Mask mask
    );

    // Sends a Mask and returns the String read from the response's Token element. deleteMask takes
    // a parameter with the same element name and type, so the returned value can be handed to it
    // unchanged.
    @WebMethod(operationName = "CreateMask",
            action = "http://www.onvif.org/ver20/media/wsdl/CreateMask")
    @WebResult(name = "Token",
               targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
    @RequestWrapper(
            localName = "CreateMask",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.CreateMask")
    @ResponseWrapper(
            localName = "CreateMaskResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.CreateMaskResponse")
    public java.lang.String createMask(
            @WebParam(name = "Mask",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            Mask mask
    );

    // Sends only the Token element and, like the other deletions here, reuses
    // SetConfigurationResponse for the reply, so endpoint faults surface as exceptions on return.
    @WebMethod(operationName = "DeleteMask",
            action = "http://www.onvif.org/ver20/media/wsdl/DeleteMask")
    @RequestWrapper(
            localName = "DeleteMask",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.DeleteMask")
    @ResponseWrapper(
            localName = "DeleteMaskResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.SetConfigurationResponse")
    public void deleteMask(
            @WebParam(name = "Token",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            java.lang.String token
    );

    // Takes no arguments, so the request wrapper has no child elements. Each WebRTCConfiguration
    // element in the response becomes one entry of the returned list.
    @WebMethod(operationName = "GetWebRTCConfigurations",
            action = "http://www.onvif.org/ver20/media/wsdl/GetWebRTCConfigurations")
    @WebResult(name = "WebRTCConfiguration",
               targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
    @RequestWrapper(
            localName = "GetWebRTCConfigurations",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetWebRTCConfigurations")
    @ResponseWrapper(
            localName = "GetWebRTCConfigurationsResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.GetWebRTCConfigurationsResponse")
    public List<WebRTCConfiguration> getWebRTCConfigurations();

    // Sends each list entry as its own WebRTCConfiguration element, so an empty list sends none.
    // It uses its own SetWebRTCConfigurationsResponse wrapper rather than the shared
    // SetConfigurationResponse, and the element name matches the one getWebRTCConfigurations
    // reads, so a fetched list can be edited and sent back.
    @WebMethod(operationName = "SetWebRTCConfigurations",
            action = "http://www.onvif.org/ver20/media/wsdl/SetWebRTCConfigurations")
    @RequestWrapper(
            localName = "SetWebRTCConfigurations",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.SetWebRTCConfigurations")
    @ResponseWrapper(
            localName = "SetWebRTCConfigurationsResponse",
            targetNamespace = "http://www.onvif.org/ver20/media/wsdl",
            className = "org.onvif.ver20.media.wsdl.SetWebRTCConfigurationsResponse")
    public void setWebRTCConfigurations(
            @WebParam(name = "WebRTCConfiguration",
                      targetNamespace = "http://www.onvif.org/ver20/media/wsdl")
            List<WebRTCConfiguration> webRTCConfiguration
    );
}
