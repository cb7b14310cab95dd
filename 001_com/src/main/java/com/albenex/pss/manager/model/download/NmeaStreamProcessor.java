package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.util.NMEAParsedLine;
import com.albenex.pss.manager.util.NMEAParser;
import com.albenex.pss.util.Log;

import java.util.function.Consumer;

/**
 * Groups a stream of NMEA sentences into fixes, merging sentences of the same fix and passing each
 * fix on once the next fix begins.
 */
public class NmeaStreamProcessor {
    private static final Log LOG = Log.makeLog();

    private Consumer<NMEAParsedLine> lineReceiver;
    private Long deviceGgaSystemTime = null;
    private boolean detailedLogging = false;
    private int entriesParsed = 0;

    private NMEAParsedLine lastLine;
    private long dateTimeAdjustMs;

    public NmeaStreamProcessor(Consumer<NMEAParsedLine> lineReceiver) {
        this.lineReceiver = lineReceiver;
    }

    public void setDetailedLogging(boolean logging) {
        this.detailedLogging = logging;
    }

    /**
     * Sets the device system time, rounded down to whole seconds, for the next line. We assume that the GGA
     * sequence that immediately follows corresponds to the recorded device system time.
     */
    public void setNextEntrySystemTime(long deviceGgaSystemTime) {
        // Rounds down to whole seconds, e.g. 12345678 becomes 12345000.
        this.deviceGgaSystemTime = 1000L * (deviceGgaSystemTime / 1000L);
    }

    /**
     * Returns the number of entries that were ultimately parsed.
     */
    public int getEntriesParsed() {
        return entriesParsed;
    }

    public void processLine(String line) {
        try {
            final Long currentDeviceGgaSystemTime = deviceGgaSystemTime;
            // The system time applies only to the line that follows it and is cleared whether or
            // not that line is a GGA sentence.
            deviceGgaSystemTime = null;

            if (line.startsWith("$")) {
                if (detailedLogging) {
                    LOG.info("Entry: %s", line);
                }
                // Turns the list of GPS entries into a set of GPS fixes
                try {
                    NMEAParsedLine entry = NMEAParser.parse(line);
                    if (entry != null) {
                        ++entriesParsed;
                        if (currentDeviceGgaSystemTime != null && entry.isGga()) {
                            entry.deviceSystemTime = currentDeviceGgaSystemTime;
                        }
                        NMEAParsedLine currentFix = lastLine;
                        if (entry.isSameFix(currentFix)) {
                            currentFix.merge(entry);
                            // Discard the entry, we already know its contents
                            entry = null;
                        } else {
                            // A new fix inherits the last known clock offset, so fixes without a
                            // device time still get an adjustment.
                            entry.dateTimeAdjustMs = dateTimeAdjustMs;
                            if (lastLine != null) {
                                // The previous fix is passed on only now, since later sentences
                                // may still merge into it; flush passes on the last one.
                                lineReceiver.accept(lastLine);
                            }
                            currentFix = entry;
                            // Set the value for checking the next incoming value
                            lastLine = entry;
                        }

                        if (currentFix.deviceSystemTime != null && currentFix.time != null) {
                            // The offset is device time minus GPS time, and it carries over to
                            // later fixes.
                            dateTimeAdjustMs = currentFix.deviceSystemTime.longValue() - currentFix.time.getTime();
                            currentFix.dateTimeAdjustMs = dateTimeAdjustMs;
                        }
                    }
                } catch (Throwable e) {
                    LOG.error(e, "Unable to parse GPS sentence: %s", line);
                }
            }
        } catch (Throwable e) {
            LOG.error(e, "Unable to parse GPS data: %s", line);
        }
    }

    public void flush() {
        if (lastLine != null) {
            lineReceiver.accept(lastLine);
            lastLine = null;
        }
    }
}
