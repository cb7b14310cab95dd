/*
 * An export task that uploads one video, with optional media marks, to the vault and retries on
 * HTTP failures. initialise must run first: it builds the one-device, one-file map and adds
 * progress steps sized from estimated upload times. doRun always takes the retrying path, because
 * repeatOnError is fixed to true. Each attempt creates a new exporter, and interrupt shuts that
 * exporter down.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.ccvault.CCVaultMediaMark;
import com.albenex.pss.manager.logic.ccvault.CCVaultServiceManager;
import com.albenex.pss.manager.logic.ccvault.exception.AuthException;
import com.albenex.pss.manager.logic.ccvault.exception.HttpException;
import com.albenex.pss.manager.logic.ccvault.exception.TerminalException;
import com.albenex.pss.manager.model.AssetFile;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.util.Log;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class CCVaultUploadTask extends CCExporterTask implements InterruptibleTask {
	
	/**
	 * Pause between attempts, in milliseconds.
	 */
	private static final long WAIT_UNTIL_RETRY = 5_000L;
	private static final Log LOG = Log.makeLog();
	/**
	 * Assumed upload speed in bytes per second; size * 1000 / UPLOAD_RATE gives milliseconds.
	 */
	public static final int UPLOAD_RATE = 111_111;
	public static final long TYPICAL_PICTURE_SIZE_BYTES = 200_000L;
	
	private Map<Device, Map<String, ExportFile>> deviceVideos;
	private final boolean repeatOnError;
	private List<CCVaultMediaMark> mediaMarks;
	
	/**
	 * Per-file data of this task, which uploadFiles converts to CCVaultExporter.ExportFile.
	 */
	static class ExportFile {
		ExportTempFile artefact;
		ExportTempFileLocalReference artefactReference;
		VideoFile videoFile;
		AssetFile assetFile;
		String name;
		Date startTimeStamp;
		Date endTimeStamp;
		UUID exportVideoFileId;
		
		ExportFile( VideoFile videoFile, ExportTempFile artefact, String name, Date startTimeStamp, Date endTimeStamp, UUID exportVideoFileId ) {
			this.videoFile = videoFile;
			this.artefact = artefact;
			this.name = name;
			this.startTimeStamp = startTimeStamp;
			this.endTimeStamp = endTimeStamp;
			this.exportVideoFileId = exportVideoFileId;
		}
	}
	
	public CCVaultUploadTask(ExportTaskHelper helper) {
		super(helper);
		this.type = ExportTaskType.COPY;
		helper.registerInterruptibleTask(this);
		repeatOnError = true;
	}

	Map<Device, Map<String, ExportFile>> createDeviceVideos(final Device device, String fileName,
			final ExportFile file) {
		Map<String, ExportFile> deviceMap = new HashMap<>(); // key = archive file name
		deviceMap.put( fileName, file );
		Map<Device,Map<String,ExportFile>> deviceVideos = new HashMap<>();
		deviceVideos.put( device, deviceMap );
		return deviceVideos;
	}
	
	CCVaultUploadTask initialise(Device device, final String fileName, final ExportFile file, List<CCVaultMediaMark> mediaMarks ) {
		deviceVideos = createDeviceVideos(device, fileName, file);

		// We don't know how long this might take, so best guess is typically that it takes a few seconds to get going
		this.addProgressStep("Connect to the vault", 2000.0);
		this.mediaMarks = mediaMarks;
		if(mediaMarks != null) {
			// The file of each media mark is replaced with a local reference flagged optional.
			mediaMarks.forEach( m -> {
				ExportTempFileLocalReference ref = this.getLocalRef(m.getMediaMarkFile());
				ref.setOptional(true);
				m.setFile(ref);
			});
		}
		deviceVideos.values().stream().flatMap( m -> m.values().stream()).forEach(ef -> {
			if(ef.artefact != null) {
				ef.artefactReference = this.getLocalRef(ef.artefact); 
			}
			// A 10,000,000-byte file gives 10,000,000 * 1000 / 111,111, about 90,000 ms. The
			// artefact's estimated size is used ahead of the video file's size.
			long size = ef.artefact != null ? ef.artefact.getEstimatedSize() : ef.videoFile.safeGetSize();
			this.addProgressStep("Uploading video to the vault", 100, size * 1000.0 / UPLOAD_RATE);

			if(mediaMarks != null) {
				for(int i = 0;i< mediaMarks.size(); i++) {
				// We know these are typically these will be taking a small amount of time - say 1 - 2 seconds (we take an average of 1.8 secs)
					this.addProgressStep("Uploading media mark to the vault", 100, TYPICAL_PICTURE_SIZE_BYTES * 1000.0 / UPLOAD_RATE);
				}
			}
		});
		this.addProgressStep("Completing with the vault", 100, 1000.0);
			
		return this;
	}

	@Override
	protected void doRun() throws Throwable {
		if( repeatOnError )
			uploadFilesUntilFinished();
		else
			uploadFiles();
	}

	@Override
	public void interrupt() {
		// exporter is set only once uploadFiles has started, so an interrupt before that does
		// nothing.
		if( exporter != null ) 
			exporter.shutdown();
	}

	/**
	 * Retries only an ExportException caused by HttpException, or any other Throwable that isn't a
	 * TerminalException. Terminal, auth and other export failures propagate at once.
	 */
	void uploadFilesUntilFinished() throws InterruptedException  {		
		while( true ) {			
			helper.yield();

			try {
				uploadFiles();
				break; // all good - no errors so move on.
			} catch( ExportException e ) {
				helper.yield();
				
				if (e.getCause() instanceof TerminalException || e.getCause() instanceof AuthException) {
					throw e;
				}	
				
				if (!(e.getCause() instanceof HttpException )) 	{
					throw e;
				}
			} catch( Throwable t ) {
				helper.yield();
				
				// A TerminalException thrown directly, such as the disabled-export check in
				// uploadFiles, ends the loop wrapped in an ExportException.
				if( t instanceof TerminalException ) {
					throw new ExportException( t );
				}
				if( t.getMessage() == null )
					LOG.error(t, t.toString() );
				else
					LOG.error(t.getMessage() );						
			}
			//give up - if the ccvault is offline
			
			if (helper.getLogic().ccVaultLogic().getHelper() == null) {
				// Checked after every failed attempt; with no vault helper the loop ends with an
				// Error instead of sleeping.
				throw new Error("CCVault is offline");
			}
			
			LOG.info( "Retrying in %s ms (job: %s )", WAIT_UNTIL_RETRY, helper.getJob().getSignature());				
			// Progress is rewound so the next attempt reports from the start.
			resetProgress();		
			waitUntilRetry();
		}
	}
	
	void waitUntilRetry() throws InterruptedException {
		Thread.sleep( WAIT_UNTIL_RETRY );
	}

	void uploadFiles() throws Throwable {
		if( !helper.getLogic().ccVaultLogic().isEnabled() )
			throw new TerminalException( "Recordings export is not enabled." ); 
		
		// If getHelper() returns null here, the NullPointerException is logged by
		// uploadFilesUntilFinished, which then throws the offline Error.
		CCVaultServiceManager service = helper.getLogic().ccVaultLogic().getHelper().getVaultServiceManager();
		
		if( service != null ) {
			// A new exporter for each attempt, stored in the inherited field that interrupt shuts
			// down.
			exporter = createExporter( LOG::info );
			
			for (Map.Entry<Device, Map<String, ExportFile>> entry : deviceVideos.entrySet()) {
				helper.yield();				
									
				Map<String, CCVaultExporter.ExportFile> videos = new LinkedHashMap<>();
				for( Map.Entry<String, ExportFile> e : entry.getValue().entrySet() ) {
					ExportFile ef = e.getValue();
					// The local file comes from the artefact reference when one exists, and the
					// size from the video file when one exists; both are otherwise passed as null.
					videos.put(e.getKey(), new CCVaultExporter.ExportFile( ef.videoFile, ef.artefactReference == null ? null : ef.artefactReference.getLocalFile(), ef.name,
							ef.startTimeStamp, ef.endTimeStamp, null, ef.videoFile != null ? ef.videoFile.getSize() : null, CCVaultExportFileType.VIDEO_FILE, mediaMarks, null, null ));
				}
				
				exporter.exportVideoFile( service, videos, this );
			}
		} else {
			throw new IllegalStateException("Vault Upload Service is not available. Is it configured?");
		}
	}	
}
