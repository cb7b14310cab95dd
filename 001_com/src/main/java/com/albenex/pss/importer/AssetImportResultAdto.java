/*
 * Reports the outcome of one media file: its state, its name (filled into path) and any failure
 * reason, as built by AssetImportEndResponseAdto.addResult.
 */
package com.albenex.pss.importer;

import com.albenex.pss.importer.model.ImportMediaFile;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "AssetImportResult")
public class AssetImportResultAdto {

	@Schema(description = "State of media import")
	public ImportMediaFile.ImportMediaFileState state;

	@Schema(description = "Path of the media file")
	public String path;

	@Schema(description = "Reason for import failure, if any")
	public String reason;

}
