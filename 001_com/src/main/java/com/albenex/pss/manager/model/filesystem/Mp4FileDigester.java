/*
 * Computes two digests of an MP4 file in one pass over its top-level boxes: one over the whole
 * file and one over the payload of the mdat box only. createDigests parses the file with IsoFile
 * and has each box write itself into a BoxDigester channel. Each box's writes are wrapped in
 * startBox and endBox, so the channel knows the current box type and whether the next bytes begin
 * a box header.
 */
package com.albenex.pss.manager.model.filesystem;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.IsoTypeReader;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.Container;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.mp4.Mp4BoxParser;
import com.googlecode.mp4parser.FileDataSourceImpl;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Mp4FileDigester {
    // Creates two checksums for an mp4 file:
    // one for the mdat (video frames) only and one for the complete file.

    private static final Digest.DigestType DEVICE_DIGEST_TYPE = Digest.DigestType.MD5;
    private static final Digest.DigestType FILE_DIGEST_TYPE = DigestController.DEFAULT_DIGEST_TYPE;

    public static List<Digest> createDigests( File file ) throws IOException {
        try (BoxDigester digester = new BoxDigester()) {
            try ( IsoFile isoFile = new IsoFile( new FileDataSourceImpl( file ), Mp4BoxParser.get() ) ) {
                for (Box box : ((Container) isoFile).getBoxes() ) {
                    digester.startBox( box.getType() );
                    box.getBox( digester );
                    digester.endBox();
                }
            }
            // Built after IsoFile is closed; the list holds the MD5 mdat digest first, then the
            // whole-file digest.
            return digester.getDigests();
        }
    }

    private static class BoxDigester implements WritableByteChannel {

        private static final String MDAT_TYPE_STRING = "mdat";
        private MessageDigest mdatDigester = DigestController.createDigester(DEVICE_DIGEST_TYPE);
        private MessageDigest fileDigester = DigestController.createDigester(FILE_DIGEST_TYPE);  
        private String boxType;
        private boolean inHeader = true;

        @Override
        public int write( ByteBuffer src ) throws IOException {
            // Add everything to the file digester
            fileDigester.update(src.duplicate());
            // Check if this box is the mdat
            if (StringUtil.areEqual(boxType, MDAT_TYPE_STRING)) {
                // clear any headers, then update to mdat to the mdatDigester
                if (inHeader) {
                    // readUInt32 consumes the 4-byte size field. A size of 1 means a 64-bit size
                    // follows the 4-byte type, so 12 bytes remain to skip; otherwise only the 4
                    // type bytes are skipped.
                    int headerLength = (IsoTypeReader.readUInt32(src) == 1) ? 12 : 4;
                    skipHeader(src, headerLength);
                }
                // Digests from the position past the header, so the header bytes stay out of the
                // mdat digest; duplicate leaves src's own position alone.
                mdatDigester.update(src.duplicate());
            }
            // Reports the limit as bytes written, so the box writer treats the whole buffer as
            // consumed.
            return src.limit();
        }

        private void skipHeader(ByteBuffer buffer, int bytes) {
            buffer.position(buffer.position() + bytes);
            inHeader = false;
        }

        public void startBox(String boxType) {
            this.boxType = boxType;
        }

        public void endBox() {
            // Re-arms header skipping, so the first write of the next box is treated as starting
            // with a header.
            inHeader = true;
        }

        public List<Digest> getDigests() {
            // MessageDigest.digest resets each digester, so a second call would return digests of
            // empty input.
            return new ArrayList<>(Arrays.asList(
                    new Digest(DEVICE_DIGEST_TYPE, mdatDigester.digest()),
                    new Digest(FILE_DIGEST_TYPE, fileDigester.digest())
            ));
        }

        @Override
        public boolean isOpen() {
            return true;
        }

        @Override
        public void close() throws IOException {
            
        }
    }
}
