package com.albenex.pss.manager.logic.videos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.albenex.pss.manager.Site;
import com.albenex.pss.manager.db.ManageApiKeysTest;
import com.albenex.pss.manager.logic.filestore.FileStorageLogic;
import com.albenex.pss.manager.logic.filestore.FileStoreDriver;
import com.albenex.pss.manager.logic.filestore.FileStoreDriverFactoryImpl;
import com.albenex.pss.manager.logic.filestore.FileStoreFileSystemDriver;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.DeviceAssignmentMode;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.FileDigest;
import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.filesystem.FileContainer;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.FileSpaceEncryptionKey;
import com.albenex.pss.manager.model.filesystem.Filesystem;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Date;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * UndeleteVideos as an administrator runs it, in a JVM of its own on the test database (as ManageApiKeysTest
 * runs its tool): an encrypted footage file space whose video was expunged, and a copy of its encrypted file.
 */
class UndeleteVideosTest {

    @TempDir
    Path home;

    @Test
    void undeletesAnExpungedVideoFromACopyOfItsEncryptedFile() throws Exception {
        Path footage = Files.createDirectories(home.resolve("footage")), copies = Files.createDirectories(home.resolve("copies"));
        byte[] mp4 = new byte[100];
        System.arraycopy(new byte[] {0, 0, 0, 8, 'f', 't', 'y', 'p'}, 0, mp4, 0, 8);
        String[] path = new String[1];
        ManageApiKeysTest.createSchemaAndSettings(home, ctxt -> {
            try {
                ctxt.db.settings.get(new InitSettings(false), new Site());
                FileContainer container = new FileContainer();
                container.setName("Filesystem");
                container.setType(FileContainer.FileContainerType.STANDARD_FILE_SYSTEM);
                ctxt.db.fileContainers.save(container);
                FileSpace fs = new FileSpace(footage.toString(), Filesystem.FileSpaceCategory.FOOTAGE, "FOOTAGE", 1L << 30, 1, container);
                fs.setEncryptionKey(FileSpaceEncryptionKey.newRandom(256));
                ctxt.db.fileSpaces.save(fs);
                ctxt.db.fileSpaces.initializeAllocationTable(false);
                Files.writeString(footage.resolve("_PSS_filesystem"), "uuid=" + FileStorageLogic.getMarkerUuid() + "\n");

                Device device = new Device("00:11:22:33:44:aa", ctxt.db.devices.newRandomId());
                device.setShortId("dev1");
                device.setPreAssignAssignmentMode(DeviceAssignmentMode.SINGLE);
                ctxt.db.devices.save(device);
                VideoFile vf = new VideoFile(device, "clip_1.mp4", "clip.mp4", new Date(0), new Date(3000), null, false, null, 0, 0, null);
                vf.setFileSpaceObjectComplete();
                vf.setDeletionTimeStamp(new Date());
                vf.addDigest(new FileDigest(FileDigest.WhenCreated.DOWNLOAD, Digest.DigestType.SHA_256,
                    MessageDigest.getInstance("SHA-256").digest(mp4)));
                ctxt.db.videoFiles.save(vf);
                path[0] = vf.getPath();

                // the copy: the file as the file space kept it, encrypted with its key and path
                FileStoreDriver aes = FileStoreDriverFactoryImpl.createEncryptedDriverIfRequired(
                    new FileStoreFileSystemDriver(copies.toFile(), null, 65536, false), fs.getEncryptionKey(), Optional.empty());
                aes.init();
                try (OutputStream out = aes.writeOpen(path[0], false)) {
                    out.write(mp4);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        String out = ManageApiKeysTest.run(home, UndeleteVideos.class, 0, "--apply", copies.toString());

        assertTrue(out.contains("encrypted filespace") && out.contains("Undeleted 1 files"), out);
        assertEquals(-1, Files.mismatch(copies.resolve(path[0]), footage.resolve(path[0])));
    }
}
