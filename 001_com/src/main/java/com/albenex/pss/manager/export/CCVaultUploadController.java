/*
 * Uploads every file of one export job to the vault, then blocks the calling thread until all
 * files finish or the upload is stopped. run locks a file-store file for each export file that has
 * no plain local file, wraps each file in a CCVaultFileUpload, and creates one prioritised chunk
 * per chunk whose process calls processExportFileChunk. A shared latch counts down once per
 * finished file. The first unabandoned chunk failure flags all chunks abandoned, abandons the job
 * in the scheduler and shuts the latch with its cause; shutdown does the same from outside.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.ccvault.CCVaultLogic;
import com.albenex.pss.manager.logic.ccvault.CCVaultServiceManager;
import com.albenex.pss.manager.logic.ccvault.RequestAborter;
import com.albenex.pss.manager.logic.ccvault.upload.Chunk;
import com.albenex.pss.manager.logic.ccvault2.FileMappedUpload;
import com.albenex.pss.manager.logic.ccvault2.MappedFile;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreDir;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.model.ExportJob;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.CountDownLatchWithShutdown;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.SliceInputStream;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.http.HttpMethod;

public class CCVaultUploadController {
	private final CCVaultExporter.Logger logger;
	private final Logic logic;
	private final CCVaultChunkUploadScheduler scheduler;
	private final CCVaultServiceManager service;
	private final Map<String, CCVaultExporter.ExportFile> exportFiles;
	private final FileMappedUpload upload;
	private final CCVaultController vaultController;
	private final Progress progress;
	private final List<CCVaultPrioritisedChunk> chunks = new ArrayList<>();
	private List<CCVaultFileUpload> fileUploads = new ArrayList<>();
	/**
	 * Created in run with one count per entry of upload.files; shutdown skips it while it is still
	 * null.
	 */
	private CountDownLatchWithShutdown filesLatch;
	private ExportJob job;
	private LockedFileStoreDir lockedFileStoreDir;
	
	public interface ChunkProcess {
		void upload( Runnable completer );
	}
	
	public interface Progress {
		void updateProgress( int percent );
	}

	public CCVaultUploadController(Logic logic, CCVaultChunkUploadScheduler scheduler, CCVaultServiceManager service, Map<String, CCVaultExporter.ExportFile> exportFiles,
			FileMappedUpload upload, CCVaultController vaultController, ExportJob job,
			CCVaultExporter.Logger logger, Progress progress) {
		this.logic = logic;
		this.scheduler = scheduler;
		this.service = service;
		this.exportFiles = exportFiles;
		this.upload = upload;
		this.vaultController = vaultController;
		this.job = job;
		this.logger = logger;
		this.progress = progress;
	}

	/**
	 * The outcome goes to the handler instead of being thrown, and every exit path closes the
	 * locked files first.
	 */
	public void run( ResultHandler<Void> result ) {
		logger.log( "Starting vault upload controller (%s)", job.getSignature());
		try {
			filesLatch=new CountDownLatchWithShutdown(upload.files.size());
			for( CCVaultExporter.ExportFile exportFile : exportFiles.values() ) {
				MappedFile file = CCVaultExporter.getUploadFileForId(exportFile.id, upload, logic.ccVaultLogic().getMode());
				if( file==null )
					throw new IllegalStateException("Upload not found for "+exportFile.name);
				LockedFileStoreFile lockedFile = null;
				try {
					// Only a file with no plain local file is locked. An asset file takes a file
					// from one locked directory of its video file, opened on first use and shared.
					// Any other file locks the video file itself.
					if( exportFile.file == null )
						if( exportFile.assetFile == null )
							lockedFile = logic.getLockedFileStoreFile(exportFile.videoFile, true);
						else {
							if( lockedFileStoreDir == null ) 
								lockedFileStoreDir = logic.getLockedFileStoreDir(exportFile.videoFile, true);
							lockedFile = lockedFileStoreDir.file(exportFile.assetFile.getName());
						}
				} catch( Exception e ) {
					closeFiles();
					result.handle(AsyncResult.failedResult(e));
					return;
				}
				CCVaultFileUpload fileUpload = new CCVaultFileUpload( file, exportFile, lockedFile);
				fileUploads.add( fileUpload );
				setupPrioritisedChunks(file, fileUpload);
			}
			// Chunks are handed over only after every file is set up, so a lock failure above
			// returns before any chunk is scheduled.
			scheduler.addChunks( job, chunks );
			try {
				// Blocks until every file has counted down or the latch is shut down. An exception
				// here is reported as the failure, and an InterruptedException also has the
				// thread's interrupt flag restored.
				filesLatch.await();
				closeFiles();
				
				logger.log( "Vault upload controller completed successfully (%s).", job.getSignature());
				result.handle(AsyncResult.succeededResult());
			} catch (Exception e) {
				closeFiles();
				logger.log( "Vault upload controller completed with error (%s).", job.getSignature());
				result.handle(AsyncResult.failedResult(e));
				if( e instanceof InterruptedException)
					Thread.currentThread().interrupt();
			}
		} catch( Throwable e ) {
			closeFiles();
			logger.log( "Vault upload controller completed with error (%s).", job.getSignature());
			result.handle(AsyncResult.failedResult(e));
		}
	}

	void setupPrioritisedChunks(MappedFile file, CCVaultFileUpload fileUpload) {
		file.chunks.forEach( chunk -> {
			// One aborter per chunk, keyed by job id and chunk text.
			RequestAborter aborter = new RequestAborter( job.getId(), chunk.toString());
			CCVaultPrioritisedChunk prioritisedChunk = new CCVaultPrioritisedChunk( chunk, job );
			prioritisedChunk.setProcess( completer -> {
				processExportFileChunk(service, fileUpload, chunk, vaultController, aborter, res ->  {
					try {
						scheduler.removeRequestAbortListener(aborter);
						if( res.failed() ) {
							// Only an unabandoned chunk reacts to its failure. abandonChunks flags
							// every chunk, so a failure that comes after it is only logged.
							if( !prioritisedChunk.abandoned ) {
								logger.log( "Chunk upload [%s] (%s) failed for job %s", fileUpload.getExportFile()!=null ? fileUpload.getExportFile().name : "n/a", chunk.toString(), job.getSignature() );								
								try {
									abandonChunks();
									scheduler.abandonUpload(job);
								}finally {
									// This is in finally so that run wakes with the failure cause
									// even if abandoning throws.
									filesLatch.shutdown(res.cause());
								}
							} else {
								logger.log( "Chunk upload [%s] (%s) abandoned for job %s", fileUpload.getExportFile()!=null ? fileUpload.getExportFile().name : "n/a", chunk.toString(), job.getSignature() );								
							}
						} else {
							logger.log( "Chunk uploaded [%s : %s]. (%s)",  job.getSignature(), fileUpload.getExportFile()!=null ? fileUpload.getExportFile().name : "n/a", chunk.toString()); 
							
							// True once this file has no chunks left, so its latch count is
							// released and its lock freed without waiting for the other files.
							if( fileUpload.chunkUploaded(chunk) ) {
								filesLatch.countDown();
								fileUpload.close();
							}
						}
					} finally {
						// The completer passed to run is called whatever the outcome.
						completer.run();
					}
				});
			});
			chunks.add( prioritisedChunk );
		});
	}
	
	void abandonChunks() {
		chunks.forEach(chunk -> chunk.abandoned = true );
	}
	
	void closeFiles() {
		// Files are closed before the shared directory. The finally closes the directory even if a
		// file close throws, and nulling it stops a second call, such as shutdown after run, from
		// closing it again.
		try {
			fileUploads.forEach( CCVaultFileUpload::close );
		} finally {
			if( lockedFileStoreDir != null ) {
				lockedFileStoreDir.close();
				lockedFileStoreDir = null;
			}
		}
	}
	
	/**
	 * Meant for another thread while run is blocked. It abandons the job in the scheduler,
	 * releases the latch with no cause, and frees the locks.
	 */
	public void shutdown() {
		logger.log( "Vault upload controller shutting down (%s).", job.getSignature());
		scheduler.abandonUpload(job);
		if( filesLatch!=null ) {
			filesLatch.shutdown();
		}
		closeFiles();
	}

	private void processExportFileChunk(CCVaultServiceManager service, CCVaultFileUpload fileUpload,final Chunk chunk, CCVaultController controller, RequestAborter aborter, ResultHandler<Void> result) {
		logger.log( "Processing chunk [%s : %s]. (%s) ",  job.getSignature(), fileUpload.getExportFile()!=null ? fileUpload.getExportFile().name : "n/a", chunk.toString());
		
		// Jetty's HttpMethod.fromString returns null for a name it doesn't know, so such a chunk
		// fails before anything is read.
		if( HttpMethod.fromString(chunk.method.name()) == null ) {
			result.handle(AsyncResult.failedResult(new IllegalArgumentException("Unknown method : "+chunk.method)));
			return;
		}				
		try {
			progress.updateProgress( fileUpload.progress() );
			// Each call opens a fresh slice from chunkStart for length bytes, taken from the plain
			// file if there is one and from the locked file otherwise. The wrapper adds each
			// reported byte count to the chunk and pushes the file's percentage to progress.
			CCVaultLogic.ChunkProvider streamProvider = () -> {
				InputStream stream;

				if( fileUpload.getExportFile().file != null ) {					
					stream = SliceInputStream.get(new FileInputStream(fileUpload.getExportFile().file), chunk.chunkStart, chunk.length);
				} else 
					stream = fileUpload.getLockedFileStoreFile().readSlice(chunk.chunkStart, chunk.length);
				return new CCVaultExporter.RelativeProgressInputStream( stream, bytes -> {
					chunk._bytesProcessed +=bytes;
					progress.updateProgress( fileUpload.progress() );
				} );
			};
			// Registered just before the upload. The completion handler in setupPrioritisedChunks
			// removes it on success and on failure alike.
			scheduler.addRequestAbortListener(aborter);			
			logic.ccVaultLogic().uploadChunk(service, chunk, streamProvider, 0L, controller, aborter, res -> {
				try {					
					if(res.failed()) {
						result.handle(AsyncResult.failedResult(res.cause()));
						return;
					}
					
					result.handle(AsyncResult.succeededResult());		
				} catch( Exception e1 ) {
					result.handle(AsyncResult.failedResult(e1));										
				}
			});
		} catch( Exception e ) {
			// Setup errors become a failed result, so the chunk callback and its completer still
			// run.
			result.handle(AsyncResult.failedResult(e));
		}
	}
	
	


}
