package com.albenex.pss.importer;

/**
 * Helper class for computing import progress percentages
 *
 */
public class ImportProgressHelper {

    private int startPct;
    private int totPct;
    String message;
    int totalCount;
    double step;

    /**
     * Creates progress helper spanning the range from startPct to endPct
     *
     * @param message   - message to show
     * @param startPct  - starting progress
     * @param endPct    - ending progress
     */
    public ImportProgressHelper(String message, int startPct, int endPct) {
        this.message = message;
        this.startPct = startPct;
        totPct = endPct - startPct;
    }

    /**
     * Set total count of files being processed
     *
     * @param total
     */
    void setTotalCount(int total) {
        totalCount = total;
        // With zero items the step is the whole span, so percentComplete(1) already reports
        // endPct. Example: start 10, end 50, 8 items gives step 5.
        step = total == 0 ? totPct : (double) totPct / (double) totalCount;
    }

    /**
     * Computes the percent complete after count items
     *
     * @param count
     */
    public int percentComplete(int count) {
        // Truncates toward zero; with start 10 and step 5, count 3 gives 25. Counts above
        // totalCount run past endPct.
        return (int) (startPct + (count * step));
    }
}
