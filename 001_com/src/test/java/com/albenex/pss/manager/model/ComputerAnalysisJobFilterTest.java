/*
 * Checks that a ComputerAnalysisJobFilter matches a job only by its analysis type and by bounds on
 * creation and completion time.
 */
package com.albenex.pss.manager.model;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.albenex.pss.manager.model.ComputerAnalysisJob.AnalysisType;

import java.time.Instant;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

class ComputerAnalysisJobFilterTest {

    /** A feed's filter sends on a changed job only if the job meets the type and times its query applies. */
    @Test
    void aJobMatchesOnlyWithinTheTypesAndTimesOfTheFilter() {
        // The job was created at 1000 ms and completed at 2000 ms.
        ComputerAnalysisJob job = new ComputerAnalysisJob(null, null, null, List.of(), AnalysisType.PERSON_TRACKING, null, null);
        job.setJobCreationTimeStamp(new Date(1000));
        job.setJobCompletionTimeStamp(new Date(2000));
        assertTrue(new ComputerAnalysisJobFilter().withAnalysisTypes(AnalysisType.PERSON_TRACKING).matches(job));
        assertFalse(new ComputerAnalysisJobFilter().withAnalysisTypes(AnalysisType.FACE_TRACKING).matches(job));

        ComputerAnalysisJobFilter filter = new ComputerAnalysisJobFilter();
        // A creation start of 1001 ms is after the creation time of 1000 ms, so the job is out.
        filter.createStartDateTime = Instant.ofEpochMilli(1001);
        assertFalse(filter.matches(job));
        filter.createStartDateTime = Instant.ofEpochMilli(1000);
        // With both creation bounds at 1000 ms the job fails, while the start of 1000 ms alone
        // passes at the end of the test: the start bound includes its instant and the end bound
        // does not.
        filter.createEndDateTime = Instant.ofEpochMilli(1000);
        assertFalse(filter.matches(job));
        filter.createEndDateTime = null;
        // The completion end bound also excludes its instant: 2000 ms rejects a job completed at
        // 2000 ms, and 2001 ms lets it through.
        filter.completeEndDateTime = Instant.ofEpochMilli(2000);
        assertFalse(filter.matches(job));
        filter.completeEndDateTime = Instant.ofEpochMilli(2001);
        assertTrue(filter.matches(job));
    }
}
