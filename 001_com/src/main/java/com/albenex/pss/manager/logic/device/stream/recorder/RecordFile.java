/*
 * Writes one MP4 file for a recording channel on its own writer thread. Callers on other threads
 * call appendVideoFrame and appendAudioFrame, which turn each frame into tasks on a bounded queue
 * guarded by mutex. The writer thread takes tasks one by one, runs them against the incremental
 * MP4 builder, and writes the bytes and position fixups the builder then yields. close, called
 * directly or scheduled by rolledOver, queues the final mdat step and a stop marker behind the
 * frames already queued. Disk space is reserved in chunks ahead of the writes, and at the end the
 * file is digested and reported complete or aborted before the channel is told.
 */
package com.albenex.pss.manager.logic.device.stream.recorder;

import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.filesystem.DigestController;
import com.albenex.pss.manager.model.filesystem.FilesystemFull;
import com.albenex.pss.manager.webserver.rtsp.datasource.RtspTimingAnalyzer;
import com.albenex.pss.mediaserver.codec.SubtitleUtil;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.mediaserver.video.SubtitleStreamMetadata;
import com.albenex.pss.mediaserver.video.SubtitleStreamPurpose;
import com.albenex.pss.mediaserver.video.VideoStreamMetadata;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.mp4.ByteBufferAtOffset;
import com.albenex.pss.util.mp4.ChunkingMdatAllocator;
import com.albenex.pss.util.mp4.FixupMdatAllocator;
import com.albenex.pss.util.mp4.Mp4Builder;
import com.albenex.pss.util.mp4.Mp4IncrementalBuilderWithQboxes;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.time.Instant;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

class RecordFile
    {
    private static final Log LOG = Log.makeLog();
    /**
     * Ticks per second of every pts handled here; at 90000, pts / 90 gives milliseconds, which is
     * how the burn-in clock is computed.
     */
    protected static final int TIMEBASE = 90000;
    private static final int AUTO_CLOSE_TIME_MS = 5000;
    /**
     * Queue limit per second of backlog. The limit counts tasks, and a video frame queues up to
     * four tasks while an audio frame queues two.
     */
    private static final int MAX_TASK_QUEUE_PER_SEC = 141;
    /**
     * Bytes of disk space reserved at a time. The writer starts with one chunk, and canAddMdatData
     * grows the reservation in steps of at least this size.
     */
    static final long ALLOCATION_CHUNK_SIZE = 36000000;
    
    private final RecordSession session;
    private final RecordChannel channel;
    private final LocalVideoChannel input;
    
    private final Mp4Builder.FileType fileType;
    
    private final Instant startTime;
    
    private boolean closed;
    
    /** Filter frames before this. Does not count as part of file */
    long startPts;
    /** First frame of new file */
    Long endPts;
    private final Instant recordingStartTime;
    private final UUID recordingId;
    private final int fileIndex;
    private final RecorderBurninGenerator burnin;
    private String gpsBurnin;
    private final Mp4IncrementalBuilderWithQboxes mp4builder;  
    private int compatibilityFlags;
    
    private LocalVideoInputRecorderFile file;
    /**
     * Bytes currently reserved for the file; only the writer thread changes it, in writerThread
     * and canAddMdatData.
     */
    private long reservedSpace;
    /**
     * Builder's size estimate after the last task, refreshed by the writer loop and compared with
     * reservedSpace before each data write.
     */
    private long estimatedFileSize;
    /**
     * Once true, canAddMdatData rejects all further data, so the remaining tasks only release
     * their frames.
     */
    private boolean recordingError;
    /**
     * Set by rolledOver; it switches the duration source to endPts and makes the flag passed to
     * recordingComplete false.
     */
    private boolean rolled;
    /**
     * Guards writerTasks and closed, and is the monitor the writer thread waits on for new tasks.
     */
    private final Object mutex = new Object();
    /**
     * Set by the last task that close queues; the writer loop ends after running it.
     */
    private boolean writingComplete;
    private final int maxTaskQueue;
    private final ArrayDeque<WriterTask> writerTasks;
    private final FixupMdatAllocator mdatAllocator;
    
    RecordFile(RecordSession session, RecordChannel channel, LocalVideoChannel input, Instant recordingStartTime, Instant fileStartTime, UUID recordingId, int fileIndex, RtspTimingAnalyzer timingAnalyzer, long startPts)
        {
        this.session = session;
        this.channel = channel;
        this.input = input;
        this.recordingStartTime = recordingStartTime;
        this.recordingId = recordingId;
        this.fileIndex = fileIndex;
        
        burnin = session.services.createBurninGenerator(input, timingAnalyzer);

        this.startPts = startPts;
        
        // The queue covers the longer of the two prerecord times plus five seconds. For example,
        // audio 10 s and video 20 s give 25 × 141 = 3525 tasks.
        int maxTaskQueueSeconds = 5 + Math.max((int) session.services.getAudioPrerecordTime().getSeconds(),
                                               (int) session.services.getVideoPrerecordTime().getSeconds());
        maxTaskQueue = maxTaskQueueSeconds * MAX_TASK_QUEUE_PER_SEC;
        
        writerTasks = new ArrayDeque<>(maxTaskQueue);

        fileType = session.services.getFileType(input.getRecordAudio() != null);
        mdatAllocator = new FixupMdatAllocator(new ChunkingMdatAllocator());
        mp4builder = new Mp4IncrementalBuilderWithQboxes(fileType, mdatAllocator, TIMEBASE);

        startTime = fileStartTime;
        mp4builder.setStartTime(Date.from(fileStartTime));

        // The burn-in subtitle track is declared only when the services supply a generator.
        if (burnin != null)
            mp4builder.setSubtitleMeta(getSubtitleMetadata());
        // Always record GPS subtitles
        mp4builder.setSubtitleMeta(new SubtitleStreamMetadata(SubtitleStreamPurpose.FULL_GPS, 12));
        
        LOG.info("Created %s", this);
        
        // The writer thread starts at once and does the file setup itself, then blocks until the
        // first task is queued.
        Thread t = new Thread(this::writerThread);
        t.setName("record-" + input.getName());
        t.start();
        }
    
    @Override public String toString()
        {
        return "RecordFile[" + input.getName() + "] " + startPts;
        }
    
    /**
     * Records where the next file starts and closes this one. The close runs at once if an audio
     * track has been set up, otherwise after 5000 ms, and append calls keep being queued until it
     * runs.
     */
    public void rolledOver(long endPts)
        {
        this.endPts = endPts;
        rolled = true;
        session.services.getExecutor().schedule(this::close, mp4builder.hasAudioMeta() ? 0 : AUTO_CLOSE_TIME_MS, TimeUnit.MILLISECONDS);
        }
    
    // --------------------------------------------------- WRITER THREAD TASKS ---------------------------------------------------
        
    public void close()
        {
        // Only the first call queues the end tasks; after that, appends see closed and release
        // their frames at once.
        synchronized (mutex)
            {
            if (!closed)
                {
                closed = true;
                // Passes the compatibility flags collected so far by setupVideoTrackOnBuilder.
                mp4builder.setPssCompatibilityFlags(compatibilityFlags);
                // Needs to happen after all the frames, dump "close" task in queue
                writerTasks.add(mp4builder::mdatComplete);
                // Because this is the last task, the writer loop exits only after the mdatComplete
                // output has been written.
                writerTasks.add(() -> writingComplete = true);
                mutex.notifyAll();
                }
            }
        }
        
    /**
     * Queues a video frame as up to four tasks, run in order: a GPS subtitle when the GPS text has
     * changed, a burn-in subtitle, the frame itself and onSaved. onSaved runs either here, when
     * the frame is dropped, or as a queued task after the frame. The size check happens before the
     * tasks are added, so the queue may end up a few tasks above maxTaskQueue.
     */
    public void appendVideoFrame(VideoStreamMetadata videoMeta, final long pts, final boolean iframe, final ByteBuf frame, final Runnable onSaved)
        {
        synchronized (mutex)
            {
            // Closed or queue full: drop the frame but still release it
            if (closed || writerTasks.size() >= maxTaskQueue)
                onSaved.run();
            else
                {
                // Timestamps in the file are relative to startPts; for example, pts 990000 with
                // startPts 900000 gives filePts 90000, one second in.
                final long filePts = pts - startPts;
                // Write any relevant burnin
                String thisFrameGpsBurnin = session.services.getGpsBurnin();
                // GPS text is compared on the caller thread with the last text seen, so a subtitle
                // sample is queued only on a change. A change to null just updates the field and
                // queues nothing.
                if (!StringUtil.areEqual(thisFrameGpsBurnin, gpsBurnin))
                    {
                    gpsBurnin = thisFrameGpsBurnin;
                    if (thisFrameGpsBurnin != null)
                        writerTasks.add(() ->
                            {
                            ByteBuffer subtitle = SubtitleUtil.subtitleStringToSample(StringUtil.nonNull(thisFrameGpsBurnin));
                            if (canAddMdatData(subtitle.remaining()))
                                {
                                mp4builder.addSubtitleIndexEntry(SubtitleStreamPurpose.FULL_GPS, filePts, subtitle.remaining(), 0, subtitle.remaining());
                                mp4builder.addMdatData(subtitle);
                                }
                            });
                    }
                if (burnin != null)
                    writerTasks.add(() ->
                        {
                        // The burn-in clock adds the raw pts, not filePts, to the recording start
                        // as milliseconds; pts 180000 adds 2000 ms.
                        String subtitleText = burnin.getBurninText(recordingStartTime.plusMillis(pts / 90));
                        ByteBuffer subtitle = SubtitleUtil.subtitleStringToSample(subtitleText);
                        if (canAddMdatData(subtitle.remaining()))
                            {
                            setupVideoTrackOnBuilder(videoMeta);
                            mp4builder.addSubtitleIndexEntry(SubtitleStreamPurpose.SIMPLE_BURN_IN, filePts, subtitle.remaining(), 0, subtitle.remaining());
                            mp4builder.addMdatData(subtitle);
                            }
                        });
                // If the space reservation fails, the frame is skipped, but the onSaved task
                // queued after it still runs.
                writerTasks.add(() ->
                    {
                    if (canAddMdatData(frame.readableBytes()))
                        {
                        setupVideoTrackOnBuilder(videoMeta);
                        int size = frame.readableBytes();
                        mp4builder.addVideoIndexEntry(filePts, size, 0, size, iframe);
                        mp4builder.addMdatData(frame);
                        }
                    });
                writerTasks.add(onSaved::run);
                mutex.notifyAll();
                }
            }
        }

    /**
     * Sets the video metadata from the first frame or burn-in sample that reaches here, and later
     * metadata is ignored. The lowest bit of compatibilityFlags records passthrough certification.
     */
    private void setupVideoTrackOnBuilder(VideoStreamMetadata videoMeta)
        {
        if (!mp4builder.hasVideoMeta())
            {
            mp4builder.setVideoMeta(videoMeta, 3000);
            if (videoMeta.passthroughCertified)
                compatibilityFlags |= 1;
            }
        }

    /**
     * Queues an audio frame and its onSaved task. The metadata of the first audio frame written
     * sets up the audio track, after which rolledOver closes without delay.
     */
    public void appendAudioFrame(final AudioStreamMetadata audioMeta, final long pts, final ByteBuf frame, final Runnable onSaved)
        {
        synchronized (mutex)
            {
            // Closed or queue full: drop the frame but still release it
            if (closed || writerTasks.size() >= maxTaskQueue)
                onSaved.run();
            else
                {
                final long filePts = pts - startPts;
                writerTasks.add(() ->
                    {
                    if (canAddMdatData(frame.readableBytes()))
                        {
                        if (!mp4builder.hasAudioMeta())
                            mp4builder.setAudioMeta(audioMeta);
                        int size = frame.readableBytes();
                        mp4builder.addAudioIndexEntry(filePts, size, 0, size);
                        mp4builder.addMdatData(frame);
                        }
                    });
                writerTasks.add(onSaved::run);
                mutex.notifyAll();
                }
            }
        }
    
    /** On allocation failure sets the error flag and stops recording; returns whether the data may be added */
    private boolean canAddMdatData(int size)
        {
        // Each sample adds 46 bytes of mdat metadata to the estimate. Example: with 36,000,000
        // reserved, an estimate of 35,999,990 and a 100-byte sample give 36,000,136, which is over
        // the reservation, so the new size is max(72,000,000, 36,000,136) = 72,000,000. A single
        // sample larger than a chunk makes the estimate itself the new size.
        long newEstimatedSize = estimatedFileSize + (size) + 46 /* mdatmeta */;
        /* See if next write will put us over the reserved space */
        if (!recordingError && newEstimatedSize > reservedSpace)
            {
            long newSize = Math.max(reservedSpace + ALLOCATION_CHUNK_SIZE, newEstimatedSize);
            try
                {
                file.increaseAllocation(newSize);
                reservedSpace = newSize;
                }
            catch (Throwable t)
                {
                LOG.error(t, "%s - Stopping recording", getStopReason(t));
                recordingError = true;
                // We haven't buffered anything this frame so this will complete the recording
                close();

                try
                    {
                    channel.recordingFailed(getStopReason(t));
                    }
                catch (Throwable t2)
                    {
                    LOG.error(t2, "Error notifying out of space");
                    }
                }
            }
        // Every later call returns false without trying to allocate, because the check above is
        // skipped once recordingError is set.
        return !recordingError;
        }
    
    // --------------------------------------------------- WRITER THREAD -----------------------------------------------------
    
    private void writerThread()
        {
        WritableByteChannel fileChannel = null;
        boolean success = false;
        SeekableByteChannel fsos = null;
        Digest digest = null;
        try
            {
            // File setup runs here on the writer thread, so file is set before any task can reach
            // canAddMdatData.
            file = session.session.prepareRecorderFile(input, recordingStartTime, recordingId, startTime, fileIndex, fileType.getExtension());
            reservedSpace = ALLOCATION_CHUNK_SIZE;
            byte burninFlags = burnin != null ? (byte) 6 : (byte)0;
            fileChannel = file.openForWriting(burninFlags, reservedSpace);
            // Fixups, which rewrite earlier bytes at absolute offsets, are enabled only when the
            // channel can seek; otherwise fsos stays null.
            boolean seekable = IoUtil.isSeekable(fileChannel);
            mdatAllocator.setFixupSupported(seekable);
            fsos = seekable ? (SeekableByteChannel) fileChannel : null;
            while (!writingComplete)
                {
                WriterTask task;
                // Only taking a task happens under mutex; running it and writing happen outside,
                // so appends are not blocked by disk writes.
                synchronized (mutex)
                    {
                    while ((task = writerTasks.poll()) == null)
                        mutex.wait();
                    }
                task.run();
                ByteBuffer bb;
                ByteBufferAtOffset bbAtOffset;
                // After each task, the builder's sequential output is written first and then its
                // fixups. A write that returns zero or less is treated as a failure.
                while ((bb = mp4builder.poll()) != null)
                    while (bb.hasRemaining())
                        {
                        int written = fileChannel.write(bb);
                        if (written <= 0)
                            throw new IOException("Failed to write anything to file");
                        session.services.bytesWritten(written);
                        }
                while ((bbAtOffset = mp4builder.pollFixup()) != null)
                    {
                    assert fsos != null;
                    fsos.position(bbAtOffset.offset);
                    while (bbAtOffset.data.hasRemaining())
                        {
                        int written = fileChannel.write(bbAtOffset.data);
                        if (written <= 0)
                            throw new IOException("Failed to seekably write anything to file");
                        }                    
                    }
                
                // Refreshes the estimate that canAddMdatData uses for the next task.
                estimatedFileSize = mp4builder.getEstimatedSize();
                }
            success = true;
            }
        catch (Throwable t)
            {
            LOG.error(t, "Error on recorder thread");
            // If the file is already closed, whether normally or by canAddMdatData after it
            // reported the failure, no second failure is reported.
            if (!closed)
                try
                    {
                    channel.recordingFailed(getStopReason(t));
                    }
                catch (Throwable t2)
                    {
                    LOG.error(t2, "Error notifying recording channel of recording failure");
                    }
            // Run what is still queued without writing, so every queued frame is released
            recordingError = true;
            synchronized (mutex)
                {
                // Rejects any later append, so no frame can be queued after this drain.
                closed = true;
                WriterTask pending;
                while ((pending = writerTasks.poll()) != null)
                    try
                        {
                        pending.run();
                        }
                    catch (Throwable t3)
                        {
                        LOG.error(t3, "Error running queued recorder task");
                        }
                }
            // Restores the interrupt status that wait cleared.
            if (t instanceof InterruptedException)
                Thread.currentThread().interrupt();
            }
        finally
            {
            try
                {
                // With no channel open, for example when preparing the file failed, neither
                // recordingComplete nor recordingAborted is called.
                if (fileChannel != null) {
	                try
	                    {
	                    fileChannel.close();
	                    }
	                catch (Throwable t)
	                    {
	                    LOG.error(t, "Error closing recorder file");
	                    }
                
	                if (success) {
		                // A digest is computed only for seekable channels, by reading the file
		                // back; a null stream or an empty digest list leaves digest null.
		                if (fsos != null)
		                    try (InputStream stream = file.reopenForDigest())
		                        {
		                        if (stream != null)
			                        {
			                        List<Digest> digests = DigestController.createDigestData(stream, Digest.DigestType.SHA_256);
			                        if (!digests.isEmpty())
			                        	digest = digests.get(0);
			                        }
		                        }
		                    catch (Throwable e)
		                        {
		                        LOG.error(e, "Error calculating file digest");
		                        }
		                
		                VideoStreamMetadata videoMeta = mp4builder.getVideoMeta();
		                AudioStreamMetadata audioMeta = mp4builder.getAudioMeta();
		
		                // After a rollover the duration is endPts - startPts, for example
		                // 1,800,000 - 900,000 = 900,000 ticks, ten seconds; otherwise it is the
		                // builder's estimate.
		                file.recordingComplete(
		                            videoMeta != null ? videoMeta.codec : null,
		                            videoMeta != null && videoMeta.frameSize != null ? videoMeta.frameSize.width : 0,
		                            videoMeta != null && videoMeta.frameSize != null ? videoMeta.frameSize.height : 0,
		                            videoMeta != null ? videoMeta.dar : null,
		                            0,
		                            audioMeta != null ? audioMeta.codec : null,
		                            endPts != null ? endPts - startPts : mp4builder.getEstimatedDuration(),
		                            !rolled,
		                            mp4builder.getFilePosition(),
		                            digest);
	                }
	                else {
	                	file.recordingAborted();
	                }
                }
                }
            finally
            	{
            	// Runs on every path, even if completing or aborting the file throws.
            	this.channel.fileComplete(this);
            	}
            }
        }
    
    private AbnormalRecordingStopReason getStopReason(Throwable t)
        {
        // Only FilesystemFull maps to OUT_OF_SPACE; any other throwable gives ERROR.
        return t instanceof FilesystemFull ? AbnormalRecordingStopReason.OUT_OF_SPACE : AbnormalRecordingStopReason.ERROR;
        }

    private static SubtitleStreamMetadata getSubtitleMetadata()
        {
        return new SubtitleStreamMetadata(SubtitleStreamPurpose.SIMPLE_BURN_IN, 12);
        }
    
    /**
     * Like Runnable but allowed to throw IOException, which ends the writer loop through its catch
     * block.
     */
    private interface WriterTask
        {
        void run() throws IOException;
        }
    }
