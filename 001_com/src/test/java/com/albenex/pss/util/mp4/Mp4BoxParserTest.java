package com.albenex.pss.util.mp4;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.FileTypeBox;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * ISO BMFF boxes built by the test (size, four-character type, payload) and read the way the
 * media tools read them: from a slice of a larger buffer, with the project's box mapping.
 */
class Mp4BoxParserTest {

    /**
     * The large form writes size 1 and then a 64-bit size after the type, giving a 16-byte header.
     */
    private static void box(ByteArrayOutputStream out, String type, byte[] payload, boolean largeSize) {
        ByteBuffer h = ByteBuffer.allocate(largeSize ? 16 : 8);
        if (largeSize) {
            h.putInt(1).put(type.getBytes(StandardCharsets.ISO_8859_1)).putLong(16 + payload.length);
        } else {
            h.putInt(8 + payload.length).put(type.getBytes(StandardCharsets.ISO_8859_1));
        }
        out.writeBytes(h.array());
        out.writeBytes(payload);
    }

    @Test
    void mediaDataBoxesTellWhereTheirDataIs() throws Exception {
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // ftyp payload: major brand, minor version 0, one compatible brand.
        box(file, "ftyp", "isom\0\0\0\0isom".getBytes(StandardCharsets.ISO_8859_1), false);
        box(file, "mdat", new byte[] { 9, 8, 7 }, true);
        byte[] bytes = file.toByteArray();

        // the file sits in the middle of a bigger buffer, as a slice does in Mp4FileVideoSource
        ByteBuffer outer = ByteBuffer.allocate(bytes.length + 10);
        // Placing the file at position 7 shows whether offsets are taken relative to the slice.
        outer.position(7);
        outer.put(bytes);
        outer.position(7).limit(7 + bytes.length);

        try (IsoFile iso = new IsoFile(new MyMemoryDataSourceImpl(outer.slice()), Mp4BoxParser.get())) {
            List<Box> boxes = iso.getBoxes();
            assertEquals(2, boxes.size());
            assertEquals("isom", ((FileTypeBox) boxes.get(0)).getMajorBrand());

            PssMediaDataBox large = assertInstanceOf(PssMediaDataBox.class, boxes.get(1));
            // The ftyp box takes 8 + 12 = 20 bytes, so mdat starts at 20 within the slice, not at
            // 27 in the outer buffer.
            assertEquals(20, large.getOffset());
            assertEquals(16, large.getHeaderSize());
            // 16 header bytes plus 3 payload bytes.
            assertEquals(19, large.getSize());

            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            large.getBox(Channels.newChannel(copy));
            byte[] written = copy.toByteArray();
            assertEquals(19, written.length);
            // getBox writes the whole box with its header, so the first payload byte sits at index
            // 16.
            assertEquals(9, written[16]);
        }
        // The slice keeps its own position, so reading leaves the outer buffer at 7.
        assertEquals(7, outer.position()); // the caller's buffer is untouched
    }
}
