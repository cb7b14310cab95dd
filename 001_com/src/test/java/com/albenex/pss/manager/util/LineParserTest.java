package com.albenex.pss.manager.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.albenex.pss.util.LineCollector;
import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;

import org.junit.jupiter.api.Test;

/**
 * The output filters that ProcessUtils puts on a process's output.
 */
class LineParserTest {

    @Test
    void processOutputIsCollectedLineByLine() throws Exception {
        StringBuilder lines = new StringBuilder();
        ProcessUtils.FilterFactory[] collect = { os -> new LineCollector(os, lines) };
        int rc = ProcessUtils.execForeground(ProcessCommand.withArgs("sh", "-c", "printf 'one\\r\\ntwo\\nthree'"), collect, null, true, true, false);
        assertEquals(0, rc);
        assertEquals("one" + System.lineSeparator() + "two" + System.lineSeparator() + "three" + System.lineSeparator(), lines.toString());
    }

    @Test
    void linesArePassedOnAndParsedWithoutTheirEnds() throws IOException {
        ByteArrayOutputStream downstream = new ByteArrayOutputStream();
        List<String> lines = new ArrayList<>();
        try (OutputStream os = new LineParser(downstream) {
            @Override
            protected void parseLine(String line) {
                lines.add(line);
            }
        }) {
            byte[] text = "DID: ABC\r\nzw\u00f6lf\n\nlast".getBytes(StandardCharsets.UTF_8);
            os.write(text, 0, 5);
            os.write(text, 5, text.length - 5);
            os.flush();
        }
        assertEquals(List.of("DID: ABC", "zw\u00f6lf", "", "last"), lines);
        assertEquals("DID: ABC\r\nzw\u00f6lf\n\nlast", downstream.toString(StandardCharsets.UTF_8));
    }

    @Test
    void teeWritesBothAndLeavesTheBranchOpen() throws IOException {
        ByteArrayOutputStream main = new ByteArrayOutputStream();
        boolean[] branchClosed = { false };
        ByteArrayOutputStream branch = new ByteArrayOutputStream() {
            @Override
            public void close() {
                branchClosed[0] = true;
            }
        };
        try (TeeOutputStream tee = new TeeOutputStream(main, branch, false, false)) {
            tee.write("abc".getBytes(StandardCharsets.US_ASCII));
        }
        assertEquals("abc", main.toString(StandardCharsets.US_ASCII));
        assertEquals("abc", branch.toString(StandardCharsets.US_ASCII));
        assertEquals(false, branchClosed[0]);
    }

    @Test
    void lineNumberStreamCountsLines() throws IOException {
        LineNumberInputStream in = new LineNumberInputStream(new java.io.ByteArrayInputStream("a:x:1\r\nb:x:2\nc".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("a:x:1", new String(in.getLine(), StandardCharsets.US_ASCII));
        assertEquals("b:x:2", new String(in.getLine(), StandardCharsets.US_ASCII));
        assertEquals("c", new String(in.getLine(), StandardCharsets.US_ASCII));
        assertEquals(3, in.getLineNumber());
        assertEquals(null, in.getLine());
    }
}
