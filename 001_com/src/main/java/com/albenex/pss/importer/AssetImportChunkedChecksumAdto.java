/*
 * Holds one file's checksum algorithm and value for a chunked import request.
 */
package com.albenex.pss.importer;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name="AssetImportChunkedChecksum")
public class AssetImportChunkedChecksumAdto {

	public String algorithm;
	
	public String checksum;

}
