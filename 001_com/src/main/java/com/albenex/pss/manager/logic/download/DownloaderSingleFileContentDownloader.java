/*
 * Downloads one remote file through a pipe controller, tracked by a small state machine (INIT,
 * DOWNLOADING, PAUSING, ABANDONING, PAUSED, FINISHED). startOrResumeDownload, or a record passed
 * to restoreFromMothball, leads to doStartDownload. That method creates or reuses a
 * CorePipeController, asks the fetch initiator to start an upload from resumePoint, and for media
 * also requests a signature. Pipe and signature callbacks are wrapped as events and handed to
 * eventAdder, so state changes run where those events are processed, not on the caller's thread.
 * The listener hears of completion only once both completedPipeState and signatureResult are set,
 * and FINISHED stops it being reported twice.
 */
package com.albenex.pss.manager.logic.download;

import com.albenex.pss.manager.logic.download.DownloadStatus.AbandonCause;
import com.albenex.pss.manager.logic.download.DownloadStatus.PauseCause;
import com.albenex.pss.manager.model.CorePipeController;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PipeController;
import com.albenex.pss.manager.model.PipeControllerListener;
import com.albenex.pss.manager.model.UploadInitiation;
import com.albenex.pss.manager.model.VideoFileTrustedTimestamp;
import com.albenex.pss.manager.model.download.DownloadTaskDto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StopWatch;
import com.albenex.pss.util.TimestampService;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class DownloaderSingleFileContentDownloader implements DownloaderFileContentDownloader, PipeControllerListener {
	private final static Log LOG = Log.makeLog();
	/**
	 * 1600 * 10 = 16000 bytes. When the offset is known, isSuitableForMothballing rejects a
	 * partial download that has not got this far.
	 */
	private final static long MIN_MOTHBALL_BYTES = 1600 * 10;
	/**
	 * Shared cap for consecutive pauses without progress and for consecutive TRY_AGAIN signature
	 * replies; reaching it abandons the download or gives up on the signature.
	 */
	private final static int MAX_NO_PROGRESS_RETRIES = 60;
	private final static int RETRY_DELAY_SECS = 2;
	/**
	 * Restarts after a stalled pause happen at once until noProgressCount reaches 5; after that
	 * each restart is delayed by RETRY_DELAY_SECS.
	 */
	private final static int RETRY_DELAY_THRESHOLD = 5;

	private final Logic logic;
	private final String remoteFilename;
	private final String element;
	private final long fileSize;
	private final boolean fileIsMedia;
	private final Consumer<DownloadImpl.DownloadEvent> eventAdder;
	private final Supplier<DownloadTaskDto> downloadTaskProvider;
	private final DownloaderFileFetchInitiator fetchInitiator;

	/**
	 * Null whenever no pipe is live: the stopped and completed callbacks clear it, and so does
	 * cleanupDownload.
	 */
	private CorePipeController pipeController;
	private DownloadPipeState completedPipeState;
	private DownloadSignatureRetrievalResult signatureResult;
	private VideoFileTrustedTimestamp trustedTimestamp;

	protected StopWatch downloadTime = new StopWatch();
	/**
	 * Byte offset handed to each upload initiation. Only pause callbacks advance it, and only when
	 * the stream got further than before.
	 */
	private long resumePoint;
	private int noProgressCount;
	private int noSignatureCount;
	private Executor executorService;
	private ContentDownloadListener listener;

	private State state = State.INIT;
	private PauseCause requestedPauseCause;
	private AbandonCause requestedAbandonCause;

	public DownloaderSingleFileContentDownloader(Logic logic, String remoteFilename, String element, long fileSize,
			boolean fileIsMedia, Consumer<DownloadImpl.DownloadEvent> eventAdder,
			Supplier<DownloadTaskDto> downloadTaskProvider, DownloaderFileFetchInitiator fetchInitiator) {
		super();
		this.logic = logic;
		this.remoteFilename = remoteFilename;
		this.element = element;
		this.fileSize = fileSize;
		this.fileIsMedia = fileIsMedia;
		this.eventAdder = eventAdder;
		this.downloadTaskProvider = downloadTaskProvider;
		this.fetchInitiator = fetchInitiator;
	}

	@Override
	public StopWatch getDownloadTime() {
		return downloadTime;
	}

	@Override
	public DownloadPipeState getCompletedPipeState() {
		return completedPipeState;
	}

	@Override
	public DownloadSignatureRetrievalResult getSignatureResult() {
		return signatureResult;
	}

	@Override
	public VideoFileTrustedTimestamp getTrustedTimestamp() {
		return trustedTimestamp;
	}

	@Override
	public DownloaderFileFetchInitiator getFetchInitiator() {
		return fetchInitiator;
	}

	/**
	 * Takes back the controller, counters, stopwatch and results from a record and ends in PAUSED,
	 * so startOrResumeDownload can continue from the returned offset. A kept controller has its
	 * callbacks pointed at this instance, because the record came from another downloader.
	 */
	@Override
	public long restoreFromMothball(DownloaderMothballedContentRecord record) {
		pipeController = record.pipeController;
		resumePoint = record.resumePoint;
		noProgressCount = record.noProgressCount;
		noSignatureCount = record.noSignatureCount;
		downloadTime = record.downloadTime;
		completedPipeState = record.completedPipeState;
		signatureResult = record.signatureResult;
		state = State.PAUSED;
		if (pipeController != null) {
			pipeController.replaceListener(this);
		}
		return resumePoint;
	}

	@Override
	public void startOrResumeDownload(Executor executorService, Executor analysisExecutor,
			ContentDownloadListener listener) throws IOException {
		this.executorService = executorService;
		this.listener = listener;

		doStartDownload();
	}

	/**
	 * Starts a pipe only while no pipe result is stored, reusing a restored controller if there is
	 * one. The signature branch runs even when the pipe has already completed, so a resumed
	 * download whose pipe finished earlier only fetches the missing signature. If both results are
	 * already known, it finishes straight away.
	 */
	private void doStartDownload() throws IOException {
		state = State.DOWNLOADING;

		if (completedPipeState == null) {
			logic.checkNotFrozen();
			if (pipeController == null) { // Create new controller unless downloading from mothballed component
				pipeController = createPipeController();
			}
			downloadTime.resume();
			String requestId = pipeController.initiateDownload();

			// The close callback can run after the pipe has stopped or completed, and those
			// callbacks null pipeController, so it checks for null before passing on the fatal
			// error.
			fetchInitiator.initiateUploadAsync(
					new UploadInitiation(pipeController, element, resumePoint, requestId), (fatalError) -> {
						if (pipeController != null) {
							pipeController.uploadRequestClosed(requestId, fatalError);
						}
					});
		}
		if (signatureResult == null) {
			if (fileIsMedia) {

				// Retrieve signatures for media
				fetchInitiator.retrieveSignature(this::signatureRetrieved);
			} else {

				// Non-media does not need a signature
				signatureResult = DownloadSignatureRetrievalResult.noSignature();
				if (completedPipeState != null) {
					finishedComplete();
				}
			}
		} else if (completedPipeState != null) {
			finishedComplete();
		}
	}

	@Override
	public boolean canResetDownloadToBeginning() {
		return true;
	}

	/**
	 * Clears both results and the offset, so the next doStartDownload fetches from byte 0 and asks
	 * again for a signature. The counters and any controller are left as they are.
	 */
	@Override
	public void resetDownloadToBeginning() {
		completedPipeState = null;
		signatureResult = null;
		resumePoint = 0;
	}

	/**
	 * Acts only while DOWNLOADING. With a live pipe, PAUSED is reached later through
	 * downloadPipePaused; without one, the listener is told at once.
	 */
	@Override
	public void pause(PauseCause cause) {
		if (state == State.DOWNLOADING) {
			requestedPauseCause = cause;
			state = State.PAUSING;
			if (pipeController != null) {
				pipeController.pause(cause);
			} else {
				paused();
			}
		}
	}

	/**
	 * Accepted in every state except ABANDONING and FINISHED. With a live pipe, the outcome
	 * arrives later through downloadPipeStopped, or through downloadPipeCompleted if the pipe had
	 * already finished.
	 */
	@Override
	public void abandon(AbandonCause cause) {
		switch (state) {
		case DOWNLOADING:
		case PAUSING:
		case PAUSED:
		case INIT:
			requestedAbandonCause = cause;
			state = State.ABANDONING;
			if (pipeController != null) {
				pipeController.stop(cause);
			} else {
				completedAbandoned(cause);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * A completed pipe is always suitable. Otherwise resumable fetching is required. Example: with
	 * the offset known, resumePoint 12000 gives false and 20000 gives true.
	 */
	@Override
	public boolean isSuitableForMothballing(boolean downloadedOffsetKnown) {
		if (completedPipeState == null) {
			if (!fetchInitiator.canResume()) {
				return false;
			}
			if (downloadedOffsetKnown && resumePoint < MIN_MOTHBALL_BYTES) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Setting FINISHED makes the stopped and signature callbacks ignore late arrivals. The
	 * controller is handed over in the record and is not stopped.
	 */
	@Override
	public DownloaderMothballedContentRecord mothball() {
		state = State.FINISHED;
		return new DownloaderMothballedContentRecord(pipeController, resumePoint, noProgressCount, noSignatureCount,
				downloadTime, completedPipeState, signatureResult);
	}

	/**
	 * FINISHED is set before stopping, so the queued downloadPipeStopped event finds FINISHED and
	 * reports no abandonment.
	 */
	@Override
	public void cleanupDownload() {
		if (state != State.FINISHED) {
			if (pipeController != null) {
				state = State.FINISHED;
				pipeController.stop(DownloadStatus.AbandonCause.Error);
			}
		}
		pipeController = null;
		resumePoint = 0;
	}

	private void finishedComplete() {
		if (state != State.FINISHED) {
			state = State.FINISHED;
			listener.contentDownloadComplete();
		}
	}

	private void completedAbandoned(AbandonCause abandonCause) {
		if (state != State.FINISHED) {
			state = State.FINISHED;
			listener.contentDownloadAbandoned(abandonCause);
		}
	}

	private void paused() {
		state = State.PAUSED;
		listener.contentDownloadPaused(requestedPauseCause);
	}

	private CorePipeController createPipeController() {
		return new CorePipeController(logic, executorService, downloadTaskProvider.get(), this);
	}

	/**
	 * Synchronized so that events from pipe callbacks, signature replies and scheduled retries
	 * reach eventAdder one at a time.
	 */
	private synchronized void addEvent(DownloadImpl.DownloadEvent event) {
		eventAdder.accept(event);
	}

	/**
	 * A TRY_AGAIN reply is retried only while DOWNLOADING; in other states it is dropped and
	 * signatureResult stays null. On the 60th TRY_AGAIN an error result is stored instead, which
	 * still counts as a result, so completion can go ahead. Below that, the request is repeated
	 * after 2 seconds.
	 */
	private void signatureRetrieved(DownloadSignatureRetrievalResult signatureResult) {
		addEvent(() -> {
			switch (state) {
			case ABANDONING:
			case DOWNLOADING:
			case PAUSING:
			case PAUSED:
				LOG.info("Received signature for file %s: %s", remoteFilename, signatureResult.getResult());
				if (signatureResult
						.getResult() == DownloadSignatureRetrievalResult.DownloadFileSignatureResult.TRY_AGAIN) {
					if (state == State.DOWNLOADING) {
						noSignatureCount++;
						if (noSignatureCount >= MAX_NO_PROGRESS_RETRIES) {
							LOG.info(
									"Abandoning download after too many retries fetching file signature: file=%s, attempts=%s",
									remoteFilename, noSignatureCount);
							this.signatureResult = DownloadSignatureRetrievalResult.error();
							if (completedPipeState != null) {
								finishedComplete();
							}
						} else {
							logic.scheduleLongTask(() -> fetchInitiator.retrieveSignature(this::signatureRetrieved),
									RETRY_DELAY_SECS, TimeUnit.SECONDS);
						}
					}
				} else {
					this.signatureResult = signatureResult;
					if (completedPipeState != null) {
						finishedComplete();
					}
				}
				break;
			case FINISHED:
				break;
			default:
				LOG.info("signatureRetrieved() unexpected state %s", state);
				break;
			}
		});
	}

	/**
	 * In DOWNLOADING the pause was not asked for here. A full filesystem abandons the download.
	 * DelayedRetry is this class's own scheduled retry, so it restarts. Any other cause goes
	 * through the progress check.
	 */
	@Override
	synchronized public void downloadPipePaused(long bytesReadFromStream, PauseCause cause) {
		addEvent(() -> {
			LOG.info("downloadPipePaused: state=%s, cause=%s, file=%s", state, cause, remoteFilename);
			listener.contentDownloadBytesReceived(bytesReadFromStream);
			downloadTime.stop();

			switch (state) {
			case ABANDONING:
				break;
			case DOWNLOADING:
				switch (cause) {
				case FilesystemFull:
					abandon(AbandonCause.NoDiskSpace);
					break;
				case DelayedRetry:
					doStartDownload();
					break;
				default:
					// Example: with resumePoint 5000, a pause at 5000 raises noProgressCount,
					// while a pause at 8000 moves resumePoint to 8000 and resets the count. The
					// 5th stalled pause schedules a DelayedRetry after 2 seconds. The 60th
					// abandons, which changes state so the restart below is skipped.
					if (resumePoint == bytesReadFromStream) {
						noProgressCount++;
						if (noProgressCount >= MAX_NO_PROGRESS_RETRIES) {
							LOG.info(
									"Abandoning download after too many retries: file=%s, position=%s, attempts=%s",
									remoteFilename, bytesReadFromStream, noProgressCount);
							abandon(AbandonCause.Error);
						}
					} else {
						resumePoint = bytesReadFromStream;
						noProgressCount = 0;
					}
					if (state == State.DOWNLOADING) {
						if (noProgressCount < RETRY_DELAY_THRESHOLD) {
							doStartDownload();
						} else {
							final long bytes = bytesReadFromStream;
							logic.scheduleLongTask(
									() -> downloadPipePaused(bytes, PauseCause.DelayedRetry), RETRY_DELAY_SECS,
									TimeUnit.SECONDS);
						}
					}
					break;
				}
				break;
			case PAUSING:
				// A Mothballing pause with no progress counts as a stall. Any other pause records
				// the offset and resets the count. PAUSED is reported unless that stall check
				// abandoned the download.
				if (cause == PauseCause.Mothballing && resumePoint == bytesReadFromStream) {
					noProgressCount++;
					if (noProgressCount >= MAX_NO_PROGRESS_RETRIES) {
						LOG.info("Abandoning download after too many retries: file=%s, position=%s, attempts=%s",
								remoteFilename, bytesReadFromStream, noProgressCount);
						abandon(AbandonCause.Error);
					}
				} else {
					resumePoint = bytesReadFromStream;
					noProgressCount = 0;
				}
				if (state == State.PAUSING) {
					paused();
				}
				break;
			default:
				LOG.warn("Unexpected downloadPipePaused() in state %s", state);
			}
		});
	}

	/**
	 * Every active state reports abandonment with the pipe's own cause, not requestedAbandonCause.
	 * FINISHED ignores the event, for example after cleanupDownload or mothball.
	 */
	@Override
	synchronized public void downloadPipeStopped(AbandonCause cause) {
		addEvent(() -> {
			LOG.info("downloadPipeAbandoned: state=%s, cause=%s, file=%s", state, cause, remoteFilename);
			downloadTime.stop();
			pipeController = null;

			switch (state) {
			case ABANDONING:
			case DOWNLOADING:
			case PAUSING:
			case PAUSED:
				completedAbandoned(cause);
				break;
			case FINISHED:
				break;
			default:
				LOG.warn("Unexpected downloadPipeAbandoned(): state=%s, file=%s", state, remoteFilename);
			}
		});
	}

	/**
	 * The result is stored even in unexpected states. In active states the listener is told the
	 * full fileSize was received.
	 */
	@Override
	synchronized public void downloadPipeCompleted(DownloadPipeState result) {
		addEvent(() -> {
			LOG.info("downloadPipeCompleted: state=%s, file=%s", state, remoteFilename);
			pipeController = null;
			completedPipeState = result;

			switch (state) {
			case ABANDONING:
			case DOWNLOADING:
			case PAUSING:
				listener.contentDownloadBytesReceived(fileSize);
				handleDownloadPipeCompleted();
				break;
			default:
				LOG.warn("Unexpected downloadPipeCompleted(): state=%s, file=%s", state, remoteFilename);
				break;
			}
		});
	}

	/**
	 * For media with trusted timestamping on, a timestamp is made from the file digest; on failure
	 * an Error is thrown. Without a signature yet: ABANDONING reports the requested cause,
	 * DOWNLOADING waits for signatureRetrieved, and PAUSING reports paused.
	 */
	private void handleDownloadPipeCompleted() {
		if (logic.getInitSettings().getTrustedTimestamping() && fileIsMedia) {
			try {
				TimestampService timestampService = new TimestampService(logic);
				this.trustedTimestamp = timestampService.generateTimestamp(remoteFilename,
						completedPipeState.getVideoInfo().getFileDigest());
			} catch (Exception e) {
				LOG.error(e, "Failed to retrieve trusted timestamp for %s", remoteFilename);
				throw new Error("Failed to fetch required trusted timestamp");
			}
		}

		if (signatureResult != null) {
			finishedComplete();
		} else {
			switch (state) {
			case ABANDONING:
				completedAbandoned(requestedAbandonCause);
				break;
			case DOWNLOADING:
				break;
			case PAUSING:
				paused();
				break;
			default:
				throw new Error("Invalid state for download pipe completed " + state);
			}
		}
	}

	/**
	 * Progress is forwarded only while a pipe may be running; in other states it is logged and
	 * dropped.
	 */
	@Override
	public void downloadPipeProgress(long bytesReadFromStream) {
		addEvent(() -> {
			switch (state) {
			case ABANDONING:
			case DOWNLOADING:
			case PAUSING:
				listener.contentDownloadBytesReceived(bytesReadFromStream);
				break;
			default:
				LOG.warn("Unexpected downloadPipeProgress(): state=%s, file=%s", state, remoteFilename);
				break;
			}
		});
	}

	/**
	 * Returns the live controller, or null when none is running.
	 */
	@Override
	public PipeController unitTest_getCurrentPipeController() {
		return pipeController;
	}

	private enum State {
		INIT, DOWNLOADING, PAUSING, ABANDONING, PAUSED, FINISHED
	}

	/**
	 * Complete and abandoned each reach the listener at most once, since both first set FINISHED;
	 * paused can be reported on every pause.
	 */
	public interface ContentDownloadListener {
		void contentDownloadComplete();

		void contentDownloadPaused(PauseCause cause);

		void contentDownloadAbandoned(AbandonCause cause);

		void contentDownloadBytesReceived(long bytesReceived);
	}
}
