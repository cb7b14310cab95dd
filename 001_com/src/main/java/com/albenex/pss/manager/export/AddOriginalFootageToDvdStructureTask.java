/*
 * Copies the original footage of an incident into an "original-footage" folder inside a DVD file
 * structure taken from an earlier export step, with one numbered subfolder per clip. The
 * constructor adds one progress step per video file, weighted by an estimated copy time, and sizes
 * the output artefact by the summed file sizes. doRun then walks the clips in order, advances
 * progress once per file it copies, and reads each file through a locked file-store handle that is
 * closed after its copy.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.model.IncidentVideoClip;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.time.ZoneId;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;

public class AddOriginalFootageToDvdStructureTask extends ExportTask
{
	private ExportTempFile dvdFileStructureArtefact;

	protected AddOriginalFootageToDvdStructureTask(ExportTaskHelper helper, ExportTempFile src)
	{
		super(helper);

		long size = 0;
		for (VideoFile videoFile : helper.getIncident().getAllVideoFiles(false))
		{
			// Sizes below 256 are raised to 256, so every file adds some weight and some size.
			long fileSize = Math.max(256, videoFile.safeGetSize());

			// Divides by 2E07 after scaling by 1000; for example, a 100,000,000 size gives
			// round(5000.0) = 5000, and sizes under 10,000 round to 0, which the next line lifts
			// to 1.
			long timeEstimate = Math.round(fileSize * 1000.0 / 2E07);

			// Add a minimum bound
			addProgressStep("Copying original footage", 100, Math.max(1, timeEstimate));

			size += fileSize;
		}

		// The artefact wraps src and carries the total of the clamped sizes, not the raw ones.
		dvdFileStructureArtefact = new ExportTempFile(this, src, size);
	}

	public ExportTempFile getFileStructure()
	{
		return dvdFileStructureArtefact;
	}

	@Override
	protected void doRun() throws InterruptedException, IOException
	{
		File dvdFileStructure = dvdFileStructureArtefact.getLocalFile();
		File originalFootageFolder = new File(dvdFileStructure, "original-footage");
		// mkdir returns false if the folder already exists, so a second run against the same
		// structure throws instead of mixing its output into the first run's.
		if (!originalFootageFolder.mkdir())
			throw new IOException("Failed to create directory " + originalFootageFolder);

		int segmentIndex = 0;
		for (IncidentVideoClip incidentClip : helper.getIncident().getClips())
		{
			// Incrementing before use numbers the segment folders from 1, in the order getClips
			// returns them.
			segmentIndex++;

			File segmentFolder = new File(originalFootageFolder, "" + segmentIndex);
			if (!segmentFolder.mkdir())
				throw new IOException("Failed to create directory " + segmentFolder);

			// Every file in a clip gets the clip's start time in its name, so the trailing file
			// index is what keeps names within a folder distinct.
			Date recordingStartTime = helper.getRecordingStartTime(incidentClip);

			for (VideoFile videoFile : incidentClip.getVideoFiles())
			{
				advanceProgress();

				try (LockedFileStoreFile file = helper.getLogic().getLockedFileStoreFile(videoFile, true))
				{
					String ext = FilenameUtils.getExtension(file.getFileName());

					// Name is device serial, formatted start time and file index joined by
					// hyphens, plus the source file's extension when it has one.
					String outputFileName = videoFile.getDevice().getSerialNumber() + "-" +
							FileExport.DATE_TIME_DF.format(
									recordingStartTime.toInstant().atZone(ZoneId.systemDefault())) + "-" +
							videoFile.getIndex();
					if (!StringUtil.isEmpty(ext))
						outputFileName += "." + ext;

					File outputFile = new File(segmentFolder, outputFileName);

					file.copyTo(outputFile);
				}
			}
		}
	}
}
