package com.albenex.pss.mediaserver.video;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.albenex.pss.mediaserver.MediaTestFiles;
import com.albenex.pss.qbox.QBoxDump;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command-line tools on a device's MP4: the test MP4 as the recorder writes it (MediaTestFiles.pssMp4). */
class PssFileToolsTest {

    @TempDir
    static Path dir;
    static File mp4, pssMp4;

    @BeforeAll
    static void setUp() throws Exception {
        // The tests take the plain test.mp4 in dir as the reference; MediaTestFiles.pssMp4 is
        // expected to leave it there.
        pssMp4 = MediaTestFiles.pssMp4(dir);
        mp4 = dir.resolve("test.mp4").toFile();
    }

    static double duration(File f) throws Exception {
        return Double.parseDouble(MediaTestFiles.probe(f, "-show_entries", "format=duration").get(0));
    }

    /** Mp4ToPss extracts the qbox stream, QBoxDump lists it and PssToMp4 makes an MP4 of it again. */
    @Test
    void convertsToPssAndBack() throws Exception {
        File pss = dir.resolve("rec.pss").toFile(), back = dir.resolve("back.mp4").toFile();
        File dump = dir.resolve("dump.txt").toFile();

        Mp4ToPss.main(new String[] {pssMp4.getPath(), pss.getPath()});
        QBoxDump.main(new String[] {pss.getPath(), dump.getPath()});
        PssToMp4.main(new String[] {pss.getPath(), back.getPath()});

        List<String> lines = Files.readAllLines(dump.toPath());
        int packets = MediaTestFiles.probe(mp4, "-count_packets", "-show_entries", "stream=nb_read_packets").stream()
            .mapToInt(Integer::parseInt).sum();
        // Packets are summed over all streams. For example, 40 video and 70 audio packets give 1 +
        // 2 + 110 = 113 lines.
        assertEquals(1 + 2 + packets, lines.size(), "the header, the two meta qboxes and a qbox a sample");
        String[] streams = {"-show_entries", "stream=codec_name,width,height,sample_rate"};
        assertEquals(MediaTestFiles.probe(mp4, streams), MediaTestFiles.probe(back, streams));
        // The round trip may change the duration by at most 0.05 s.
        assertEquals(duration(mp4), duration(back), 0.05);
    }

    /** --recordinguuid puts the UUID into the JSON of the header qbox that the device's MP4 carries in its udta. */
    @Test
    void setsTheRecordingUuid() throws Exception {
        File pss = dir.resolve("uuid.pss").toFile(), dump = dir.resolve("uuid.txt").toFile();
        String uuid = "3f1c2a6e-8d4b-4f7a-9e21-5b6c7d8e9f01";

        Mp4ToPss.main(new String[] {"--recordinguuid", uuid, pssMp4.getPath(), pss.getPath()});
        QBoxDump.main(new String[] {pss.getPath(), dump.getPath()});

        List<String> lines = Files.readAllLines(dump.toPath());
        assertTrue(lines.get(0).contains("\"recordingUuid\":\"" + uuid + "\""), lines.get(0));
        // More than 3 lines means the header, the two meta qboxes and at least one sample qbox.
        assertTrue(lines.size() > 3, "the samples' qboxes follow the header");
    }

    /** The same where the header qbox is in the mdat, as PssToMp4 writes it. */
    @Test
    void setsTheRecordingUuidOfAnMdatHeader() throws Exception {
        File pss = dir.resolve("mdat.pss").toFile(), back = dir.resolve("mdat.mp4").toFile(), dump = dir.resolve("mdat.txt").toFile();
        String uuid = "9a8b7c6d-5e4f-4a3b-8c2d-1e0f9a8b7c6d";

        Mp4ToPss.main(new String[] {pssMp4.getPath(), pss.getPath()});
        PssToMp4.main(new String[] {pss.getPath(), back.getPath()});
        // The second conversion reads the MP4 that PssToMp4 wrote and overwrites mdat.pss.
        Mp4ToPss.main(new String[] {"--recordinguuid", uuid, back.getPath(), pss.getPath()});
        QBoxDump.main(new String[] {pss.getPath(), dump.getPath()});

        String header = Files.readAllLines(dump.toPath()).get(0);
        assertTrue(header.contains("\"recordingUuid\":\"" + uuid + "\""), header);
    }

    /** MkBustFile keeps the second half of a copy, twice; Mp4Repair makes an MP4 of it with a template. */
    @Test
    void repairsABustCopy() throws Exception {
        MkBustFile.main(new String[] {pssMp4.getPath()});
        // MkBustFile writes its output beside the input, with "-bust.mp4" appended to the full
        // name.
        File bust = new File(pssMp4.getPath() + "-bust.mp4");
        assertTrue(bust.isFile());

        // paths with a folder (the output goes beside the file) that don't start with '/' (an option to it)
        String out = MediaTestFiles.java(dir.toFile(), Mp4Repair.class.getName(), "-template", "./" + pssMp4.getName(),
            "./" + bust.getName());

        assertTrue(out.contains("Video meta: from template"), out);

        // Mp4Repair names its output after the bust file: pss.mp4-bust.mp4 becomes
        // pss.mp4-bust-recovered.mp4 in the same folder.
        File recovered = new File(dir.toFile(), "pss.mp4-bust-recovered.mp4");
        assertEquals(List.of("h264", "aac"), MediaTestFiles.probe(recovered, "-show_entries", "stream=codec_name"));
        assertEquals(1.5, duration(recovered), 0.2);
    }
}
