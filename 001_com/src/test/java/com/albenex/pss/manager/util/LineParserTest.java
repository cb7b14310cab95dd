/*
 * Checks that the output of a child process run by ProcessUtils.execForeground reaches a
 * LineCollector line by line. A CRLF ending, an LF ending and a last line with no ending each come
 * out as one line followed by the platform line separator.
 */
package com.albenex.pss.manager.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.albenex.pss.util.LineCollector;
import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;

import org.junit.jupiter.api.Test;

/**
 * The line filter that ProcessUtils puts on a process's output.
 */
class LineParserTest {

    @Test
    void processOutputIsCollectedLineByLine() throws Exception {
        StringBuilder lines = new StringBuilder();
        // The factory receives a stream and returns a LineCollector over it that appends each line
        // to lines.
        ProcessUtils.FilterFactory[] collect = { os -> new LineCollector(os, lines) };
        // sh runs printf so the output holds exactly these bytes, including \r\n and no final
        // newline.
        int rc = ProcessUtils.execForeground(ProcessCommand.withArgs("sh", "-c", "printf 'one\\r\\ntwo\\nthree'"), collect, null, true, true, false);
        assertEquals(0, rc);
        assertEquals("one" + System.lineSeparator() + "two" + System.lineSeparator() + "three" + System.lineSeparator(), lines.toString());
    }
}
