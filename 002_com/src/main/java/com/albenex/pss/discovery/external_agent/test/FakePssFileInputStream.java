/*
 * Builds a whole recording in memory at construction: it reads the template box by box, changes
 * only the PSS header, and writes every box to a byte array that the stream then serves. The
 * header gets the given ids and a start time in seconds that becomes both the recording start and
 * the file start. getFileSize gives the built length.
 */
package com.albenex.pss.discovery.external_agent.test;

import com.albenex.pss.discovery.qbox.QBox;
import com.albenex.pss.discovery.qbox.QBoxPssHeader;
import com.albenex.pss.discovery.qbox.QBoxReader;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A copy of a template recording whose PSS header carries the given ids and start time, and, when
 * numberOfUsers is positive, one of that many operators ("user-1" ... chosen by recording id). All
 * other boxes are copied as they are.
 */
public class FakePssFileInputStream extends ByteArrayInputStream {

    public FakePssFileInputStream(File templateFile, int basestationId, int recorderId, int fieldTripId,
                                  int recordingId, int startTimestamp, int numberOfUsers)
            throws FileNotFoundException, IOException {
        super(build(templateFile, basestationId, recorderId, fieldTripId, recordingId, startTimestamp, numberOfUsers));
    }

    private static byte[] build(File templateFile, int basestationId, int recorderId, int fieldTripId,
                                int recordingId, int startTimestamp, int numberOfUsers) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The reader is closed when the copy ends, even if reading or writing a box fails.
        try (QBoxReader reader = new QBoxReader(templateFile)) {
            QBox qbox;
            // readQBox returns null at the end of the template, which ends the copy.
            while ((qbox = reader.readQBox()) != null) {
                if (qbox.isPssHeader()) {
                    QBoxPssHeader header = qbox.getPssHeader();
                    header.setBasestationId(basestationId);
                    header.setRecorderId(recorderId);
                    header.setFieldTripId(fieldTripId);
                    header.setRecordingId(recordingId);
                    // The seconds are widened to long before multiplying, so large values do not
                    // overflow int; 3,000,000 s gives 3,000,000,000 ms, past the int limit.
                    header.setRecordingStartTimeMillis(startTimestamp * 1000L);
                    header.setFileStartTimeMillis(startTimestamp * 1000L);
                    if (numberOfUsers > 0) {
                        // floorMod keeps the index between 0 and numberOfUsers - 1, even for
                        // negative ids. Recording 7 with 3 users gives 7 mod 3 = 1, so "user-2";
                        // recording -1 gives 2, so "user-3".
                        header.setJson(withOperator(header.getJson(), "user-" + (1 + Math.floorMod(recordingId, numberOfUsers))));
                    }
                    // Runs only for the PSS header box, after all the header edits and before the
                    // box is written out.
                    qbox.rebuildData();
                }
                qbox.write(out);
            }
        }
        return out.toByteArray();
    }

    private static byte[] withOperator(byte[] json, String name) {
        // A null or empty header JSON starts from an empty object; otherwise the text must parse
        // as a JSON object, or getAsJsonObject throws.
        JsonObject o = json == null || json.length == 0 ? new JsonObject()
                : JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject operator = new JsonObject();
        operator.addProperty("name", name);
        // add replaces any operator already in the template's JSON, and the other properties are
        // kept.
        o.add("operator", operator);
        return o.toString().getBytes(StandardCharsets.UTF_8);
    }

    public long getFileSize() {
        // count is the length of the built array, so this gives the full file size however much
        // has been read.
        return count;
    }
}
