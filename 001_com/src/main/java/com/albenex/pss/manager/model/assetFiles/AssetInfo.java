/*
 * Holds the stream metadata of one asset and turns it to and from JSON through one shared Gson
 * instance built by MetadataGsonBuilder. The index getters return null instead of throwing when
 * the list is missing or the index is out of range. The start-offset and device-type helpers build
 * on this and fall back to 0 and M500 when the data is absent.
 */
package com.albenex.pss.manager.model.assetFiles;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.util.StringUtil;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.tuple.Pair;

public class AssetInfo {

	private static final Gson GSON = MetadataGsonBuilder.createAssetInfoGson();

	@SerializedName(value = "vStreams")
	public List<AssetVideoStream> videoStreams;
	@SerializedName(value = "aStreams")
	public List<AssetAudioStream> audioStreams;
	public AuditDeviceType deviceType;
	public boolean audioInStreamDir = false;
	public Integer sourceVideoStreamIndex;

	public AssetVideoStream getVideoStream(int streamIndex) {
		return videoStreams == null || streamIndex < 0 || streamIndex >= videoStreams.size() ? null : videoStreams.get(streamIndex);
	}

	public AssetAudioStream getAudioStream(int streamIndex) {
		return audioStreams == null || streamIndex < 0 || streamIndex >= audioStreams.size() ? null : audioStreams.get(streamIndex);
	}

	public boolean hasMultipleVideoStreams() {
		return videoStreams != null && videoStreams.size() > 1;
	}

	// A leading empty interval shifts the stream start by its right value
	public long getVideoStreamStartOffset(int streamIndex) {
		AssetVideoStream stream = getVideoStream(streamIndex);
		if (stream == null) return 0L;
		if (stream.emptyIntervals != null && !stream.emptyIntervals.isEmpty()) {
			Pair<Long, Long> firstGap = stream.emptyIntervals.get(0);
			// Only a first gap that starts at 0 or below counts as leading. For example, a first
			// gap of (0, 1500) gives 1500, while (200, 1500) gives 0.
			if (firstGap.getLeft() > 0) return 0L;
			else return firstGap.getRight();
		} else return 0L;
	}

	public AuditDeviceType getDeviceType() {
		return Objects.requireNonNullElse(deviceType, AuditDeviceType.M500);
	}

	public static AssetInfo parse(String encoded) {
		// Null or empty input returns null without calling Gson.
		if (StringUtil.isEmpty(encoded)) return null;
		else return GSON.fromJson(encoded, AssetInfo.class);
	}

	public String toJson() {
		return GSON.toJson(this, AssetInfo.class);
	}
}
