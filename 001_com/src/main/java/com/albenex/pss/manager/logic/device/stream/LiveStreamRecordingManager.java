/*
 * Records the live streams of selected devices into rolling files on the filestore. A map links
 * each recorded device controller to its recorder. Starting a recording fetches the device's live
 * stream, finds or creates a paired "-live" device controller and starts a recorder. That recorder
 * calls back into the inner Services object for settings and for file names, and into RecorderFile
 * for each file's storage, completion or abort. All recorders share the one single-thread
 * scheduled executor made in the constructor, and the methods that touch the map are synchronized
 * on the manager.
 */
package com.albenex.pss.manager.logic.device.stream;

import com.albenex.pss.avstream.AvStream;
import com.albenex.pss.avstream.AvStreamConstraints;
import com.albenex.pss.manager.audit.AuditEntryBuilder;
import com.albenex.pss.manager.audit.AuditTemplateType;
import com.albenex.pss.manager.logic.audit.LogAuditComponents;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.device.stream.recorder.AbnormalRecordingStopReason;
import com.albenex.pss.manager.logic.device.stream.recorder.BurninFormat;
import com.albenex.pss.manager.logic.device.stream.recorder.LiveStreamRecordingBurninConfig;
import com.albenex.pss.manager.logic.device.stream.recorder.LocalVideoChannel;
import com.albenex.pss.manager.logic.device.stream.recorder.LocalVideoInputRecordSession;
import com.albenex.pss.manager.logic.device.stream.recorder.LocalVideoInputRecorder;
import com.albenex.pss.manager.logic.device.stream.recorder.LocalVideoInputRecorderFile;
import com.albenex.pss.manager.logic.device.stream.recorder.LocalVideoInputRecorderServices;
import com.albenex.pss.manager.logic.device.stream.recorder.SimpleLocalVideoChannel;
import com.albenex.pss.manager.logic.device.stream.recorder.TextualBurninFormat;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStoreLockException;
import com.albenex.pss.manager.logic.livestats.LiveStatsTracker;
import com.albenex.pss.manager.metadata.DeviceOperatorMetadata;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.FileDeletedException;
import com.albenex.pss.manager.model.FileDigest;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.SimpleTransformMatrix;
import com.albenex.pss.manager.model.VideoDar;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThreadUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.WritableByteChannel;
import java.time.Instant;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Implements live stream recording. Starts and stops a recorder for each device
 * whose live stream is to be recorded, and saves the recorded audio and video to
 * files on the filestore under a separate "-live" device.
 * 
 * Each device being recorded has its own recorder; all recorders share a single
 * scheduled executor.
 */
public class LiveStreamRecordingManager {
	/**
	 * The pattern has no finer unit than seconds, so two files started in the same second get the
	 * same base name; Services adds a numeric suffix to tell them apart.
	 */
	private static final DateUtil.ThreadsafeSimpleDateFormat FILENAME_FORMAT =
			new DateUtil.ThreadsafeSimpleDateFormat("yyyy-MM-dd'-'HHmmss");
	private static final Log LOG = Log.makeLog();

	private Logic logic;
	/**
	 * Keyed by the original device controller, not the "-live" one; an existing key is what makes
	 * a repeated startRecording do nothing.
	 */
	private HashMap<DeviceController,LocalVideoInputRecorder> recorders = new HashMap<>();
	/**
	 * One thread runs the work of every recorder, and shutdownNow in shutdown cancels whatever is
	 * still pending on it.
	 */
	private ScheduledExecutorService executor;
	
	public LiveStreamRecordingManager(Logic logic) {
		this.logic = logic;
		this.executor = ThreadUtil.newSingleThreadScheduledExecutor(
				"live-stream-recorder", 0, false, false);
	}
	
	/**
	 * Every recorder is stopped before any is shut down, and the executor is shut down last, so it
	 * is still running while the recorders stop.
	 */
	public synchronized void shutdown() {
		for (LocalVideoInputRecorder recorder : recorders.values()) {
			recorder.stop();
		}
		for (LocalVideoInputRecorder recorder : recorders.values()) {
			recorder.shutdown();
		}
		recorders.clear();
		executor.shutdownNow();
	}
	
	/**
	 * Needs no lock of its own because both methods it calls are synchronized.
	 */
	public void toggleRecording(DeviceController dc, boolean record) {
		if (record) {
			startRecording(dc);
		} else {
			stopRecording(dc);
		}
	}
	
	public synchronized void startRecording(DeviceController dc) {
		// A duplicate start is ignored, keeping at most one recorder per device, and the
		// live-recording flag is left as it is.
		if (recorders.containsKey(dc)) {
			return;
		}
		
		AvStream deviceStream = logic.deviceLogic().getLiveStreamManager()
				.getDeviceStream(dc.getDid(), null, null);
		// createRecorder has already called record(), so the recorder is running before it is
		// stored in the map.
		recorders.put(dc, createRecorder(dc, deviceStream));
		dc.setIsRecordingLive(true);
	}
	
	/**
	 * Can be called when nothing is recording: remove returns null and nothing is stopped, but the
	 * live-recording flag is still cleared.
	 */
	public synchronized void stopRecording(DeviceController dc) {
		LocalVideoInputRecorder rec = recorders.remove(dc);
		if (rec != null) {
			rec.stop();
			rec.shutdown();
		}
		
		dc.setIsRecordingLive(false);
	}
	
	private LocalVideoInputRecorder createRecorder(
			DeviceController dc, AvStream stream) {
		// Files go to a separate controller whose id is the original id plus "-live"; for example,
		// device "cam7" records to "cam7-live". It is looked up or added each time a recording
		// starts.
		String liveDid = dc.getDid() + "-live";
		DeviceController liveDc = logic.deviceLogic().findOrAddDeviceController(liveDid);
		liveDc.setupSource(dc.getDisplayId() + "-live");
		
		// Takes the server's default burn-in and appends a space and a "timing" element, so the
		// timing text follows the default elements.
		LiveStreamRecordingBurninConfig burninConfig
			= LiveStreamRecordingBurninConfig.createDefault(logic.getServerBundle(), false);
		burninConfig.addSpace();
		burninConfig.addElement("timing");
		BurninFormat burninFormat = new TextualBurninFormat(burninConfig);
		
		// This channel is the only one the recorder gets, through getChannels.
		SimpleLocalVideoChannel slvc = new SimpleLocalVideoChannel(liveDc.getShortId(),
				liveDc.getShortId(), liveDid, stream, stream, burninFormat);
		Services services = new Services(liveDc, dc, slvc);
		LocalVideoInputRecorder recorder = new LocalVideoInputRecorder(services);
		recorder.record();
		
		return recorder;
	}
	
	/**
	 * One instance exists per recorder and serves both as its services and as its record session,
	 * so the file-naming state below is kept per recorder.
	 */
	class Services implements LocalVideoInputRecorderServices, LocalVideoInputRecordSession {
		private DeviceController liveDc;
		private DeviceController originalDc;
		private LiveStatsTracker statsTracker = logic.getLiveStatsTracker();
		private String lastFileName;
		private int suffix; /* Used to generate a suffix on multiple files created in the same second */
		private SimpleLocalVideoChannel channel;

		Services(DeviceController liveDc, DeviceController originalDc,
				SimpleLocalVideoChannel channel) {
			this.liveDc = liveDc;
			this.originalDc = originalDc;
			this.channel = channel;
		}
		
		@Override
		public ScheduledExecutorService getExecutor() {
			return executor;
		}

		@Override
		public List<LocalVideoChannel> getChannels() {
			return CollectionUtil.singletonListOrEmpty(channel);
		}

		@Override
		public int getFileDurationSecs() {
			// Returns 900 seconds, that is 15 minutes, as the duration per file.
			return 15 * 60;
		}

		/* Called when localvideoinput needs to create a file. */
		@Override
		public LocalVideoInputRecorderFile prepareRecorderFile(
				LocalVideoChannel channel,
				Instant recordingStartTime, UUID recordingId,
				Instant startTime, int index, String extension) {
			// A trace with two files in the same second: the first gets a new base name, so suffix
			// resets to 1, the name stays "live-<time>" and suffix becomes 2. The second matches,
			// gets "live-<time>2", and suffix becomes 3. A file in a later second resets the
			// suffix.
			String baseFileName = "live-" + FILENAME_FORMAT.format(Date.from(startTime));
			
			if (!StringUtil.areEqual(lastFileName, baseFileName)) {
				lastFileName = baseFileName;
				suffix = 1;
			}
			
			if (suffix > 1) {
				baseFileName = baseFileName + suffix;
			}
			suffix++;
			
			// The extension is appended directly, with no separator added.
			String fileName = baseFileName + extension;
			
			return new RecorderFile(recordingStartTime, recordingId, startTime, index,
					fileName);
		}

		@Override
		public void recordingFailed(AbnormalRecordingStopReason reason) {
		}

		@Override
		public String getGpsBurnin() {
			return null;
		}

		@Override
		public void bytesWritten(int bytes) {
			// Each write count goes straight to the shared live stats tracker.
			statsTracker.trackFootageBytesWritten(bytes);
		}

		@Override
		public boolean enableTimingAnalysis() {
			return false;
		}

		@Override
		public boolean useVideoStreamTimestamps(LocalVideoChannel channel) {
			// Read from the init settings on each call rather than cached.
			return logic.getInitSettings().getDeviceLiveRecordUseVideoStreamTimestamps();
		}
		
		/**
		 * openForWriting sets vf and fsf. increaseAllocation and recordingComplete use vf without
		 * a null check, so they depend on openForWriting having run first.
		 */
		class RecorderFile implements LocalVideoInputRecorderFile {
			private Instant recordingStartTime;
			private Instant startTime;
			private UUID recordingId;
			private int index;
			private String fileName;
			private VideoFile vf;
			private ExclusiveFileStoreFile fsf;
			
			public RecorderFile(Instant recordingStartTime, UUID recordingId,
					Instant startTime, int index, String fileName) {
				this.recordingStartTime = recordingStartTime;
				this.recordingId = recordingId;
				this.startTime = startTime;
				this.index = index;
				this.fileName = fileName;
			}

			@Override
			public WritableByteChannel openForWriting(
					byte burnFlags, long maxFileSize) throws IOException,
					FilesystemFull, FileStoreLockException {
				// Creates the file record under the live device, using the file name for both name
				// arguments and taking the operator from the original device.
				vf = logic.videoLogic()
						.saveVideoFileForIvrRecorder(liveDc.getDevice(), fileName, fileName,
						originalDc.getAssignedOperator(),
						Date.from(startTime), Date.from(recordingStartTime),
						recordingId, index, burnFlags);

				LOG.info("Started recording file %s", fileName);
				// Reserving space may return a different record, so vf is replaced. A deleted file
				// is reported to the recorder as an IOException.
				try {
					vf = (VideoFile) logic.reserveSpaceForDeviceFile(vf, maxFileSize, null);
				} catch (FileDeletedException e) {
					throw new IOException("Recording file deleted");
				}
				// Kept in fsf so that completion or abort can close the file later.
				fsf = logic.getExclusiveFileStoreFile(vf);
				return fsf.write();
			}

			@Override
			public void increaseAllocation(long newMaxFileSize) throws IOException,
					FilesystemFull {
				try {
					// FileDeletedException becomes an IOException, while FilesystemFull passes
					// through unchanged.
					logic.increaseSpaceForDeviceFile(vf, newMaxFileSize);
				} catch (FileDeletedException e) {
					throw new IOException("Failed to increase file size allocation");
				}
			}

			@Override
			public void recordingComplete(Codec videoCodec, int frameWidth,
					int frameHeight, VideoDar dar, int ticksPerFrame,
					Codec audioCodec, long durationTicks,
					boolean endOfRecording, long fileSize, Digest digest) {
				// When no operator is assigned, the audit entry goes to the system user and no
				// operator metadata is stored.
				PssUserOrGroup operator = originalDc.getAssignedOperator();
				final AuditUser auditUser;
				if (operator == null) {
					auditUser = AuditUser.SYSTEM_USER;
				} else {
					auditUser = logic.getAuditEntryUser(operator, null);
				}
				
				final DeviceOperatorMetadata operatorMetadata = 
						operator == null ? null : new DeviceOperatorMetadata(operator);

				LogAuditComponents logAuditComponents = new LogAuditComponents(
						AuditEntryBuilder.create(new AuditSession(auditUser, null))
								.withSafeAffectedDevice(liveDc.getDevice()),
						AuditTemplateType.RECORDED_FILE, fileName);
				
				// Without a digest, no digest list is stored; with one, it is tagged as made at
				// local recording time.
				List<FileDigest> videoFileDigest = digest != null ?
						List.of(new FileDigest(
								FileDigest.WhenCreated.WHEN_RECORDED_LOCAL, digest)) :
						null;
				
				// Null codecs are stored as 0, and the burn flags come from the record saved when
				// the file was opened.
				logic.videoLogic().updateVideoFileAfterDownload(
						vf,
						null,
						DateUtil.getNow(),
						vf.getBurnFlags(),
						false,
						Date.from(recordingStartTime),
						Date.from(startTime),
						true,
						durationTicks,
						endOfRecording,
						0,
						0,
						0,
						0,
						recordingId,
						index,
						null,
						operatorMetadata,
						0,
						frameWidth,
						frameHeight,
						dar,
						ticksPerFrame,
						SimpleTransformMatrix.IDENT,
						videoCodec == null ? 0 : videoCodec.dbValue(),
						audioCodec == null ? 0 : audioCodec.dbValue(),
						logAuditComponents,
						null,
						null,
						null,
						null,
						null,
						null,
						fileSize,
						0L,
						videoFileDigest,
						null,
						null,
						null,
						null,
						null,
						null,
						false
						);

				// The file is closed only after its record has been updated.
				if (fsf != null) {
					fsf.close();
				}
			}

			@Override
			public void recordingAborted() {
				// An aborted file is marked for deletion and closed, and its reserved space is
				// then released. The release runs even if fsf was never set.
				if (fsf != null) {
					fsf.deleteEventually();
					fsf.close();
				}
				logic.unreserveDeviceFileSpace(vf);
			}

			@Override
			public InputStream reopenForDigest() throws IOException {
				return null;
			}
		}

		@Override
		public boolean burninRequiresTimingAnalysis(LocalVideoChannel input) {
			return true;
		}

		@Override
		public void stopping() {
			// Do nothing here
		}

		@Override
		public void recordingComplete() {
			// Do nothing here
		}

		@Override
		public LocalVideoInputRecordSession startRecording() {
			return this;
		}

		@Override
		public AvStreamConstraints getAvStreamConstraints(
				LocalVideoChannel input) {
			// Builds new constraints on each call with only bluescreen set, read from the init
			// settings.
			AvStreamConstraints c = new AvStreamConstraints();
			c.bluescreen = logic.getInitSettings().getDeviceLiveRecordBlueScreen();
			return c;
		}

		@Override
		public boolean rollFileWhenNoAudioOrVideo() {
			/* Roll a file when audio or video is missing */
			return true;
		}
	}
}
