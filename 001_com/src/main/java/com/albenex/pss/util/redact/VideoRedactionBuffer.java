/*
 * Declares a sink that collects redaction shapes, each with its descriptor and start and end key
 * frames. It also exposes burn-in metadata, the display size and a way to clear what was
 * collected.
 */
package com.albenex.pss.util.redact;

import com.albenex.pss.mediaserver.burnin.BurninMetadata;

import java.awt.Dimension;

public interface VideoRedactionBuffer {
	void addRedaction(RedactFilterShape redaction, RedactFilterShapeInfo redactionInfo,
					  RedactFilterKeyFrame startFrame, RedactFilterKeyFrame endFrame,
					  double startPeriod, boolean renderAsPlaybackWatermark);

	BurninMetadata getBurninMetadata();

	boolean useBurninCmdForMetadataText();

	Dimension getDisplaySize();

	void clear();
}
