/*
 * Tracks the stream's transform from metadata frames and calls onMetadataChanged only when a
 * frame's transform differs from the previous one.
 */
package com.albenex.pss.manager.logic.device.stream.albenex;

import com.albenex.pss.avstream.AvStreamMetadata;
import com.albenex.pss.manager.model.SimpleTransformMatrix;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

class MetadataStreamHandler extends StreamDataHandler {
    private AvStreamMetadata streamMeta;
    private final Consumer<AvStreamMetadata> onMetadataChanged;

    MetadataStreamHandler(Consumer<AvStreamMetadata> onMetadataChanged) {
        this.onMetadataChanged = onMetadataChanged;
        streamMeta = new AvStreamMetadata(false, SimpleTransformMatrix.IDENT);
    }

    @Override
    protected void handleFrame(long timestamp, ByteBuffer data) {
        // Reads one byte at the current position as the transform ordinal. The state starts at
        // IDENT, so a first frame that gives IDENT fires no callback.
        SimpleTransformMatrix transform = SimpleTransformMatrix.fromOrdinal(data.get());
        boolean metadataChanged = (streamMeta.transform != transform);
        streamMeta = new AvStreamMetadata(false, transform);
        if (metadataChanged) {
            onMetadataChanged.accept(streamMeta);
        }
    }
}
