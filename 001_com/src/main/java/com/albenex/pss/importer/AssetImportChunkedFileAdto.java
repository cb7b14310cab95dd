/*
 * Describes one file of a chunked import request; the request's validate method checks each of
 * these fields.
 */
package com.albenex.pss.importer;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name="AssetImportChunkedFile")
public class AssetImportChunkedFileAdto {

	public String id;

	public String name;

	public long size;
	
	public Long lastModified;

	public AssetImportChunkedChecksumAdto checksum;
	
}
