/*
 * Uploads a job's export artefact files to a server through the VDS client, resuming each file
 * from the offset the server reports and checking each file's CRC32 against the digest the server
 * returns. doRun gets the client and job, records the upload file list on the job unless it is
 * already uploading, then runs uploadJob. Each pass waits for a connection, sends a manifest to
 * learn how much of each file is already stored, uploads every file from that point and then
 * signals completion. A transient UploadException sleeps and repeats the whole pass, while any
 * other UploadException is handed to the upload helper and ends the task. The progress fields hold
 * the current file index and byte counts and are turned into the step's percentage and message.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.export.UploadException;
import com.albenex.pss.manager.logic.vds.VdsClient;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.ExportJobUploadFile;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.manager.webserver.vds.VdsExportHandler;
import com.albenex.pss.util.CRC32Checkpoints;
import com.albenex.pss.util.CrcComputingInputStream;
import com.albenex.pss.util.DataUtil;
import com.albenex.pss.util.FileInputStream;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.Progress;
import com.albenex.pss.util.json.Transport;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * Task for uploading export artefacts to a Vds.
 *
 *
 */
public class VdsUploadArtefactsTask extends ExportTask {

	private static final Log LOG = Log.makeLog();
	
	/**
	 * Sleep in milliseconds before retrying when the transient exception requires backoff;
	 * otherwise the shorter fast-retry delay below is used.
	 */
	private static final long WAIT_UNTIL_RETRY = 5000;
	private static final long WAIT_UNTIL_FAST_RETRY = 100;
	
	
	
	/**
	 * Filled once in the constructor and read only when the job's upload file list is rebuilt.
	 */
	private List<ExportTempFileLocalReference> artefacts = new ArrayList<ExportTempFileLocalReference>();
	private VdsClient client;
	
	private ExportJob job;
	
	//	State
	private long[] fileSizesToUpload;
	/**
	 * Sum of fileSizesToUpload; sent with the manifest and used as the denominator of the overall
	 * percentage.
	 */
	private long totalBytesToUpload;
	/**
	 * Zero-based index of the file in progress, shown 1-based in the status message.
	 */
	private int uploadingFileNumber;
	/**
	 * Sum of the sizes of all files before uploadingFileNumber; it is recomputed for each file
	 * rather than accumulated.
	 */
	private long completedFileBytesUploaded;
	/**
	 * Bytes of the current file counted as sent, kept within 0 to that file's size.
	 */
	private long thisFileBytesUploaded;
	
	
	
	
	
	/**
	 * A null artefact list leaves the task with no artefacts; each temp file is turned into a
	 * local reference. The single progress step added here is the one uploadUpdateStatus later
	 * updates.
	 */
	protected VdsUploadArtefactsTask(ExportTaskHelper helper, List<ExportTempFile> artefacts) {
		super(helper);
		
		if (artefacts != null) {
			for (ExportTempFile ref : artefacts) {
				this.artefacts.add(getLocalRef(ref));
			}
		}
		
		addProgressStep("Uploading", 100, 20000);
		
	}

	@Override
	protected void doRun() throws Throwable {
		// Client and job are fetched at run time, and every later method reads these fields, so
		// they must be set before anything else runs.
		client = helper.getLogic().getVdsClient();
		job = helper.getJob();
		
		LOG.info("Uploading: " + job.getSignature());
		
		// Must come before uploadJob, which reads the job's upload file list.
		setJobToUploadingState();
		uploadJob();
	}
	
	private void setJobToUploadingState() {
		// When the job is already in UPLOADING state its saved file list is kept unchanged instead
		// of being rebuilt from the artefacts.
		if (job.getState() != ExportJob.ExportJobState.UPLOADING) {
			job.getUploadFiles().clear();
			for (ExportTempFileLocalReference ref : artefacts) {
				// The temp files must outlive this task, since an upload pass may be retried
				// later.
				ref.getTempFile().deferAutoDeleteUntilJobComplete();
				// Only the file name is stored as the relative path; getNamedTempFile resolves it
				// back to a file on disk.
				job.getUploadFiles().add(new ExportJobUploadFile(ref.getLocalFile().getName()));
			}
			// Persists the list before any byte is sent.
			helper.getUploadHelper().saveJobReadyForUpload();
		}
	}

	//  Upload all the artefacts
	private void uploadJob() throws Throwable {
		//	Obtain list of all files to upload with relative paths
		List<ExportJobUploadFile> uploadFiles = job.getUploadFiles();
		int numFiles = uploadFiles.size();		
		// Sizes are read from disk once. A missing file throws IOException, which is not an
		// UploadException, so it escapes the retry loop.
		long[] totalFileSize = getUploadFileSizes(uploadFiles);
		assert totalFileSize.length == numFiles;
		setUploadSize(totalFileSize);
		progressStartUploading();
		
		
		// One checkpoint set per file, created outside the loop so each file's set is reused by
		// every pass.
		CRC32Checkpoints[] crcCheckpoints = new CRC32Checkpoints[numFiles];
		for (int i = 0; i < numFiles; i++) {
			crcCheckpoints[i] = new CRC32Checkpoints();
		}
		
		// Highest file index that finished in an earlier pass; -1 means none has finished yet.
		int completedFileIndex = -1;
		boolean completedUpload = false;
		while (!completedUpload) {
			helper.yield();
			try {
				waitForVaultConnectivity();
				
				// One entry per upload file in the same order; the length is checked inside
				// getUploadedFileSizes.
				long uploadedFileSizes[] = getUploadedFileSizes();
				
				for (int i = 0; i < numFiles; i++) {
					ExportJobUploadFile file = uploadFiles.get(i);				
					// Example: on the first pass completedFileIndex is -1, so no file is flagged.
					// If file 1 then fails with a transient error, the next pass flags only file
					// 0.
					uploadFile(file, uploadedFileSizes[i], crcCheckpoints[i], i, i <= completedFileIndex);
					// Reached only when uploadFile returns without throwing, so a failed file is
					// never marked complete.
					completedFileIndex = Math.max(completedFileIndex, i);
				}
				
				// Notifications are flushed before completion is sent and are suppressed only
				// after completion succeeds.
				helper.getUploadHelper().flushCvmNotifications();
				
				//	Send completion back
				sendUploadExportJobComplete(job);
				helper.getUploadHelper().suppressCvmNotifications();
				completedUpload = true;
			} catch (UploadException e) {
				LOG.error(e, "Error uploading artefacts");
				
				// A transient error repeats the whole pass, including a fresh manifest. If the
				// sleep is interrupted, the interrupt flag is restored and the loop still
				// continues.
				if (e.isTransient()) {
					LOG.info("Retrying in %s ms (job: %s )", WAIT_UNTIL_RETRY, job.getSignature());
					
					try {
						// Backoff gives 5000 ms; otherwise the wait is 100 ms.
						Thread.sleep(e.isBackoffRequired() ? WAIT_UNTIL_RETRY : WAIT_UNTIL_FAST_RETRY);
					} catch (InterruptedException x) {
						helper.yield();
						LOG.error(x, "Thread interrupted");
						Thread.currentThread().interrupt();
					}				
				} else {
					// Completion is not sent on this path; the loop simply ends.
					helper.getUploadHelper().handleNonTransientUploadException(e);
					completedUpload = true;
				}
			}
		}
	}

	/**
	 * Resets every progress counter. For example, sizes {100, 300} give a total of 400.
	 */
	public void setUploadSize(long[] fileSizes) {
		fileSizesToUpload = fileSizes;
		totalBytesToUpload = 0;
		for (long i : fileSizes) {
			totalBytesToUpload += i;
		}
		uploadingFileNumber = 0;
		completedFileBytesUploaded = 0;
		thisFileBytesUploaded = 0;
	}

	/**
	 * Any non-OK status becomes an UploadException built from the response, so its transience
	 * follows the response.
	 */
	private void sendUploadExportJobComplete(ExportJob job) throws UploadException, InterruptedException {
		VdsResponse response = this.client.uploadExportJobComplete(job);
		if (!response.isOk()) {
			throw new UploadException(response, "Error completing response: %s - %s", 
					new Object[] { response.getStatus(), response.getStatusMessage() } );		
		}		
	}

	private void waitForVaultConnectivity() throws InterruptedException {
		client.waitForVaultConnection();
	}
	
	
	
	/**
	 * 	Send a manifest of data to be uploaded, get back offsets, or completion.
	 */
	
	private long[] getUploadedFileSizes() throws UploadException, InterruptedException {
		//	Convert to array of relative paths
		List<String> relativeFilePaths = new ArrayList<String>(job.getUploadFiles().size());
		for (ExportJobUploadFile file : job.getUploadFiles()) {
			relativeFilePaths.add(file.getRelativePath());
		}
		
		// The manifest carries totalBytesToUpload, so setUploadSize must have run first.
		VdsResponse sendManifestResponse = client.sendUploadManifest(job, relativeFilePaths.toArray( new String[relativeFilePaths.size()] ), totalBytesToUpload);
		if (!sendManifestResponse.isOk()) {
			throw new UploadException(sendManifestResponse, "Error contacting server with manifest: %s", new Object[] { sendManifestResponse });
		}

		long[] uploadedAlready;
		try {
			// Expected to be the number of bytes the server already holds for each file.
			uploadedAlready = sendManifestResponse.getPayload(long[].class);
		} catch (Transport.TransportException e) {
			throw new UploadException(false, "Invalid payload in response to sendUploadManifest: %s",
					new Object[] {e.getMessage()});
		}
		
		if (uploadedAlready == null) {
			throw new UploadException(false, "No payload in response to sendUploadManifest: %s", new Object[] { sendManifestResponse });
		}
		// A length mismatch would pair offsets with the wrong files, so it is rejected.
		if (uploadedAlready.length != job.getUploadFiles().size()) {
			throw new UploadException(false, "sendUploadManifest return %d files; expected %d", new Object[] { uploadedAlready.length, job.getUploadFiles().size() });
		}
		return uploadedAlready;
	}



	/**
	 * 	Obtain a list of sizes for all the files we need to upload
	 *
	 * @param uploadFiles
	 * @throws IOException
	 */
	private long[] getUploadFileSizes(List<ExportJobUploadFile> uploadFiles) throws IOException {
		long[] sizes = new long[uploadFiles.size()];
		for (int i =0; i < uploadFiles.size(); i++) {
			File file = helper.getNamedTempFile(uploadFiles.get(i).getRelativePath(), true);
			if (!file.exists()) {
				throw new IOException("Upload file " + file.getAbsolutePath() + " not found on disk");
			}
			// A file that is present but empty yields a size of 0.
			sizes[i] = file.length();
		}
		return sizes;
	}
	
	
	
	/**
	 * 	Upload an individual file from the temp directory.
	 * @param uploadFile	details of the file to upload
	 * @param uploadedAlready	how much of the file was previously uploaded
	 * @throws UploadException
	 * @throws IOException
	 */
	
	public void uploadFile(ExportJobUploadFile uploadFile, long uploadedAlready, CRC32Checkpoints crcCheckpoints, int fileIndex, boolean previouslyCompletedFile) throws UploadException, IOException, InterruptedException {
		String relativePath = uploadFile.getRelativePath();
		File file = helper.getNamedTempFile(uploadFile.getRelativePath(), true);

		if (!file.exists()) {
			throw new IOException("File doesn't exist: " + file.getAbsolutePath());
		}
		helper.yield();
		
		// The size is read again here rather than taken from fileSizesToUpload.
		long size = file.length();
		
		//	Strip the leading separator if present
		if (relativePath.startsWith(File.separator)) {
			relativePath = relativePath.substring(1);
		}
		
		// There are three cases. If the server holds the whole file and it finished in an earlier
		// pass, nothing is done. If the server holds the whole file but it was not flagged, the
		// file still goes through the stream with zero bytes left, so the server's CRC gets
		// checked. Otherwise the upload starts from the server's offset.
		if (uploadedAlready == size) {
			if (previouslyCompletedFile) {
				return;
			}
			LOG.info("Job %s checking CRC for file %s (%d)", job.getSignature(), file.getAbsolutePath(), uploadedAlready);
		} else {
			LOG.info("Job %s uploading file %s (%d->%d)", job.getSignature(), file.getAbsolutePath(), uploadedAlready, (size-1));
		}
		
		// Caps a server offset beyond the local size. For example, server 1200 and file 1000 give
		// a start of 1000, and 0 bytes are sent.
		final long uploadStartOffset = Math.min(uploadedAlready,  size);
		progressStartUploadingFile(fileIndex, uploadStartOffset);
		
		
		try (CrcComputingInputStream fis = new CrcComputingInputStream(new FileInputStream(file), crcCheckpoints)) {
			// Advances past the prefix the server already holds, so the client reads only the
			// remainder.
			fis.skip(uploadStartOffset);
			
			final long bytesToUpload = size - uploadStartOffset;
			Progress progress = new Progress(bytesToUpload, null, new Progress.Monitor() {
				@Override
				public void progress(Progress progress) {
					try {
						helper.yield();
						// Reports the start offset plus the bytes done minus 5000, clamped by
						// setBytesUploaded. For example, offset 0 with 3000 done shows 0, and
						// offset 10000 with 2000 done shows 7000.
						setBytesUploaded(uploadStartOffset + progress.getDone() - 5000);
					} catch (Throwable t) {
						LOG.error(t, "Progress threw");
						// Rethrown, so the failure propagates into the client's upload call.
						throw t;
					}
				}
			});
			
			Digest uploadedAlreadyDigest = null;
			// A digest is sent only when resuming mid-file; a start at 0 sends null.
			if (uploadStartOffset != 0) {
				// getCrc is read right after the skip, so this is the CRC of the prefix the server
				// should already hold, encoded as an unsigned int.
				uploadedAlreadyDigest = new Digest(Digest.DigestType.CRC32, DataUtil.writeUnsignedInt(fis.getCrc()));
			}
			
			long startTime = System.currentTimeMillis();
	
			VdsResponse uploadResponse = this.client.uploadExportFile(job, 
					relativePath, 
					uploadStartOffset, 
					size, 
					uploadedAlreadyDigest, 
					fis,
					progress);
			
			if (!uploadResponse.isOk()) {
				throw new UploadException(uploadResponse, "Error during upload of %s: %s - %s",
						new Object[] { relativePath, uploadResponse.getStatus(), uploadResponse.getStatusMessage() });		
			}
			
			long endTime = System.currentTimeMillis();
			long elapsedTime = endTime - startTime;
			// Bits per millisecond equals kbit/s, and elapsed time is floored at 1 ms. For
			// example, 1,000,000 bytes in 2000 ms gives 4000 kbit/s.
			double rate = ((double)8 * bytesToUpload) / Math.max(1, elapsedTime);
			LOG.info("Job %s file %s uploaded in %dms; %fkbit/s", job.getSignature(), file.getAbsolutePath(), elapsedTime, rate);
			VdsExportHandler.VdsExportFilePutResponse putResponse;
			try {
				putResponse = uploadResponse.getPayload(VdsExportHandler.VdsExportFilePutResponse.class);
			} catch (Transport.TransportException e) {
				throw new UploadException(false, "Failed to decode upload response: %s", new Object[] {e.getMessage()});
			}
	
			if ((putResponse==null) || (putResponse.digest==null)) {
				throw new UploadException(false, "Digest missing from response for upload of %s", new Object[] { relativePath });
			}
			
			// The first four bytes of the server's digest are read as an unsigned int and compared
			// with getCrc after the whole file has been read.
			long reportedCrc = DataUtil.getUnsignedInt(putResponse.digest.digest, 0);
			long calculatedCrc = fis.getCrc();
			
			if (reportedCrc != calculatedCrc) {
				throw new UploadException(true, "Incorrect digest for upload of %s; expected %08x, reported %08x", new Object[] { relativePath, calculatedCrc, reportedCrc });
			}
		}
	}


	private long getThisFileSize() {
		// An index past the end gives size 0, which uploadUpdateStatus shows as 100%.
		return (uploadingFileNumber < fileSizesToUpload.length) ? fileSizesToUpload[uploadingFileNumber] : 0;
		
	}
	
	private void progressStartUploading() throws InterruptedException {
		helper.getUploadHelper().flushCvmNotifications();

		completedFileBytesUploaded = 0;
		uploadingFileNumber = 0;
		thisFileBytesUploaded = 0;
		uploadUpdateStatus();
	}
	

	/**
	 * Example: sizes {100, 300, 200} with fileIndex 2 give completedFileBytesUploaded = 400.
	 */
	private void progressStartUploadingFile(int fileIndex, long offsetInFile) {
		completedFileBytesUploaded = 0;
		for (int i = 0; (i < fileIndex) && (i < fileSizesToUpload.length); i++) {
			completedFileBytesUploaded += fileSizesToUpload[i];
		}
		uploadingFileNumber = fileIndex;
		thisFileBytesUploaded = offsetInFile;
		uploadUpdateStatus();	
	}

	private void setBytesUploaded(long bytesUploaded) {
		// Clamped, so a negative or oversized report stays within 0 to the current file's size.
		thisFileBytesUploaded = Math.max(0, Math.min(getThisFileSize(), bytesUploaded));
		uploadUpdateStatus();
	}

	private void uploadUpdateStatus() {
		long thisFileSize = getThisFileSize();
		// Example: 150 of 300 bytes gives 50; integer division truncates.
		int filePercentageComplete = (thisFileSize <= 0) 
				? 100
						: (int) ((100 * thisFileBytesUploaded) / thisFileSize);
		
		long totalBytesUploaded = completedFileBytesUploaded + thisFileBytesUploaded;
		
		// Example: 400 completed plus 150 of a 600 total gives 91.
		int uploadPercentageComplete = (totalBytesToUpload <= 0) 
				? 100
						: (int) ((100 * totalBytesUploaded) / totalBytesToUpload);
		
		
		
		// Produces, for example, "Uploading file 3/3 (50%)".
		String msg = String.format("Uploading file %d/%d (%d%%)", (uploadingFileNumber + 1), fileSizesToUpload.length, filePercentageComplete);
		getCurrentProgressStep().updateProgress(msg, uploadPercentageComplete);
	}

}
