/*
 * Builds a device event log once in the constructor and serves its bytes from any offset;
 * getLength gives the byte count.
 */
package com.albenex.pss.discovery.external_agent.test;

import com.albenex.pss.discovery.external_agent.dto.ExternalAgentFileAdto;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A device event log: the current operator, then events spread evenly from start to end, one
 * line each as "epoch-seconds dd/MM/yyyy HH:mm:ss message" ending in CR LF.
 */
public class FakeLogFile extends FakeFile {

    /**
     * Events cycle through these four messages in order, so event i is EVENTS[i % 4]; the sixth
     * event (i = 5) is "HUSH MODE ENABLED".
     */
    private static final String[] EVENTS = { "At base", "HUSH MODE ENABLED", "HUSH MODE DISABLED", "Off base" };

    private final byte[] content;

    public FakeLogFile(ExternalAgentFileAdto adto, long startMillis, long endMillis, int events) {
        super(adto);
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ROOT);
        // Formatted in UTC with Locale.ROOT, so the same millis always give the same text whatever
        // the host's zone or locale.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder sb = new StringBuilder();
        appendLine(sb, format, startMillis, "Current operator {\"name\":\"Default Operator\",\"displayName\":\"\"}");
        for (int i = 0; i < events; i++) {
            // With 4 events from 0 to 9000 ms, event i falls at i * 3000 ms, so the first is at
            // start and the last at end. A single event sits at start to avoid dividing by zero;
            // zero events leave only the operator line.
            long t = events == 1 ? startMillis : startMillis + (endMillis - startMillis) * i / (events - 1);
            appendLine(sb, format, t, EVENTS[i % EVENTS.length]);
        }
        content = sb.toString().getBytes(StandardCharsets.US_ASCII);
    }

    private static void appendLine(StringBuilder sb, SimpleDateFormat format, long millis, String message) {
        // The epoch field is millis / 1000, which truncates: 1500 ms is written as 1.
        sb.append(millis / 1000).append(' ').append(format.format(new Date(millis))).append(' ').append(message).append("\r\n");
    }

    public long getLength() {
        return content.length;
    }

    @Override
    InputStream getInputStream(long offset) {
        // The offset is capped at the content length, so a larger offset gives an empty stream.
        // Passing the full length as the count is fine, because ByteArrayInputStream limits the
        // end to the array.
        return new ByteArrayInputStream(content, (int) Math.min(offset, content.length), content.length);
    }
}
