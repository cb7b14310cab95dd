/*
 * Output stream that encrypts plaintext through the driver's cipher before passing it on, and that
 * also acts as a seekable channel. Writes first stream through one cipher started at offset 0. The
 * first seek to a different position, or close, finishes that cipher and records the length. After
 * that every write is a seeked write: only the new bytes are encrypted, with a fresh cipher
 * started at their block, and written at the matching file position. position counts plaintext
 * bytes, and seeked writes rely on ciphertext matching plaintext offsets one for one.
 */
package com.albenex.pss.manager.logic.filestore;

import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.MaybeSeekableByteChannel;
import com.albenex.pss.util.OutputStreamWithCommitControl;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.SeekableByteChannel;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

// Note this is not thread-safe
public class EncryptingFileOutputStream extends OutputStream implements MaybeSeekableByteChannel, OutputStreamWithCommitControl
{
    private final static Log LOG = Log.makeLog();
    /**
     * Filler that is encrypted only to move a fresh cipher to mid-block; its 16 bytes cap the
     * preread count a driver may report.
     */
    private final static byte[] DUMMY_BYTES = new byte[16];

    private final OutputStream output;
    private final SecretKeySpec keySpec;
    private final EncryptingFileStoreDriver.FileIvGenerator ivGenerator;
    private final EncryptingFileStoreDriver driver;
    /**
     * Null unless the wrapped stream supports commit control; otherwise setCommitOnClose is
     * forwarded to it.
     */
    private final OutputStreamWithCommitControl baseCommitControl;

    private boolean open = true;
    private SeekableByteChannel channel;
    /**
     * Non-null while still streaming from offset 0; null means the streaming cipher is finished
     * and writes take the seek-rewrite path.
     */
    private Cipher writeCipher;
    private byte[] singleByteBuffer = new byte[1];
    // What the position of the output stream would be if this was an unencrypted stream
    private long position;
    /**
     * Plaintext length captured when the streaming cipher was finished; size reports it from then
     * on.
     */
    private long len;

    // rewrite buffer variables for writes made after a seek
    private long rewriteFilePos;
    private byte[] rewriteBuffer;
    private int rewritePos;

    public EncryptingFileOutputStream(OutputStream os, SecretKeySpec keySpec, EncryptingFileStoreDriver.FileIvGenerator ivGenerator, EncryptingFileStoreDriver driver) throws IOException
    {
        output = os;
        this.keySpec = keySpec;
        this.ivGenerator = ivGenerator;
        this.driver = driver;
        this.baseCommitControl = (os instanceof OutputStreamWithCommitControl) ? (OutputStreamWithCommitControl)os : null;
        writeCipher = createCipher(Cipher.ENCRYPT_MODE, 0);
    }

    @Override
    public void setCommitOnClose(boolean commit)
    {
        if (baseCommitControl != null)
            baseCommitControl.setCommitOnClose(commit);
    }

    @Override
    public void write(int b) throws IOException
    {
        // After the streaming phase, even a single byte takes the full rewrite path with its own
        // cipher.
        if (writeCipher == null)
        {
            startSeekedWrite(1);
            rewriteBuffer[rewritePos] = (byte)b;
            commitSeekedWrite();
            return;
        }

        singleByteBuffer[0] = (byte)b;

        // The cipher may hold input back and return null or fewer bytes; whatever it holds comes
        // out in doFinal.
        byte[] cipherText = writeCipher.update(singleByteBuffer, 0, 1);
        if (cipherText != null)
        {
            output.write(cipherText);
        }
        position++;
    }

    @Override
    public void write(byte b[], int off, int len) throws IOException
    {
        if (writeCipher == null)
        {
            startSeekedWrite(len);
            System.arraycopy(b, off, rewriteBuffer, rewritePos, len);
            commitSeekedWrite();
            return;
        }

        byte[] cipherText = writeCipher.update(b, off, len);
        if (cipherText != null)
        {
            output.write(cipherText);
        }
        position += len;
    }

    @Override
    public int write(ByteBuffer src) throws IOException
    {
        int len = src.remaining();

        if (writeCipher == null)
        {
            startSeekedWrite(len);
            src.get(rewriteBuffer, rewritePos, len);
            commitSeekedWrite();
            return len;
        }

        // The buffer is sized for all the output the cipher may release, including bytes it
        // buffered from earlier updates.
        int outputSize = writeCipher.getOutputSize(len);
        byte[] cipherText = new byte[outputSize];
        try
        {
            writeCipher.update(src, ByteBuffer.wrap(cipherText));
        }
        catch(ShortBufferException e)
        {
            throw new IOException(e);
        }

        if (outputSize > 0)
        {
            output.write(cipherText);
        }

        position += len;
        return len;
    }

    @Override
    public void flush() throws IOException
    {
        output.flush();
    }

    @Override
    public void close() throws IOException
    {
        // Only a stream still in its first phase has cipher state to finish; seeked writes are
        // written out as they happen.
        if (writeCipher != null)
        {
            flushAndCompleteCipher();
        }

        // If the output stream has a commit-or-rollback mechanism, the output stream close()
        // will commit or rollback.
        output.close();

        // When getChannel returned the output itself, closing output has already closed it.
        if (channel != null && channel != output)
        {
            // Otherwise need to close the channel explicitly
            channel.close();
        }

        open = false;
    }



    @Override
    public boolean isOpen()
    {
        return open;
    }

    @Override
    public int read(ByteBuffer dst) throws IOException
    {
        throw new IOException("FileStore write OutputStream cannot be readable");
    }



    @Override
    public boolean supportsSeek()
    {
        // Underlying stream must support seek
        // and driver must guarantee to write seeked data correctly
        return IoUtil.isSeekable(output) && driver.canWriteSeekedDataIndependently();
    }

    @Override
    public long position() throws IOException
    {
        return position;
    }

    @Override
    public SeekableByteChannel position(long newPosition) throws IOException
    {
        // Seeking to the current position keeps the streaming cipher alive, so a no-op seek does
        // not end the sequential phase.
        if (newPosition != position)
        {
            if (writeCipher != null)
            {
                // On the first seek, commit the encryption stream
                flushAndCompleteCipher();
            }

            // Only the plaintext position moves here; the channel is positioned when the next
            // write is committed.
            position = newPosition;
        }

        return this;
    }

    @Override
    public long size() throws IOException
    {
        // Before the first seek the position is the length written so far;
        // afterwards, the length recorded when the encryption stream was completed
        return (writeCipher != null) ? position : len;
    }

    @Override
    public SeekableByteChannel truncate(long size) throws IOException
    {
        throw new IOException("Truncate output stream not supported");
    }

    private void flushAndCompleteCipher() throws IOException
    {
        try
        {
            // Emits any buffered ciphertext. A cipher error is logged rather than thrown, and a
            // flush failure is ignored, so the stream still switches to seek mode.
            byte[] cipherBytes = writeCipher.doFinal();
            if (cipherBytes != null)
                output.write(cipherBytes);
        }
        catch(IllegalBlockSizeException|BadPaddingException e)
        {
            LOG.error(e, "error flushing cipher");
        }

        try
        {
            output.flush();
        }
        catch (IOException e)
        {
            // ignore
        }

        // From here on, every write goes through startSeekedWrite and commitSeekedWrite.
        writeCipher = null;
        len = position;
    }

    private SeekableByteChannel getChannel()
    {
        if (channel == null)
        {
            channel = IoUtil.getSeekableChannel(output);
        }
        return channel;
    }

    private void startSeekedWrite(int writeLen) throws IOException
    {
        // Refuses seeked writes unless the driver reports that a range can be encrypted on its
        // own.
        if (!driver.canWriteSeekedDataIndependently())
            throw new IOException("cannot write seeked data independently");

        rewriteBuffer = new byte[writeLen];
        rewritePos = 0;
        rewriteFilePos = position;
        // position moves past the data before it is committed, so the next write carries on right
        // after it. For example, a 10-byte write at 37 leaves position at 47.
        position += writeLen;
    }

    // Equivalent to a rewrite
    private void commitSeekedWrite() throws IOException
    {
        SeekableByteChannel channel = getChannel();
        channel.position(rewriteFilePos);
        // With the AES driver, a write at offset 37 gives preBytes 5, so the cipher starts at
        // block boundary 32 and is advanced by 5 dummy bytes before the real data.
        int preBytes = driver.getPrereadByteCount(rewriteFilePos);
        Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, rewriteFilePos-preBytes);

        if (preBytes > 0)
        {
            // Advance the cipher to the write offset by encrypting and discarding dummy bytes

            byte[] discard = cipher.update(DUMMY_BYTES, 0, preBytes);
            if (discard == null || discard.length != preBytes)
            {
                // It shouldn't be possible for this to happen, but just to be safe...
                throw new IOException("Unexpected failed to skip pre-bytes during seek rewrite " + (discard == null ? "null" : discard.length));
            }
        }

        // Encrypt only the length of data we have in the rewrite buffer
        byte[] encryptedData = cipher.update(rewriteBuffer);
        rewriteBuffer = null;

        // Written after the channel is positioned at rewriteFilePos, so the ciphertext lands at
        // the same offset as its plaintext.
        output.write(encryptedData);

        // Validate no extra unexpected padding data
        try
        {
            // A cipher that holds back or pads data would break the one-to-one byte mapping, so
            // any tail output is an error.
            byte[] obuffer = cipher.doFinal();
            if (obuffer != null && obuffer.length > 0)
                throw new IOException("Unexpected tail data when encrypting seek rewrite data");
        }
        catch(IllegalBlockSizeException|BadPaddingException e)
        {
            throw new IOException("Unexpected error when encrypting seek rewrite data", e);
        }
    }


    /**
     * Each call gets a new Cipher from the driver, keyed with this file's key and given the
     * generator's IV for offset. The constructor passes 0 and seeked writes pass the block-aligned
     * offset.
     */
    private Cipher createCipher(int mode, long offset) throws IOException
    {
        Cipher cipher = driver.createCipher();

        AlgorithmParameterSpec ivSpec = ivGenerator.getIvForOffset(offset);

        try
        {
            cipher.init(mode, keySpec, ivSpec);
        }
        catch(Throwable t)
        {
            throw new IOException("Failed to initialise cipher for encryption", t);
        }

        return cipher;
    }

}
