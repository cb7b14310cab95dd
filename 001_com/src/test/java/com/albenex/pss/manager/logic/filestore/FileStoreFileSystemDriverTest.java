/*
 * Tests the local-disk file store through the driver factory. Each test gets a fresh factory over
 * its own temp folder and a mocked Logic, and the factory is closed afterwards. Drivers are made
 * for a footage space rooted at tmp/footage, with or without an encryption key. roundTrip holds
 * the checks that the plain and the encrypted store share. The lock and move tests build their own
 * FileLockManager and local store instead of using the factory.
 */
package com.albenex.pss.manager.logic.filestore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.albenex.pss.manager.model.FileSpaceObject;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.FileSpaceEncryptionKey;
import com.albenex.pss.manager.model.filesystem.Filesystem;
import com.albenex.pss.manager.model.validation.ValidationResult;
import com.albenex.pss.util.IoUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The local-disk file store, as the driver factory makes it for a file space: files written,
 * read whole and in part, listed and deleted through the file store nodes, locks, encryption,
 * the marker checks, a vanished folder, and a directory move that its destination blocks.
 */
class FileStoreFileSystemDriverTest {

    /**
     * JUnit makes a new folder for each test, so roots and markers never carry over between tests.
     */
    @TempDir
    Path tmp;

    /**
     * Made in setUp and closed in tearDown, once for each test.
     */
    private FileStoreDriverFactoryImpl factory;
    /**
     * The folder does not exist until a validation with its first flag set to true makes it;
     * before that, validation gives ERR_NO_DIR.
     */
    private File root;

    @BeforeEach
    void setUp() {
        Logic logic = mock(Logic.class);
        FileStorageLogic fileStorageLogic = mock(FileStorageLogic.class);
        when(logic.fileStorageLogic()).thenReturn(fileStorageLogic);
        // The factory gets a single-thread scheduled executor, the mocked Logic, null, and tmp/tmp
        // as its temp folder.
        factory = new FileStoreDriverFactoryImpl(Executors.newSingleThreadScheduledExecutor(), logic, null, tmp.resolve("tmp").toFile());
        root = tmp.resolve("footage").toFile();
    }

    @AfterEach
    void tearDown() {
        factory.close();
    }

    private FileStoreDriver createDriver(FileSpaceEncryptionKey key) throws Exception {
        // The key is set after construction: null gives a plain driver, and a key gives the
        // AesEncryptingFileStoreDriver that the encrypted test asserts.
        FileSpace fs = new FileSpace(root.getPath(), Filesystem.FileSpaceCategory.FOOTAGE, "FOOTAGE", 1000000000L, 1, null);
        fs.setEncryptionKey(key);
        return factory.createDriver(new FileStoreDriverSettings(fs, false), null);
    }

    /** A driver for a new file space, checked as the server checks one: its folder is made. */
    private FileStoreDriver createNewStore(FileSpaceEncryptionKey key) throws Exception {
        FileStoreDriver driver = createDriver(key);
        // The owner name "me" is written into the marker, which later checks against "other"
        // refuse.
        assertTrue(FileStoreValidator.validateDriver(driver, "me", true, true, false).isSuccess());
        return driver;
    }

    /**
     * The i / 256 term shifts the pattern every 256 bytes, so a read at a wrong offset does not
     * match by chance: i = 256 gives 1792 + 1 = 1793, stored as byte 1, where i * 7 alone would
     * give 0.
     */
    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) {
            b[i] = (byte) (i * 7 + i / 256);
        }
        return b;
    }

    /**
     * Copies length bytes starting at from; System.arraycopy throws if the range passes the end.
     */
    private static byte[] range(byte[] b, int from, int length) {
        byte[] r = new byte[length];
        System.arraycopy(b, from, r, 0, length);
        return r;
    }

    /**
     * try (is) on the effectively final parameter closes the stream after reading, so every read
     * in these tests releases its stream.
     */
    private static byte[] readAll(InputStream is) throws Exception {
        try (is) {
            return IoUtil.readInputStream(is);
        }
    }

    /** Writes, reads back whole and in part, lists and deletes through the nodes of one driver. */
    static void roundTrip(FileStoreDriver driver) throws Exception {
        ExclusiveFileStoreDir dir = ExclusiveFileStoreDir.createForDriver(driver);
        byte[] data = bytes(100000);
        // The name joins onto the subdir, giving clips/a/video.mp4 as the listing below shows, and
        // write() must make the missing folder a.
        ExclusiveFileStoreFile file = dir.subdir("clips").file("a/video.mp4");
        try (OutputStream os = file.write()) {
            os.write(data);
        }
        dir.file("clips/b.txt").copyFrom(new java.io.ByteArrayInputStream("note".getBytes(StandardCharsets.UTF_8)));

        assertTrue(file.exists());
        assertEquals(data.length, file.getLength());
        assertArrayEquals(data, readAll(file.read()));
        // Reads 5000 bytes starting at offset 1000.
        assertArrayEquals(range(data, 1000, 5000), readAll(file.readSlice(1000, 5000L)));
        // Offsets add up: the slice starts at 17, and its own slice at 33 covers file bytes 50 to
        // 149.
        FileStoreFileSlice slice = file.unsafeSlice(17, 1000);
        assertArrayEquals(range(data, 17 + 33, 100), readAll(slice.slice(33, 100L).read()));
        // A null length reads to the end: the last 10 of the 100000 bytes.
        assertArrayEquals(range(data, 99990, 10), readAll(file.slice(99990, null).read()));

        List<String> names = new ArrayList<>();
        // Paths come back relative to the store root, not to clips. sort(null) uses natural order,
        // so the check does not depend on walk order.
        dir.subdir("clips").walkTree(f -> names.add(f.getPathRelativeToFileStoreRoot()));
        names.sort(null);
        assertEquals(List.of("clips/a/video.mp4", "clips/b.txt"), names);

        // Deleting the file leaves its sibling b.txt, and deleting the clips subdir then removes
        // what remains under it.
        file.deleteNow();
        assertFalse(file.exists());
        // A missing file in a working store throws FileNotFoundException, unlike a vanished store,
        // which throws FileStoreUnavailableException.
        assertThrows(FileNotFoundException.class, file::read);
        assertTrue(dir.file("clips/b.txt").exists());
        dir.subdir("clips").deleteNow();
        assertFalse(dir.file("clips/b.txt").exists());
    }

    @Test
    void storesReadsListsAndDeletesFiles() throws Exception {
        roundTrip(createNewStore(null));
    }

    @Test
    void encryptedStoreGivesBackWhatWasWritten() throws Exception {
        FileStoreDriver driver = createNewStore(FileSpaceEncryptionKey.newRandom(256));
        assertTrue(driver instanceof AesEncryptingFileStoreDriver);
        ExclusiveFileStoreFile file = ExclusiveFileStoreDir.createForDriver(driver).file("secret.bin");
        byte[] data = bytes(5000);
        try (OutputStream os = file.write()) {
            os.write(data);
        }
        // Reads the raw bytes on disk, below the driver, so the check sees what was actually
        // stored.
        byte[] stored = Files.readAllBytes(new File(root, "secret.bin").toPath());
        // Equal lengths show that the stored file carries no header or padding beyond the data.
        assertEquals(data.length, stored.length);
        // ISO_8859_1 maps each byte to one char, so comparing the strings compares the bytes.
        assertNotEquals(new String(data, StandardCharsets.ISO_8859_1), new String(stored, StandardCharsets.ISO_8859_1));
        // Slices start inside cipher blocks.
        roundTrip(driver);
    }

    @Test
    void secondExclusiveLockIsRefused() throws Exception {
        // All holders share one manager, and a lock is keyed by file space id and path.
        FileLockManager locks = new FileLockManager();
        FileLockCoreHolder first = new FileLockCoreHolder(locks);
        // Once first holds CREATE on the path, a second holder is refused both CREATE and READ on
        // it.
        first.lockFile(1, "clips/a.mp4", FileLockManager.LockType.CREATE);
        FileLockCoreHolder second = new FileLockCoreHolder(locks);
        assertThrows(FileStoreLockException.class, () -> second.lockFile(1, "clips/a.mp4", FileLockManager.LockType.CREATE));
        assertThrows(FileStoreLockException.class, () -> second.lockFile(1, "clips/a.mp4", FileLockManager.LockType.READ));
        // The same path in another file space is another lock.
        second.lockFile(2, "clips/a.mp4", FileLockManager.LockType.CREATE);
        second.close();

        // A lock taken by a slice outlives the file it came from, until the slice is closed.
        LockedFileStoreFile file = new LockedFileStoreFile(FileStoreNodeUtil.makeServiceForLocal(root, null), "clips/a.mp4", first);
        // The file holds the lock through holder first. Closing the file leaves the lock held by
        // the slice, and only after slice.close() can a third holder take CREATE.
        LockedFileStoreFileSlice slice = file.lockedSlice(0, 10);
        file.close();
        assertThrows(FileStoreLockException.class, () -> new FileLockCoreHolder(locks).lockFile(1, "clips/a.mp4", FileLockManager.LockType.CREATE));
        slice.close();
        FileLockCoreHolder third = new FileLockCoreHolder(locks);
        third.lockFile(1, "clips/a.mp4", FileLockManager.LockType.CREATE);
        third.close();
    }

    @Test
    void markerNamesTheOwnerAndTheKey() throws Exception {
        FileStoreDriver plain = createDriver(null);
        // With its first flag false, validation of a missing folder gives ERR_NO_DIR; with it
        // true, the same call succeeds and writes the marker owned by "me".
        assertEquals(ValidationResult.Result.ERR_NO_DIR, FileStoreValidator.validateDriver(plain, "me", false, true, false).getResult());
        assertTrue(FileStoreValidator.validateDriver(plain, "me", true, true, false).isSuccess());
        assertTrue(FileStoreValidator.validateDriver(plain, "me", false, true, true).isSuccess());
        // The marker names "me", so validating as "other" fails.
        assertEquals(ValidationResult.Result.ERR_MARKER_BELONGS_TO_ANOTHER_BASESTATION,
                FileStoreValidator.validateDriver(plain, "other", false, false, false).getResult());
        // The marker is removed straight from disk, which gives ERR_NO_MARKER on the next check.
        Files.delete(new File(root, FileStoreValidator.MARKER).toPath());
        assertEquals(ValidationResult.Result.ERR_NO_MARKER, FileStoreValidator.validateDriver(plain, "me", false, false, false).getResult());

        // Both keyed drivers share the root. The first writes a new marker, since the plain one
        // was deleted, and the second random key then fails against it with ERR_WRONG_KEY.
        assertTrue(FileStoreValidator.validateDriver(createDriver(FileSpaceEncryptionKey.newRandom(128)), "me", true, true, false).isSuccess());
        assertEquals(ValidationResult.Result.ERR_WRONG_KEY,
                FileStoreValidator.validateDriver(createDriver(FileSpaceEncryptionKey.newRandom(128)), "me", false, true, false).getResult());
    }

    @Test
    void missingFolderMakesTheStoreUnavailable() throws Exception {
        FileStoreDriver driver = createNewStore(null);
        ExclusiveFileStoreDir dir = ExclusiveFileStoreDir.createForDriver(driver);
        ExclusiveFileStoreFile file = dir.file("a.bin");
        file.copyFrom(new java.io.ByteArrayInputStream(bytes(10)));
        // The whole root goes, together with the file written just before.
        assertTrue(IoUtil.deleteDir(root));

        // A read in a vanished folder throws FileStoreUnavailableException, not the
        // FileNotFoundException of a deleted file.
        assertThrows(FileStoreUnavailableException.class, file::read);
        // Once broken, the store refuses every file, present or not.
        assertThrows(FileStoreUnavailableException.class, () -> dir.file("b.bin").getLength());
        assertFalse(dir.store.isAvailable());
    }

    @Test
    void aDirectoryMoveBlockedAtItsDestinationReleasesTheDestinationLock() throws Exception {
        FileLockManager locks = new FileLockManager();
        // Source and destination dirs below both use this one local store, so the destination path
        // is the same folder as the source.
        FileStoreController store = FileStoreNodeUtil.makeServiceForLocal(root, null);
        FileSpace from = mock(FileSpace.class);
        // The source space takes its id from the local store, and the destination space gets id 2,
        // which matches the destination locks below.
        when(from.getId()).thenReturn(store.getFileSpaceId());
        FileSpace to = mock(FileSpace.class);
        when(to.getId()).thenReturn(2L);
        FileSpaceObject object = mock(FileSpaceObject.class);
        when(object.isStoredAsDirectory()).thenReturn(true);
        when(object.getFileSpace()).thenReturn(from);
        when(object.getPath()).thenReturn("clips/a");

        Logic logic = mock(Logic.class);
        // the stale copy at the destination cannot be deleted
        when(logic.fileStorageLogic()).thenReturn(mock(FileStorageLogic.class));
        when(logic.getOuterContext(true)).thenReturn(mock(PssHibernateThreadContext.class));
        // The reservation answers with its first argument.
        when(logic.reserveSpaceForMovingFile(any(), anyLong(), any(), any())).thenAnswer(call -> call.getArgument(0));
        FileLockCoreHolder source = new FileLockCoreHolder(locks);
        // The source holder keeps a READ lock on clips/a in the source space while the move runs.
        source.lockFile(store.getFileSpaceId(), "clips/a", FileLockManager.LockType.READ);
        when(logic.getLockedFileStoreDir(object)).thenReturn(new LockedFileStoreDir(store, "clips/a", source));
        // Each call makes a new holder that takes CREATE on clips/a in space 2, so any holder the
        // move leaves open would block the lock taken after it.
        when(logic.getExclusiveFileStoreDir(any())).thenAnswer(call -> {
            FileLockCoreHolder destination = new FileLockCoreHolder(locks);
            destination.lockFile(2, "clips/a", FileLockManager.LockType.CREATE);
            return new ExclusiveFileStoreDir(store, "clips/a", destination);
        });

        // The callback passed to relocateFile returns false for every code.
        assertEquals(FileRelocator.FileRelocationResultCode.ERR_DEST_BLOCKED, new FileRelocator(logic).relocateFile(object, to, code -> false).result);
        // a later move may lock the destination again
        new FileLockCoreHolder(locks).lockFile(2, "clips/a", FileLockManager.LockType.CREATE);
    }
}
