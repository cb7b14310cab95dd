/*
 * Fixed audio input mode settings, each pairing an integer code with a display label, with a
 * lookup that never returns null.
 */
package com.albenex.pss.manager.model;

public class AudioInputMode extends CodecSetting.IntegerCodecSetting {
	private static final long serialVersionUID = 1L;

	public static final AudioInputMode AUTO = new AudioInputMode(0, "Auto");
	public static final AudioInputMode DIFFERENTIAL = new AudioInputMode(1, "Differential");
	public static final AudioInputMode SINGLE_ENDED = new AudioInputMode(2, "Single-ended");

	public static final AudioInputMode[] ALL = new AudioInputMode[] { AUTO, DIFFERENTIAL, SINGLE_ENDED };

	public AudioInputMode(int inputMode, String description) {
		super(inputMode, description);
	}

	/**
	 * A code missing from ALL yields a new instance with a null description, so forInt(7) gives
	 * value 7 and no label, and that instance is not identical to any constant.
	 */
	public static AudioInputMode forInt(int value) {
		AudioInputMode mode = CodecSetting.IntegerCodecSetting.find(ALL, value);
		if (mode == null) {
			mode = new AudioInputMode(value, null);
		}
		return mode;
	}
}
