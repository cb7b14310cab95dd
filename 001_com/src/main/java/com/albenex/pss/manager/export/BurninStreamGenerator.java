/*
 * Produces a sequence of burn-in metadata records for an exported video, each stamped with an
 * offset in seconds from the start of the video. The records are either decoded from the file's
 * own burn-in subtitle track or generated second by second from the configured timecode format.
 * getBurninIterator picks between the two by checking the accessor for a SIMPLE_BURN_IN subtitle
 * track. Both streams follow the same hasNext/next contract. The generated stream needs the
 * settings, the device, the operator name and, when the format asks for it, geo fixes read from
 * the database for the span of the recording.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.mediaserver.BurninDecoderFactory;
import com.albenex.pss.mediaserver.BurninMetadataBuilder;
import com.albenex.pss.mediaserver.BurninTextFormat;
import com.albenex.pss.mediaserver.BurninTextFormatDialect;
import com.albenex.pss.mediaserver.BurninTextGenerator;
import com.albenex.pss.mediaserver.burnin.BurninMetadata;
import com.albenex.pss.mediaserver.video.SubtitleStreamPurpose;
import com.albenex.pss.mediaserver.video.SynchronousRandomAccessVideoSource;
import com.albenex.pss.mediaserver.video.VideoSourceMetadata;
import com.albenex.pss.util.DeviceConfigUtil;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/** 
 * This class provides a sequential iterator that produces burnin metadata at 1 second intervals based at the burnin start time. 
 */
public class BurninStreamGenerator {

    private final ExportVideoFileAccessor accessor;
    private final Date startTime;
    private final Device device;
    private final PssUserOrGroup operator;
    private final Logic logic;

    public BurninStreamGenerator(ExportVideoFileAccessor accessor, Date startTime, Device device, PssUserOrGroup operator, Logic logic) {
        this.accessor = accessor;
        this.startTime = startTime;
        this.device = device;
        this.operator = operator;
        this.logic = logic;
    }

    public BurninStream getBurninIterator() throws IOException, InterruptedException {
        // A recorded burn-in track is preferred; without one, text is generated from the settings
        // for each second.
        if (accessor.hasSubtitleTrack(SubtitleStreamPurpose.SIMPLE_BURN_IN))
            return new BurninTrackStream(accessor.getAccess(), 4);
        else
            return new BurninSyntheticStream(accessor.getAccess());
    }

    public interface BurninStream {
        boolean hasNext();
        BurninRecord next() throws IOException, InterruptedException;
    }

    public static class BurninRecord {
        /**
         * Seconds from the start of the video at which this metadata applies.
         */
        double offset;
        BurninMetadata burninMetadata;

        public BurninRecord(double offset, BurninMetadata burninMetadata) {
            this.offset = offset;
            this.burninMetadata = burninMetadata;
        }
    }

    public class BurninSyntheticStream implements BurninStream {

        private final BurninTextGenerator subtitleDecoder;
        /**
         * Video duration in milliseconds; records are produced while the relative time stays below
         * it.
         */
        private final long endTime = (long) (1000.0 * accessor.getDuration());
        private long time = 0L;

        BurninSyntheticStream(SynchronousRandomAccessVideoSource access) throws IOException, InterruptedException {
            VideoSourceMetadata metadata = access.readMetadata(0, null).getMetadata();
            BurninTextFormat fmt = logic.getSettings().getTimecodeTrackConfig();
            GeoEntryBurninLocationProvider locProvider = null;
            if (fmt.getRequiresLocationProvider()) {
                try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
                    // Geo fixes are looked up from startTime to startTime plus the duration,
                    // inside a read-only context that the try block closes.
                    Date searchEnd = new Date(startTime.getTime() + endTime);
                    List<GeoFixEntry> entries = ctxt.db.geoFixEntries.find(device, startTime, searchEnd, 10000L);
                    locProvider = new GeoEntryBurninLocationProvider(entries);
                }
            }
            // Binds the format to this device's configuration and the operator's username, or null
            // when there is no operator, using the export dialect.
            fmt = fmt.withParameters(DeviceConfigUtil.deviceToConfig(device),
                     operator == null ? null : operator.getUsername(),
                     BurninTextFormatDialect.VIDEOMANAGER_EXPORT, null);
            subtitleDecoder = new BurninTextGenerator(metadata, null, fmt, locProvider, 
                 new BurninDecoderFactory(), new BurninMetadataBuilder());
        }

        @Override
        public boolean hasNext() {
            return time < endTime;
        }

        @Override
        public BurninRecord next() {
            double frameTime = time / 1000.0;
            BurninRecord result = new BurninRecord(frameTime, new BurninMetadata(subtitleDecoder.synthesize(frameTime)));
            // After the first record at offset 0, time jumps to the next whole wall-clock second
            // and then moves on by 1000 ms each call, so later records fall on second boundaries.
            // A start time 250 ms past a second gives offsets 0, 0.75, 1.75 and so on; a start
            // exactly on a second gives 0, 1, 2.
            if (time == 0L)
                time = 1000L - startTime.getTime() % 1000L;
            else {
                time += 1000L;
            }
            return result;
        }
    }
    
    public class BurninTrackStream implements BurninStream {

        private final BurninTextGenerator subtitleDecoder;
        private final SynchronousRandomAccessVideoSource.FrameIterator it;
        private SynchronousRandomAccessVideoSource.FrameInfo frameInfo;

        /**
         * The constructor ends by calling next once and discarding its null result. This leaves
         * the first frame in frameInfo, so hasNext is correct before the caller's first call to
         * next.
         */
        public BurninTrackStream(SynchronousRandomAccessVideoSource access, int burninType) throws IOException, InterruptedException {
            subtitleDecoder = accessor.createBurninGenerator();
            it = access.readFrames(0.0, accessor.getDuration(), 0.0, 3600.0 * 24 * 365, 
                    burninType | 0x100, 0, null);
            
            // prepare the first record
            next();
        }

        @Override
        public boolean hasNext() {
            return frameInfo != null;
        }

        @Override
        public BurninRecord next() throws IOException, InterruptedException {
            // Each call returns the record for the frame fetched by the previous call, then reads
            // one frame ahead. The stream ends once the iterator gives null, and any call after
            // that returns null.
            BurninRecord result = (frameInfo == null ? null : 
                new BurninRecord(frameInfo.displayTime, subtitleDecoder.decodeBurninMetadata(frameInfo.frame)));
            frameInfo = it.next();
            return result;
        }
    }
}
