/*
 * Builds timecode metadata by mapping each parsed field of a track to an element type through the
 * injected mapper.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.mediaserver.timecode.TimecodeTrackElementMapper;

import java.util.Arrays;
import java.util.Objects;

public class TimecodeTrackMetadataBuilderImpl implements TimecodeTrackMetadataBuilder {

	private final TimecodeTrackElementMapper mapper;

	public TimecodeTrackMetadataBuilderImpl(TimecodeTrackElementMapper mapper) {
		this.mapper = mapper;
	}

	@Override
	public TimecodeTrackMetadata build(ParsedTimecodeTrack src) {
		// Null fields give null metadata, not an empty array.
		if (src.fields() == null) return null;
		// Fields the mapper maps to null are dropped, and duplicates keep only their first
		// position; two fields both mapping to GPS yield one GPS entry.
		var elements = Arrays.stream(src.fields()).map(mapper::map).filter(Objects::nonNull).distinct();
		return new TimecodeTrackMetadata(elements.toArray(TimecodeTrackElementType[]::new));
	}
}
