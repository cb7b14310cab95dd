/*
 * Decides how an import task's file should be converted by running the external probe tool named
 * in the init settings. A zip entry is first copied to a temp file, because probing needs seekable
 * access. The profile's limits are packed into a FileProbeCapability, and the probe result is
 * logged and returned. The temp copy is removed whether probing succeeds, returns early or throws.
 */
package com.albenex.pss.importer;

import com.albenex.pss.importer.task.FileProbeImportTask;
import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.download.MediaFileConversionInfo;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.mediaserver.video.Mp4FileVideoSource;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

public class FileProbeResourceHandler {
	
	private final static Log LOG = Log.makeLog();
	
	private final Logic logic;
	
	public FileProbeResourceHandler(Logic logic) {
		this.logic = logic;
	}
	
	
	public MediaFileConversionInfo probeFileType(InitSettings initSettings, FileProbeImportTask task) throws InterruptedException, IOException {
		
		String path = task.getPath();

		File tempFile = null;
		MediaFileConversionInfo conversionInfo;
		try {
			if (task.isInZip()) {
				// Probe tools often need seekable random access to content, which we can't get
				// from the Zip entry input stream directly. So we copy the file into a temp
				// location and check the file type from there.
				final FileSystem zipFileSystem = logic.importLogic().getFileSystemForResource(Paths.get(task.getZipPath()), task.getZipFilename());
				final Path sourcePath = zipFileSystem.getPath("/", task.getPath());
				// The random UUID prefix keeps temp names apart when several tasks probe files
				// with the same name.
				tempFile = new File(logic.getAppTempDir(), UUID.randomUUID() + "_" + task.getFilename());
				Files.copy(sourcePath, tempFile.toPath());
				path = tempFile.toPath().toString();
			}
			
			// Ignore DASH streams
			if (task.getFileType() == PssFileType.DASHZIP) {
				return new MediaFileConversionInfo();
			}
			
			
			// Resolution, bit rate and image size limits come from the import profile; the mdat
			// limit is the read count of the SHORT box search depth.
			final FileProbeCapability capability = new FileProbeCapability(task.getImportProfile().getProfile().videoResolutionLimit,
					task.getImportProfile().getProfile().videoTranscodeBitRate, task.getImportProfile().getProfile().bmpSizeLimit,
					task.getImportProfile().getProfile().gifSizeLimit, Mp4FileVideoSource.Mp4BoxSearchDepth.SHORT.maxReads);
			
			conversionInfo = FileProbeHandler.probeFileType(initSettings.getFfprobeTool(), task.getFilename(), path, capability);
			// A null result is returned as it is, without logging.
			if (conversionInfo != null) {
				LOG.info("%s conversion: %s", task.getFilename(), MetadataGsonBuilder.createSimpleGson().toJson(conversionInfo));
			}

		} finally {
			if (tempFile != null) {
				tempFile.delete();
			}
		}
		
		return conversionInfo;
	}

	
}
