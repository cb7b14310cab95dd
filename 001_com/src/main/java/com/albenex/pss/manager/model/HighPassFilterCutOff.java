/*
 * Fixed high-pass filter cut-off choices for a codec, each an integer setting paired with a
 * display label.
 */
package com.albenex.pss.manager.model;

public class HighPassFilterCutOff extends CodecSetting.IntegerCodecSetting {

	private static final long serialVersionUID = 1L;

	public HighPassFilterCutOff(int value, String description) {
		super(value, description);
	}

	public static final HighPassFilterCutOff DISABLED = new HighPassFilterCutOff(0, "Disabled");
	public static final HighPassFilterCutOff HPF_0_0045_FS = new HighPassFilterCutOff(1, "0.0045Fs");
	public static final HighPassFilterCutOff HPF_0_0125_FS = new HighPassFilterCutOff(2, "0.0125Fs");
	public static final HighPassFilterCutOff HPF_0_025_FS = new HighPassFilterCutOff(3, "0.025Fs");

	public static final HighPassFilterCutOff[] ALL = { DISABLED, HPF_0_0045_FS, HPF_0_0125_FS, HPF_0_025_FS };

	/**
	 * Maps a stored integer to its shared constant, so 2 returns HPF_0_0125_FS. Any other value,
	 * say 7, yields a new unlabelled instance instead of an error.
	 */
	public static HighPassFilterCutOff forInt(int i) {
		HighPassFilterCutOff hpf;
		switch (i) {
		case 0:
			hpf = DISABLED;
			break;
		case 1:
			hpf = HPF_0_0045_FS;
			break;
		case 2:
			hpf = HPF_0_0125_FS;
			break;
		case 3:
			hpf = HPF_0_025_FS;
			break;
		default:
			return new HighPassFilterCutOff(i, null);
		}
		// With assertions enabled, checks that the switch agrees with the chosen constant's value.
		assert hpf.value == i;
		return hpf;
	}

}
