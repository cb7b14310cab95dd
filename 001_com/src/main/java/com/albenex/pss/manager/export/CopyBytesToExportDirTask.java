/*
 * Writes an in-memory byte array into the export directory at the given path as a MEDIA file,
 * using the array length as both the task size and the stream length.
 */
package com.albenex.pss.manager.export;

import java.io.ByteArrayInputStream;

public class CopyBytesToExportDirTask extends CopyToExportDirTask {

	private byte[] content;

	public CopyBytesToExportDirTask(ExportTaskHelper helper, String path, byte[] content) {
		super(helper, "commit file", path, content.length, ExportArtefactMetadata.empty());
		this.content = content;
	}
	
	@Override
	protected void doRun() throws Throwable {
		ByteArrayInputStream stream = new ByteArrayInputStream(content);
		helper.copyStreamToExportDir(stream, path, null, ExportFileType.MEDIA, content.length, metadata);
		stream.close();
	}
}
