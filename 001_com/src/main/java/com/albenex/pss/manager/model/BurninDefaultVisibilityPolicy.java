/*
 * Decides whether a video file's metadata is shown by default, using either a fixed default or bit
 * tests on the file's burn flags, chosen by the policy.
 */
package com.albenex.pss.manager.model;

/**
 * Translates the 'burnFlags' of a video file into whether its metadata is shown by default, unless the file
 * uses the global video metadata display setting.
 */
public class BurninDefaultVisibilityPolicy {
	private final BurninDefaultVisibilityPolicyType bwcPolicy;
	private final boolean defaultPolicy;

	public enum BurninDefaultVisibilityPolicyType {
		ALWAYS, IF_NO_HARD, IF_RECORDED, IF_REQUESTED, IF_RECORDED_AND_REQUESTED, NEVER
	}

	public BurninDefaultVisibilityPolicy(BurninDefaultVisibilityPolicyType bwcPolicy, boolean defaultPolicy) {
		this.bwcPolicy = bwcPolicy;
		this.defaultPolicy = defaultPolicy;
	}

	public boolean showMetadataByDefault(VideoFile videoFile) {

		// For a file on the global setting the flags are never read, and the constructor's
		// defaultPolicy decides.
		if (videoFile.useGlobalVideoMetadataDisplaySetting()) {
			return defaultPolicy;
		}

		byte burnFlags = videoFile.getBurnFlags();

		switch (bwcPolicy) {
		case ALWAYS:
			return true;
		case IF_NO_HARD:
			return (burnFlags & VideoFile.BURN_HARD) == 0;
		case IF_RECORDED:
			return (burnFlags & VideoFile.BURN_SOFT) != 0;
		case IF_REQUESTED:
			// Masks HARD and REQUESTED together, so the result is true only when REQUESTED is set
			// and HARD is clear; SOFT is ignored, and HARD plus REQUESTED gives false.
			return (burnFlags & (VideoFile.BURN_HARD | VideoFile.BURN_REQUESTED)) == VideoFile.BURN_REQUESTED;
		case IF_RECORDED_AND_REQUESTED:
			// Needs SOFT and REQUESTED both set with HARD clear; bits outside these three do not
			// affect the result.
			return (burnFlags & (VideoFile.BURN_HARD | VideoFile.BURN_SOFT | VideoFile.BURN_REQUESTED))
					== (VideoFile.BURN_SOFT | VideoFile.BURN_REQUESTED);
		case NEVER:
		// Any policy value without its own case falls through to false, like NEVER.
		default:
			return false;
		}
	}
}
