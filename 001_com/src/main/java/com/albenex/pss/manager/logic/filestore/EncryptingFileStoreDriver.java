package com.albenex.pss.manager.logic.filestore;

import com.coremedia.iso.Hex;
import com.albenex.pss.manager.util.CipherInputStream;
import com.albenex.pss.manager.util.SecurityUtil;
import com.albenex.pss.mediaserver.Metrics;
import com.albenex.pss.mediaserver.stream.MediaServerStream;
import com.albenex.pss.mediaserver.stream.MultiReadReceiver;
import com.albenex.pss.mediaserver.stream.StreamReadAdapter;
import com.albenex.pss.mediaserver.stream.StreamReadReceiver;
import com.albenex.pss.mediaserver.stream.StreamSizeReceiver;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.spec.AlgorithmParameterSpec;
import java.util.concurrent.Executor;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * A filestore driver which handles encrypting data before writing and decrypting after reading, according to the key,
 * IV and cipher instance created by the subclass, and passed the base filestore driver to perform reads/writes
 */
public abstract class EncryptingFileStoreDriver implements FileStoreDriver {
    private static final Log LOG = Log.makeLog();

    static {
        SecurityUtil.setupProviders();
    }

    /** Vaguely short fake filename to use to encrypt a known plaintext string in order to fingerprint the keys used */
    private static final byte[] FINGERPRINT_PSEUDO_FILENAME = "fingerprint".getBytes(StandardCharsets.UTF_8);
    private static final byte[] FINGERPRINT_PLAINTEXT = "bananas".getBytes(StandardCharsets.UTF_8);

    protected FileStoreDriver base;
    private String keyFingerprint;

    /**
     * Constructor
     * @param base the base filestore driver to use to do the reads and writes
     */
    protected EncryptingFileStoreDriver(FileStoreDriver base) {
        this.base = base;
    }

    /**
     * Create an instance of a cipher to use for encryption/decryption, set up with the filestore's key material
     * @return cipher instance
     * @throws IOException
     */
    protected abstract Cipher createCipher() throws IOException;

    /**
     * Get the number of bytes that need to be pre-read and discarded prior to an encrypted read at the given offset.
     * Operates in lieu of reading and decrypting from the start of the encrypted unit as we must be able to seek within an encrypted file
     * @param offset the offset at which an encrypted read is to start
     * @return the number of bytes to read and discard prior to the actual desired data
     */
    protected abstract int getPrereadByteCount(long offset);

    /**
     * Indicate whether this filestore driver allows data to be written at any seeked position independently of any
     * data at other seek locations
     * @return true if independently writable
     */
    protected abstract boolean canWriteSeekedDataIndependently();

    /**
     * Get the encryption key for the given file
     * @param name the filename
     * @return the key
     */
    protected abstract SecretKeySpec getKeyForFile(byte[] name);

    /**
     * Get an Initialization Vector (IV) generator to obtain IVs for the specified file
     * @param name the filename
     * @return the IV generator
     */
    protected abstract FileIvGenerator getIvGeneratorForFile(byte[] name);

    /* (non-Javadoc)
     * @see com.albenex.pss.manager.logic.filestore.FileStoreDriver#init()
     */
    @Override
    public void init() throws IOException {
        base.init();
        // The fingerprint is computed once, at init, after the base driver has started.
        // getKeyFingerprint returns null until init has run.
        keyFingerprint = computeKeyFingerprint();
    }

    /* (non-Javadoc)
     * @see com.albenex.pss.manager.logic.filestore.FileStoreDriver#dispose()
     */
    @Override
    public void dispose() {
        base.dispose();
    }

    /* (non-Javadoc)
     * @see com.albenex.pss.manager.logic.filestore.FileStoreDriver#close()
     */
    @Override
    public void close() {
        base.close();
    }

    /* (non-Javadoc)
     * @see com.albenex.pss.manager.logic.filestore.FileStoreDriver#cleanupEmptyDirectories()
     */
    @Override
    public void cleanupEmptyDirectories() throws IOException {
        base.cleanupEmptyDirectories();
    }

    /* (non-Javadoc)
     * @see com.albenex.pss.manager.logic.filestore.FileStoreDriver#fileExists(java.lang.String)
     */
    @Override
    public boolean fileExists(String name) throws IOException {
        return base.fileExists(name);
    }

    /* (non-Javadoc)
     * @see com.albenex.pss.manager.logic.filestore.FileStoreDriver#walkTree(java.util.function.Function, java.lang.String, boolean, java.lang.String, com.albenex.pss.manager.logic.filestore.FileStoreFileVisitor)
     */
    @Override
    public <T extends FileStoreFile> void walkTree(Function<String, T> createFile, String rootName, boolean subDirs, String fileNamePrefix,
                                                   FileStoreFileVisitor<T> visitor) throws IOException {
        base.walkTree(createFile, rootName, subDirs, fileNamePrefix, visitor);
    }

    /* (non-Javadoc)
     * @see com.albenex.pss.manager.logic.filestore.FileStoreDriver#isEmpty()
     */
    @Override
    public boolean isEmpty() throws IOException {
        return base.isEmpty();
    }

    /* (non-Javadoc)
     * @see com.albenex.pss.manager.logic.filestore.FileStoreDriver#getLength(java.lang.String)
     */
    @Override
    public long getLength(String name) throws IOException {
        return base.getLength(name);
    }

    /* (non-Javadoc)
     * @see com.albenex.pss.manager.logic.filestore.FileStoreDriver#getBytesPerCluster()
     */
    @Override
    public long getBytesPerCluster() throws IOException {
        return base.getBytesPerCluster();
    }

    /* (non-Javadoc)
     * @see com.albenex.pss.manager.logic.filestore.FileStoreDriver#checkRootExists(boolean)
     */
    @Override
    public void checkRootExists(boolean createIfMissing) throws FileStoreValidationException {
        base.checkRootExists(createIfMissing);
    }

    /* (non-Javadoc)
     * @see com.albenex.pss.manager.logic.filestore.FileStoreDriver#getWriteBufferSize()
     */
    @Override
    public int getWriteBufferSize() {
        return base.getWriteBufferSize();
    }

    /* (non-Javadoc)
     * @see com.albenex.pss.manager.logic.filestore.FileStoreDriver#read(java.lang.String, long, java.lang.Long, boolean)
     */
    @Override
    public InputStream read(String name, long offset, Long length, boolean forcePlaintext) throws IOException {

        // Plaintext reads go straight to the base driver, so no cipher is created and no key or IV
        // lookup is made.
        if (forcePlaintext) {
            return base.read(name, offset, length, true);
        }
        
        Cipher cipher = createCipher();

        // The read is moved back to an earlier offset the cipher can start from. For example, a
        // request at offset 1000 with a preread of 8 reads from 992. The 8 extra bytes are
        // decrypted and then skipped, so the caller still gets data from 1000.
        int skipBytes = getPrereadByteCount(offset);
        offset -= skipBytes;

        // A null length means read to the end of the file, so it is left as null. A fixed length
        // grows by the preread so that the requested bytes still fit after the skip.
        if (length != null) {
            length += skipBytes;
        }

        // The key and the IV are derived from the normalised name, so "/a/b" and "a/b" give the
        // same key material.
        byte[] fileNameBytes = normalizeFileName(name);
        SecretKeySpec key = getKeyForFile(fileNameBytes);
        // The IV must come from the moved offset, because that is where the ciphertext now starts.
        AlgorithmParameterSpec ivSpec = getIvGeneratorForFile(fileNameBytes).getIvForOffset(offset);

        try {
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
        } catch (Throwable t) {
            throw new IOException("Failed to initialise cipher for decryption", t);
        }

        CipherInputStream cis = new CipherInputStream(base.read(name, offset, length, false), cipher);
        // This drops the decrypted preread bytes so the stream begins at the offset the caller
        // asked for.
        cis.skip(skipBytes);

        return cis;
    }

    /**
     * Create a cipher instance set up for decrypting the given file
     * @param name the filename
     * @return the cipher instance
     * @throws IOException on I/O error
     */
    public Cipher createDecryptCipherForFile(String name) throws IOException {
        // This always starts from offset zero. It suits callers that decrypt the whole file from
        // its beginning.
        Cipher cipher = createCipher();

        byte[] fileNameBytes = normalizeFileName(name);
        SecretKeySpec key = getKeyForFile(fileNameBytes);
        AlgorithmParameterSpec ivSpec = getIvGeneratorForFile(fileNameBytes).getIvForOffset(0);

        try {
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
        } catch (Throwable t) {
            throw new IOException("Failed to initialise cipher for decryption", t);
        }

        return cipher;
    }

    /* (non-Javadoc)
     * @see com.albenex.pss.manager.logic.filestore.FileStoreDriver#readMedia(java.lang.String)
     */
    @Override
    public MediaServerStream readMedia(String name) throws IOException {

        byte[] fileNameBytes = normalizeFileName(name);

        // Only the key and IV generator are looked up here. Each read builds its own IV inside the
        // stream.
        return new DecryptingMediaServerStream(base.readMedia(name),
            getKeyForFile(fileNameBytes),
            getIvGeneratorForFile(fileNameBytes));
    }

    /* (non-Javadoc)
     * @see com.albenex.pss.manager.logic.filestore.FileStoreDriver#writeOpen(java.lang.String, boolean)
     */
    @Override
    public OutputStream writeOpen(String name, boolean forcePlaintext) throws IOException {

        // Plaintext writes bypass encryption completely.
        if (forcePlaintext) {
            return base.writeOpen(name, true);
        }

        byte[] fileNameBytes = normalizeFileName(name);
        SecretKeySpec key = getKeyForFile(fileNameBytes);
        FileIvGenerator ivGenerator = getIvGeneratorForFile(fileNameBytes);

        // The driver is passed to the stream along with the key and IV generator.
        return new EncryptingFileOutputStream(base.writeOpen(name, false), key, ivGenerator,
                this);
    }

    /* (non-Javadoc)
     * @see com.albenex.pss.manager.logic.filestore.FileStoreDriver#delete(java.lang.String, boolean)
     */
    @Override
    public void delete(String name, boolean isDirectory) throws IOException {
        base.delete(name, isDirectory);
    }

    /* (non-Javadoc)
     * @see com.albenex.pss.manager.logic.filestore.FileStoreDriver#getDirectAccessFile(java.lang.String)
     */
    @Override
    public File getDirectAccessFile(String name) throws IOException {
        // Returns null, so callers get no direct file handle for encrypted files.
        return null;
    }

    /* (non-Javadoc)
     * @see com.albenex.pss.manager.logic.filestore.FileStoreDriver#getExceptionMeaning(java.io.IOException)
     */
    @Override
    public ErrorMeaning getExceptionMeaning(IOException e) {
        return base.getExceptionMeaning(e);
    }

    /* (non-Javadoc)
     * @see com.albenex.pss.manager.logic.filestore.FileStoreDriver#getKeyFingerprint()
     */
    @Override
    public String getKeyFingerprint() {
        return keyFingerprint;
    }

    /**
     * Compute a fingerprint by which the keys used by this driver can be identified, for use in detecting
     * when a different set of keys is in use
     * @return the fingerprint
     * @throws IOException
     */
    private String computeKeyFingerprint() throws IOException {
        try {
            // This encrypts a fixed plaintext under the key and IV for a fixed pseudo-name. Two
            // drivers with the same keys give the same hex string, and a change of keys gives a
            // different one.
            Cipher cipher = createCipher();

            SecretKeySpec key = getKeyForFile(FINGERPRINT_PSEUDO_FILENAME);
            AlgorithmParameterSpec ivSpec = getIvGeneratorForFile(FINGERPRINT_PSEUDO_FILENAME).getIvForOffset(0);

            cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
            byte[] fingerprint = cipher.doFinal(FINGERPRINT_PLAINTEXT);
            return Hex.encodeHex(fingerprint);

        } catch (Throwable t) {
            throw new IOException("Failed to initialise cipher for fingerprint", t);
        }
    }

    /**
     * Normalise a filename before it's encoded and used for cipher construction and key lookup
     * @param fileName the filename
     * @return normalised filename encoded as raw bytes
     */
    private byte[] normalizeFileName(String fileName) {
        // Only one leading slash is removed. Names are encoded as UTF-8.
        if (fileName.startsWith("/")) {
            fileName = fileName.substring(1);
        }
        return fileName.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A generator for obtaining Initialization Vectors which can be used to initialize encryption/decryption
     * for a continuously-streamed cipher, such as CTR.  
     */
    protected interface FileIvGenerator {
        AlgorithmParameterSpec getIvForOffset(long offset);
    }

    /**
     * A wrapper for a filesystem provided streaming data source to allow streaming decryption
     */
    private class DecryptingMediaServerStream implements MediaServerStream {
        MediaServerStream base;
        Cipher cipher;
        SecretKeySpec key;
        FileIvGenerator ivGenerator;

        private DecryptingMediaServerStream(MediaServerStream base, SecretKeySpec key, FileIvGenerator ivGenerator)
                throws IOException {
            this.base = base;
            this.cipher = createCipher();
            this.key = key;
            this.ivGenerator = ivGenerator;
        }

        @Override
        public String toString() {
            return base.toString();
        }
        
        @Override
        public void close() {
            base.close();
        }

        @Override
        public void multiRead(long[] startOffsets, int[] lengths, int numReads, int baseReadIndex, MultiReadReceiver receiver, boolean fast, Metrics metrics) {

            // The start offsets and lengths arrays passed in are changed in place. Each read is
            // moved back and lengthened by its preread, and the preread is kept per index so it
            // can be stripped after decryption.
            final int[] prereads = new int[numReads];
            for (int i = 0; i < numReads; i++) {
                final int preReadBytes = getPrereadByteCount(startOffsets[i]);
                startOffsets[i] -= preReadBytes;
                lengths[i] += preReadBytes;
                prereads[i] = preReadBytes;
            }

            // The base reads are numbered from 0 so the local arrays can be indexed directly.
            // baseReadIndex is added back only when results go to the caller's receiver.
            base.multiRead(startOffsets, lengths, numReads, 0, new MultiReadReceiver() {
                @Override
                public void dataRead(int readIndex, ByteBuffer encryptedData, boolean isShort, String error) {

                    ByteBuffer decryptedData = null;

                    if (encryptedData != null) {
                        // This is the already moved offset, which matches the IV the data was
                        // encrypted from.
                        final long offset = startOffsets[readIndex];
                        final int preread = prereads[readIndex];
                        final AlgorithmParameterSpec ivSpec = ivGenerator.getIvForOffset(offset);
                        final int encryptedLength = encryptedData.remaining();

                        // If the data is too short to hold even the preread, none of the requested
                        // data exists. An empty buffer is returned and the read is flagged as
                        // short.
                        if (encryptedLength < preread) {                            
                            decryptedData = ByteBuffer.allocate(0);
                            isShort = true;
                        } else {

                            try {
                                // One cipher instance is shared by all callbacks of this stream,
                                // so init and doFinal must run together under the lock.
                                synchronized (cipher) {
                                    cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
                                    decryptedData = ByteBuffer.allocate(encryptedLength);
                                    cipher.doFinal(encryptedData, decryptedData);
                                }
                                decryptedData.flip();

                                final int decryptedLength = decryptedData.remaining();
                                // This is a stream cipher, so the plaintext must be exactly as
                                // long as the ciphertext. A mismatch throws an Error, and the
                                // catch below turns it into a null buffer with an error message.
                                if (decryptedLength != encryptedLength) {
                                    throw new Error("Decrypted length = " + decryptedLength + "; encrypted length=" +
                                            encryptedLength);
                                }

                                // This advances past the preread bytes. The slice then makes the
                                // requested data start at position 0.
                                if (preread > 0) {
                                    decryptedData.position(decryptedData.position() + preread);
                                    decryptedData = decryptedData.slice();
                                }

                            } catch (Throwable t) {
                                LOG.error(t, "Error decrypting data");
                                decryptedData = null;
                                error = t.getMessage();
                            }
                        }
                    }

                    // Exceptions thrown by the receiver are logged and swallowed, so one failing
                    // callback does not disturb the base read's other callbacks.
                    try {
                        receiver.dataRead(baseReadIndex + readIndex, decryptedData, isShort, error);
                    } catch (Throwable t) {
                        LOG.error(t, "Error in multiRead callback at offset %d", startOffsets[readIndex]);
                    }
                }
            }, fast, metrics);
        }


        @Override
        public void streamRead(long startOffset, Long endOffset, StreamReadReceiver receiver, Metrics metrics) {
            // Streaming is built on this stream's multiRead, so streamed data is decrypted too.
            StreamReadAdapter adapter = new StreamReadAdapter(this, startOffset, endOffset, receiver, metrics);
            adapter.readMore();
        }

        @Override
        public String getHashKey() {
            return base.getHashKey();
        }

        @Override
        public Executor getExecutor() {
            return base.getExecutor();
        }

        @Override
        public void streamSize(StreamSizeReceiver receiver, Metrics metrics) {
            // The size comes from the base stream. This relies on ciphertext and plaintext lengths
            // being equal.
            base.streamSize(receiver, metrics);
        }
    }
}
