package com.albenex.pss.util.mp4;

import com.albenex.pss.manager.model.SimpleTransformMatrix;

import java.nio.ByteBuffer;
import java.util.function.Consumer;

/**
 * Rewrites the transform matrix in every track header of a DASH init segment
 * with the given video transform.
 */
public class DashInitSegmentTransformer extends Mp4DataTransformer {
    SimpleTransformMatrix videoTransform;

    // Offsets of the matrix within the tkhd content, after the box header
    private static final int V0_MATRIX_OFFSET = 4+4+4+4+4+4+8+2+2+2+2;
    /**
     * Version 1 uses 64-bit times and duration, moving the matrix to 48 bytes in.
     */
    private static final int V1_MATRIX_OFFSET = 4+8+8+4+4+8+8+2+2+2+2;
    /**
     * Nine 32-bit fixed-point entries.
     */
    private static final int MATRIX_SIZE = 9*4;

    /**
     * Creates a transformer which replaces the track header matrices.
     * @param videoTransform The video transform to write into each track header.
     */
    public DashInitSegmentTransformer(SimpleTransformMatrix videoTransform) {
        this.videoTransform = videoTransform;
    }

    @Override
    protected Consumer<ByteBuffer> startBox(String cc) {
        switch (cc) {
            case "moov":
            case "trak":
                // Only moov and trak are entered, which is enough to reach every tkhd; all other
                // boxes pass through untouched.
                return OPEN_CONTAINER;
            case "tkhd":
                return spliceTrackHeader();
            default:
                return null;
        }
    }


    private Consumer<ByteBuffer> spliceTrackHeader() {
        return new Consumer<ByteBuffer>() {
            RangeSplicer processor;

            @Override
            public void accept(ByteBuffer t) {
                if (processor == null) {
                    // The version byte is read only from the first buffer of the box, which starts
                    // at the content's version field, and the offset is chosen once.
                    int version = t.get(t.position());
                    if (version == 1) {
                        processor = new RangeSplicer(V1_MATRIX_OFFSET, mkMatrixBytes());
                    } else {
                        processor =  new RangeSplicer(V0_MATRIX_OFFSET, mkMatrixBytes());
                    }
                }
                processor.accept(t);
            }
        };
    }

    private byte[] mkMatrixBytes() {
        byte[] data = new byte[MATRIX_SIZE];
        videoTransform.toMp4Matrix().getContent(ByteBuffer.wrap(data));
        return data;
    }
}
