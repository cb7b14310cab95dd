/*
 * Fixed audio standard settings, each pairing an integer code from 1 to 5 with a display label,
 * plus a lookup from a stored code back to the shared constant.
 */
package com.albenex.pss.manager.model;

public class AudioStd extends CodecSetting.IntegerCodecSetting {
	private static final long serialVersionUID = 1L;

	public static final AudioStd NONE = new AudioStd(1, "None");
	public static final AudioStd AAC = new AudioStd(2, "AAC");
	public static final AudioStd G711 = new AudioStd(3, "G.711");
	public static final AudioStd MP2 = new AudioStd(4, "MP2");
	public static final AudioStd ULAW = new AudioStd(5, "ULAW");

	public static final AudioStd[] ALL = new AudioStd[] { NONE, AAC, G711, MP2, ULAW };

	public AudioStd(int astd, String description) {
		super(astd, description);
	}

	/**
	 * Null input and any code outside 1 to 5 both give null, unlike AudioInputMode, which makes a
	 * new instance for unknown codes; forInt(3) returns the G711 constant itself.
	 */
	public static AudioStd forInt(Integer value) {
		if (value == null) {
			return null;
		}

		final AudioStd astd;
		switch (value) {
			case 1: astd = NONE; break;
			case 2: astd = AAC; break;
			case 3: astd = G711; break;
			case 4: astd = MP2; break;
			case 5: astd = ULAW; break;
			default: return null;
		}

		assert astd.value == value; // checks the case matches the constant's value
		return astd;
	}
}
