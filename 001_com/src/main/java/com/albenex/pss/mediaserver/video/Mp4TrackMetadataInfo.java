/*
 * Reads an MP4 movie box and collects what later playback needs: one video stream, one audio
 * stream, any tagged text subtitle tracks, and file-level values from user-data boxes.
 * processMovieBox drives a fixed order: user data first, then each track, then the movie-extends
 * box. Each track is walked through a shared set of per-track fields. processTrackStart resets
 * them, the header, handler and media-header boxes fill them in, and the sample-description step
 * copies them into the public per-stream outputs. The compatibility box must be read before the
 * tracks, since its track IDs and flags are consulted while the tracks are classified.
 */
package com.albenex.pss.mediaserver.video;

import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.EditBox;
import com.coremedia.iso.boxes.EditListBox;
import com.coremedia.iso.boxes.HandlerBox;
import com.coremedia.iso.boxes.MediaBox;
import com.coremedia.iso.boxes.MediaHeaderBox;
import com.coremedia.iso.boxes.MediaInformationBox;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.SampleTableBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.coremedia.iso.boxes.UserBox;
import com.coremedia.iso.boxes.UserDataBox;
import com.coremedia.iso.boxes.apple.AppleWaveBox;
import com.coremedia.iso.boxes.fragment.MovieExtendsBox;
import com.coremedia.iso.boxes.fragment.TrackExtendsBox;
import com.coremedia.iso.boxes.sampleentry.AbstractSampleEntry;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.coremedia.iso.boxes.sampleentry.TextSampleEntry;
import com.coremedia.iso.boxes.sampleentry.VisualSampleEntry;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.mediaserver.TimecodeTrackInfo;
import com.albenex.pss.mediaserver.codec.PixelFormatAndRange;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.aac.AacUtil;
import com.albenex.pss.util.aac.Mpeg4AudioConfig;
import com.albenex.pss.util.h264.H264Util;
import com.albenex.pss.util.mp4.MyAvccBox;
import com.albenex.pss.util.mp4.MyGlblBox;
import com.albenex.pss.util.mp4.PssMp4Constants;
import com.albenex.pss.util.mp4.PssTimeZoneBox;
import com.albenex.pss.util.mp4.PssTimecodeTrackBox;
import com.googlecode.mp4parser.boxes.apple.PixelAspectRationAtom;
import com.googlecode.mp4parser.boxes.mp4.AbstractDescriptorBox;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.AudioSpecificConfig;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.AudioSpecificConfigUtil;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.BaseDescriptor;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.DecoderConfigDescriptor;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.DecoderSpecificInfo;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.DecoderSpecificInfoUtil;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.ESDescriptor;
import com.googlecode.mp4parser.util.Matrix;
import com.mp4parser.iso14496.part12.BitRateBox;
import com.mp4parser.iso14496.part15.HevcConfigurationBox;
import com.mp4parser.iso14496.part15.HevcDecoderConfigurationRecord;

import java.awt.Dimension;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Callers read the results from the public fields once processMovieBox returns; a stream whose
 * track was absent or unusable leaves its fields null or zero.
 */
public class Mp4TrackMetadataInfo {
	private static final Log LOG = Log.makeLog();
	
	public ArrayList<SubtitleInfo> subtitles = new ArrayList<>();
	
	/* processing vars */
	private byte burninTrackId, jsonTrackId;
	private long videoTrackId, audioTrackId;
	private AudioStreamChannelMode audioChannelMode = AudioStreamChannelMode.NORMAL;
	private boolean videoPassthroughCertified;
	
	/**
	 * The fields from here to trackMatrix describe only the track currently being processed and
	 * are overwritten for each track.
	 */
	private Codec trackCodec;
	private boolean isVideoTrack;
	private boolean isAudioTrack;
	private SubtitleStreamPurpose trackSubtitlePurpose;
	private long trackId;
	private EditListBox trackEditListBox;
	private int trackSampleRate, trackChannels;
	private Double trackBps;
	private long trackTicksPerSec;
	private Matrix trackMatrix;

	/* outputs */
	public double maxTrackDuration;
	public TimecodeTrackInfo timecodeTrack;
	public String timeZone;
	public byte[] pssHeaderQBox, pssFooterQBox;
	
	// per-stream zone
	public VideoStreamMetadata videoMeta;
	public EditListBox videoEditBox;
	public long videoTicksPerSec;
	public SampleTableBox videoSampleTableBox;
	public TrackExtendsBox videoExtendsBox;
	public long prerecordTransition;
	
	public AudioStreamMetadata audioMeta;
	public EditListBox audioEditBox;
	public long audioTicksPerSec;
	public SampleTableBox audioSampleTableBox;
	public TrackExtendsBox audioExtendsBox;
	
	public static class SubtitleInfo {
		public SubtitleStreamPurpose purpose;
		public SubtitleStreamMetadata metadata;
		public EditListBox editBox;
		public long ticksPerSec;
		public SampleTableBox sampleTableBox;
	}
	
	/**
	 * User data is read before the tracks because the track steps use burninTrackId, jsonTrackId,
	 * pssHeaderQBox and videoPassthroughCertified. The extends boxes are read last because they
	 * are matched against the video and audio track IDs recorded during the track steps.
	 */
	public void processMovieBox(MovieBox movieBox) throws IOException {
		for (UserDataBox userDataBox : movieBox.getBoxes(UserDataBox.class))
			processUserDataBox(userDataBox);

		for (TrackBox trackBox : movieBox.getBoxes(TrackBox.class))
			processTrackBox(trackBox);
		
		for (MovieExtendsBox mvex : movieBox.getBoxes(MovieExtendsBox.class))
			processMovieExtendsBox(mvex);
	}

	private void processUserDataBox(UserDataBox udb) {
		for (UserBox userBox : udb.getBoxes(UserBox.class))
			processUserBox(userBox);
		
		for (PssTimeZoneBox userBox : udb.getBoxes(PssTimeZoneBox.class))
			processTimeZoneBox(userBox);
		
		for (PssTimecodeTrackBox userBox : udb.getBoxes(PssTimecodeTrackBox.class))
			processTimecodeTrackBox(userBox);		
	}
	
	/**
	 * Boxes are told apart by their user-type bytes. A header box is stored even when its data is
	 * null, while the compatibility and footer boxes need non-null data.
	 */
	public void processUserBox(UserBox userBox) {
		if (Arrays.equals(PssMp4Constants.PSS_HEADER_USER_BOX_TYPE, userBox.getUserType()))
			pssHeaderQBox = userBox.getData();
		else if (Arrays.equals(PssMp4Constants.PSS_COMPATIBILITY_BOX_TYPE, userBox.getUserType()) && userBox.getData() != null)
			processCompatibilityBox(ByteBuffer.wrap(userBox.getData()));
		else if (Arrays.equals(PssMp4Constants.PSS_FOOTER_USER_BOX_TYPE, userBox.getUserType()) && userBox.getData() != null)
			pssFooterQBox = userBox.getData();
	}

	public void processTimeZoneBox(PssTimeZoneBox box) {
		timeZone = box.getTimeZone();
	}
	
	public void processTimecodeTrackBox(PssTimecodeTrackBox box) {
		timecodeTrack = new TimecodeTrackInfo(box.getFormat(), box.getContainsFieldOffsets(), box.getFieldOffsetsGolombM());    		
	}

	/**
	 * Little-endian layout: int flags (bit 0 marks video passthrough certified), burn-in track
	 * byte, one skipped byte, long prerecord transition, JSON track byte, audio channel mode byte.
	 * Each field is optional, so parsing stops at the first field that does not fit and keeps the
	 * fields already read.
	 */
	private void processCompatibilityBox(ByteBuffer bb) {
		bb.order(ByteOrder.LITTLE_ENDIAN);
		
		if (bb.remaining() < Integer.BYTES)
			return;
		
		int compat = bb.getInt();
		
		if ((compat & 1) != 0)
			videoPassthroughCertified = true;
		
		if (bb.remaining() < Byte.BYTES)
			return;
		
		burninTrackId = bb.get();
	
		if (bb.remaining() < 1)
			return;
		
		/* this byte is not used */
		bb.get();
		
		if (bb.remaining() < Long.BYTES)
			return;
		
		prerecordTransition = bb.getLong();
		
		if (bb.remaining() < 1)
			return;

		jsonTrackId = bb.get();
		
		if (bb.remaining() < 1)
			return;
		// The byte is read signed, so values of 128 and above come out negative and fail the range
		// check, as do indexes past the enum's end; in both cases the mode stays NORMAL.
		final int audioChannelModeIndex = bb.get();
		if (audioChannelModeIndex >= 0 && audioChannelModeIndex < AudioStreamChannelMode.values().length )
			audioChannelMode = AudioStreamChannelMode.values()[audioChannelModeIndex];
	}
	
	/**
	 * Any IOException from the sample-description step propagates out and aborts processMovieBox
	 * for the rest of the file.
	 */
	private void processTrackBox(TrackBox trackBox) throws IOException {
		processTrackStart();
		
		// Only the first edit list found across all edit boxes is kept; the outer break stops at
		// the first edit box that supplied one.
		for (EditBox edtsBox : trackBox.getBoxes(EditBox.class)) {
			for (EditListBox editBox : edtsBox.getBoxes(EditListBox.class)) {
				trackEditListBox = editBox;
				break;
			}
			if (trackEditListBox != null)
				break;
		}

		TrackHeaderBox tkhd = trackBox.getTrackHeaderBox();
		
		if (tkhd != null)
			processTrackHeaderBox(tkhd);
		
		MediaBox mediaBox = trackBox.getMediaBox();
		
		if (mediaBox != null) {
			HandlerBox handlerBox = mediaBox.getHandlerBox();
			
			if (handlerBox != null)
				processHandlerBox(handlerBox);

			MediaHeaderBox headerBox = mediaBox.getMediaHeaderBox();
			
			if (headerBox != null)
				processMediaHeaderBox(headerBox);
			
			MediaInformationBox mediaInfoBox = mediaBox.getMediaInformationBox();
			
			// The sample description is read only when the handler, media header and media
			// information boxes are all present, because classification and timescale come from
			// the first two.
			if (handlerBox != null && headerBox != null && mediaInfoBox != null) {
				SampleTableBox sampleTableBox = mediaInfoBox.getSampleTableBox();
				SampleDescriptionBox sdb = sampleTableBox != null ? sampleTableBox.getSampleDescriptionBox() : null;
			
				if (sampleTableBox != null && sdb != null)
					processSampleDescriptionBox(sdb, sampleTableBox);
			}
		}
	}
	
	/**
	 * Must run before each track so that values from the previous track do not leak into this one.
	 * 90000 remains the timescale when the track has no media header.
	 */
	public void processTrackStart() {
		trackCodec = null;
		isAudioTrack = false;
		isVideoTrack = false;
		trackSubtitlePurpose = null;
		trackId = -1;
		trackEditListBox = null;
		trackMatrix = null;
		trackTicksPerSec = 90000;		// arbitrary default	
	}
	
	public void processTrackHeaderBox(TrackHeaderBox headerBox) {
		trackId = headerBox.getTrackId();
		trackMatrix = headerBox.getMatrix();
	}

	/**
	 * This relies on trackId from the track header having been set first. With no header trackId
	 * stays -1, so the track cannot become a subtitle. A video or audio track never gets a
	 * subtitle purpose even when its ID matches.
	 */
	public void processHandlerBox(HandlerBox handlerBox) {
		isVideoTrack = "vide".equals(handlerBox.getHandlerType());
		isAudioTrack = "soun".equals(handlerBox.getHandlerType());
		
		if (!isVideoTrack && !isAudioTrack && trackId >= 0) {
			if (burninTrackId > 0 && trackId == burninTrackId)
				trackSubtitlePurpose = SubtitleStreamPurpose.SIMPLE_BURN_IN;
			else if (jsonTrackId > 0 && trackId == jsonTrackId)
				trackSubtitlePurpose = SubtitleStreamPurpose.JSON_BURN_IN;
		}
	}
	
	public void processMediaHeaderBox(MediaHeaderBox headerBox) {
		trackTicksPerSec = headerBox.getTimescale();
		
		if (trackTicksPerSec != 0) {
			// For example, a duration of 900000 at a timescale of 90000 gives 10.0 seconds.
			double trackDuration = headerBox.getDuration() / (double)trackTicksPerSec;

			if (trackDuration > maxTrackDuration)
				maxTrackDuration = trackDuration;
		}
	}
	
	/**
	 * Only the first usable video and audio tracks are kept, because each branch requires its
	 * metadata to still be null. An audio track with an unrecognised codec leaves audioMeta null,
	 * so a later audio track can still be taken. Every text track with a purpose is added.
	 */
	public void processSampleDescriptionBox(SampleDescriptionBox sdb, SampleTableBox sampleTableBox) throws IOException {
		AbstractSampleEntry ase = sdb.getSampleEntry();
		
		if (videoMeta == null && ase instanceof VisualSampleEntry && isVideoTrack) {
			processVisualSampleEntry((VisualSampleEntry) ase, sampleTableBox);
		} else if (audioMeta == null && ase instanceof AudioSampleEntry && isAudioTrack) {
			processAudioSampleEntry((AudioSampleEntry) ase, sampleTableBox);
		} else if (ase instanceof TextSampleEntry && trackSubtitlePurpose != null) {
			processSubtitleBox((TextSampleEntry) ase, sampleTableBox);
		}
	}

	/**
	 * trackBps is cleared before getCodecExtraData because that call may set it from an ES
	 * descriptor. The call can also replace trackCodec with the codec mapped from the descriptor's
	 * object type.
	 */
	private void processVisualSampleEntry(VisualSampleEntry vse, SampleTableBox sampleTableBox) throws IOException {
		String codecName = vse.getType();
		trackCodec = getVideoCodecFromBoxName(codecName);
		trackBps = null;
		
		Dimension frameSize = new Dimension(vse.getWidth(), vse.getHeight());
		// The frame rate is always 25 here; nothing in the sample entry changes it.
		int fps = 25;
		
		byte[] codecData = getCodecExtraData(vse);
		
		// A bitrate box overrides any descriptor bitrate, and with several boxes the last one
		// wins.
		for (BitRateBox btrt : vse.getBoxes(BitRateBox.class))
			trackBps = (double)btrt.getAvgBitrate();
		
		if (trackCodec == Codec.H264 && codecData != null)
			frameSize = H264Util.computeDimension(codecData, frameSize);
		
		VideoDar dar = VideoDar.SQUARE_PIXELS;
		
		// The aspect ratio is derived from the final frame size and each pasp box's spacing, so
		// the last pasp box wins.
		for (PixelAspectRationAtom pasp : vse.getBoxes(PixelAspectRationAtom.class))
			dar = VideoDar.fromPixelAspectRatio(frameSize, new Dimension(pasp.gethSpacing(), pasp.getvSpacing()));
		
		// The check comes after getCodecExtraData, so the codec being tested may be the one mapped
		// from the descriptor rather than the one from the box name.
		if (trackCodec == null) {
			throw new IOException("Unrecognized video codec " + codecName);
		}
		
		/* Detach the sample entry from its parent file object. */
 		vse.setParent(null);
		
		videoMeta = new VideoStreamMetadata(trackCodec, frameSize, dar, fps, codecData);
		
		if (trackCodec == Codec.H264 && codecData != null) 
			computeH264PixelFormat(videoMeta, codecData);
		
		videoMeta.setPassthroughCertified(videoPassthroughCertified);
		// The header matrix is null when the track had no track header.
		videoMeta.setDefaultTransform(SimpleTransformMatrix.fromMp4Matrix(trackMatrix), null);
		
		if (trackBps != null)
			videoMeta.setBps(trackBps);
		
		videoEditBox          = trackEditListBox;
		videoTicksPerSec      = trackTicksPerSec;
		videoSampleTableBox   = sampleTableBox;
		// videoTrackId is kept so that processMovieExtendsBox can match the track's trex box.
		videoTrackId          = trackId;
	}

	private void processAudioSampleEntry(AudioSampleEntry ase, SampleTableBox sampleTableBox) throws IOException {
		String codecName = ase.getType();		
		trackCodec = getAudioCodecFromBoxName(codecName);
		trackBps = null;
				
		// The sample rate and channel count are read before getCodecExtraData, because for AAC
		// that call may replace them with the values parsed from the audio specific config.
		trackSampleRate = (int)ase.getSampleRate();
		int sampleBits = ase.getSampleSize();
		trackChannels = ase.getChannelCount();
		
		byte[] codecData = getCodecExtraData(ase);
		
		if (trackCodec == null) {
			/* This is not an error: just ignore the audio  */
			LOG.info("Unrecognized audio codec %s; audio will be unavailable", codecName);
			return;
		}
		
		if (pssHeaderQBox != null && trackCodec == Codec.MP3) {
			/* files carrying a PSS header have their MP3 audio treated as MP2 */
			trackCodec = Codec.MP2;
		}
		
		/* Detach the sample entry from its parent file object. */
		ase.setParent(null);
		
		audioMeta = new AudioStreamMetadata(trackCodec, trackSampleRate, sampleBits, trackChannels, audioChannelMode, codecData, null);
		
		if (trackBps != null)
			audioMeta.setBps(trackBps);
		
		audioEditBox          = trackEditListBox;
		audioTicksPerSec      = trackTicksPerSec;
		audioSampleTableBox   = sampleTableBox;
		audioTrackId 		  = trackId;
	}
	
	/**
	 * Only tx3g text entries are kept; the purpose comes from processHandlerBox matching the track
	 * ID against the compatibility box.
	 */
	private void processSubtitleBox(final TextSampleEntry tse, final SampleTableBox sampleTableBox) throws IOException {
    	if (!StringUtil.areEqual(tse.getType(), "tx3g"))
    		return;
    	
    	SubtitleInfo si = new SubtitleInfo();
    	si.purpose = trackSubtitlePurpose;
    	si.metadata = new SubtitleStreamMetadata(trackSubtitlePurpose, 12);
    	si.sampleTableBox = sampleTableBox;
    	si.editBox = trackEditListBox;
    	si.ticksPerSec = trackTicksPerSec;
    	    	
    	subtitles.add(si);
    }
	
	/**
	 * Each trex is matched by track ID only for a stream that was actually accepted, so trex boxes
	 * for skipped tracks are ignored.
	 */
	private void processMovieExtendsBox(MovieExtendsBox mvex) {
		for (TrackExtendsBox trex : mvex.getBoxes(TrackExtendsBox.class)) {
			if (videoMeta != null && trex.getTrackId() == videoTrackId)
				videoExtendsBox = trex;
			else if (audioMeta != null && trex.getTrackId() == audioTrackId)
				audioExtendsBox = trex;			
		}
	}

	/**
	 * Matching is exact and case-sensitive, except that any name starting with "ai" maps to H264.
	 * Unknown names return null.
	 */
	public static Codec getVideoCodecFromBoxName(String codecName) {
		Codec codec = null;
		
		// VISUALS
		if (codecName.equals("mp4v") || codecName.equals("DIVX") || codecName.equals("XVID")) {   		// MPEG4
			codec = Codec.MPEG4;
		} else if (codecName.equals("avc1") || codecName.equals("AVin") || codecName.startsWith("ai")) { // H264
			codec = Codec.H264;
		} else if (codecName.equals("jpeg") || codecName.equals("mjpa") || codecName.equals("dmb1")   // JPEG
				|| codecName.equals("mjpb")) {
			codec = Codec.JPEG;
		} else if (codecName.equals("hev1") || codecName.equals("hvc1")) {
			codec = Codec.H265;
		} else if (codecName.equals("m2v1")) {
			codec = Codec.MPEG2VIDEO;
		}
		
		return codec;
	}

	/** Iterates through the box hierarchy for a codec, searching for extra data defined in various formats of MP4 */
	private byte[] getCodecExtraData(final Container container) {
		for (Box child : container.getBoxes()) {
			if (child instanceof AbstractDescriptorBox) {
				BaseDescriptor baseDescriptor = ((AbstractDescriptorBox) child).getDescriptor();
				if (baseDescriptor instanceof ESDescriptor) {
					DecoderConfigDescriptor decoderConfigDescriptor = ((ESDescriptor) baseDescriptor).getDecoderConfigDescriptor();
					if (decoderConfigDescriptor != null) {
						if (decoderConfigDescriptor.getAvgBitRate() > 0)
							trackBps = (double)decoderConfigDescriptor.getAvgBitRate();
						
						// This replaces the codec the caller derived from the box name, including
						// with null when the object type is not in the mapping.
						trackCodec = getCodecFromDecoderConfigDescriptorObjectType(decoderConfigDescriptor.getObjectTypeIndication());
						
						DecoderSpecificInfo decoderSpecificInfo = decoderConfigDescriptor.getDecoderSpecificInfo();
						
						if (decoderSpecificInfo != null)
							return DecoderSpecificInfoUtil.getBytes(decoderSpecificInfo);
						
						AudioSpecificConfig audioSpecificInfo = decoderConfigDescriptor.getAudioSpecificInfo();
						
						if (trackCodec == Codec.AAC && audioSpecificInfo != null) {
							/* parse the config bytes to get the actual sample rate and channel count */
							Mpeg4AudioConfig config = AacUtil.getAudioConfigFromExtraData(audioSpecificInfo, trackSampleRate);
							
							if (config != null) {
								trackSampleRate = config.actual_sample_rate;
								trackChannels = config.channel_count;
							}
						}
						
						if (audioSpecificInfo != null)
							return AudioSpecificConfigUtil.getConfigBytes(audioSpecificInfo);
					 }
				}
			} else if (child instanceof MyAvccBox) {
				return ((MyAvccBox) child).getBytes();
			} else if (child instanceof HevcConfigurationBox) {
				HevcConfigurationBox hevc = (HevcConfigurationBox)child;
				HevcDecoderConfigurationRecord bc = hevc.getHevcDecoderConfigurationRecord();
				// The HEVC record is serialised into a buffer sized by its own getSize, so it
				// fills the array exactly.
				byte[] ret = new byte[bc.getSize()];
				ByteBuffer bb = ByteBuffer.wrap(ret);
				bc.write(bb);
				return ret;
			} else if (child instanceof MyGlblBox) {
				return ((MyGlblBox) child).getBytes();
			} else if (child instanceof AppleWaveBox) {
				return getCodecExtraData((AppleWaveBox) child);
			}
		}
		
		return null;
	}
	
	private void computeH264PixelFormat(VideoStreamMetadata vm, byte[] codecData) {
		PixelFormatAndRange pf = H264Util.computePixelFormat(codecData);
		vm.setPixelFormat(pf.pixelFormat, pf.range);
	}
	
	/* maps the object type indication of a decoder config descriptor to a Codec */
	public static Codec getCodecFromDecoderConfigDescriptorObjectType(int objectTypeIndicator) {
		Codec codec = null;
		
		switch (objectTypeIndicator) {
			case 0x20:
				codec = Codec.MPEG4;
				break;
		
			case 0x21:
				codec = Codec.H264;
				break;
				
			case 0x23:
				codec = Codec.H265;
				break;
				
			case 0x60: // MPEG2 video
			case 0x61:
			case 0x62:
			case 0x63:
			case 0x64:
			case 0x65:
				codec = Codec.MPEG2VIDEO;
				break;
			
			case 0x66: case 0x67: case 0x68: // AAC
			case 0x40:
				codec = Codec.AAC;
				break;
			
			case 0x69:
			case 0x6B: // MP3
				codec = Codec.MP3;
				break;
			
			case 0x6C:
				codec = Codec.JPEG;
				break;	
		}
		
		return codec;
	}
	
	/**
	 * Exact, case-sensitive match on the sample entry type; anything else returns null, and the
	 * caller then skips the audio.
	 */
	public static Codec getAudioCodecFromBoxName(String codecName) {
		if (codecName.equals("mp4a")) {
			return Codec.AAC;
		} else if (codecName.equals(".mp2")) {
			return Codec.MP2;
		} else if (codecName.equals(".mp3")) {
			return Codec.MP3;
		} else if (codecName.equals("sowt")) {
			return Codec.PCM_S16LE;
		} else if (codecName.equals("alaw")) {
			return Codec.ALAW;
		} else if (codecName.equals("ulaw")) {
			return Codec.ULAW;
		} 
		
		return null;
	}
}
