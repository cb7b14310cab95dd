/*
 * Copies a generated temp file into the export directory at the given path, if that file was
 * produced. The shorter constructors default optional to false and metadata to empty, and the task
 * is sized from the source's estimated size.
 */
package com.albenex.pss.manager.export;

import java.io.IOException;

public class CopyArtefactToExportDirTask extends CopyToExportDirTask {

	private final ExportTempFileReadableReference readableRef;
	private final ExportFileType fileType;
	
	public CopyArtefactToExportDirTask(ExportTaskHelper helper, ExportTempFile src, String path, ExportFileType fileType) {
		this(helper, src, path, false, fileType);
	}

	public CopyArtefactToExportDirTask(ExportTaskHelper helper, ExportTempFile src, String path, ExportFileType fileType, ExportArtefactMetadata metadata) {
		this(helper, src, path, false, fileType, metadata);
	}	

	public CopyArtefactToExportDirTask(ExportTaskHelper helper, ExportTempFile src, String path, boolean optional, ExportFileType fileType) {
		this(helper, src, path, optional, fileType, ExportArtefactMetadata.empty());
	}

	public CopyArtefactToExportDirTask(ExportTaskHelper helper, ExportTempFile src, String path, boolean optional, ExportFileType fileType, ExportArtefactMetadata metadata) {
		super(helper, "generated file", path, src.getEstimatedSize(), metadata);
		this.fileType = fileType;
		// The readable reference is registered at construction and flagged optional as requested.
		this.readableRef = getReadableRef(src);
		readableRef.setOptional(optional);
	}

	@Override
	public void doRun() throws InterruptedException, IOException {
		// A missing temp file is skipped without error, whether or not the reference is optional.
		if(readableRef.getTempFile().exists()) {
			helper.copyFileToExportDir(readableRef.getFile(), path, fileType, metadata);
		}
	}
}
