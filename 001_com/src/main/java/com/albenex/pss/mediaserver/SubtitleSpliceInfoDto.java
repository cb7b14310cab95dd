/*
 * Holds a subtitle splice entry as a file reference plus metadata and duration, the form
 * SubtitleSpliceInfo converts to and from.
 */
package com.albenex.pss.mediaserver;

import com.albenex.pss.manager.logic.filestore.FileStoreFileRef;
import com.albenex.pss.mediaserver.video.VideoSourceExternalMetadata;

class SubtitleSpliceInfoDto {
	FileStoreFileRef fileRef;
	VideoSourceExternalMetadata externalMetadata;
	Double duration;

	public SubtitleSpliceInfoDto() {
	}
}
