/*
 * Gson model of one video stream, mapped to one- and two-letter JSON keys.
 */
package com.albenex.pss.manager.model.assetFiles;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public class AssetVideoStream {

	@SerializedName(value = "l")
	public String label;
	@SerializedName(value = "m")
	public String manifest;
	@SerializedName(value = "ml")
	public long manifestLength;
	@SerializedName(value = "s")
	public boolean hasVttTrack;
	@SerializedName(value = "ei")
	public List<Pair<Long, Long>> emptyIntervals;
}
