/*
 * Holds a pre-record time and an audio flag. Gson reads the time either from strings such as "30"
 * or "Off" or from the constant names, and getTime turns it into a number.
 */
package com.albenex.pss.manager.logic.ccvault.device.vaultconf;

import com.google.gson.annotations.SerializedName;

public class PreRecordingSettings {
	public PrerecordTime prerecordTime;
	public boolean prerecordAudio;

	public enum PrerecordTime {
		@SerializedName(value = "Off", alternate = { "OFF" }) OFF,
		@SerializedName(value = "30", alternate = { "THIRTY" }) THIRTY,
		@SerializedName(value = "60", alternate = { "SIXTY" }) SIXTY,
		@SerializedName(value = "90", alternate = { "NINETY" }) NINETY,
		@SerializedName(value = "120", alternate = { "ONE_HUNDRED_TWENTY" }) ONE_HUNDRED_TWENTY;

		/**
		 * Maps each constant to its number, for example SIXTY gives 60. The throw after the switch
		 * is reached only if a constant is added without a matching case.
		 */
		public int getTime() {
			switch (this) {
				case OFF:
					return 0;
				case THIRTY:
					return 30;
				case SIXTY:
					return 60;
				case NINETY:
					return 90;
				case ONE_HUNDRED_TWENTY:
					return 120;
			}

			throw new Error("Unrecognised Prerecord time");
		}
	};
}
