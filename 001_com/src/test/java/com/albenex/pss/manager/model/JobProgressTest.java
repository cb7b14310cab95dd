package com.albenex.pss.manager.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class JobProgressTest {

    @Test
    void anUpdateReportsWhetherAnythingChanged() {
        JobProgress progress = new JobProgress();
        assertTrue(progress.update("importing", 10));
        assertFalse(progress.update("importing", 10));
        assertTrue(progress.update("importing", 11));
        assertTrue(progress.update("importing", 11, 2, 5));
        assertFalse(progress.update("importing", 11, 2, 5));
    }

    @Test
    void progressIsCopiedAndReset() {
        JobProgress running = new JobProgress();
        running.update("analysing", 40, 1, 3);
        JobProgress job = new JobProgress();
        job.copyFrom(running);
        assertEquals("analysing", job.getStatusMessage());
        assertEquals(40, job.getPercentComplete());
        assertEquals(3, job.getTotalStages());
        job.init();
        assertNull(job.getStatusMessage());
        assertEquals(0, job.getPercentComplete());
    }
}
