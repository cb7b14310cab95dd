/*
 * Builds, for one encoder and one assigned network address, the set of ONVIF media objects a
 * client can query: video and audio sources, their configurations, video and audio encoder
 * configurations, audio option sets, PTZ configurations and media profiles. The constructor runs
 * init, which walks the encoder's RTSP outputs in the address's assigned range. For each output it
 * creates the sources, source configurations and PTZ configuration once, then two media profiles,
 * a live one and a replay one, each with its own video and audio encoder configuration. Every
 * object goes into an insertion-ordered map keyed by its token, so token lookups and the "first"
 * defaults follow output order. Stream addresses are not built here but requested from the
 * encoder, passing this object along.
 */
package com.albenex.pss.onvif.nvt;

import com.albenex.pss.manager.model.RtspOutput;
import com.albenex.pss.manager.model.RtspOutputIp;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.Duration;

import org.onvif.ver10.schema.AudioDecoderConfiguration;
import org.onvif.ver10.schema.AudioEncoderConfiguration;
import org.onvif.ver10.schema.AudioEncoderConfigurationOption;
import org.onvif.ver10.schema.AudioEncoderConfigurationOptions;
import org.onvif.ver10.schema.AudioEncoding;
import org.onvif.ver10.schema.AudioOutputConfiguration;
import org.onvif.ver10.schema.AudioSource;
import org.onvif.ver10.schema.AudioSourceConfiguration;
import org.onvif.ver10.schema.AudioSourceConfigurationOptions;
import org.onvif.ver10.schema.H264Configuration;
import org.onvif.ver10.schema.H264Profile;
import org.onvif.ver10.schema.IPAddress;
import org.onvif.ver10.schema.IPType;
import org.onvif.ver10.schema.IntList;
import org.onvif.ver10.schema.IntRectangle;
import org.onvif.ver10.schema.Mpeg4Configuration;
import org.onvif.ver10.schema.Mpeg4Profile;
import org.onvif.ver10.schema.MulticastConfiguration;
import org.onvif.ver10.schema.PTZConfiguration;
import org.onvif.ver10.schema.Profile;
import org.onvif.ver10.schema.ProfileExtension;
import org.onvif.ver10.schema.VideoEncoderConfiguration;
import org.onvif.ver10.schema.VideoEncoding;
import org.onvif.ver10.schema.VideoRateControl;
import org.onvif.ver10.schema.VideoResolution;
import org.onvif.ver10.schema.VideoSource;
import org.onvif.ver10.schema.VideoSourceConfiguration;
import org.onvif.ver20.media.wsdl.MediaProfile;

/**
 * Holds per-address state: the MAC and addresses read from the assigned IP, the token-keyed maps
 * filled once by init, and a separately settable list of scopes.
 */
public class OnvifEncoderProfile {

	private static final Log LOG = Log.makeLog();

	private final OnvifEncoder encoder;
	/**
	 * May be null; init then creates no media objects and sets the MAC to an empty string, and
	 * getLocalIpAddress falls back to the encoder's public address.
	 */
	private final RtspOutputIp ip;

	private String macAddress = null;
	private String localIpAddress = null;
	/**
	 * Taken from the encoder's mapping of the local address, so it may differ from localIpAddress
	 * when the address is mapped externally.
	 */
	private String publicIpAddress = null;
	
	/**
	 * Keyed by source token ("vs_" plus the output's RTSP identifier); videoSourcesByIdentifier
	 * holds the same objects keyed by the bare identifier.
	 */
	private Map<String,VideoSource> videoSources;
	/** Index of identifier to object */
	private Map<String,VideoSource> videoSourcesByIdentifier;
	private Map<String,VideoSourceConfiguration> videoSourceConfigs;
	/** Index of identifier to object */
	private Map<String,VideoSourceConfiguration> videoSourceConfigsByIdentifier;
	private Map<String,VideoEncoderConfiguration> videoEncoderConfigs;
	private Map<String,AudioSource> audioSources;
	private Map<String,AudioSourceConfiguration> audioSourceConfigs;
	private Map<String,AudioEncoderConfiguration> audioEncoderConfigs;
	/**
	 * Keyed by audio encoder configuration token, with one option set per configuration listing
	 * only that configuration's own encoding, bitrate and sample rate.
	 */
	private Map<String,AudioEncoderConfigurationOptions> audioEncoderConfigOptionSets;
	/**
	 * Keyed by audio source configuration token ("asc_" plus identifier), not by the audio source
	 * token.
	 */
	private Map<String,AudioSourceConfigurationOptions> audioSourceConfigOptionSets;
	private Map<String,PTZConfiguration> ptzConfigs;
	/**
	 * Keyed by profile token: the RTSP identifier for the live profile and the identifier plus
	 * "-r" for the replay profile.
	 */
	private Map<String,OnvifMediaProfile> mediaProfiles;
	
	private List<String> configurableScopes = new ArrayList<>();
	
	
	public OnvifEncoderProfile(OnvifEncoder encoder, RtspOutputIp ip) {
		this.encoder = encoder;
		this.ip = ip;
		init();
	}
	

	/**
	 * Must run before any getter, because every map is created here; the add methods it calls both
	 * build objects and register them in these maps.
	 */
	private void init() {
		videoSources = new LinkedHashMap<>();
		videoSourcesByIdentifier = new LinkedHashMap<>();
		videoSourceConfigs = new LinkedHashMap<>();
		videoSourceConfigsByIdentifier = new LinkedHashMap<>();
		videoEncoderConfigs = new LinkedHashMap<>();
		audioSources = new LinkedHashMap<>();
		audioSourceConfigs = new LinkedHashMap<>();
		audioEncoderConfigs = new LinkedHashMap<>();
		audioEncoderConfigOptionSets = new LinkedHashMap<>();
		audioSourceConfigOptionSets = new LinkedHashMap<>();
		ptzConfigs = new LinkedHashMap<>();
		mediaProfiles = new LinkedHashMap<>();

		if (ip != null) {
			macAddress = ip.getMac();
			localIpAddress = ip.getAddress();
			publicIpAddress = encoder.getMappedExternalIp(localIpAddress);

			int assignedStart = ip.getAssignedStart();
			int assignedEnd = ip.getAssignedEnd();

			// The assigned range is inclusive, so start 2 and end 5 give 4 outputs, read from
			// indices 2 to 5 of the encoder's output array; an end below the start gives no
			// outputs.
			int outputs = assignedEnd - assignedStart + 1;
			
			// Output numbers are logged one-based, so the range 2 to 5 above is logged as 3 to 6.
			LOG.info("Assigning OnvifProfile at %s for outputs %d to %d", ip.getAddress(), ip.getAssignedStart() + 1, ip.getAssignedEnd() + 1);
			// Stops early when the range runs past the end of the encoder's output array instead
			// of indexing beyond it.
			for (int i = 0; i < outputs && i + assignedStart < encoder.getRtspOutputs().length; i++) {
				int rtspOutput = encoder.getRtspOutputs()[i + assignedStart];
					
				VideoSource vSource = addVideoSource(rtspOutput);
				VideoSourceConfiguration vSourceConfig = addVideoSourceConfig(rtspOutput, vSource);
				AudioSourceConfiguration aSourceConfig = null;
				
				// Every output gets an audio source and configuration, so aSourceConfig is never
				// null when passed to addMediaProfile.
				AudioSource aSource = addAudioSource(rtspOutput);
				aSourceConfig = addAudioSourceConfig(rtspOutput, aSource);
				
				PTZConfiguration ptzConfig = addPtzConfig(rtspOutput);
				
				// Only the live profile gets the back-channel extension; the replay profile below
				// is always given null.
				ProfileExtension profileExtension = encoder.backChannelSupportEnabled() ? addProfileExtension(rtspOutput) : null;
				
				// The live and replay profiles share the source, audio source and PTZ
				// configurations, so those end with a use count of 2, while each gets its own
				// freshly made encoder configurations.
				addMediaProfile(rtspOutput, vSourceConfig,
						addVideoEncoderConfig(rtspOutput, true), aSourceConfig,
						addAudioEncoderConfig(rtspOutput, true), ptzConfig, this, true, profileExtension);
				addMediaProfile(rtspOutput, vSourceConfig,
						addVideoEncoderConfig(rtspOutput, false), aSourceConfig,
						addAudioEncoderConfig(rtspOutput, false), ptzConfig, this, false, null);
			}
		} else {
			macAddress = "";
		}	
	}
	
	/**
	 * Returns a new list each time, so callers can change it without touching the map, although
	 * the elements are the stored objects.
	 */
	public List<VideoSource> getVideoSources() {
		return new ArrayList<>(videoSources.values());
	}
	
	/**
	 * A null or empty identifier returns null without a map lookup.
	 */
	public String getVideoSourceTokenForDid(String did) {
		VideoSource src = StringUtil.isEmpty(did) ? null : videoSourcesByIdentifier.get(did);
		return src == null ? null : src.getToken();
	}
	
	public String getVideoSourceConfigTokenForDid(String did) {
		VideoSourceConfiguration src = StringUtil.isEmpty(did) ? null : videoSourceConfigsByIdentifier.get(did);
		return src == null ? null : src.getToken();
	}
	
	public VideoEncoderConfiguration getVideoEncoderConfig(String token) {
		return videoEncoderConfigs.get(token);
	}
	
	public List<VideoSourceConfiguration> getVideoSourceConfigs() {
		return new ArrayList<>(videoSourceConfigs.values());
	};
		
	public VideoSourceConfiguration getVideoSourceConfig(String token) {
		return videoSourceConfigs.get(token);
	}
	
	public List<VideoEncoderConfiguration> getVideoEncoderConfigs() {
		return new ArrayList<>(videoEncoderConfigs.values());
	}
	
	public List<AudioSource> getAudioSources() {
		return new ArrayList<>(audioSources.values());
	};
	
	public AudioSource getAudioSource(String token) {
		return audioSources.get(token);
	}

	public List<AudioSourceConfiguration> getAudioSourceConfigs() {
		return new ArrayList<>(audioSourceConfigs.values());
	}
	
	/**
	 * A null or empty token skips the lookup; with useDefaultIfMissing the first configuration
	 * added, that of the first output in range, is returned instead.
	 */
	public AudioSourceConfiguration getAudioSourceConfig(String token, boolean useDefaultIfMissing) {
		AudioSourceConfiguration config = null;
		if (StringUtil.isNotEmpty(token)) {
			config = audioSourceConfigs.get(token);
		}
		if (config == null && useDefaultIfMissing) {
			config = first(audioSourceConfigs);
		}
		return config;
	}

	public List<AudioEncoderConfiguration> getAudioEncoderConfigs() {
		return new ArrayList<>(audioEncoderConfigs.values());
	}
	
	public AudioEncoderConfiguration getAudioEncoderConfig(String token) {
		return audioEncoderConfigs.get(token);
	}
	
	/**
	 * Only a null token selects the first option set; an empty string is looked up as given.
	 */
	public AudioEncoderConfigurationOptions getAudioEncoderConfigOptionSets(String audioConfigToken) {
		return audioConfigToken == null ? first(audioEncoderConfigOptionSets)
				: audioEncoderConfigOptionSets.get(audioConfigToken);
	}
	
	public AudioSourceConfigurationOptions getAudioSourceConfigOptionSets(String audioConfigToken) {
		return audioConfigToken == null ? first(audioSourceConfigOptionSets)
				: audioSourceConfigOptionSets.get(audioConfigToken);
	}
	
	public List<OnvifMediaProfile> getMediaProfiles() {
		return new ArrayList<>(mediaProfiles.values());
	}

	public OnvifMediaProfile getMediaProfile(String token) {
		return mediaProfiles.get(token);
	}

	/**
	 * Returns null if entries is empty
	 */
	private <T> T first(Collection<T> entries) {
		// Returns the element the collection's iterator yields first, which for the
		// insertion-ordered maps here is the earliest added.
		return entries.isEmpty() ? null : entries.iterator().next();
	}
	
	/**
	 * Returns null if map is empty
	 */
	private <T> T first(Map<String, T> map) {
		// Delegates to the collection overload on the map's values.
		return map.isEmpty() ? null : first(map.values());
	}
	
	private String rtspIdentifier(int rtspOutput) {
		return encoder.getRtspIdentifier(rtspOutput);
	}
	
	private String rtspDisplayName(int rtspOutput) {
		return encoder.getRtspDisplayName(rtspOutput);
	}
	
	
	private VideoSource addVideoSource(int rtspOutput) {
		// Two outputs with the same RTSP identifier would produce the same token and the later one
		// would replace the earlier in both maps.
		String token = "vs" + "_" + rtspIdentifier(rtspOutput);

		//TODO If possible then base these values on the video encoader settings of the remote encoder
		VideoResolution resolution = new VideoResolution();
		// The source always reports 1920x1080 at 25 frames per second, whatever the output
		// carries.
		resolution.setWidth(1920);
		resolution.setHeight(1080);
		
		VideoSource vs = new VideoSource();
		vs.setResolution(resolution);
		vs.setFramerate(25f);
		vs.setToken(token);
		
		videoSources.put(vs.getToken(), vs);
		videoSourcesByIdentifier.put(rtspIdentifier(rtspOutput), vs);
		return vs;
	}		
		
	private VideoSourceConfiguration addVideoSourceConfig(int rtspOutput, VideoSource videoSource) {
		String token = "vsc" + "_" + rtspIdentifier(rtspOutput);
		String name = "Video Source Config " + rtspIdentifier(rtspOutput);
		
		IntRectangle bounds = new IntRectangle();
		bounds.setWidth(1920);
		bounds.setHeight(1080);
		bounds.setX(0);
		bounds.setY(0);
		
		VideoSourceConfiguration videoSourceConfig = new VideoSourceConfiguration();
		videoSourceConfig.setToken(token);
		videoSourceConfig.setName(name);
		// Starts at zero and is raised by addMediaProfile once for each profile that references
		// it.
		videoSourceConfig.setUseCount(0);
		videoSourceConfig.setSourceToken(videoSource.getToken());
		videoSourceConfig.setBounds(bounds);
		
		videoSourceConfigs.put(videoSourceConfig.getToken(), videoSourceConfig);
		videoSourceConfigsByIdentifier.put(rtspIdentifier(rtspOutput), videoSourceConfig);
		
		return videoSourceConfig;
	}		
		
	private VideoEncoderConfiguration addVideoEncoderConfig(int rtspOutput, boolean live) {
		return addVideoEncoderConfig(rtspIdentifier(rtspOutput), encoder.getVideoEncoding(rtspOutput), live);
	}
	
	/**
	 * The live flag selects every differing value: token prefix, bitrate and frame-rate limits,
	 * quality and resolution.
	 */
	private VideoEncoderConfiguration addVideoEncoderConfig(String baseIdentifier, VideoEncoding encoding, boolean live) {
		// For an identifier "cam1" the live token is "vec_cam1_" plus the encoding's string form,
		// and the replay token is "vecr_cam1_" plus the same, so the two never collide.
		String token = "vec"+(live ? "" : "r")+"_" + baseIdentifier + "_" + encoding;
		String name = "Video Encoder Config [" + encoding + "]";
		
		VideoRateControl rateControl = new VideoRateControl();
		// Live is capped at 8096 and 15 frames per second, replay at 16192 and 25 frames per
		// second.
		rateControl.setBitrateLimit(live ? 8096 : 16192);
		rateControl.setFrameRateLimit(live ? 15 : 25);
		rateControl.setEncodingInterval(1);
		
		IPAddress ipAddress = new IPAddress();
		ipAddress.setType(IPType.I_PV_4);
		ipAddress.setIPv4Address("0.0.0.0");
		
		MulticastConfiguration multicastConfig = new MulticastConfiguration();
		multicastConfig.setPort(0);
		multicastConfig.setTTL(3);
		multicastConfig.setAutoStart(false);
		multicastConfig.setAddress(ipAddress);

		// Live and replay encoder configurations both get a 30-minute session timeout.
		Duration timeoutDuration = Onvif.parseDuration("PT30M");

		VideoEncoderConfiguration vidEncoderConfig = new VideoEncoderConfiguration();
		vidEncoderConfig.setToken(token);
		vidEncoderConfig.setName(name);
		vidEncoderConfig.setUseCount(0);
		vidEncoderConfig.setQuality(live ? 67 : 100);
		vidEncoderConfig.setRateControl(rateControl);
		vidEncoderConfig.setMulticast(multicastConfig);
		vidEncoderConfig.setSessionTimeout(timeoutDuration);
		vidEncoderConfig.setEncoding(encoding);
		
		// Only H.264 and MPEG-4 are handled; any other encoding leaves the resolution and
		// codec-specific settings unset.
		switch (encoding) {
			case H_264: {
				H264Configuration h264Config = new H264Configuration();
				h264Config.setGovLength(16);
				h264Config.setH264Profile(H264Profile.BASELINE);					
				vidEncoderConfig.setH264(h264Config);
				// H.264 live streams are 640x360 and replay streams 1280x720.
				vidEncoderConfig.setResolution(live ? makeVideoResolution(640, 360): makeVideoResolution(1280, 720));
					rateControl.setFrameRateLimit(live ? 15 : 25);
					rateControl.setBitrateLimit(live ? 8096 : 16192);
				break;
			}
			case MPEG_4: {
				Mpeg4Configuration mpeg4Config = new Mpeg4Configuration();
				mpeg4Config.setMpeg4Profile(Mpeg4Profile.SP);
				vidEncoderConfig.setMPEG4(mpeg4Config);
				// MPEG-4 uses 640x368 for live, differing from the H.264 live height; replay is
				// 1280x720 as for H.264.
				vidEncoderConfig.setResolution(live ? makeVideoResolution(640, 368): makeVideoResolution(1280, 720));
				break;
			}
		}

		videoEncoderConfigs.put(vidEncoderConfig.getToken(), vidEncoderConfig);
		
		return vidEncoderConfig;
	}		
	
	/**
	 * The result is not stored in any map; it exists only inside the profile extension built by
	 * addProfileExtension.
	 */
	private AudioOutputConfiguration addAudioOutputConfig(int rtspOutput) {
		AudioOutputConfiguration config = new AudioOutputConfiguration();
		config.setToken("aoc-" + rtspIdentifier(rtspOutput));
		config.setOutputToken("aoc-" + rtspIdentifier(rtspOutput));		
		config.setName("Audio Output Config");
		config.setUseCount(0);
		config.setOutputLevel(1);
		config.setSendPrimacy("www.onfiv.org/ver20/HalfDuplex/Client");
		return config;
	}
	
	private AudioDecoderConfiguration addAudioDecoderConfig(int rtspOutput) {
		AudioDecoderConfiguration config = new AudioDecoderConfiguration();
		config.setToken("adc-" + rtspIdentifier(rtspOutput));
		config.setName("Audio Decoder Config");
		config.setUseCount(0);
		return config;		
	}
	
	/**
	 * Called only when back-channel support is enabled; it bundles the audio output and decoder
	 * configurations for one output.
	 */
	private ProfileExtension addProfileExtension(int rtspOutput) {
		ProfileExtension ext = new ProfileExtension();
		ext.setAudioOutputConfiguration(addAudioOutputConfig(rtspOutput));
		ext.setAudioDecoderConfiguration(addAudioDecoderConfig(rtspOutput));
		return ext;
	}
	
	
	private static VideoResolution makeVideoResolution(int width, int height) {
		VideoResolution resolution = new VideoResolution();
		resolution.setWidth(width);
		resolution.setHeight(height);
		return resolution;
	}
	
	/**
	 * The channel count comes from the encoder for this output.
	 */
	private AudioSource addAudioSource(int rtspOutput) {
		AudioSource source = new AudioSource();
		source.setToken("as_" + rtspIdentifier(rtspOutput));
		source.setChannels(encoder.getAudioChannels(rtspOutput));
		audioSources.put(source.getToken(), source);
		return source;
	}


	/**
	 * Also registers an option set whose only available input is this configuration's own audio
	 * source.
	 */
	private AudioSourceConfiguration addAudioSourceConfig(int rtspOutput, AudioSource source) {
		AudioSourceConfiguration config = new AudioSourceConfiguration();
		config.setToken("asc_" + rtspIdentifier(rtspOutput));
		config.setName("Audio Source Config " + rtspIdentifier(rtspOutput));
		config.setUseCount(0);
		config.setSourceToken(source.getToken());
		audioSourceConfigs.put(config.getToken(), config);

		AudioSourceConfigurationOptions srcOptionSet = new AudioSourceConfigurationOptions();
		srcOptionSet.getInputTokensAvailable().add(source.getToken());
		audioSourceConfigOptionSets.put(config.getToken(), srcOptionSet);
		return config;
	}
	
	private AudioEncoderConfiguration addAudioEncoderConfig(int rtspOutput, boolean live) {
		AudioEncoding encoding = encoder.getAudioEncoding(rtspOutput);
		int sampleRate = encoder.getAudioSampleRate(rtspOutput);
		int bitrate = encoder.getAudioBitRate(rtspOutput);
		
		return addAudioEncoderConfig(rtspIdentifier(rtspOutput), encoding, sampleRate, bitrate, live);
	}

	/**
	 * The incoming sample rate and bitrate are divided by 1000 before being stored, while the
	 * token and name keep the undivided values.
	 */
	private AudioEncoderConfiguration addAudioEncoderConfig(String baseIdentifier, AudioEncoding encoding, int sampleRate, int bitrate, boolean live) {

		IPAddress ipAddress = new IPAddress();
		ipAddress.setType(IPType.I_PV_4);
		
		MulticastConfiguration multicastConfig = new MulticastConfiguration();
		multicastConfig.setPort(0);
		multicastConfig.setTTL(0);
		multicastConfig.setAutoStart(false);
		multicastConfig.setAddress(ipAddress);
		
		Duration timeoutDuration = Onvif.parseDuration("PT30M");
		AudioEncoderConfiguration config = new AudioEncoderConfiguration();
		config.setEncoding(encoding);
		// With identifier "cam1", bitrate 64000 and sample rate 16000, the live token ends
		// "_cam1_" plus the encoding, then "_64000_16000", and the replay token starts "aecr"
		// instead of "aec".
		config.setToken("aec"+(live ? "" : "r")+"_" + baseIdentifier + "_" + encoding + "_" + bitrate + "_" + sampleRate);
		config.setName("Audio Encoding " + baseIdentifier + 
			" [" + encoding + " " + bitrate + "@" + sampleRate + "]");
		// Integer division: 16000 becomes 16 and 64000 becomes 64, and values below 1000 become 0.
		config.setSampleRate(sampleRate / 1000);
		config.setBitrate(bitrate / 1000);
		config.setUseCount(0);
		config.setMulticast(multicastConfig);
		config.setSessionTimeout(timeoutDuration);

		audioEncoderConfigs.put(config.getToken(), config);
		
		// Exactly one option is offered, so clients see only the current encoding, bitrate and
		// sample rate as choices.
		AudioEncoderConfigurationOption opt = new AudioEncoderConfigurationOption();
		// The option lists use the same divided values as the config's own sample rate and
		// bitrate.
		opt.setBitrateList(makeIntList(bitrate / 1000));
		opt.setSampleRateList(makeIntList(sampleRate / 1000));
		opt.setEncoding(config.getEncoding());
		
		AudioEncoderConfigurationOptions optionSet = new AudioEncoderConfigurationOptions();
		optionSet.getOptions().add(opt);
		audioEncoderConfigOptionSets.put(config.getToken(), optionSet);
		return config;
	};

	/**
	 * Builds a list with the given values in argument order; here it is always called with a
	 * single value.
	 */
	private IntList makeIntList(int ... values) {
		IntList intList = new IntList();
		for (int value : values) {
			intList.getItems().add(value);
		}
		return intList;
	}

	/**
	 * The PTZ default timeout is 60 seconds.
	 */
	private PTZConfiguration addPtzConfig(int rtspOutput) {
		
		Duration timeoutDuration = Onvif.parseDuration("PT60S");

		PTZConfiguration config = new PTZConfiguration();
		config.setToken("pc_" + rtspIdentifier(rtspOutput));
		config.setName("PTZ Config " + rtspIdentifier(rtspOutput));
		config.setUseCount(0);
		// The output number is appended after "PTZNode_0", so output 3 gives "PTZNode_03" and
		// output 12 gives "PTZNode_012".
		config.setNodeToken("PTZNode_0" + rtspOutput);
		config.setDefaultContinuousPanTiltVelocitySpace("http://www.onvif.org/ver10/tptz/PanTiltSpaces/VelocityGenericSpace");
		config.setDefaultContinuousZoomVelocitySpace("http://www.onvif.org/ver10/tptz/ZoomSpaces/VelocityGenericSpace");
		config.setDefaultPTZTimeout(timeoutDuration);

		ptzConfigs.put(config.getToken(), config);
		return config;
	}

	public String getMac() {
		return macAddress;
	}

	/**
	 * When no IP was assigned, init left this null and the encoder's public address is returned
	 * instead.
	 */
	public String getLocalIpAddress() {
		if (localIpAddress == null) {
			return encoder.getPublicIpAddress();
		}
		return localIpAddress;
	}
	
	public String getPublicIpAddress() {
		return publicIpAddress;
	}
	
	
	public RtspOutputIp getOutputIp() {
		return ip;
	}

	
	/**
	 * The encoder builds the address and receives this object as context.
	 */
	public String getReplayAddress(int output, HttpServletRequest request) {
		return encoder.getRtspReplayAddress(output, this, request);
	}

	/**
	 * Links the given configurations into a new profile, raises each one's use count and registers
	 * the result under the profile token.
	 */
	private OnvifMediaProfile addMediaProfile(int rtspOutput, VideoSourceConfiguration vSourceConfig, VideoEncoderConfiguration vEncoderConfig, AudioSourceConfiguration aSourceConfig, AudioEncoderConfiguration aEncoderConfig, PTZConfiguration ptzConfig, OnvifEncoderProfile encoderProfile, boolean live, ProfileExtension profileExtension) {
		// Every profile created here is marked fixed.
		boolean fixed = true;
		String token = rtspIdentifier(rtspOutput) + (live ? "" : "-r");
		String name = rtspDisplayName(rtspOutput) + (live ? "" : "-r");

		Profile profile = new Profile();
		profile.setToken(token);
		
		profile.setName(name);
		profile.setFixed(fixed);

		profile.setVideoSourceConfiguration(vSourceConfig);
		profile.setVideoEncoderConfiguration(vEncoderConfig);
		// Each addMediaProfile call adds one to every configuration it links, which is how the
		// shared source and PTZ configurations reach a count of 2.
		vSourceConfig.setUseCount(vSourceConfig.getUseCount() + 1);
		vEncoderConfig.setUseCount(vEncoderConfig.getUseCount() + 1);
		
		profile.setPTZConfiguration(ptzConfig);
		ptzConfig.setUseCount(ptzConfig.getUseCount() + 1);

		profile.setAudioSourceConfiguration(aSourceConfig);
		aSourceConfig.setUseCount(aSourceConfig.getUseCount() + 1);
		
		profile.setAudioEncoderConfiguration(aEncoderConfig);
		aEncoderConfig.setUseCount(aEncoderConfig.getUseCount() + 1);
		
		// The extension is attached only with back-channel support on; for the replay profile it
		// is then null.
		if (encoder.backChannelSupportEnabled()) {
			profile.setExtension(profileExtension);
		}
		
		// The encodings are captured now, so the stream address later uses these values even if
		// the linked configuration is changed afterwards.
		OnvifMediaProfile p = new OnvifMediaProfile(profile, rtspOutput, aEncoderConfig.getEncoding(), vEncoderConfig.getEncoding(), live);
		mediaProfiles.put(token, p);
		return p;
	}
	
	/**
	 * Scans profiles in insertion order and returns the first whose encoder configuration token
	 * matches, or null; a null token never matches.
	 */
	public OnvifMediaProfile findProfileForVideoEncoderConfig(String videoEncoderConfigToken) {
		return mediaProfiles.values().stream().filter(p -> p.onvifProfile.getVideoEncoderConfiguration().getToken().equals(videoEncoderConfigToken)).findFirst().orElse(null);
	}
	
	public OnvifMediaProfile findProfileForVideoSourceConfig(String vscToken) {
		return mediaProfiles.values().stream().filter(p -> p.onvifProfile.getVideoSourceConfiguration().getToken().equals(vscToken)).findFirst().orElse(null);
	}
	
	/**
	 * Since each output's live profile is added before its replay profile, this yields the live
	 * encoder configuration for a source configuration.
	 */
	public VideoEncoderConfiguration getVideoEncoderConfigForSourceConfig(String vscToken) {		
		OnvifMediaProfile profile = findProfileForVideoSourceConfig(vscToken);
		return profile == null ? null : profile.onvifProfile.getVideoEncoderConfiguration();
	}

	
	public List<MediaProfile> getMedia2Profiles(List<String> type) {
		return encoder.getMedia2Profiles(type);
	}
	
	/**
	 * Get the rtsp stream url using the media2 protocol for a given profile token and request
	 */
	public String getMedia2StreamUri(String protocol, String profileToken, HttpServletRequest request) {
		return encoder.getMedia2StreamUri(protocol, profileToken, this, request);		
	}
	
	/**
	 * An inner, non-static class so stream addresses can be requested from the enclosing profile's
	 * encoder.
	 */
	public class OnvifMediaProfile {
		
		public final Profile onvifProfile;
		public final int rtspOutput;
		/**
		 * Fixed at construction from the linked encoder configurations.
		 */
		private final AudioEncoding audioEncoding;
		private final VideoEncoding videoEncoding;
		private final boolean live;

		
		
		public OnvifMediaProfile(Profile profile, int rtspOutput, AudioEncoding audioEncoding, VideoEncoding videoEncoding, boolean live) {
			this.onvifProfile = profile;
			this.rtspOutput = rtspOutput;
			this.audioEncoding = audioEncoding;
			this.videoEncoding = videoEncoding;
			this.live = live;
		}
		
		
		
		/**
		 * Reads the encoding from the linked configuration now, not from the value captured at
		 * construction.
		 */
		public boolean isH264() {
			return onvifProfile.getVideoEncoderConfiguration().getEncoding() == VideoEncoding.H_264;
		}
		/**
		 * Get the rtsp stream url using this profile for a given request
		 */
		public String getRtspStreamUri(OnvifEncoderProfile profile, HttpServletRequest request) {
			// Live profiles ask for a stream address built with the captured encodings, replay
			// profiles for a replay address; neither passes the encodings to the replay call.
			return live ? encoder.getRtspAddress(rtspOutput, audioEncoding, videoEncoding, profile, request) :
					encoder.getRtspReplayAddress(rtspOutput, profile, request);
		}

	}

	/**
	 * Returns true as soon as any profile's output has an operator whose lower-cased user name
	 * equals the given string; outputs past the end of the list are skipped.
	 */
	public boolean hasOperator(String operator, List<RtspOutput> list) {
		for (OnvifMediaProfile profile : mediaProfiles.values()) {
			// The profile's output number is taken as one-based, so output 1 is read from list
			// index 0.
			int output = profile.rtspOutput - 1;
			if (output < list.size()) {
				RtspOutput rtspOutput = list.get(output);
				PssUserOrGroup user = rtspOutput.getOperator();
				if (user != null) {
					// The comparison is exact, so the operator argument must already be in the
					// form getLowerUserName produces.
					if (PssUserOrGroup.getLowerUserName(user).equals(operator)) {
						return true;
					}
				}
			}
		}
		return false;
	}


	/**
	 * Returns the stored list itself, so changes made by the caller are seen here.
	 */
	public List<String> getConfigurableScopes() {
		return configurableScopes;
	}


	/**
	 * Replaces the contents rather than the list, so any list obtained earlier from
	 * getConfigurableScopes shows the new scopes.
	 */
	public void setConfigurableScopes(List<String> scopes) {
		configurableScopes.clear();
		configurableScopes.addAll(scopes);
	}

}
