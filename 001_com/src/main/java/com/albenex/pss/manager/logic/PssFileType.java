/*
 * Classifies files by name: each type carries a category and a glob over the lowercased file name.
 * fromFileName returns the first type, in declaration order, whose glob matches. Types with a null
 * glob are never chosen by name, and UNKNOWN is returned when nothing else matches.
 */
package com.albenex.pss.manager.logic;

import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;

public enum PssFileType { 
	MP4(PssFileTypeCategory.AV_STREAM, "*.{mp4,mov,m4a,m4v}"), 
	PSS(PssFileTypeCategory.AV_STREAM, "{pss-*.pss*,*.pss}"), 
	JPEG(PssFileTypeCategory.STILL_IMAGE, "*.{jpeg,jpg}"), 
	BMP(PssFileTypeCategory.STILL_IMAGE, "*.{bmp,dib}"), 
	MP3(PssFileTypeCategory.AV_STREAM, "*.mp3"),
	DASHZIP(PssFileTypeCategory.AV_STREAM, "*.dashzip"), 
	WATCHGUARD_EVENT(PssFileTypeCategory.AV_STREAM, "*.wge"), 
	PSS_FIELD_TRIP(PssFileTypeCategory.METADATA, "pss-fieldtrip-*"), 
	/**
	 * Checked before EXTERNAL_LOG, so pss-event-log.log is classed here.
	 */
	PSS_EVENT_LOG(PssFileTypeCategory.METADATA, "pss-event-log*"), 
	POWER_LOG(PssFileTypeCategory.METADATA, "pwr-*.log*"), 
	EXTERNAL_LOG(PssFileTypeCategory.METADATA, "*.log"), 
	PSS_DEBUG_STATE(PssFileTypeCategory.DEBUG, "pss-debug-state-*"), 
	MOBILE_APP_INCIDENT(PssFileTypeCategory.METADATA, "*.mpi"), 
	COMPANION_APP_META(PssFileTypeCategory.SIDE_CAR, "*.pcavp"),
	GPS_LOG(PssFileTypeCategory.METADATA, "*.gps"),
	CSX(PssFileTypeCategory.AV_STREAM, "*.csx"), 
	GPS_DB_FIX(PssFileTypeCategory.METADATA, "*.fix"), 
	CSX_BOOKMARKS(PssFileTypeCategory.METADATA, "*.{csxbookmarks,csxboomarks}"), 
	/**
	 * Listed before GENERIC_JSON, so metadata.json resolves here rather than to the generic type.
	 */
	INCIDENT_JSON(PssFileTypeCategory.METADATA, "metadata.json"), 
	GENERIC_JSON(PssFileTypeCategory.METADATA, "*.{json,exportcompletion,exportconfirmation}"), 
	GENERIC_PROPERTIES(PssFileTypeCategory.METADATA, "*.{properties,txt}"),
	GENERIC_XML(PssFileTypeCategory.METADATA, "*.xml"),
	GENERIC_XMP(PssFileTypeCategory.METADATA, "*.xmp"),
	PSS_RECOVERY_DATA(PssFileTypeCategory.OTHER, "*.pssdrecdat"),
	PSS_RECOVERY_META(PssFileTypeCategory.METADATA,"*.pssdrecinf"),
	PDF(PssFileTypeCategory.OTHER, "*.pdf"),
	UNSUPPORTED_MEDIA(PssFileTypeCategory.AV_STREAM, "*.{avi,av,gif,mpg,mpeg,mts,png,wma,wav,vob,ts,asf,wmv}"), 
	MP4_RECOVER(PssFileTypeCategory.AV_STREAM, null), 
	MOV_RECOVER(PssFileTypeCategory.AV_STREAM, null), 
	/**
	 * Matches any name, so it catches every name not claimed by an earlier type.
	 */
	UNKNOWN(PssFileTypeCategory.OTHER, "*"), 
	DIGEST_ONLY(PssFileTypeCategory.OTHER, null);
	
	private PssFileTypeCategory category;
	private String filter;
	private PathMatcher matcher;
	
	private PssFileType(PssFileTypeCategory category, String filter) {
		this.category = category;
		this.filter = filter;
		if (filter != null) {
			// Uses glob syntax from the default file system, where * does not cross a path
			// separator, so matching expects a bare file name.
			this.matcher = FileSystems.getDefault().getPathMatcher("glob:" + filter);
		}
	}

	public boolean isMedia() {
		return category.isMedia();
	}
	
	public boolean isSideCar() {
		return category.isSideCar();
	}

	public boolean isDirectory() {
		return this == WATCHGUARD_EVENT;
	}
	
	public boolean hasUniqueFileName() {
		// Unique names cover all AV and still-image types, plus five metadata or side-car types.
		return isMedia() || this == MOBILE_APP_INCIDENT || this == COMPANION_APP_META || this == GPS_LOG || this == GPS_DB_FIX || this == PSS_FIELD_TRIP;
	}

	public boolean isStill() {
		return category == PssFileTypeCategory.STILL_IMAGE;
	}
	
	public boolean isPdf() {
		return this == PDF;
	}
	
	public boolean isTimeless() {
		// OTHER types and still images count as timeless; DEBUG, metadata, side-car and AV types
		// do not.
		return category.isOther() || isStill();
	}
	
	public boolean isVideoFile() {
		return category == PssFileTypeCategory.AV_STREAM;
	}
	
	public boolean isMetadata() {
		return category == PssFileTypeCategory.METADATA;
	}
	
	public PssFileTypeCategory getCategory() {
		return category;
	}
	
	public String getFilter() {
		return filter;
	}
	
	/**
	 * Only PSS_DEBUG_STATE has a pattern; every other type throws an Error.
	 */
	public String getSqlIlikePattern() {
		switch (this) {
			case PSS_DEBUG_STATE:
				return "pss-debug-state-%";
			default:
				throw new Error("getSqlIlikePattern() not implemented for "+this);
		}
	}
	
	public static PssFileType fromFileName(String fileName) {
		return fromFileName(fileName, null);
	} 
	
	/**
	 * A null isDirectory ignores directory status. True limits matching to WATCHGUARD_EVENT and
	 * false excludes it, so a.wge with false yields UNKNOWN.
	 */
	public static PssFileType fromFileName(String fileName, Boolean isDirectory) {
		// Lowercasing makes matching case-insensitive; for example, CLIP.MP4 is MP4.
		fileName = fileName.toLowerCase();
		Path path = Paths.get(fileName);
		for (PssFileType fileType: values()) {
			if ((isDirectory == null || fileType.isDirectory() == isDirectory) && fileType.matcher != null && fileType.matcher.matches(path)) {
    			return fileType;
			}
		}
		return UNKNOWN;
	}
}
