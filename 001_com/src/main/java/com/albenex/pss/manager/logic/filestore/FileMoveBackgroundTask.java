package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.manager.model.DeletionThread;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.util.FileMoveLog;
import com.albenex.pss.util.ObjectUtil;

import java.util.LinkedList;
import java.util.concurrent.TimeUnit;

/**
 * Background task for moving files.  Internally uses an async queue that tolerates temporary outages.
 */
public class FileMoveBackgroundTask implements DeletionThread.BackgroundPurgeTask {
	private static final FileMoveLog LOG = FileMoveLog.makeLog();
	
	/**
	 * Delay in seconds before the deletion thread gets this task again after a stall or a failure.
	 */
	private static final int WAIT_RETRY_SEC = 60;
	/**
	 * Caps pending moves so a stalled relocator cannot grow the queue without limit.
	 */
	private static final int MAX_QUEUE_SIZE = 10_000;
	
	
	private final FileRelocator relocator;
	private final Logic logic;
	private final LinkedList<FileMove> queue = new LinkedList<>();
	private final DeletionThread deletionThread;
	private boolean running;
	private int moveRetryCount;
	
	/**
	 * Queue is full. Probably means file move handling has hung in some way.
	 */
	public static class QueueFullException extends Exception {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Represents a queued file move.
	 */
	public static class FileMove {
		private final long sourceVideoId;
		private final long sourceFileSpaceId;
		private final long destFileSpaceId;
		
		public FileMove(long sourceVideoId, long sourceFileSpaceId, long destFileSpaceId) {
			this.sourceVideoId = sourceVideoId;
			this.sourceFileSpaceId = sourceFileSpaceId;
			this.destFileSpaceId = destFileSpaceId;
		}
	}

	/**
	 * Creates a file move task.
	 * @param logic
	 * @param deletionThread
	 * @param fileRelocator
	 */
	public FileMoveBackgroundTask(Logic logic, DeletionThread deletionThread, FileRelocator fileRelocator) {
		this.logic = logic;
		this.relocator = fileRelocator;
		this.deletionThread = deletionThread;
	}
	
	/**
	 * Queues a file move.
	 * 
	 * Note that the move is skipped if the video is not currently in the file space given by
	 *  sourceFileSpaceId.
	 * 
	 * @param sourceVideoId
	 * @param sourceFileSpaceId
	 * @param destFileSpaceId
	 * @throws QueueFullException if the queue is full. You should probably retry. If it happens again, it means the relocation
	 *  thread is stuck somewhere.
	 */
	public void addFileMove(long sourceVideoId, long sourceFileSpaceId, long destFileSpaceId) throws QueueFullException {
		// The running flag makes sure the task is handed to the deletion thread only once while
		// work remains queued.
		synchronized (lock) {
			if (queue.size() >= MAX_QUEUE_SIZE) {
				throw new QueueFullException();
			}
			queue.add(new FileMove(sourceVideoId, sourceFileSpaceId, destFileSpaceId));
			if (!running) {
				running = true;
				deletionThread.addBackgroundTask(this);
			}
		}
	}

	/**
	 * Handles at most one move per call. A true result tells the deletion thread this task is
	 * finished for now, and more work brings it back through a retry or addFileMove.
	 */
	@Override
	public boolean purge(long timeLimit) throws InterruptedException {
		try {
			logic.checkNotFrozen();
		} catch (FileStoreUnavailableException e) {
			LOG.info("File storage is unavailable. Will retry again shortly.");
			return scheduleRetry();
		}
		
		try {
			FileMove fileMove;
			synchronized (lock) {
				fileMove = queue.poll();
			}
			if (fileMove != null) {
				VideoFile videoFile = logic.videoLogic().getVideoFile(fileMove.sourceVideoId);
				FileSpace destFileSpace = logic.fileStorageLogic().getFileSpaceFromId(fileMove.destFileSpaceId);
				if (validateMove(fileMove, videoFile, destFileSpace)) {
					FileRelocator.FileRelocationResult result = relocator.relocateFile(videoFile, destFileSpace, err -> false);
					if (result.result.wasFileMoved()) {
						LOG.info("File moved successfully. %s:%s : %s", videoFile.getPath(), videoFile.getName(), result);
					} else {
						// When the destination controller reports itself broken, the move goes
						// back to the front of the queue with no limit on attempts.
						if (result.result == FileRelocator.FileRelocationResultCode.ERR_FS_UNAVAILABLE && isFilespaceUnexpectedlyBroken(fileMove.destFileSpaceId)) {
							LOG.error("File move stalled. %s;  Will retry shortly", result.message);
							// will retry
							synchronized (lock) {
								queue.addFirst(fileMove);
							}
							return scheduleRetry();
						} else {
							LOG.error("File move failed. %s:%s : %s", videoFile.getPath(), videoFile.getName(), result.message);
							// Other failures are pushed back to the head of the queue up to 3
							// times. After that the move is dropped and the counter is reset
							// below.
							if (moveRetryCount < 3) {
								moveRetryCount++;
								LOG.info("Will retry move shortly.");
								synchronized (lock) {
									queue.push(fileMove);
								}
								return scheduleRetry();
							} else {
								LOG.error("Failed to move file after %s retries", moveRetryCount);
							}
						}
					}
				}
			}
			moveRetryCount = 0;
		} finally {
			synchronized (lock) {
				// Items added while running stays true are left for the next pass, because
				// addFileMove does not reschedule the task again.
				running = !queue.isEmpty(); // don't reschedule if we're done
			}
		}
		
		return !running;
	}

	/**
	 * Returns true if the filestore controller believes the FS is broken.
	 * @param destFileSpaceId
	 * @return
	 */
	private boolean isFilespaceUnexpectedlyBroken(long destFileSpaceId) {
		FileStoreController controller = logic.fileStorageLogic().getFileStoreController(destFileSpaceId);
		return (controller.isUnexpectedlyBroken());
	}
	
	/**
	 * Schedules a retry.
	 * @return always true
	 */
	boolean scheduleRetry() {
		// Put the task back on the deletion thread only after the delay, so the failed item is not
		// retried in a tight loop.
		logic.scheduleLongTask(()->deletionThread.addBackgroundTask(this), WAIT_RETRY_SEC, TimeUnit.SECONDS);
		return true;
	}
	
	/**
	 * Returns true if the move was validated successfully.
	 * @param fileMove
	 * @param videoFile
	 * @param destFileSpace
	 * @return
	 */
	private boolean validateMove(FileMove fileMove, VideoFile videoFile, FileSpace destFileSpace) {
		if (videoFile == null) {
			LOG.error("Video file not found: %s", fileMove.sourceVideoId);
			return false;
		}
		if (destFileSpace == null) {
			LOG.error("Destination file space not found : %s", fileMove.destFileSpaceId);
			return false;
		}
		FileSpace videoFileSpace = videoFile.getFileSpace();
		if (videoFileSpace == null) {
			LOG.info("Video has been deleted : %s:%s", videoFile.getPath(), videoFile.getName());
			return false;
		}
		// Comparing the ids directly keeps a move to the current space from doing any needless
		// work.
		if (ObjectUtil.areEqual(videoFileSpace.getId(), destFileSpace.getId())) {
			LOG.info("Video is already at the destination file space : %s:%s -> %s", videoFile.getPath(), videoFile.getName(), destFileSpace);
			return false;
		}
		// Skips the move when the video is no longer in the space it was queued from, for example
		// after another relocation.
		if (videoFileSpace.getId() != fileMove.sourceFileSpaceId) {
			FileSpace sourceFileSpace = logic.fileStorageLogic().getFileSpaceFromId(fileMove.sourceFileSpaceId);
			LOG.info("Video is not in expected file space : %s -> %s", sourceFileSpace == null ? "[not found]" : sourceFileSpace, videoFile.getFileSpace());
			return false;
		}
		
		return true;
	}

	/** Guards the queue and the running flag */
	private final Object lock = new Object();
	
	/**
	 * Returns the number of items queued.
	 * @return
	 */
	public int count() {
		synchronized (lock) {
			return queue.size();
		}
	}
	
	/**
	 * Logs an error to the file move log.
	 * @param message
	 * @param args
	 */
	public static void logError(String message, Object... args) {
		LOG.error(message, args);
	}

	/**
	 * Logs an info message to the file move log.
	 * @param message
	 * @param args
	 */
	public static void logInfo(String message, Object... args) {
		LOG.info(message, args);
	}

}
