/*
 * Checks that JobProgress.update returns true when the text or any number differs from the stored
 * values, and false when the same values come again; the four-argument form compares its extra two
 * numbers too.
 */
package com.albenex.pss.manager.model;

import static org.junit.jupiter.api.Assertions.assertFalse;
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
}
