package com.albenex.pss.importer;

import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.importer.model.PssRecoveredImport;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.download.DownloadImpl;
import com.albenex.pss.manager.logic.download.DownloadPipeState;
import com.albenex.pss.manager.logic.download.ImportFileUtil;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Key;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.manager.model.VideoFileFilter;
import com.albenex.pss.manager.model.VideoFileSortOrder;
import com.albenex.pss.manager.model.download.DownloadState;
import com.albenex.pss.manager.model.search.PagedSearchSpec;
import com.albenex.pss.manager.util.AsyncResult;
import com.albenex.pss.manager.util.ResultHandler;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.RSAPublicKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.FilenameUtils;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * Imports the footage of a device recovery: a pair of files that a device writes when its
 * storage is rescued, named {@code <recovery id>.pssdrecinf} and {@code <recovery id>.pssdrecdat}.
 * <p>
 * The format:
 * <ul>
 * <li>{@code .pssdrecinf} is the JSON of {@link PssRecoveryMetadataAdto}: the device serial, the
 * session key encrypted for a shareable (access control) key, the nonce, and that shareable key's
 * public key (OpenSSH base64, as {@link Key#toKeyAdto} gives it) and fingerprint.</li>
 * <li>The session key is 32 random bytes (AES-256), encrypted with the shareable key's RSA public
 * key using RSA/ECB/OAEP with SHA-256 and MGF1-SHA-256, then base64 encoded.</li>
 * <li>{@code .pssdrecdat} is a ZIP archive of the device's files (entry name = device file name,
 * entry time = file time), encrypted as a whole with AES-256 in CTR mode; the 16-byte nonce
 * (base64) is the initial counter block. The ZIP CRCs catch a wrong key or damaged data.</li>
 * </ul>
 * The files of one recovery are imported one by one as the device's files, through the normal
 * download process; the {@link PssRecoveredImport} record of the recovery id lists those already
 * imported, so a recovery that failed half way can be imported again and goes on where it
 * stopped. The record is completed once every file is in.
 */
public final class RecoveryImportProcessor {

    private static final Log LOG = Log.makeLog();

    public static final String DATA_EXTENSION = "pssdrecdat";
    public static final String META_EXTENSION = "pssdrecinf";

    /**
     * Generation and import share these values. Changing one makes recovery files already written
     * unreadable.
     */
    static final String RSA_TRANSFORMATION = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";
    static final String AES_TRANSFORMATION = "AES/CTR/NoPadding";
    /**
     * 32 bytes makes an AES-256 key. 16 bytes is one AES block, so the nonce is the whole initial
     * counter block.
     */
    static final int SESSION_KEY_BYTES = 32;
    static final int NONCE_BYTES = 16;

    private RecoveryImportProcessor() {
    }

    /**
     * What the developer page asks for when it makes recovery files from a source device's
     * footage. The page fills in {@link #device} and {@link #filter} after parsing.
     */
    public static class CreateRecoveryAdto {
        /** Number of recovery pairs to make; each holds one of the device's videos. */
        public int count;
        /** Display id of the source device. */
        public String sourceSerial;
        /** Description of the shareable key to encrypt for; empty for the default shareable key. */
        public String accessControlKey;
        /** The source device; set by the caller, never read from the request. */
        public transient Device device;
        /** The videos to take; set by the caller, never read from the request. */
        public transient VideoFileFilter filter;
    }

    // ---- import -------------------------------------------------------------------------------

    /**
     * Decrypts the recovery data at {@code path} and imports its files for the device the
     * metadata names. The handler gets the total size imported, or the first failure.
     *
     * @param filename the name the data file was uploaded with; without its extension it is the
     *                 recovery id
     */
    public static void process(Logic logic, ImportJob job, AuditSession auditSession, PssRecoveryMetadataAdto metadata,
            Path path, String filename, ResultHandler<DownloadPipeState> handler) {
        // Catching Throwable makes the handler also hear about runtime errors and Errors.
        try {
            long bytes = doProcess(logic, job, auditSession, metadata, path, filename);
            handler.handle(AsyncResult.succeededResult(new DownloadPipeState(bytes, null)));
        } catch (Throwable e) {
            LOG.error(e, "Recovery import of %s failed", filename);
            handler.handle(AsyncResult.failedResult(e));
        }
    }

    private static long doProcess(Logic logic, ImportJob job, AuditSession auditSession, PssRecoveryMetadataAdto metadata,
            Path path, String filename) throws IOException, GeneralSecurityException, InterruptedException {
        metadata.checkValid();
        // Only the last extension is removed, so "abc.pssdrecdat" gives the recovery id "abc".
        String recoveryId = FilenameUtils.removeExtension(filename);

        Key key = logic.shareableKeyLogic().findShareableByFingerPrint(metadata.shareablePublicKeyFingerprint);
        if (key == null) {
            throw new IOException("No shareable key with fingerprint " + metadata.shareablePublicKeyFingerprint);
        }
        // The fingerprint only finds the key. The full public key text must match as well before
        // its private key is used.
        String publicKeyText = Key.toKeyAdto(key, false).publicKeyText;
        if (!StringUtil.areEqual(publicKeyText, metadata.shareablePublicKey)) {
            throw new IOException("The shareable key " + key.getDescription() + " does not match the recovery's public key");
        }

        DeviceController dc = findDeviceController(logic, metadata.serialno);
        if (dc == null) {
            throw new IOException("No device with serial " + metadata.serialno);
        }

        byte[] sessionKey = decryptSessionKey(key, metadata.encSessionKey);
        // The nonce length is checked only when the cipher is built in aesCipher.
        byte[] nonce = Base64.getDecoder().decode(metadata.aesNonce);

        // A retry gets the same record, and with it the list of files already imported.
        PssRecoveredImport recovered = logic.importLogic().getOrCreateRecoveredImport(recoveryId);
        LOG.info("Recovery import %s for device %s (job %s)", recoveryId, dc.getDid(), job != null ? job.getSignature() : "-");

        long bytes = 0;
        List<String> failures = new ArrayList<>();
        // The temporary copies go next to the uploaded data file.
        Path tempDir = path.toAbsolutePath().getParent();
        // CTR gives no integrity check. A wrong key or damaged data only shows up when
        // ZipInputStream fails to parse an entry or its CRC fails at the entry's end.
        try (InputStream raw = Files.newInputStream(path);
                ZipInputStream zip = new ZipInputStream(new CipherInputStream(raw, aesCipher(Cipher.DECRYPT_MODE, sessionKey, nonce)))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.isDirectory()) {
                    continue;
                }
                // Folders are stripped, so two entries with the same base name count as one file:
                // the second is skipped once the first is in.
                String name = FilenameUtils.getName(entry.getName());
                // A name left empty after stripping is skipped.
                if (StringUtil.isEmpty(name) || recovered.containsResource(name)) {
                    continue;
                }
                // The entry size is not known up front, so the file goes through a temporary copy.
                Path temp = Files.createTempFile(tempDir, "recovery-", ".tmp");
                try {
                    // Files.copy reads the ZIP stream only to the end of the current entry.
                    // REPLACE_EXISTING is needed because createTempFile has already made the file.
                    Files.copy(zip, temp, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                    long length = Files.size(temp);
                    // getTime gives -1 for an entry without a time; that case and 0 both become no
                    // time.
                    Date mtime = entry.getTime() > 0 ? new Date(entry.getTime()) : null;
                    DownloadImpl download;
                    try (InputStream in = Files.newInputStream(temp)) {
                        download = ImportFileUtil.importFile(dc, name, length, in, null, auditSession, mtime);
                    }
                    DownloadState state = download.getState();
                    // A file dropped as a duplicate still counts as imported, so a retry skips it,
                    // and its length is added to the total.
                    if (state == DownloadState.sDone || state == DownloadState.sDeletedDuplicate) {
                        bytes += length;
                        recovered.addResource(name);
                        // The record is saved after every file, so a failure later on keeps the
                        // progress made so far.
                        logic.importLogic().updateRecoveredImport(recovered);
                    } else {
                        LOG.warn("Recovery import %s: %s not imported (%s %s)", recoveryId, name, state, download.getAbandonCause());
                        // One failed file does not stop the loop. The rest are still tried, and
                        // all failures are reported together below.
                        failures.add(name);
                    }
                } finally {
                    // The copy is removed whether the import worked or threw.
                    Files.deleteIfExists(temp);
                }
            }
        }

        // With any failure the record gets no completion time, so the recovery can be imported
        // again.
        if (!failures.isEmpty()) {
            throw new IOException("Recovered files not imported: " + String.join(", ", failures));
        }
        recovered.setCompletedTimestamp(DateUtil.getNow());
        logic.importLogic().updateRecoveredImport(recovered);
        return bytes;
    }

    /** By serial number among the live controllers, else by display id among the devices. */
    private static DeviceController findDeviceController(Logic logic, String serial) {
        // When several controllers share the serial, the first one is taken.
        List<DeviceController> controllers = logic.deviceLogic().findControllersForSerial(serial);
        if (!controllers.isEmpty()) {
            return controllers.get(0);
        }
        List<Device> devices;
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            devices = ctxt.db.devices.findByDisplayId(serial);
        }
        // The first device with that display id is used. The read-only context is already closed
        // at this point.
        return devices.isEmpty() ? null : logic.deviceLogic().findDeviceController(devices.get(0));
    }

    // ---- generation (developer page) ----------------------------------------------------------

    /**
     * Writes {@code adto.count} recovery pairs into the ZIP, each holding one of the source
     * device's videos (newest first, taken again from the start when there are fewer videos),
     * encrypted for the chosen shareable key.
     */
    public static void generateRecoveryZip(Logic logic, ZipOutputStream zos, CreateRecoveryAdto adto, Date timestamp)
            throws IOException {
        // A key description that matches no key gives null here, without falling back to the
        // default key.
        Key key = chooseKey(logic, adto.accessControlKey);
        if (key == null) {
            throw new IOException("No shareable key to encrypt the recovery for");
        }
        String publicKeyText = Key.toKeyAdto(key, false).publicKeyText;
        if (publicKeyText == null) {
            throw new IOException("The shareable key " + key.getDescription() + " has no readable public key");
        }

        List<VideoFile> videos;
        try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
            // A count of 0 or less still makes one pair. At most count videos are fetched, newest
            // first.
            videos = new ArrayList<>(ctxt.db.videoFiles.find(adto.filter, VideoFileSortOrder.STARTTIME_DESC,
                    new PagedSearchSpec(0, Math.max(1, adto.count))).getResults());
        }
        // Only videos held as one file are kept, because each data entry gets exactly one
        // file-store file. This can leave fewer videos than count.
        videos.removeIf(VideoFile::isMultiFile);
        if (videos.isEmpty()) {
            throw new IOException("No single-file videos for the source device");
        }

        String serial = recoverySerial(adto);
        // The stamp uses the server's time zone. A new formatter is made for each call because
        // SimpleDateFormat is not thread-safe.
        String stamp = new SimpleDateFormat("yyyyMMddHHmmss").format(timestamp);
        SecureRandom random = new SecureRandom();

        try {
            PublicKey publicKey = toPublicKey(key);
            for (int i = 0; i < Math.max(1, adto.count); i++) {
                // The videos are reused in turn. With count 5 and 2 videos, the pairs take videos
                // 0, 1, 0, 1, 0.
                VideoFile vf = videos.get(i % videos.size());
                // The id is the serial, the 14-digit stamp and the 1-based pair number, so ids
                // within one call never repeat.
                String recoveryId = serial + "_" + stamp + "_" + (i + 1);

                byte[] sessionKey = new byte[SESSION_KEY_BYTES];
                byte[] nonce = new byte[NONCE_BYTES];
                // Every pair gets its own key and nonce. CTR must never encrypt two streams with
                // the same key and nonce.
                random.nextBytes(sessionKey);
                random.nextBytes(nonce);

                zos.putNextEntry(new ZipEntry(recoveryId + "." + DATA_EXTENSION));
                writeEncryptedData(logic, zos, vf, sessionKey, nonce);
                zos.closeEntry();

                PssRecoveryMetadataAdto meta = new PssRecoveryMetadataAdto();
                meta.serialno = serial;
                // OAEP with SHA-256 fits at most k − 66 bytes. A 2048-bit key (k = 256) allows
                // 190, well above the 32 needed.
                meta.encSessionKey = Base64.getEncoder().encodeToString(rsaCipher(Cipher.ENCRYPT_MODE, publicKey).doFinal(sessionKey));
                meta.aesNonce = Base64.getEncoder().encodeToString(nonce);
                meta.shareablePublicKey = publicKeyText;
                meta.shareablePublicKeyFingerprint = key.getFingerprint();
                meta.shareablePublicKeyDescription = key.getDescription();

                zos.putNextEntry(new ZipEntry(recoveryId + "." + META_EXTENSION));
                zos.write(MetadataGsonBuilder.createSimpleGson().toJson(meta).getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot encrypt the recovery: " + e.getMessage(), e);
        }
    }

    private static void writeEncryptedData(Logic logic, OutputStream out, VideoFile vf, byte[] sessionKey, byte[] nonce)
            throws IOException, GeneralSecurityException {
        // The encrypting streams are finished, not closed, so the outer ZIP stays open.
        OutputStream shielded = new FilterOutputStream(out) {
            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                // This forwards the whole array. FilterOutputStream on its own would write it byte
                // by byte.
                out.write(b, off, len);
            }

            @Override
            public void close() throws IOException {
                // Closing only flushes, so the outer ZIP entry stays open for the caller's
                // closeEntry.
                flush();
            }
        };
        CipherOutputStream encrypted = new CipherOutputStream(shielded, aesCipher(Cipher.ENCRYPT_MODE, sessionKey, nonce));
        ZipOutputStream inner = new ZipOutputStream(encrypted);
        // The import reads the entry name back as the device file name and the entry time back as
        // its modified time.
        ZipEntry entry = new ZipEntry(vf.getName());
        if (vf.getStartTimeStamp() != null) {
            entry.setTime(vf.getStartTimeStamp().getTime());
        }
        inner.putNextEntry(entry);
        try (LockedFileStoreFile file = logic.getLockedFileStoreFile(vf);
                InputStream in = file.read()) {
            in.transferTo(inner);
        }
        inner.closeEntry();
        // This writes the inner ZIP's central directory, then CipherOutputStream.close runs
        // doFinal to emit the last bytes, and the shielded stream only flushes.
        inner.close();
    }

    private static Key chooseKey(Logic logic, String description) {
        // A description is matched ignoring case, and the first match wins.
        if (!StringUtil.isEmpty(description)) {
            for (Key k : logic.shareableKeyLogic().getShareableKeys(false)) {
                if (StringUtil.areEqualIgnoringCase(description, k.getDescription())) {
                    return k;
                }
            }
            return null;
        }
        // With no description, the default key is used, else the first of getShareableKeys(true),
        // else null.
        Key key = logic.shareableKeyLogic().getDefaultShareableKey();
        if (key == null) {
            List<Key> keys = logic.shareableKeyLogic().getShareableKeys(true);
            key = keys.isEmpty() ? null : keys.get(0);
        }
        return key;
    }

    /** The metadata wants a 12 character serial; the device's own serial when it has one. */
    private static String recoverySerial(CreateRecoveryAdto adto) {
        String serial = adto.device != null ? adto.device.getSerialNumber() : null;
        // A source serial that is not 12 characters is replaced by sourceSerial exactly as typed,
        // whatever its length.
        return serial != null && serial.length() == 12 ? serial : adto.sourceSerial;
    }

    // ---- crypto -------------------------------------------------------------------------------

    static Cipher aesCipher(int mode, byte[] sessionKey, byte[] nonce) throws GeneralSecurityException {
        // The key length is left to Cipher.init, which also accepts 16- and 24-byte AES keys. Only
        // decryptSessionKey demands 32 bytes.
        if (nonce.length != NONCE_BYTES) {
            throw new GeneralSecurityException("The nonce must be " + NONCE_BYTES + " bytes");
        }
        Cipher cipher = Cipher.getInstance(AES_TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(sessionKey, "AES"), new IvParameterSpec(nonce));
        return cipher;
    }

    static Cipher rsaCipher(int mode, java.security.Key key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
        // With the transformation name alone, SunJCE uses SHA-1 for MGF1. This spec pins MGF1 to
        // SHA-256 to match the format.
        cipher.init(mode, key, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        return cipher;
    }

    private static byte[] decryptSessionKey(Key key, String encSessionKey) throws GeneralSecurityException, IOException {
        // A wrong private key or a damaged value fails OAEP padding here with a
        // GeneralSecurityException.
        byte[] sessionKey = rsaCipher(Cipher.DECRYPT_MODE, toPrivateKey(key)).doFinal(Base64.getDecoder().decode(encSessionKey));
        if (sessionKey.length != SESSION_KEY_BYTES) {
            throw new GeneralSecurityException("The session key must be " + SESSION_KEY_BYTES + " bytes");
        }
        return sessionKey;
    }

    /** The private key of a shareable key; its PEM is PKCS#1 or PKCS#8. */
    static PrivateKey toPrivateKey(Key key) throws IOException {
        // Only the first PEM object in the key text is read.
        try (PEMParser parser = new PEMParser(new StringReader(key.getKeyText()))) {
            Object obj = parser.readObject();
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            // PKCS#1 ("RSA PRIVATE KEY") parses as a PEMKeyPair and PKCS#8 ("PRIVATE KEY") as a
            // PrivateKeyInfo. Any other object, such as an encrypted key, ends in the IOException
            // below.
            if (obj instanceof PEMKeyPair) {
                return converter.getKeyPair((PEMKeyPair) obj).getPrivate();
            }
            if (obj instanceof PrivateKeyInfo) {
                return converter.getPrivateKey((PrivateKeyInfo) obj);
            }
            throw new IOException("The key " + key.getDescription() + " holds no RSA private key");
        }
    }

    static PublicKey toPublicKey(Key key) throws IOException, GeneralSecurityException {
        PrivateKey privateKey = toPrivateKey(key);
        // The public key is rebuilt from the CRT key's modulus and public exponent. A private key
        // without those parts cannot be used.
        if (!(privateKey instanceof RSAPrivateCrtKey)) {
            throw new GeneralSecurityException("The key " + key.getDescription() + " is not an RSA key");
        }
        RSAPrivateCrtKey crt = (RSAPrivateCrtKey) privateKey;
        BigInteger modulus = crt.getModulus();
        return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, crt.getPublicExponent()));
    }
}
