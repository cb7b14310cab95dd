/*
 * Converts subtitle splice entries between a form holding a resolved FileStoreFile and a DTO
 * holding only a file reference. External metadata and duration are copied across unchanged. Both
 * list methods map each element in order and return unmodifiable lists from Stream.toList.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.manager.logic.filestore.FileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStoreFileRefResolver;
import com.albenex.pss.mediaserver.video.VideoSourceExternalMetadata;

import java.util.List;

class SubtitleSpliceInfo {
	FileStoreFile fileStoreFile;
	VideoSourceExternalMetadata externalMetadata;
	/**
	 * Boxed, so it may be null; it is copied as-is in both directions.
	 */
	Double duration;

	static List<SubtitleSpliceInfoDto> toDto(List<SubtitleSpliceInfo> infos) {
		return infos.stream().map(SubtitleSpliceInfo::toDto).toList();
	}

	private static SubtitleSpliceInfoDto toDto(SubtitleSpliceInfo info) {
		var dto = new SubtitleSpliceInfoDto();
		// toRef is called with no null check, so every entry must have its file set.
		dto.fileRef = info.fileStoreFile.toRef();
		dto.externalMetadata = info.externalMetadata;
		dto.duration = info.duration;
		return dto;
	}

	static List<SubtitleSpliceInfo> fromDto(FileStoreFileRefResolver refResolver, List<SubtitleSpliceInfoDto> dtos) {
		return dtos.stream().map(dto -> fromDto(refResolver, dto)).toList();
	}

	private static SubtitleSpliceInfo fromDto(FileStoreFileRefResolver refResolver, SubtitleSpliceInfoDto dto) {
		var info = new SubtitleSpliceInfo();
		// The supplied resolver turns the stored reference back into a file.
		info.fileStoreFile = refResolver.resolve(dto.fileRef);
		info.externalMetadata = dto.externalMetadata;
		info.duration = dto.duration;
		return info;
	}
}
