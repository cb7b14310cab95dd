package com.albenex.pss.mediaserver;

/**
 * Implementors of this class have the ability to create {@link TimecodeTrackMetadata} from {@link ParsedTimecodeTrack}.
 *
 */
public interface TimecodeTrackMetadataBuilder {
	/**
	 * Builds element metadata from a parsed track.
	 */
	TimecodeTrackMetadata build(ParsedTimecodeTrack src);
}
