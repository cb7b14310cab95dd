/*
 * Tracks the upload of one file sent in chunks. The constructor copies the mapped file's chunks
 * twice: one list stays fixed for the total and for progress, and the other shrinks as
 * chunkUploaded removes finished chunks. Progress reads each chunk's _bytesProcessed counter,
 * which is advanced elsewhere as bytes stream, so the percentage can rise before any chunk is
 * counted as finished.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.ccvault.upload.Chunk;
import com.albenex.pss.manager.logic.ccvault2.MappedFile;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;

import java.util.ArrayList;
import java.util.List;

public class CCVaultFileUpload {
	private final CCVaultExporter.ExportFile exportFile;
	private final LockedFileStoreFile lockedFileStoreFile;
	private final List<Chunk> remainingChunks;
	private final List<Chunk> chunks;
	private final long totalLength;
	public CCVaultFileUpload( MappedFile uploadFile, CCVaultExporter.ExportFile exportFile, LockedFileStoreFile lockedFileStoreFile ) {
		this.exportFile = exportFile;
		this.lockedFileStoreFile = lockedFileStoreFile;
		chunks = new ArrayList<>( uploadFile.chunks );
		remainingChunks =new ArrayList<>( chunks );
		totalLength = chunks.stream().mapToLong(c -> c.length).sum();
	}
	
	public CCVaultExporter.ExportFile getExportFile() {
		return this.exportFile;
	}
	
	public LockedFileStoreFile getLockedFileStoreFile() {
		return this.lockedFileStoreFile;
	}
	
	/**
	 * Synchronized because completions arrive from separate upload callbacks. It returns true once
	 * the remaining list is empty, including on any later call.
	 */
	public synchronized boolean chunkUploaded( Chunk chunk ) {
		remainingChunks.remove( chunk );
		return remainingChunks.isEmpty();
	}

	public void close() {
		if( lockedFileStoreFile != null )
			lockedFileStoreFile.close();
	}
	
	public long getUploadedBytes() {
		return chunks.stream().mapToLong( c -> c._bytesProcessed ).sum();
	}
	
	public int progress() {
		// Byte-based: with a 4 MB and a 6 MB chunk and 2.5 MB processed, 2.5 / 10 * 100 gives 25.
		// With no chunks, 0 / 0.0 is NaN, which casts to 0.
		return (int)( (double)getUploadedBytes() / totalLength * 100 );
	}
	
}
