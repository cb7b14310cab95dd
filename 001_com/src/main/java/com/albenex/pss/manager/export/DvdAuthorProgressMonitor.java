package com.albenex.pss.manager.export;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.process.ProcessUtils;

import java.io.FilterOutputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Monitor the progress of dvdauthor by looking at the captured stderr output.
 */
public class DvdAuthorProgressMonitor extends RegexProgressMatcher {
    private static final Log LOG = Log.makeLog();
    
    private static final Pattern FILE_START_PATTERN = Pattern.compile(
        "STAT: Processing (.+\\.mpg)\\.\\.\\.");
    private static final Pattern FIXING_PATTERN = Pattern.compile(
        "STAT: fixing VOBU at [0-9]+MB \\([0-9]+/[0-9]+, ([0-9]+)%\\)");
    
    /** @param args Argv */
    public static void main(String[] args) {
        // Manual check that FILE_START_PATTERN captures the .mpg path from a sample line.
        StringBuffer string = new StringBuffer(
            "STAT: Processing /home/operator/pss-db/exports/qsaoq/1.mpg...");
        Matcher m = FILE_START_PATTERN.matcher(string);
        if (m.matches()) {
            LOG.info(m.group(1));
        }
    }
    
    /**
     * Construct the progress monitor.
     * @param out The OutputStream to intercept.
     * @param progressMonitor The ProgressMonitor to report progress to.
     */
    public DvdAuthorProgressMonitor(OutputStream out, ProgressMonitor progressMonitor) {
        // The initial pattern reports progress from VOBU lines by megabytes written; parseLine
        // swaps it for the percentage-based fixing pattern later.
        super(out, "STAT: VOBU [0-9]+ at ([0-9]+)MB,.*", progressMonitor);
    }

    /**
     * @param progressMonitor The progress monitor
     * @return A FilterFactory which creates a progress matcher that will output
     *      to the given progress monitor.
     */
    public static ProcessUtils.FilterFactory createFactory(final ProgressMonitor progressMonitor) {
        return new ProcessUtils.FilterFactory() {
            @Override
            public FilterOutputStream createFilter(OutputStream os) {
                return new DvdAuthorProgressMonitor(os, progressMonitor);
            }
        };
    }

    @Override
    protected void parseLine(String line) {
        Matcher fileStartMatcher = FILE_START_PATTERN.matcher(line);
        if (fileStartMatcher.matches()) {
            // Each new input .mpg file starts a new progress step.
            progressMonitor.nextStep();
        }
        else if (line.equals(
           "INFO: Generating VTS with the following video attributes:"))
        {
            // Switch to using the VOBU fixing progress pattern, which is 
            // proportional progress.
            pattern = FIXING_PATTERN;
            progressMonitor.nextStep();
        }
        else {
            // Lines not handled here fall back to the base regex matching against the current
            // pattern.
            super.parseLine(line);
        }
    }
}
