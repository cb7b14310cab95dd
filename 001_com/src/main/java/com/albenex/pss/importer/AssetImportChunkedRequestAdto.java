/*
 * Request body for starting a chunked asset import: it names an import profile, an optional owner,
 * the files to upload with size and checksum, and optional custom-field metadata. validate reports
 * whether the file list is complete enough to use. It looks only at the files, not at the profile,
 * owner or metadata fields.
 */
package com.albenex.pss.importer;

import com.albenex.pss.manager.webserver.api.dto.CustomFieldAdto;
import com.albenex.pss.manager.webserver.api.dto.UserNameAdto;
import com.albenex.pss.util.StringUtil;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(name="AssetImportChunkedRequest")
public class AssetImportChunkedRequestAdto {

	/**
	 * Marked hidden, so it is left out of the published API schema and clients see no
	 * documentation for it.
	 */
	@Hidden
	public Long profileId;

	@Schema(description="The name of the import profile")
	public String profileName;

	@Schema(description="Optional import owner. Can also be specified by the import profile")
	public UserNameAdto owner;

	@Schema(
		    description =
	        "List of files to import. " +
	        "The id should be a unique identifier for a given file. " +
	        "'lastModified' is optional. " +
	        "Supported algorithms for checksum are: sha256. " +
	        "The checksum value should be the full hash value as a hex string.",
		    example = "[\n" +
	            "  {\n" +
	            "    \"id\": \"file1\",\n" +
	            "    \"name\": \"example1.mp4\",\n" +
	            "    \"size\": 123456789,\n" +
	            "    \"lastModified\": 1700000000000,\n" +
	            "    \"checksum\": {\n" +
	            "      \"algorithm\": \"sha256\",\n" +
	            "      \"checksum\": \"abc123...\"\n" +
	            "    }\n" +
	            "  },\n" +
	            "  {\n" +
	            "    \"id\": \"file2\",\n" +
	            "    \"name\": \"example2.mp4\",\n" +
	            "    \"size\": 987654321,\n" +
	            "    \"lastModified\": 1700000000000,\n" +
	            "    \"checksum\": {\n" +
	            "      \"algorithm\": \"sha256\",\n" +
	            "      \"checksum\": \"def456...\"\n" +
	            "    }\n" +
	            "  }\n" +
	            "]\n"
	)
	public List<AssetImportChunkedFileAdto> files;
	
	@Schema(
			description="Optional custom field metadata to be used with the import",
			minLength=0)
	public List<CustomFieldAdto> metadataFields;

	@Hidden
	public Boolean uploadTimeout;
	
	/**
	 * Returns false at the first file that breaks a rule, and true only when every file passes all
	 * checks.
	 */
	public boolean validate() {
		// A null or empty list is rejected, so a valid request always names at least one file.
		if (files == null || files.isEmpty()) {
			return false;
		}
		
		for (AssetImportChunkedFileAdto file : files) {
			if (StringUtil.isEmpty(file.id)) {
				return false;
			}
			if (StringUtil.isEmpty(file.name)) {
				return false;
			}
			// Size must be strictly positive; a zero-byte file fails validation.
			if (file.size <= 0) {
				return false;
			}
			
			// Checked before the checksum's fields are read, so a missing checksum object returns
			// false instead of throwing.
			if (file.checksum == null) {
				return false;
			}
			// Rejecting null or empty here lets the equalsIgnoreCase call below run on a non-null
			// algorithm.
			if (StringUtil.isEmpty(file.checksum.algorithm) || StringUtil.isEmpty(file.checksum.checksum)) {
				return false;
			}
			// Only sha256 is accepted, in any letter case: "SHA256" passes, "md5" fails.
			if (!file.checksum.algorithm.equalsIgnoreCase("sha256")) {
				return false;
			}
			// 64 is the length of a SHA-256 digest written as hex (32 bytes, two hex digits each);
			// only the length is checked, not the characters.
			if (StringUtil.isEmpty(file.checksum.checksum) || file.checksum.checksum.length() != 64) {
				return false;
			}
		}
		
		return true;
	}

}
