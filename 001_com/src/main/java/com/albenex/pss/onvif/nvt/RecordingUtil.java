/*
 * Static converters from the internal recording, track and search-state types to ONVIF schema
 * objects, plus parsers for recording tokens. toRecordingInformation builds a token as the
 * channel, optionally followed by "/" and the track types, and it builds one TrackInformation per
 * track through toTrackInfo. idFromRecordingToken and trackTypeFromRecordingToken split such a
 * token again at its first '/'.
 */
package com.albenex.pss.onvif.nvt;

import java.util.List;

import org.onvif.ver10.schema.RecordingConfiguration;
import org.onvif.ver10.schema.RecordingInformation;
import org.onvif.ver10.schema.RecordingSourceInformation;
import org.onvif.ver10.schema.RecordingStatus;
import org.onvif.ver10.schema.SearchState;
import org.onvif.ver10.schema.TrackConfiguration;
import org.onvif.ver10.schema.TrackInformation;
import org.onvif.ver10.schema.TrackType;

public class RecordingUtil {

	/**
	 * Returns null for any value other than VIDEO, AUDIO or METADATA.
	 */
	public static TrackType toTrackType(OnvifTrackType trackType) {
		switch (trackType) {
		case VIDEO:
			return TrackType.VIDEO;
		case AUDIO:
			return TrackType.AUDIO;
		case METADATA:
			return TrackType.METADATA;
		default:
			return null;
		}
	}

	public static TrackConfiguration toTrackConfiguration(OnvifRecordingTrack track) {
		TrackConfiguration trackConfiguration = new TrackConfiguration();
		trackConfiguration.setDescription(track.getDescription());
		trackConfiguration.setTrackType(RecordingUtil.toTrackType(track.getTrackType()));
		return trackConfiguration;
	}

	/**
	 * STOPPED maps to COMPLETED, so a search ended by its match limit or by stop is also reported
	 * as completed.
	 */
	public static SearchState toSearchState(RecordingSearchState state) {
		switch (state)
		{
		case QUEUED:
			return SearchState.QUEUED;
		case SEARCHING:
			return SearchState.SEARCHING;
		case STOPPED:
			return SearchState.COMPLETED;
		default:
			return SearchState.UNKNOWN;
		}
	}

	/**
	 * Builds all of its strings from the channel number. For example, channel 7 gives source id
	 * "Output-007-r", name "Output 7-r" and description "Output 7".
	 */
	public static RecordingSourceInformation toRecordingSourceInfo(int channel) {
		RecordingSourceInformation sourceInfo;
		sourceInfo = new RecordingSourceInformation();
		sourceInfo.setSourceId(String.format("Output-%03d-r", channel));
		sourceInfo.setName("Output " + channel + "-r");
		sourceInfo.setLocation("Location");
		sourceInfo.setDescription("Output " + channel);
		sourceInfo.setAddress("http://www.onvif.org/ver10/schema/Profile");		
		return sourceInfo;
	}

	/**
	 * The track token and description come from a new OnvifRecordingTrack for the channel and
	 * type, and the data range is the recording's start and end time.
	 */
	public static TrackInformation toTrackInfo(OnvifRecording recording, OnvifTrackType trackType) {
		OnvifRecordingTrack recordingTrack;
		TrackInformation track;
		
		recordingTrack = new OnvifRecordingTrack(recording.getChannel(), trackType);
		track = new TrackInformation();
		track.setTrackToken(recordingTrack.toString());
		track.setDescription(recordingTrack.getDescription());
		track.setDataFrom(Onvif.toGregorianCalendar(recording.getStartTime(), false));
		track.setDataTo(Onvif.toGregorianCalendar(recording.getEndTime(), false));
		track.setTrackType(RecordingUtil.toTrackType(recordingTrack.getTrackType()));
		return track;
	}

	public static RecordingInformation toRecordingInformation(OnvifRecording recording) {
		RecordingInformation info;
		List<TrackInformation> tracks;

		info = new RecordingInformation();
		// Example: channel 4 with no track-type set gives the token "4"; with a set, the token is
		// "4/" followed by OnvifTrackType.setToString of that set.
		info.setRecordingToken(recording.getChannel() + (
				recording.getRecordingTrackTypes() != null ? "/" + OnvifTrackType.setToString(recording.getRecordingTrackTypes()): ""));
		// Every recording is reported as STOPPED, whatever its actual state.
		info.setRecordingStatus(RecordingStatus.STOPPED);
		info.setEarliestRecording(Onvif.toGregorianCalendar(recording.getStartTime(), false));
		info.setLatestRecording(Onvif.toGregorianCalendar(recording.getEndTime(), false));
		info.setContent("Output " + recording.getChannel() + "-r");
		info.setSource(toRecordingSourceInfo(recording.getChannel()));
	
		tracks = info.getTrack();
		// With no track-type set, the recording gets one video and one audio track; otherwise it
		// gets one track per type in the set, in the set's order.
		if (recording.getRecordingTrackTypes() == null) {
			//video track
			tracks.add(toTrackInfo(recording, OnvifTrackType.VIDEO));
			//audio track
			tracks.add(toTrackInfo(recording, OnvifTrackType.AUDIO));
		} else {
			recording.getRecordingTrackTypes().forEach(trackType -> tracks.add(toTrackInfo(recording, trackType)));
		}
		
		return info;
	}

	public static RecordingConfiguration toRecordingConfiguration(OnvifRecording recording) {
		RecordingConfiguration configuration = new RecordingConfiguration();
		configuration.setContent("Output " + recording.getChannel() + "-r");
		// The retention time is always one day, parsed from the ISO-8601 duration "P1D".
		configuration.setMaximumRetentionTime(Onvif.parseDuration("P1D"));
		configuration.setSource(toRecordingSourceInfo(recording.getChannel()));
		return configuration;
	}
	
	/**
	 * Returns the text before the first '/', so "4/..." gives "4". A token with no '/', or one
	 * that starts with '/', is returned whole.
	 */
	public static String idFromRecordingToken(String recordingToken) {
		int index = recordingToken.indexOf('/');
		if (index > 0)
			return recordingToken.substring(0, index);
		else
			return recordingToken;
	}
	
	/**
	 * Parses the text after the first '/' with OnvifTrackType.getTrackType. It returns null when
	 * there is no '/' or when the token starts with one.
	 */
	public static OnvifTrackType trackTypeFromRecordingToken(String recordingToken) {
		int index = recordingToken.indexOf('/');
		if (index > 0)
			return OnvifTrackType.getTrackType(recordingToken.substring(index + 1));
		else
			return null;
	}

}
