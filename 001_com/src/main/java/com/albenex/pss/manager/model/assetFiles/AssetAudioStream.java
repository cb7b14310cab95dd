/*
 * Gson model of one audio stream, holding only its label under the JSON key "l".
 */
package com.albenex.pss.manager.model.assetFiles;

import com.google.gson.annotations.SerializedName;

public class AssetAudioStream {

	@SerializedName(value = "l")
	public String label;
}
