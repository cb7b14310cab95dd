/*
 * Request body for a non-chunked import: profile, optional owner, file names, optional metadata,
 * total byte size and an event id for multi-asset imports.
 */
package com.albenex.pss.importer;

import com.albenex.pss.manager.webserver.api.dto.CustomFieldAdto;
import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Map;

@Schema(name="AssetImportRequest")
public class AssetImportRequestAdto {

	@Hidden
	public Long profileId;

	@Schema(description="The name of the import profile")
	public String profileName;

	@Schema(description="Optional import owner. Can also be specified by the import profile")
	public UserNameAdto owner;

	/**
	 * Entries are plain name strings, unlike the chunked request, which carries size and checksum
	 * per file.
	 */
	@Schema(
			description="List of files to import. " +
			"The name should be a unique identifier for a particular file.",
			example="[\"file_0\", \"file_1\"]"
		)
	public List<String> files;
	
	@Schema(
			description="Optional custom field metadata to be used with the import",
			minLength=0)
	public List<CustomFieldAdto> metadataFields;

	/**
	 * A boxed Long, so it may be absent (null) rather than zero.
	 */
	@Schema(description="Total size of all files for upload, in bytes")
	public Long size;

	@Schema(description="The event ID for the multi asset import")
	public String multiAssetEventId;

	@Hidden
	public Boolean uploadTimeout;

	public Map<String, AssetImportFileReferenceAdto> fileRefs;
}
