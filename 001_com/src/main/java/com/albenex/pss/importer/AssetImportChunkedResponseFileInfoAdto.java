/*
 * Describes one file of an upload session: its external id, its file id, its name and its chunks.
 * from fills the chunk list by converting each FileChunk in the order getChunks returns them.
 */
package com.albenex.pss.importer;

import com.albenex.pss.importer.chunked.FileChunk;
import com.albenex.pss.importer.chunked.UploadFile;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

@Schema(name="AssetImportChunkedResponseFileInfo")
public class AssetImportChunkedResponseFileInfoAdto {

	/**
	 * Holds UploadFile.getExternalId, not getFileId; fileId below carries the latter.
	 */
	public final String id;
	
	public final String fileId;
	
	public final String name;
	
	/**
	 * The list reference is final but its contents are not; addChunk appends to it after
	 * construction.
	 */
	public final List<AssetImportChunkedResponseChunkInfoAdto> chunks = new ArrayList<>();

	public AssetImportChunkedResponseFileInfoAdto(String id, String fileId, String name) {
		super();
		this.id = id;
		this.fileId = fileId;
		this.name = name;
	}

	public static AssetImportChunkedResponseFileInfoAdto from(UploadFile file) {
		AssetImportChunkedResponseFileInfoAdto fileInfo = new AssetImportChunkedResponseFileInfoAdto(file.getExternalId(), file.getFileId(), file.getName());
		
		for (FileChunk chunk : file.getChunks()) {
			AssetImportChunkedResponseChunkInfoAdto chunkInfo = AssetImportChunkedResponseChunkInfoAdto.from(chunk);
			fileInfo.addChunk(chunkInfo);
		}
		return fileInfo;
	}

	public void addChunk(AssetImportChunkedResponseChunkInfoAdto chunk) {
		chunks.add(chunk);
	}
	
}
