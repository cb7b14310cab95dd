/*
 * Describes one chunk of an upload file by id, offset and size; from copies these three values
 * from a FileChunk.
 */
package com.albenex.pss.importer;

import com.albenex.pss.importer.chunked.FileChunk;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name="AssetImportChunkedResponseChunkInfo")
public class AssetImportChunkedResponseChunkInfoAdto {

	public String chunkId;

	/**
	 * Offset and size are longs, so values beyond the int range can be carried.
	 */
	public long offset;

	public long size;
	
	public static AssetImportChunkedResponseChunkInfoAdto from(FileChunk chunk) {
		AssetImportChunkedResponseChunkInfoAdto chunkInfo = new AssetImportChunkedResponseChunkInfoAdto();
		
		chunkInfo.chunkId = chunk.getChunkId();
		chunkInfo.offset = chunk.getOffset();
		chunkInfo.size = chunk.getSize();
		
		return chunkInfo;
	}

}
