/*
 * Serves the fieldtrip record by asking the factory for a new fieldtrip stream on each read.
 */
package com.albenex.pss.discovery.external_agent.test;

import com.albenex.pss.discovery.external_agent.dto.ExternalAgentFileAdto;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/**
 * The fieldtrip record of PssFileFactory.TEMPLATE_FIELDTRIP.
 */
public class FakeFieldtripFile extends FakeFile {

    private final PssFileFactory factory;

    public FakeFieldtripFile(PssFileFactory factory, ExternalAgentFileAdto adto) {
        super(adto);
        this.factory = factory;
    }

    @Override
    InputStream getInputStream(long offset) {
        try {
            // Each call builds a new stream and skips to offset; an offset past the end gives a
            // stream already at its end. An IOException is rethrown unchecked, as
            // FakeFile.getInputStream requires.
            return skip(factory.getNewFakePssFieldTripInputStream(), offset);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
