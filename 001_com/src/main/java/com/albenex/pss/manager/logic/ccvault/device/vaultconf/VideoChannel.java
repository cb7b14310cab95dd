package com.albenex.pss.manager.logic.ccvault.device.vaultconf;

import com.google.gson.annotations.SerializedName;

public class VideoChannel {
	public String name;
	public CameraType type;
	public AudioSource audio; // JDOC: Audio source for this camera
	public boolean useVideo; // JDOC: Is video enabled or disabled for this channel
	public boolean liveAudio; // JDOC: Is audio used for live streaming for this camera
	public boolean rearFacing; // JDOC: Is camera facing backwards

	/**
	 * Gson writes the name with a space and reads either the spaced name or the underscored
	 * constant name.
	 */
	public enum CameraType {
		@SerializedName(value = "GPCR 673A1GN", alternate = { "GPCR_673A1GN" }) GPCR_673A1GN,
		@SerializedName(value = "GPCF 673A1GN", alternate = { "GPCF_673A1GN" }) GPCF_673A1GN,
		@SerializedName(value = "None", alternate = { "NONE" }) NONE
	}

	/**
	 * WMIC declares no alternate name, so only "WMIC" is read. Every other source also accepts its
	 * constant name, for example "CAMERA1".
	 */
	public enum AudioSource {
		@SerializedName(value = "Camera 1", alternate = { "CAMERA1" }) CAMERA1,
		@SerializedName(value = "Camera 2", alternate = { "CAMERA2" }) CAMERA2,
		@SerializedName(value = "Camera 3", alternate = { "CAMERA3" }) CAMERA3,
		@SerializedName(value = "Camera 4", alternate = { "CAMERA4" }) CAMERA4,
		@SerializedName(value = "WMIC") WMIC,
		@SerializedName(value = "None", alternate = { "NONE" }) NONE
	}
}
