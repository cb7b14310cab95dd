/*
 * Upload item kinds, each written to JSON by Gson under its dotted name, and a way to pick a kind
 * from a file extension and whether the file is in a stream.
 */
package com.albenex.pss.manager.logic.evidence.dto;

import com.google.gson.annotations.SerializedName;

public enum ItemType {
    @SerializedName("event.stream.manifest")
    StreamManifest,
    @SerializedName("event.stream.vtt")
    StreamVtt,
    @SerializedName("event.stream.media")
    StreamMedia,
    @SerializedName("asset.file")
    AssetFile,
    @SerializedName("large.asset.file")
    LargeAssetFile,
    @SerializedName("event.stream.file")
    StreamFile,
    @SerializedName("event.manifest")
    EventManifest,
    @SerializedName("event.file")
    EventFile,
    @SerializedName("event.media")
    EventMedia;

    /**
     * The extension is matched exactly, without a dot and case-sensitively. An in-stream "mpd",
     * "vtt" or "mp4" gives the stream manifest, VTT or media kind. Outside a stream, "vtt" gives
     * EventFile. Any other extension falls back to StreamFile or EventFile, so ("MP4", false)
     * gives EventFile. A null extension throws NullPointerException.
     */
    public static ItemType fromExt(String ext, boolean isInStream) {
        switch (ext) {
            case "mpd":
                return isInStream ? StreamManifest : EventManifest;
            case "vtt":
                return isInStream ? StreamVtt : EventFile;
            case "mp4":
                return isInStream ? StreamMedia : EventMedia;
        }

        return isInStream ? StreamFile : EventFile;
    }
}
