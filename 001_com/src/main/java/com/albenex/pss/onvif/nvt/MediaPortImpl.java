/*
 * Serves the ONVIF Media (ver10) SOAP operations by answering each call from an
 * OnvifEncoderProfile that is looked up for the current request. Each service operation first logs
 * its name and arguments, tagged with the calling agent. It then hands the work to the encoder
 * profile, builds a reply from fixed values, or raises an ONVIF fault. The only per-call state is
 * the container-injected WebServiceContext: getRequest pulls the servlet request from it, and
 * encoderProfile passes that request to OnvifLogic to pick the profile set. The profile set is
 * fetched again on every call rather than kept in the instance.
 */
package com.albenex.pss.onvif.nvt;

import com.albenex.pss.manager.logic.onvif.OnvifLogic;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.annotation.Resource;
import jakarta.jws.WebService;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.xml.ws.BindingType;
import jakarta.xml.ws.Holder;
import jakarta.xml.ws.WebServiceContext;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.datatype.Duration;

import org.onvif.ver10.media.wsdl.Capabilities;
import org.onvif.ver10.media.wsdl.CreateOSD;
import org.onvif.ver10.media.wsdl.CreateOSDResponse;
import org.onvif.ver10.media.wsdl.DeleteOSD;
import org.onvif.ver10.media.wsdl.DeleteOSDResponse;
import org.onvif.ver10.media.wsdl.GetOSD;
import org.onvif.ver10.media.wsdl.GetOSDOptions;
import org.onvif.ver10.media.wsdl.GetOSDOptionsResponse;
import org.onvif.ver10.media.wsdl.GetOSDResponse;
import org.onvif.ver10.media.wsdl.Media;
import org.onvif.ver10.media.wsdl.SetOSD;
import org.onvif.ver10.media.wsdl.SetOSDResponse;
import org.onvif.ver10.media.wsdl.VideoSourceMode;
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
import org.onvif.ver10.schema.G711DecOptions;
import org.onvif.ver10.schema.H264Options;
import org.onvif.ver10.schema.H264Options2;
import org.onvif.ver10.schema.H264Profile;
import org.onvif.ver10.schema.IntList;
import org.onvif.ver10.schema.IntRange;
import org.onvif.ver10.schema.IntRectangleRange;
import org.onvif.ver10.schema.MediaUri;
import org.onvif.ver10.schema.MetadataConfiguration;
import org.onvif.ver10.schema.MetadataConfigurationOptions;
import org.onvif.ver10.schema.Mpeg4Options;
import org.onvif.ver10.schema.Mpeg4Options2;
import org.onvif.ver10.schema.Mpeg4Profile;
import org.onvif.ver10.schema.OSDConfiguration;
import org.onvif.ver10.schema.Profile;
import org.onvif.ver10.schema.StreamSetup;
import org.onvif.ver10.schema.VideoAnalyticsConfiguration;
import org.onvif.ver10.schema.VideoEncoderConfiguration;
import org.onvif.ver10.schema.VideoEncoderConfigurationOptions;
import org.onvif.ver10.schema.VideoEncoderOptionsExtension;
import org.onvif.ver10.schema.VideoResolution;
import org.onvif.ver10.schema.VideoSource;
import org.onvif.ver10.schema.VideoSourceConfiguration;
import org.onvif.ver10.schema.VideoSourceConfigurationOptions;

/**
 * Publishes this class as the MediaPort of MediaService against the Media endpoint interface and
 * its bundled WSDL. The binding type selects SOAP 1.2 over HTTP, so the operation names and
 * signatures below must match the generated Media interface exactly.
 */
@WebService(serviceName = "MediaService",
        portName = "MediaPort",
        targetNamespace = "http://www.onvif.org/ver10/media/wsdl",
        wsdlLocation = "wsdl/ver10/media/wsdl/media.wsdl",
        endpointInterface = "org.onvif.ver10.media.wsdl.Media")
@BindingType("http://www.w3.org/2003/05/soap/bindings/HTTP/")
public class MediaPortImpl implements Media {

    /**
     * One logger shared by every instance; only logMethod writes to it.
     */
    private static final Log LOG = Log.makeLog();

    /**
     * Filled in by the container for each incoming call rather than by the constructor. Both the
     * agent tag in the log and the servlet request used for profile lookup come from it.
     */
    @Resource
    WebServiceContext context;

    /**
     * Source of the encoder and of the per-request encoder profile; every delegating operation
     * goes through it.
     */
    private final OnvifLogic service;

    /**
     * The logic object is supplied by whoever publishes the endpoint; the context field is left
     * for injection.
     */
    public MediaPortImpl(OnvifLogic service) {
        this.service = service;
    }

    /**
     * Asks OnvifLogic for the encoder profile that matches the current servlet request. Nothing is
     * cached, so a method that calls this twice performs two lookups.
     */
    private OnvifEncoderProfile encoderProfile() {
        return service.getEncoderProfile(getRequest());
    }

    /**
     * Puts the agent name in square brackets before the message and passes the arguments on
     * unchanged, so the %s markers in each caller's message line up with its own parameters.
     */
    private void logMethod(String msg, Object... args) {
        LOG.info("[" + OnvifLogic.getAgent(context) + "]." + msg, args);
    }

    /**
     * Pulls the HttpServletRequest out of the injected context through OnvifLogic, which is why
     * the context must already be set when an operation runs.
     */
    private HttpServletRequest getRequest() {
        return OnvifLogic.getRequest(context);
    }

    @Override
    public void removePTZConfiguration(String profileToken) {
        logMethod("removePTZConfiguration(%s)", profileToken);
    }

    @Override
    public void removeVideoSourceConfiguration(String profileToken) {
        logMethod("removeVideoSourceConfiguration(%s)", profileToken);
    }

    @Override
    public void stopMulticastStreaming(String profileToken) {
        logMethod("stopMulticastStreaming(%s)", profileToken);
    }

    @Override
    public Profile createProfile(String name, String token) {
        logMethod("createProfile(%s, %s)", name, token);
        return null;
    }

    @Override
    public void addVideoSourceConfiguration(String profileToken, String configurationToken) {
        logMethod("addVideoSourceConfiguration(%s, %s)", profileToken, configurationToken);
    }

    @Override
    public VideoEncoderConfiguration getVideoEncoderConfiguration(String configurationToken) {
        logMethod("getVideoEncoderConfiguration(%s)", configurationToken);
        // Looks the configuration up by its token in the current encoder profile and returns
        // whatever that lookup gives back.
        return encoderProfile().getVideoEncoderConfig(configurationToken);
    }

    @Override
    public Capabilities getServiceCapabilities() {
        logMethod("getServiceCapabilities");
        // Capabilities come from the encoder itself rather than from the per-request encoder
        // profile.
        return service.getEncoder().getMediaCapabilities();
    }

    @Override
    public VideoEncoderConfigurationOptions getVideoEncoderConfigurationOptions(String configurationToken, String profileToken) {
        logMethod("getVideoEncoderConfigurationOptions(config=%s, profile=%s)", configurationToken, profileToken);

        OnvifEncoderProfile.OnvifMediaProfile profile = encoderProfile().getMediaProfile(profileToken);
        if (profile == null) { // If no profile matches the token, then check for a specified configToken and get the profile based on the configToken
            if (StringUtil.isNotEmpty(configurationToken)) {
                // The configuration token is tried only when the profile token did not match and
                // the configuration token is non-empty, so an empty configuration token never
                // starts a second search.
                profile = encoderProfile().findProfileForVideoEncoderConfig(configurationToken);
            }
        }

        // Neither token led to a profile, so the caller gets no options at all instead of a fault.
        if (profile == null) {
            return null;
        }

        // These IntRange objects are put into both the base options and the extension options.
        // Changing one of them after assignment would change every place that holds it.
        IntRange frameRateRange = new IntRange();
        frameRateRange.setMin(12);
        frameRateRange.setMax(30);

        IntRange govLengthRange = new IntRange();
        govLengthRange.setMin(1);
        govLengthRange.setMax(100);

        IntRange encIntervalRange = new IntRange();
        encIntervalRange.setMin(1);
        encIntervalRange.setMax(100);

        IntRange bitRateRange = new IntRange();
        bitRateRange.setMin(500);
        bitRateRange.setMax(10000);

        // The only resolution offered for either codec.
        VideoResolution resolution = new VideoResolution();
        resolution.setWidth(640);
        resolution.setHeight(368);

        H264Options h264Options = null;
        Mpeg4Options mpeg4Options = null;

        // Exactly one of h264Options and mpeg4Options is filled; the other is left null. Which one
        // depends only on profile.isH264().
        if (profile.isH264()) {

            h264Options = new H264Options();
            h264Options.setFrameRateRange(frameRateRange);
            h264Options.setGovLengthRange(govLengthRange);
            h264Options.setEncodingIntervalRange(encIntervalRange);
            h264Options.getH264ProfilesSupported().add(H264Profile.HIGH);
            h264Options.getResolutionsAvailable().add(resolution);

        } else {

            mpeg4Options = new Mpeg4Options();
            mpeg4Options.setEncodingIntervalRange(encIntervalRange);
            mpeg4Options.getMpeg4ProfilesSupported().add(Mpeg4Profile.SP);
            mpeg4Options.setFrameRateRange(frameRateRange);
            mpeg4Options.setGovLengthRange(govLengthRange);
            mpeg4Options.getResolutionsAvailable().add(resolution);
        }
        IntRange qualityRange = new IntRange();
        qualityRange = new IntRange();
        qualityRange.setMin(1);
        qualityRange.setMax(100);

        // The extension options repeat the base ranges and are the only place where the bitrate
        // range is set.
        H264Options2 h264Options2 = null;
        Mpeg4Options2 mpeg4Options2 = null;

        // Uses the same codec test as above, so the base and extension options always describe the
        // same codec.
        if (profile.isH264()) {

            h264Options2 = new H264Options2();
            h264Options2.setBitrateRange(bitRateRange);
            h264Options2.setEncodingIntervalRange(encIntervalRange);
            h264Options2.setFrameRateRange(frameRateRange);
            h264Options2.setGovLengthRange(govLengthRange);
            h264Options2.getResolutionsAvailable().add(resolution);
            h264Options2.getH264ProfilesSupported().add(H264Profile.HIGH);

        } else {

            mpeg4Options2 = new Mpeg4Options2();
            mpeg4Options2.setBitrateRange(bitRateRange);
            mpeg4Options2.setEncodingIntervalRange(encIntervalRange);
            mpeg4Options2.setFrameRateRange(frameRateRange);
            mpeg4Options2.setGovLengthRange(govLengthRange);
            mpeg4Options2.getResolutionsAvailable().add(resolution);
            mpeg4Options2.getMpeg4ProfilesSupported().add(Mpeg4Profile.SP);
        }

        // Both extension fields are set, and for the codec the profile does not use the value is
        // the null left from above.
        VideoEncoderOptionsExtension extension = new VideoEncoderOptionsExtension();
        extension.setH264(h264Options2);
        extension.setMPEG4(mpeg4Options2);

        // The base codec options, the quality range and the extension are put together into the
        // one object returned.
        VideoEncoderConfigurationOptions result = new VideoEncoderConfigurationOptions();
        result.setH264(h264Options);
        result.setMPEG4(mpeg4Options);
        result.setQualityRange(qualityRange);
        result.setExtension(extension);

        return result;
    }

    @Override
    public List<OSDConfiguration> getOSDs(String configurationToken) {
        logMethod("getOSDs(%s)", configurationToken);
        return null;
    }

    @Override
    public void removeAudioEncoderConfiguration(String profileToken) {
        logMethod("removeAudioEncoderConfiguration(%s)", profileToken);
    }

    @Override
    public List<AudioEncoderConfiguration> getCompatibleAudioEncoderConfigurations(String profileToken) {
        logMethod("getCompatibleAudioEncoderConfigurations(%s)", profileToken);
        return null;
    }

    @Override
    public AudioEncoderConfiguration getAudioEncoderConfiguration(String configurationToken) {
        logMethod("getAudioEncoderConfiguration(%s)", configurationToken);
        return encoderProfile().getAudioEncoderConfig(configurationToken);
    }

    @Override
    public AudioOutputConfiguration getAudioOutputConfiguration(String configurationToken) {
        logMethod("getAudioOutputConfiguration(%s)", configurationToken);
        // Audio output is refused with a not-supported fault that carries the
        // AudioOutputNotSupported subcode, not with an empty result.
        throw Onvif.onvifFaultNotSupported("AudioOutputNotSupported");
    }

    @Override
    public void setAudioOutputConfiguration(AudioOutputConfiguration configuration, boolean forcePersistence) {
        logMethod("setAudioOutputConfiguration(%s, %s)", configuration, forcePersistence);
        // The configuration is logged and then refused with the same not-supported fault, so
        // nothing is stored.
        throw Onvif.onvifFaultNotSupported("AudioOutputNotSupported");
    }

    /**
     * The reply is the same whatever profile token is given: the token is only logged and never
     * looked up.
     */
    @Override
    public MediaUri getSnapshotUri(String profileToken) {
        logMethod("getSnapshotUri(%s)", profileToken);

        MediaUri result = new MediaUri();
        result.setInvalidAfterConnect(false);
        result.setInvalidAfterReboot(false);
        // "P1Y" is an ISO 8601 duration of one year, parsed through the Onvif helper.
        result.setTimeout(Onvif.parseDuration("P1Y"));
        result.setUri("http://localhost/snapshot-uri.jpg");

        return result;
    }

    @Override
    public void removeVideoEncoderConfiguration(String profileToken) {
        logMethod("removeVideoEncoderConfiguration(%s)", profileToken);
    }

    @Override
    public MediaUri getStreamUri(StreamSetup streamSetup, String profileToken) {
        // Returns null when the profile token matches no media profile, so an unknown token gives
        // an empty reply rather than a fault.
        logMethod("getStreamUri( Profile=%s, streamSetup=%s)", profileToken, streamSetup);

        // The one-year timeout is parsed before the profile lookup, so it is built even when the
        // method then returns null.
        Duration duration = Onvif.parseDuration("P1Y");
        MediaUri result = new MediaUri();

        OnvifEncoderProfile profile = encoderProfile();
        OnvifEncoderProfile.OnvifMediaProfile mediaProfile = profile.getMediaProfile(profileToken);
        if (mediaProfile == null) {
            return null;
        }

        // The RTSP URI is built by the media profile from the whole encoder profile and the
        // current servlet request. The stream setup argument is only logged and has no effect on
        // the URI.
        result.setUri(mediaProfile.getRtspStreamUri(profile, getRequest()));
        result.setTimeout(duration);
        result.setInvalidAfterConnect(false);
        result.setInvalidAfterReboot(false);

        return result;
    }

    @Override
    public CreateOSDResponse createOSD(CreateOSD parameters) {
        logMethod("createOSD(%s)", parameters);
        return null;
    }

    @Override
    public List<VideoSourceConfiguration> getVideoSourceConfigurations() {
        logMethod("getVideoSourceConfigurations");
        // Returns the video source configurations of the encoder profile for this request.
        return encoderProfile().getVideoSourceConfigs();
    }

    @Override
    public void addVideoAnalyticsConfiguration(String profileToken, String configurationToken) {
        logMethod("addVideoAnalyticsConfiguration(%s, %s)", profileToken, configurationToken);
    }

    @Override
    public void startMulticastStreaming(String profileToken) {
        logMethod("startMulticastStreaming(%s)", profileToken);
    }

    @Override
    public void setSynchronizationPoint(String profileToken) {
        logMethod("setSynchronizationPoint: profile=%s", profileToken);
    }

    @Override
    public void addAudioSourceConfiguration(String profileToken, String configurationToken) {
        logMethod("addAudioSourceConfiguration(%s, %s)", profileToken, configurationToken);
    }

    @Override
    public void addAudioOutputConfiguration(String profileToken, String configurationToken) {
        logMethod("addAudioOutputConfiguration(%s, %s)", profileToken, configurationToken);
    }

    @Override
    public List<MetadataConfiguration> getCompatibleMetadataConfigurations(String profileToken) {
        logMethod("getCompatibleMetadataConfigurations(%s)", profileToken);
        return null;
    }

    @Override
    public MetadataConfigurationOptions getMetadataConfigurationOptions(String configurationToken, String profileToken) {
        logMethod("getMetadataConfigurationOptions(%s, %s)", configurationToken, profileToken);
        return null;
    }

    @Override
    public void setAudioDecoderConfiguration(AudioDecoderConfiguration configuration, boolean forcePersistence) {
        logMethod("setAudioDecoderConfiguration(%s, %s)", configuration, forcePersistence);
    }

    @Override
    public AudioOutputConfigurationOptions getAudioOutputConfigurationOptions(String configurationToken, String profileToken) {
        logMethod("getAudioOutputConfigurationOptions(config=%s, profile=%s)", configurationToken, profileToken);

        // Always answers with a new, empty options object, whatever tokens are given.
        return new AudioOutputConfigurationOptions();
    }

    @Override
    public void setVideoSourceConfiguration(VideoSourceConfiguration newVsc, boolean forcePersistence) {
        logMethod("setVideoSourceConfiguration(%s, %s)", newVsc, forcePersistence);
        // Any new video source configuration is rejected with the config-modify invalid-argument
        // fault, whatever it contains or whatever forcePersistence says.
        throw Onvif.onvifFaultConfigModifyInvalidArg();
    }

    @Override
    public List<AudioOutputConfiguration> getCompatibleAudioOutputConfigurations(String profileToken) {
        logMethod("getCompatibleAudioOutputConfigurations(%s)", profileToken);
        return null;
    }

    @Override
    public List<VideoEncoderConfiguration> getVideoEncoderConfigurations() {
        logMethod("getVideoEncoderConfigurations");
        // Returns the video encoder configurations of the encoder profile for this request.
        return encoderProfile().getVideoEncoderConfigs();
    }

    @Override
    public void setVideoAnalyticsConfiguration(VideoAnalyticsConfiguration configuration, boolean forcePersistence) {
        logMethod("setVideoAnalyticsConfiguration(%s, %s)", configuration, forcePersistence);
    }

    @Override
    public AudioEncoderConfigurationOptions getAudioEncoderConfigurationOptions(String audioConfigToken, String profileToken) {
        logMethod("getAudioEncoderConfigurationOptions(%s, %s)", audioConfigToken, profileToken);
        // The option sets are chosen by the audio configuration token alone; the profile token is
        // only logged.
        return encoderProfile().getAudioEncoderConfigOptionSets(audioConfigToken);
    }

    @Override
    public List<Profile> getProfiles() {
        logMethod("getProfiles");
        // Each media profile carries its ready-made ONVIF Profile in the onvifProfile field, and
        // the list keeps the profile set's order.
        return encoderProfile().getMediaProfiles().stream().map(p -> p.onvifProfile).collect(Collectors.toList());
    }

    @Override
    public void addMetadataConfiguration(String profileToken, String configurationToken) {
        logMethod("addMetadataConfiguration(%s, %s)", profileToken, configurationToken);
    }

    @Override
    public void setAudioEncoderConfiguration(AudioEncoderConfiguration configuration, boolean forcePersistence) {
        logMethod("setAudioEncoderConfiguration(%s, %s)", configuration, forcePersistence);
    }

    @Override
    public VideoSourceConfigurationOptions getVideoSourceConfigurationOptions(String configurationToken, String profileToken) {
        logMethod("getVideoSourceConfigurationOptions(%s, %s)", configurationToken, profileToken);

        // Looks the source configuration up by its token, and its bounds become the only allowed
        // values.
        VideoSourceConfiguration vsc = encoderProfile().getVideoSourceConfig(configurationToken);

        // Only the current bounds are offered
        IntRectangleRange boundsRange = new IntRectangleRange();
        // Each range has min equal to max. For example, bounds at x 0, y 0 with size 1920x1080
        // give XRange 0..0, YRange 0..0, WidthRange 1920..1920 and HeightRange 1080..1080, so a
        // client cannot pick anything else.
        boundsRange.setHeightRange(Onvif.intRange(vsc.getBounds().getHeight(), vsc.getBounds().getHeight()));
        boundsRange.setWidthRange(Onvif.intRange(vsc.getBounds().getWidth(), vsc.getBounds().getWidth()));
        boundsRange.setXRange(Onvif.intRange(vsc.getBounds().getX(), vsc.getBounds().getX()));
        boundsRange.setYRange(Onvif.intRange(vsc.getBounds().getY(), vsc.getBounds().getY()));

        VideoSourceConfigurationOptions result = new VideoSourceConfigurationOptions();
        result.setBoundsRange(boundsRange);
        // The configuration token that was asked for is reported as the one available video source
        // token.
        result.getVideoSourceTokensAvailable().add(configurationToken);
        return result;
    }

    @Override
    public void getGuaranteedNumberOfVideoEncoderInstances(String configurationToken,
            Holder<Integer> totalNumber, Holder<Integer> jpeg, Holder<Integer> h264, Holder<Integer> mpeg4) {

        logMethod("getGuaranteedNumberOfVideoEncoderInstances(%s)", configurationToken);

        // The counts come from the encoder configuration tied to the given source configuration.
        // JPEG is always 0, and H.264 and MPEG-4 are each 1 when that codec's settings are
        // present. For an H.264-only configuration that gives jpeg 0, h264 1, mpeg4 0 and a total
        // of 1.
        VideoEncoderConfiguration vec = encoderProfile().getVideoEncoderConfigForSourceConfig(configurationToken);
        jpeg.value = 0;
        h264.value = vec.getH264() == null ? 0 : 1;
        mpeg4.value = vec.getMPEG4() == null ? 0 : 1;
        totalNumber.value = jpeg.value + h264.value + mpeg4.value;
    }

    @Override
    public Profile getProfile(String profileToken) {
        logMethod("getProfile(%s)", profileToken);
        // Returns the onvifProfile field of the media profile that matches the token.
        return encoderProfile().getMediaProfile(profileToken).onvifProfile;
    }

    @Override
    public VideoAnalyticsConfiguration getVideoAnalyticsConfiguration(String configurationToken) {
        logMethod("getVideoAnalyticsConfiguration(%s)", configurationToken);
        return null;
    }

    @Override
    public List<AudioOutputConfiguration> getAudioOutputConfigurations() {
        logMethod("getAudioOutputConfigurations");
        // Listing audio outputs is refused with the same not-supported fault as the other audio
        // output operations.
        throw Onvif.onvifFaultNotSupported("AudioOutputNotSupported");
    }

    @Override
    public SetOSDResponse setOSD(SetOSD parameters) {
        logMethod("setOSD(%s)", parameters);
        return null;
    }

    @Override
    public void addPTZConfiguration(String profileToken, String configurationToken) {
        logMethod("addPTZConfiguration(%s, %s)", profileToken, configurationToken);
    }

    @Override
    public List<AudioOutput> getAudioOutputs() {
        logMethod("getAudioOutputs");
        // Audio outputs are not listed; the same AudioOutputNotSupported fault is raised.
        throw Onvif.onvifFaultNotSupported("AudioOutputNotSupported");
    }

    @Override
    public List<VideoAnalyticsConfiguration> getCompatibleVideoAnalyticsConfigurations(String profileToken) {
        logMethod("getCompatibleVideoAnalyticsConfigurations(%s)", profileToken);
        return null;
    }

    @Override
    public List<VideoAnalyticsConfiguration> getVideoAnalyticsConfigurations() {
        logMethod("getVideoAnalyticsConfigurations");
        return null;
    }

    @Override
    public List<AudioSourceConfiguration> getCompatibleAudioSourceConfigurations(String profileToken) {
        logMethod("getCompatibleAudioSourceConfigurations(%s)", profileToken);
        // The profile token is only logged; every audio source configuration of the encoder
        // profile is returned as compatible.
        return encoderProfile().getAudioSourceConfigs();
    }

    @Override
    public List<VideoSourceMode> getVideoSourceModes(String videoSourceToken) {
        logMethod("getVideoSourceModes(%s)", videoSourceToken);
        return null;
    }

    @Override
    public AudioSourceConfigurationOptions getAudioSourceConfigurationOptions(String audioSourceConfigToken, String profileToken) {
        logMethod("getAudioSourceConfigurationOptions(%s, %s)", audioSourceConfigToken, profileToken);

        // With allowNull true, an empty profile token passes. A non-empty token that matches no
        // media profile stops the call with the NoProfile fault before any option lookup. The
        // returned profile is not used here.
        validateProfile(profileToken, true);

        AudioSourceConfigurationOptions opts = encoderProfile().getAudioSourceConfigOptionSets(audioSourceConfigToken);
        // A missing option set is a fault only when a configuration token was given. With an empty
        // token a null result is returned as it is.
        if (opts == null && StringUtil.isNotEmpty(audioSourceConfigToken)) {
            throw Onvif.onvifFaultInvalidArg("NoConfig");
        }
        return opts;
    }

    /**
     * Checks a profile token and returns its media profile. An empty token gives null when
     * allowNull is true and the NoProfile invalid-argument fault when it is false. A non-empty
     * token that matches nothing always gives NoProfile, whatever allowNull says.
     */
    private OnvifEncoderProfile.OnvifMediaProfile validateProfile(String profileToken, boolean allowNull) {
        OnvifEncoderProfile.OnvifMediaProfile profile = null;
        if (StringUtil.isEmpty(profileToken)) {
            if (!allowNull) {
                throw Onvif.onvifFaultInvalidArg("NoProfile");
            }
        } else {
            profile = encoderProfile().getMediaProfile(profileToken);
            if (profile == null) {
                throw Onvif.onvifFaultInvalidArg("NoProfile");
            }
        }
        return profile;
    }

    @Override
    public List<AudioSource> getAudioSources() {
        logMethod("getAudioSources");
        // Returns the audio sources of the encoder profile for this request.
        return encoderProfile().getAudioSources();
    }

    @Override
    public List<VideoSource> getVideoSources() {
        logMethod("getVideoSources");
        // Returns the video sources of the encoder profile for this request.
        return encoderProfile().getVideoSources();
    }

    @Override
    public AudioDecoderConfiguration getAudioDecoderConfiguration(String configurationToken) {
        logMethod("getAudioDecoderConfiguration(%s)", configurationToken);
        // Audio decoding is refused with a not-supported fault carrying the
        // AudioDecodingNotSupported subcode.
        throw Onvif.onvifFaultNotSupported("AudioDecodingNotSupported");
    }

    @Override
    public AudioSourceConfiguration getAudioSourceConfiguration(String configurationToken) {
        logMethod("getAudioSourceConfiguration(%s)", configurationToken);

        AudioSourceConfiguration config = null;
        // A non-empty token goes through the lookup with false as its second argument, and an
        // unmatched token becomes the NoConfig fault.
        if (StringUtil.isNotEmpty(configurationToken)) {
            config = encoderProfile().getAudioSourceConfig(configurationToken, false);
            if (config == null) {
                throw Onvif.onvifFaultInvalidArg("NoConfig");
            }
        } else {
            // An empty token is looked up with null and true instead, so this path never raises
            // the NoConfig fault here and whatever the lookup returns is passed back.
            config = encoderProfile().getAudioSourceConfig(null, true);
        }
        return config;
    }

    @Override
    public List<VideoSourceConfiguration> getCompatibleVideoSourceConfigurations(String profileToken) {
        logMethod("getCompatibleVideoSourceConfigurations(%s)", profileToken);

        List<VideoSourceConfiguration> result = new ArrayList<>();
        // The list always has exactly one entry: the video source configuration already attached
        // to the given profile's ONVIF Profile.
        result.add(encoderProfile().getMediaProfile(profileToken).onvifProfile.getVideoSourceConfiguration());
        return result;
    }

    @Override
    public List<AudioDecoderConfiguration> getCompatibleAudioDecoderConfigurations(String profileToken) {
        logMethod("getCompatibleAudioDecoderConfigurations(%s)", profileToken);
        return null;
    }

    @Override
    public void addVideoEncoderConfiguration(String profileToken, String configurationToken) {
        logMethod("addVideoEncoderConfiguration(%s, %s)", profileToken, configurationToken);
    }

    @Override
    public List<MetadataConfiguration> getMetadataConfigurations() {
        logMethod("getMetadataConfigurations");
        return null;
    }

    @Override
    public void setAudioSourceConfiguration(AudioSourceConfiguration configuration, boolean forcePersistence) {
        logMethod("setAudioSourceConfiguration(%s, %s)", configuration, forcePersistence);
    }

    @Override
    public DeleteOSDResponse deleteOSD(DeleteOSD parameters) {
        logMethod("deleteOSD(%s)", parameters);
        return null;
    }

    @Override
    public void removeAudioDecoderConfiguration(String profileToken) {
        logMethod("removeAudioDecoderConfiguration(%s)", profileToken);
    }

    @Override
    public void deleteProfile(String profileToken) {
        logMethod("deleteProfile(%s)", profileToken);
    }

    @Override
    public List<VideoEncoderConfiguration> getCompatibleVideoEncoderConfigurations(String profileToken) {
        logMethod("getCompatibleVideoEncoderConfigurations(%s)", profileToken);

        List<VideoEncoderConfiguration> result = new ArrayList<>();
        // Goes through getProfile, so the log shows a getProfile line as well. The list holds only
        // the encoder configuration already in that profile.
        result.add(getProfile(profileToken).getVideoEncoderConfiguration());
        return result;
    }

    @Override
    public MetadataConfiguration getMetadataConfiguration(String configurationToken) {
        logMethod("getMetadataConfiguration(%s)", configurationToken);
        return null;
    }

    @Override
    public void setVideoEncoderConfiguration(VideoEncoderConfiguration configuration, boolean forcePersistence) {
        logMethod("setVideoEncoderConfiguration(%s, %s)", configuration, forcePersistence);
    }

    @Override
    public AudioDecoderConfigurationOptions getAudioDecoderConfigurationOptions(String audioDecodeConfigToken, String profileToken) {
        logMethod("getAudioDecoderConfigurationOptions(config=%s, profile=%s)", audioDecodeConfigToken, profileToken);

        // Builds a fixed G.711 option set on every call. Bitrate and sample rate are one-item
        // lists holding 64 and 8, and both tokens are only logged.
        AudioDecoderConfigurationOptions options = new AudioDecoderConfigurationOptions();
        G711DecOptions g711Options = new G711DecOptions();

        IntList bitRates = new IntList();
        bitRates.getItems().add(64);
        g711Options.setBitrate(bitRates);

        IntList sampleRates = new IntList();
        sampleRates.getItems().add(8);
        g711Options.setSampleRateRange(sampleRates);
        options.setG711DecOptions(g711Options);
        return options;
    }

    @Override
    public GetOSDOptionsResponse getOSDOptions(GetOSDOptions parameters) {
        logMethod("getOSDOptions(%s)", parameters);
        return null;
    }

    @Override
    public void addAudioEncoderConfiguration(String profileToken, String configurationToken) {
        logMethod("addAudioEncoderConfiguration(%s, %s)", profileToken, configurationToken);
    }

    @Override
    public void addAudioDecoderConfiguration(String profileToken, String configurationToken) {
        logMethod("addAudioDecoderConfiguration(%s, %s)", profileToken, configurationToken);
    }

    @Override
    public void removeVideoAnalyticsConfiguration(String profileToken) {
        logMethod("removeVideoAnalyticsConfiguration(%s)", profileToken);
    }

    @Override
    public void removeMetadataConfiguration(String profileToken) {
        logMethod("removeMetadataConfiguration(%s)", profileToken);
    }

    @Override
    public void removeAudioOutputConfiguration(String profileToken) {
        logMethod("removeAudioOutputConfiguration(%s)", profileToken);
    }

    @Override
    public List<AudioEncoderConfiguration> getAudioEncoderConfigurations() {
        logMethod("getAudioEncoderConfigurations");
        // Returns the audio encoder configurations of the encoder profile for this request.
        return encoderProfile().getAudioEncoderConfigs();
    }

    @Override
    public void setMetadataConfiguration(MetadataConfiguration configuration, boolean forcePersistence) {
        logMethod("setMetadataConfiguration(%s, %s)", configuration, forcePersistence);
    }

    @Override
    public VideoSourceConfiguration getVideoSourceConfiguration(String configurationToken) {
        logMethod("getVideoSourceConfiguration(%s)", configurationToken);
        // Looks the configuration up by token in the encoder profile and returns the result
        // unchanged.
        return encoderProfile().getVideoSourceConfig(configurationToken);
    }

    @Override
    public List<AudioDecoderConfiguration> getAudioDecoderConfigurations() {
        logMethod("getAudioDecoderConfigurations");
        // Listing audio decoder configurations raises the same AudioDecodingNotSupported fault as
        // getAudioDecoderConfiguration.
        throw Onvif.onvifFaultNotSupported("AudioDecodingNotSupported");
    }

    @Override
    public void removeAudioSourceConfiguration(String profileToken) {
        logMethod("removeAudioSourceConfiguration(%s)", profileToken);
    }

    @Override
    public GetOSDResponse getOSD(GetOSD parameters) {
        logMethod("getOSD(%s)", parameters);
        return null;
    }

    @Override
    public List<AudioSourceConfiguration> getAudioSourceConfigurations() {
        logMethod("getAudioSourceConfigurations");
        // Returns the same list as getCompatibleAudioSourceConfigurations, since neither one
        // filters by profile.
        return encoderProfile().getAudioSourceConfigs();
    }

    @Override
    public boolean setVideoSourceMode(String videoSourceToken, String videoSourceModeToken) {
        logMethod("setVideoSourceMode(%s, %s)", videoSourceToken, videoSourceModeToken);
        return false;
    }

}
