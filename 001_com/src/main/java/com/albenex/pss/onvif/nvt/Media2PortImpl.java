/*
 * Serves the ONVIF Media2 service over SOAP 1.2. Only three operations consult the encoder or a
 * profile: getServiceCapabilities asks the encoder, while getStreamUri and getProfiles ask the
 * encoder profile chosen from the current HTTP request. getVideoSourceConfigurations and
 * getAudioSourceConfigurations return new empty lists. Every other operation logs its arguments
 * and returns null, an empty string, false or nothing, without changing any state. Unlike the
 * event service, no SOAP reply headers are written here.
 */
package com.albenex.pss.onvif.nvt;

import com.albenex.pss.manager.logic.onvif.OnvifLogic;
import com.albenex.pss.util.Log;

import jakarta.annotation.Resource;
import jakarta.jws.WebService;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.ws.BindingType;
import jakarta.xml.ws.WebServiceContext;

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
import org.onvif.ver20.media.wsdl.Capabilities2;
import org.onvif.ver20.media.wsdl.ConfigurationRef;
import org.onvif.ver20.media.wsdl.EncoderInstanceInfo;
import org.onvif.ver20.media.wsdl.Mask;
import org.onvif.ver20.media.wsdl.MaskOptions;
import org.onvif.ver20.media.wsdl.Media2;
import org.onvif.ver20.media.wsdl.MediaProfile;
import org.onvif.ver20.media.wsdl.VideoSourceMode;
import org.onvif.ver20.media.wsdl.WebRTCConfiguration;

@WebService(serviceName = "Media2Service", portName = "Media2Port", targetNamespace = "http://www.onvif.org/ver20/media/wsdl", wsdlLocation = "wsdl/ver20/media/wsdl/media.wsdl", endpointInterface = "org.onvif.ver20.media.wsdl.Media2")
@BindingType(value = "http://www.w3.org/2003/05/soap/bindings/HTTP/")
public class Media2PortImpl implements Media2 {
    private static final Log LOG = Log.makeLog();
    /**
     * Injected per call by the JAX-WS container; encoderProfile and getRequest read it, so they
     * give meaningful results only inside an operation.
     */
    @Resource WebServiceContext context;
    /**
     * Shared logic that supplies the encoder, encoder profiles and request helpers.
     */
    private final OnvifLogic service;

    public Media2PortImpl(OnvifLogic service) {
        this.service = service;
    }

    /**
     * Looked up from the HTTP request on every call; it is not cached, so each request may map to
     * a different profile.
     */
    private OnvifEncoderProfile encoderProfile() {
        return service.getEncoderProfile(getRequest());
    }

    /**
     * Prefixes the message with the calling agent from the context; args fill the %s placeholders
     * in msg.
     */
    private void logMethod(String msg, Object ... args) {
        LOG.info("["+OnvifLogic.getAgent(context)+"]."+msg, args);
    }

    private HttpServletRequest getRequest() {
        return OnvifLogic.getRequest(context);
    }

    @Override
    public List<VideoEncoder2ConfigurationOptions> getVideoEncoderConfigurationOptions(String configurationToken, String profileToken) {
        logMethod("getVideoEncoderConfigurationOptions(config=%s, profile=%s)", configurationToken, profileToken);
        // The tokens are logged but not used for any lookup.
        return null;
    }

    @Override
    public Capabilities2 getServiceCapabilities() {
        logMethod("getServiceCapabilities");
        // Calls getEncoder without the context, unlike the event service, so the capabilities are
        // taken from an encoder that is not tied to this request.
        return service.getEncoder().getMedia2Capabilities();
    }

    @Override
    public List<OSDConfiguration> getOSDs(java.lang.String osdToken, java.lang.String configurationToken) {
        logMethod("getOSDs(osd=%s, config=%s)", osdToken, configurationToken);
        return null;
    }

    @Override
    public String createProfile(java.lang.String name, java.util.List<ConfigurationRef> configuration) {
        // Only the name is logged; the configuration references are not read, and an empty string
        // is returned as the new profile token.
        logMethod("createProfile( name=%s", name);
        return "";
    }

    @Override
    public List<WebRTCConfiguration> getWebRTCConfigurations() {
        logMethod("getWebRTCConfigurations()");
        // No WebRTC configurations are looked up.
        return null;
    }

    @Override
    public void stopMulticastStreaming(java.lang.String profileToken) {
        // Only logs the token; no streaming state is touched.
        logMethod("stopMulticastStreaming(profile=%s)", profileToken);
    }

    @Override
    public void setAudioOutputConfiguration(AudioOutputConfiguration configuration) {
        // The supplied configuration is not applied.
        logMethod("setAudioOutputConfiguration()");
    }

    @Override
    public java.lang.String getSnapshotUri(java.lang.String profileToken) {
        logMethod("getSnapshotUri(profile=%s)", profileToken);
        // An empty string is returned as the snapshot URI rather than null.
        return "";
    }

    @Override
    public List<VideoAnalyticsConfiguration> getAnalyticsConfigurations(java.lang.String configurationToken, java.lang.String profileToken) {
        logMethod("getAnalyticsConfigurations(config=%s, profile=%s)", configurationToken, profileToken);
        return null;
    }

    @Override
    public void startMulticastStreaming(java.lang.String profileToken) {
        // Only logs the token; no multicast stream is started.
        logMethod("startMulticastStreaming(profile=%s)", profileToken);
    }

    @Override
    public List<Mask> getMasks(java.lang.String token, java.lang.String configurationToken) {
        logMethod("getMasks(token=%s, config=%s)", token, configurationToken);
        return null;
    }

    @Override
    public void setSynchronizationPoint(java.lang.String profileToken) {
        // Only logs; no synchronization point is requested from any encoder.
        logMethod("setSynchronizationPoint(profile=%s)", profileToken);
    }

    @Override
    public String createOSD(OSDConfiguration osd) {
        logMethod("createOSD()");
        // The OSD is not stored; the empty string takes the place of a token.
        return "";
    }

    @Override
    public List<VideoSourceConfiguration> getVideoSourceConfigurations(java.lang.String configurationToken, java.lang.String profileToken) {
        logMethod("getVideoSourceConfigurations(config=%s, profile=%s)", configurationToken, profileToken);
        try {
            // A new empty list on each call, so callers get an empty result rather than null.
            return new java.util.ArrayList<>();
        } catch(Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    @Override
    public java.lang.String getStreamUri(java.lang.String protocol, java.lang.String profileToken) {
        logMethod("getStreamUri(protocol=%s, profile=%s)", protocol, profileToken);
        try {
            // The request's profile builds the URI from the protocol, the profile token and the
            // HTTP request; the result is logged with the token before it is returned.
            java.lang.String uri = encoderProfile().getMedia2StreamUri(protocol, profileToken, getRequest());
            LOG.info("getStreamUri(%s) = %s", profileToken, uri);
            return uri;
        } catch(Exception e) {
            // Any failure is printed and wrapped unchecked, since the interface method declares no
            // checked exceptions.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void addConfiguration(java.lang.String profileToken, java.lang.String name, java.util.List<ConfigurationRef> configuration) {
        // Profile and name are logged; the configuration references are ignored.
        logMethod("addConfiguration(profile=%s, name=%s)", profileToken, name);
    }

    @Override
    public String createMask(Mask mask) {
        logMethod("createMask()");
        // The mask is not stored; an empty string is returned as its token.
        return "";
    }

    @Override
    public List<AudioEncoder2ConfigurationOptions> getAudioEncoderConfigurationOptions(java.lang.String configurationToken, java.lang.String profileToken) {
        logMethod("getAudioEncoderConfigurationOptions(config=%s, profile=%s)", configurationToken, profileToken);
        return null;
    }

    @Override
    public List<MediaProfile> getProfiles(java.lang.String token, java.util.List<java.lang.String> type) {
        logMethod("getProfiles(token=%s, type=%s)", token, type);
        try {
            // Only the type list is passed to the profile; the token argument is logged but plays
            // no part in which profiles are returned.
            return encoderProfile().getMedia2Profiles(type);
        } catch(Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public void setAudioEncoderConfiguration(AudioEncoder2Configuration configuration) {
        // The encoder configuration is not applied.
        logMethod("setAudioEncoderConfiguration");
    }

    @Override
    public VideoSourceConfigurationOptions getVideoSourceConfigurationOptions(java.lang.String configurationToken, java.lang.String profileToken) {
        logMethod("getVideoSourceConfigurationOptions(config=%s, profile=%s)", configurationToken, profileToken);
        return null;
    }

    @Override
    public void setVideoSourceConfiguration(VideoSourceConfiguration configuration) {
        // The video source configuration is not applied.
        logMethod("setVideoSourceConfiguration()");
    }

    @Override
    public void setMask(Mask mask) {
        // Only logs; the mask is not changed.
        logMethod("setMask()");
    }

    @Override
    public List<VideoEncoder2Configuration> getVideoEncoderConfigurations(java.lang.String configurationToken, java.lang.String profileToken) {
        logMethod("getVideoEncoderConfigurations(config=%s, profile=%s)", configurationToken, profileToken);
        // The tokens are logged but not used for any lookup.
        return null;
    }

    @Override
    public MetadataConfigurationOptions getMetadataConfigurationOptions(java.lang.String configurationToken, java.lang.String profileToken) {
        logMethod("getMetadataConfigurationOptions(config=%s, profile=%s)", configurationToken, profileToken);
        return null;
    }

    @Override
    public void setAudioDecoderConfiguration(AudioDecoderConfiguration configuration) {
        // The decoder configuration is not applied.
        logMethod("setAudioDecoderConfiguration()");
    }

    @Override
    public AudioOutputConfigurationOptions getAudioOutputConfigurationOptions(java.lang.String configurationToken, java.lang.String profileToken) {
        logMethod("getAudioOutputConfigurationOptions(config=%s, profile=%s)", configurationToken, profileToken);
        return null;
    }

    @Override
    public List<VideoSourceMode> getVideoSourceModes(java.lang.String videoSourceToken) {
        logMethod("getVideoSourceModes(videoSource=%s)", videoSourceToken);
        // The video source token is logged but not used for any lookup.
        return null;
    }

    @Override
    public AudioSourceConfigurationOptions getAudioSourceConfigurationOptions(java.lang.String configurationToken, java.lang.String profileToken) {
        logMethod("getAudioSourceConfigurationOptions(config=%s, profile=%s)", configurationToken, profileToken);
        return null;
    }

    @Override
    public void setOSD(OSDConfiguration osd) {
        // Only logs; the OSD is not changed.
        logMethod("setOSD()");
    }

    @Override
    public List<AudioOutputConfiguration> getAudioOutputConfigurations(java.lang.String configurationToken, java.lang.String profileToken) {
        logMethod("getAudioOutputConfigurations(config=%s, profile=%s)", configurationToken, profileToken);
        return null;
    }

    @Override
    public List<AudioEncoder2ConfigurationOptions> getAudioDecoderConfigurationOptions(java.lang.String configurationToken, java.lang.String profileToken) {
        logMethod("getAudioDecoderConfigurationOptions(config=%s, profile=%s)", configurationToken, profileToken);
        return null;
    }

    @Override
    public OSDConfigurationOptions getOSDOptions(java.lang.String configurationToken) {
        logMethod("getOSDOptions(config=%s)", configurationToken);
        return null;
    }

    @Override
    public void setAudioSourceConfiguration(AudioSourceConfiguration configuration) {
        // The audio source configuration is not applied.
        logMethod("setAudioSourceConfiguration()");
    }

    @Override
    public void deleteOSD(java.lang.String osdToken) {
        // Only logs the token; nothing is deleted.
        logMethod("deleteOSD(osd=%s)", osdToken);
    }

    @Override
    public void deleteProfile(java.lang.String token) {
        // Only logs the token; no profile is removed.
        logMethod("deleteProfile(token=%s)", token);
    }

    @Override
    public void setVideoEncoderConfiguration(VideoEncoder2Configuration configuration) {
        // The video encoder configuration is not applied.
        logMethod("setVideoEncoderConfiguration()");
    }

    @Override
    public List<MetadataConfiguration> getMetadataConfigurations(java.lang.String configurationToken, java.lang.String profileToken) {
        logMethod("getMetadataConfigurations(config=%s, profile=%s)", configurationToken, profileToken);
        return null;
    }

    @Override
    public void deleteMask(java.lang.String token) {
        // Only logs the token; nothing is deleted.
        logMethod("deleteMask(token=%s)", token);
    }

    @Override
    public MaskOptions getMaskOptions(java.lang.String configurationToken) {
        logMethod("getMaskOptions(config=%s)", configurationToken);
        return null;
    }

    @Override
    public void removeConfiguration(java.lang.String profileToken, java.util.List<ConfigurationRef> configuration) {
        // The configuration references are ignored; only the profile token is logged.
        logMethod("removeConfiguration(profile=%s)", profileToken);
    }

    @Override
    public List<AudioSourceConfiguration> getAudioSourceConfigurations(java.lang.String configurationToken, java.lang.String profileToken) {
        logMethod("getAudioSourceConfigurations(config=%s, profile=%s)", configurationToken, profileToken);
        try {
            // A new empty list on each call, as in getVideoSourceConfigurations.
            return new java.util.ArrayList<>();
        } catch(Exception ex) {
            ex.printStackTrace();
            throw new RuntimeException(ex);
        }
    }

    @Override
    public void setWebRTCConfigurations(List<WebRTCConfiguration> webRTCConfiguration) {
        // The WebRTC configurations are not stored.
        logMethod("setWebRTCConfigurations()");
    }

    @Override
    public boolean setVideoSourceMode(java.lang.String videoSourceToken, java.lang.String videoSourceModeToken) {
        logMethod("setVideoSourceMode(videoSource=%s, mode=%s)", videoSourceToken, videoSourceModeToken);
        // false is returned whatever the tokens are, and the mode is not changed.
        return false;
    }

    @Override
    public EncoderInstanceInfo getVideoEncoderInstances(String configurationToken) {
        logMethod("getVideoEncoderInstances(config=%s)", configurationToken);
        // The configuration token is logged but not used for any lookup.
        return null;
    }

    @Override
    public List<AudioDecoderConfiguration> getAudioDecoderConfigurations(java.lang.String configurationToken, java.lang.String profileToken) {
        logMethod("getAudioDecoderConfigurations(config=%s, profile=%s)", configurationToken, profileToken);
        return null;
    }

    @Override
    public List<AudioEncoder2Configuration> getAudioEncoderConfigurations(java.lang.String configurationToken, java.lang.String profileToken) {
        logMethod("getAudioEncoderConfigurations(config=%s, profile=%s)", configurationToken, profileToken);
        return null;
    }

    @Override
    public void setMetadataConfiguration(MetadataConfiguration configuration) {
        // The metadata configuration is not applied.
        logMethod("setMetadataConfiguration()");
    }
}
