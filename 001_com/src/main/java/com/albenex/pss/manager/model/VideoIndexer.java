/*
 * Runs an external indexing command on a video file, replacing the file in place with the
 * command's output. The command's placeholders are filled with the input path, an output path next
 * to it and the start time in seconds. The time and byte count of each successful run are added to
 * shared running totals, and indexTimeEstimateMillis uses those totals to predict how long a given
 * size will take.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class VideoIndexer {

    private static final Log LOG = Log.makeLog();

    /**
     * Fallback rate in picoseconds per byte: 1,000,000,000 bytes × 1128 / 10^9 gives an estimate
     * of 1128 ms.
     */
    private static final long DEFAULT_INDEX_SPEED_PICOS_PER_BYTE = 1128;
    private static long totalIndexedBytes = 0;
    private static long totalIndexTimeMs = 0;

    public static synchronized long indexTimeEstimateMillis(long bytes) {
        // The measured rate is used only after more than 10 s of total indexing. For example,
        // 50,000,000 bytes in 20,000 ms predicts 10,000,000 × 20,000 / 50,000,000 = 4000 ms.
        // Multiplying before dividing keeps integer precision.
        return totalIndexedBytes > 0 && totalIndexTimeMs > 10000
                ? bytes * totalIndexTimeMs / totalIndexedBytes : bytes * DEFAULT_INDEX_SPEED_PICOS_PER_BYTE / 1000000000;
    }
    /**
     * Synchronized on the class like the estimate, so both totals are read and updated together.
     */
    private static synchronized void actualIndexTime(long bytes, long timeMs) {
        totalIndexedBytes += bytes;
        totalIndexTimeMs += timeMs;
    }

    public static class VideoIndexerException extends Exception {
        private static final long serialVersionUID = 1L;
        public VideoIndexerException(String msg) { super(msg); }
        public VideoIndexerException(IOException ioe) { super(ioe); }
        public VideoIndexerException(InterruptedException ie) { super(ie); }
    }

    public static void index(
            String indexerCommand,
            File in,
            Date startDate
    ) throws VideoIndexerException {
        // Seconds since the epoch for %d, or "0" when no start date is given.
        String date = startDate == null ? "0" : Long.toString(startDate.getTime() / 1000);
        String path = in.getPath();
        String outPath = path + ".indexed";
        // %i and %o are required, but %d is optional.
        if (!indexerCommand.contains("%i") || !indexerCommand.contains("%o")) {
            LOG.error("Indexer Command must contain %%i and %%o arguments but doesn't: '%s'", indexerCommand); //$NON-NLS-1$
            throw new VideoIndexerException(path + ": Invalid indexer command " + indexerCommand); //$NON-NLS-1$
        }
        // The placeholders are substituted after the string is split into a command and arguments.
        ProcessCommand command = ProcessCommand.splitIntoCmdAndArgs(indexerCommand)
                .replace("%d", date) //$NON-NLS-1$
                .replace("%i", path) //$NON-NLS-1$
                .replace("%o", outPath); //$NON-NLS-1$
        LOG.info("Video Index Command: %s", command); //$NON-NLS-1$
        File out = new File(outPath);
        try {
            long t = System.currentTimeMillis();
            // Any non-zero exit status counts as failure, and then no timing is recorded.
            if (ProcessUtils.execForeground(command) != 0)
                throw new VideoIndexerException(path + ": Video indexing failed"); //$NON-NLS-1$
            // The input length is read here, before the input file is deleted below.
            actualIndexTime(in.length(), System.currentTimeMillis() - t);
            // These failures throw Error, not VideoIndexerException, so callers that catch only
            // the checked exception do not catch them.
            if (!IoUtil.deleteFile(in)) {
                throw new Error("Failed to remove unindexed file \"" + in.getPath() + "\""); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (!IoUtil.moveFile(out, in, false)) {
                throw new Error("Failed to rename \"" + outPath + "\" to \"" + path + "\""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            }
        }
        catch (IOException ioe) { throw new VideoIndexerException(ioe);}
        catch (InterruptedException ie) { throw new VideoIndexerException(ie);}
        finally {
            // Removes any leftover output after a failure while the original still exists. After a
            // successful move, out no longer exists.
            if (out.exists() && in.exists()) {
                IoUtil.deleteFile(out);
            }
        }
    }


}
