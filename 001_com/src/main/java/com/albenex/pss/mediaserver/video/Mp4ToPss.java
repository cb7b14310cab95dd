/*
 * Writes the PSS data carried in an MP4's mdat boxes to a PSS file, putting a PSS header qbox
 * first. The header is sought in a first pass over the mdat payloads through a PssQBoxProcessor;
 * that pass stops at the first header chunk. If no header chunk is found, the header comes from
 * the matching UserBox in the udta boxes. When a recording UUID is given, the header's JSON extra
 * data is rewritten with it. A second, fresh pass over the mdats then writes every non-header
 * chunk after the header.
 */
package com.albenex.pss.mediaserver.video;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.UserBox;
import com.coremedia.iso.boxes.UserDataBox;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.download.ByteProcessingPipe;
import com.albenex.pss.manager.model.download.PssQBoxProcessor;
import com.albenex.pss.qbox.MalformedQBoxException;
import com.albenex.pss.qbox.QBox;
import com.albenex.pss.qbox.QBoxConstants;
import com.albenex.pss.qbox.QBoxPssHeader;
import com.albenex.pss.qbox.QBoxPssHeaderExtraData;
import com.albenex.pss.qbox.QBoxReader;
import com.albenex.pss.util.CommsByteBuffer;
import com.albenex.pss.util.DataWriteBuffer;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.mp4.Mp4BoxParser;
import com.albenex.pss.util.mp4.Mp4ParseUtil;
import com.albenex.pss.util.mp4.PssMediaDataBox;
import com.albenex.pss.util.mp4.PssMp4Constants;
import com.googlecode.mp4parser.FileDataSourceImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.io.FilenameUtils;
import org.bouncycastle.util.Arrays;

// Extracts the PSS data embedded in the mdat boxes of an MP4 file to a PSS file.
public class Mp4ToPss {

    static {
        // Runs once, before any conversion, when the class is loaded.
        Mp4ParseUtil.setupAndCheckAssertions();
    }

    /**
     * Marks input problems; main prints only their message, while other failures also get a stack
     * trace.
     */
    public static class UserException extends Exception {
        private static final long serialVersionUID = 339656585300055879L;
        public UserException(String message) {
            super(message);
        }
    }

    interface ChunkHandler {
        /**
         * Returning false stops processMDats for all remaining mdat boxes, not only the current
         * one.
         */
        boolean handle(ByteProcessingPipe.DataChunk chunk) throws IOException;
    }

    /**
     * Parses the header qbox, sets the recording UUID in its decoded extra data and stores that as
     * JSON. It resets the box size to the qbox header length plus the new header length, since the
     * JSON length changes, then rebuilds and serialises the box. A malformed UUID string makes
     * UUID.fromString throw.
     */
    private static byte[] modifyPssHeader(byte[] headerQboxData, String recordingUuid) throws IOException, MalformedQBoxException {
        QBox qbox = QBoxReader.parseQBox(CommsByteBuffer.wrap(headerQboxData), true, null, null);
        QBoxPssHeader header = qbox.getPssHeader();
        QBoxPssHeaderExtraData extraData = header.decodeExtraData();
        extraData.recordingUuid = UUID.fromString(recordingUuid);
        header.setJson(MetadataGsonBuilder.createSimpleGson().toJson(extraData).getBytes());
        qbox.getHeader().setBoxSize(QBoxConstants.QBOX_HEADER_BYTES + header.getByteLength());
        qbox.rebuildData();
        DataWriteBuffer headerWb = new DataWriteBuffer();
        qbox.write(headerWb);
        return headerWb.toBytes();
    }

    public static void convert(File src, File dest) throws Exception{
        convert(src, dest, null);
    }

    public static void convert(File src, File dest, String recordingUuid) throws Exception {
        if (!src.isFile()) {
            throw new UserException("Cannot find file " + src);
        }

        // The destination is created or truncated as soon as this stream opens, before the MP4 is
        // checked.
        try (FileOutputStream output = new FileOutputStream(dest);
             IsoFile isoFile = new IsoFile(new FileDataSourceImpl(src), Mp4BoxParser.get())) {

            MovieBox moov = isoFile.getMovieBox();
            if (moov == null) {
                throw new UserException("No moov found in file - not a valid MP4");
            }

            List<UserDataBox> udtaList = moov.getBoxes(UserDataBox.class);

            // A udta box is required even when the header will later be found in the mdat data.
            if (udtaList.size() == 0) {
                throw new UserException("No udta found in file - this file was not created on a PSS device");
            }

            // New style - PSS headers are encoded into the mdat box.
            byte[] headerQbox = extractPssHeaderFromMdat(src, isoFile);

            if (headerQbox == null) {
                // Old style - PSS headers were previously included in the udta box.
                for (UserDataBox udta : udtaList) {
                    for (UserBox userBox : udta.getBoxes(UserBox.class)) {
                        // The loops do not stop at a match, so when several user boxes match, the
                        // last one supplies the header.
                        if (Arrays.areEqual(userBox.getUserType(), PssMp4Constants.PSS_HEADER_USER_BOX_TYPE)) {
                            headerQbox = StringUtil.isEmpty(recordingUuid) ? userBox.getData() : modifyPssHeader(userBox.getData(), recordingUuid);
                        }
                    }
                }
            } else if (!StringUtil.isEmpty(recordingUuid)) {
                headerQbox = modifyPssHeader(headerQbox, recordingUuid);
            }

            if (headerQbox == null) {
                throw new UserException("No user header box found in file - this file was not created on a PSS device");
            }

            // The header goes first; the mdat pass below drops header chunks so it is not written
            // twice.
            output.write(headerQbox);

            // Process mdats and write the contents.
            PssQBoxProcessor qboxProc = new PssQBoxProcessor();
            // A new processor is used rather than the one from the header pass, so parsing
            // restarts with fresh state at the first mdat.
            qboxProc.setRecoveryMode(true);
            processMDats(src, isoFile, qboxProc, (ByteProcessingPipe.DataChunk chunk) -> {
                if (!(chunk instanceof PssQBoxProcessor.PssHeaderDataChunk)) {
                    output.write(chunk.getData(), 0, chunk.getSize());
                }
                return true;
            });

            System.out.println("PSS file extracted successfully to " + dest);
        }
    }

    private static byte[] extractPssHeaderFromMdat(File src, IsoFile isoFile) throws IOException, UserException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        PssQBoxProcessor qboxProc = new PssQBoxProcessor();
        qboxProc.setRecoveryMode(true);

        processMDats(src, isoFile, qboxProc, (ByteProcessingPipe.DataChunk chunk) -> {
            if (chunk instanceof PssQBoxProcessor.PssHeaderDataChunk) {
                output.write(chunk.getData(), 0, chunk.getSize());
                // Returning false ends the pass, so only the first header chunk is kept.
                return false;
            }
            return true;
        });

        // Null means no header chunk was found, which sends convert to the udta fallback.
        return output.size() > 0? output.toByteArray() : null;
    }

    private static void processMDats(File src, IsoFile isoFile, PssQBoxProcessor qboxProc, ChunkHandler writer) throws IOException, UserException{
        for (PssMediaDataBox mdat : isoFile.getBoxes(PssMediaDataBox.class)) {
            // Read the data from the mdat box.
            try (FileInputStream fis = new FileInputStream(src)) {
                // Skips to the payload, which begins after the box header.
                fis.skip(mdat.getOffset() + mdat.getHeaderSize());
                long remaining = mdat.getSize() - mdat.getHeaderSize();
                byte[] buffer = new byte[8192];

                while (remaining > 0) {
                    int wanted = buffer.length;
                    // Reads in 8192-byte pieces with a shorter last one; for example 10000 bytes
                    // give reads of 8192 and 1808.
                    if (remaining < wanted) {
                        wanted = (int) remaining;
                    }
                    int read = fis.read(buffer, 0, wanted);
                    if (read == -1) {
                        // The file ended before the size the mdat box declared.
                        throw new UserException("Failed to read " + remaining + " bytes from mdat");
                    }

                    // Push the data through the QBox processor and pass the resulting chunks to the handler.
                    ByteProcessingPipe.DataChunk chunk = new ByteProcessingPipe.DataChunk(Arrays.copyOf(buffer, read));
                    // The copy holds only the bytes read, so the chunk does not change when the
                    // buffer is reused on the next pass of the loop.
                    qboxProc.offer(chunk);

                    // Drains every chunk the processor can produce so far; bytes it cannot yet
                    // form into a chunk wait for the next offer.
                    while ((chunk = qboxProc.poll()) != null) {
                        if (!writer.handle(chunk)) {
                            return;
                        }
                    }

                    remaining -= read;
                }
            }
        }
    }

    public static void main(String [] args) {
        try {
            Options options = new Options()
                    .addOption(null, "recordinguuid", true, "Recording UUID");

            CommandLine cm = new DefaultParser().parse(options, args);
            List<String> arguments = cm.getArgList();
            if (arguments.size() != 2 && arguments.size() != 1) {
                throw new UserException("Usage Mp4ToPss <src-mp4-file> [<dest-pss-file>]");
            }

            File src = new File(arguments.get(0));
            File dest;

            if (arguments.size() == 2) {
                dest = new File(arguments.get(1));
            }
            else {
                // Without a destination, the source path gets a .pss extension; for example
                // /data/rec.mp4 becomes /data/rec.pss.
                dest = new File(FilenameUtils.removeExtension(src.getAbsolutePath()) + ".pss");
            }

            // Without the recordinguuid option this passes null, the same as the two-argument
            // convert.
            convert(src, dest, cm.getOptionValue("recordinguuid"));
        }
        catch (UserException e) {
            System.err.println(e.getMessage());
        }
        catch (Throwable t) {
            System.err.println(t.getMessage());
            t.printStackTrace(System.err);
        }
    }
}
