/*
 * Describes one fake recording by its ids, start time, template and operator count, and builds its
 * content anew from the template through the factory on every read. All fields are final, so
 * repeated reads of one file give the same bytes.
 */
package com.albenex.pss.discovery.external_agent.test;

import com.albenex.pss.discovery.external_agent.dto.ExternalAgentFileAdto;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * A recording built afresh from the template on each read, carrying this file's ids and start
 * time.
 */
public class FakePssFile extends FakeFile {

    private final PssFileFactory factory;
    private final int basestationId;
    private final int fieldTripId;
    private final int recorderId;
    private final int recordingId;
    private final int startTimestamp;
    private final File templateFile;
    private final int numberOfUsers;

    public FakePssFile(PssFileFactory factory, ExternalAgentFileAdto adto, int basestationId, int fieldTripId,
                       int recorderId, int recordingId, int startTimestamp, File templateFile, int numberOfUsers) {
        super(adto);
        this.factory = factory;
        this.basestationId = basestationId;
        this.fieldTripId = fieldTripId;
        this.recorderId = recorderId;
        this.recordingId = recordingId;
        this.startTimestamp = startTimestamp;
        this.templateFile = templateFile;
        this.numberOfUsers = numberOfUsers;
    }

    @Override
    InputStream getInputStream(long offset) {
        try {
            // Every call regenerates the whole recording and then skips to offset, so reading from
            // a late offset still costs a full build. Skip stops early at the end of the stream.
            return skip(factory.getNewFakePssFileInputStream(templateFile, basestationId, fieldTripId, recorderId,
                    recordingId, startTimestamp, numberOfUsers), offset);
        } catch (IOException e) {
            // Rethrown unchecked, as the abstract getInputStream requires.
            throw new UncheckedIOException(e);
        }
    }
}
