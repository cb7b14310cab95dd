/*
 * File store driver layer that encrypts with AES in CTR mode on top of a base driver. Each file
 * gets its own key, made by XORing the SHA-256 hash of its name into the root key. All files share
 * one IV generator, which derives the counter block from the byte offset. The keystream at any
 * offset can be rebuilt from the offset alone, so the driver reports that seeked data can be
 * written independently and tells callers how far into a 16-byte block an offset falls. init must
 * run before keys are derived, since it creates the digester that getKeyForFile uses.
 */
package com.albenex.pss.manager.logic.filestore;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.Arrays;

public class AesEncryptingFileStoreDriver extends EncryptingFileStoreDriver
{
    private static final String KEY_TYPE = "AES";
    private static final String HASH_ALGORITHM = "SHA-256";
    private static final String CIPHER_NAME = "AES/CTR/NoPadding";
    private static final FileIvGenerator IV_GENERATOR = new SimpleCtrIvGenerator();
    private static final int BLOCK_SIZE_SHIFT = 4;
    /**
     * With a shift of 4, blocks are 16 bytes and the mask is 15.
     */
    private static final int BLOCK_SIZE_MASK = (1<<BLOCK_SIZE_SHIFT)-1;

    private byte[] rootKey;
    private MessageDigest fileNameDigester;

    public AesEncryptingFileStoreDriver(FileStoreDriver base, byte[] aesKey)
    {
        super(base);
        rootKey = aesKey;

    }

    public static boolean isAesKeySizeSupported(int keySizeInBits)
    {
        try
        {
            return Cipher.getMaxAllowedKeyLength(KEY_TYPE) >= keySizeInBits;
        }
        catch (NoSuchAlgorithmException e)
        {
            return false;
        }
    }

    @Override
    public void init() throws IOException
    {
        // The key length is checked in bits. For example, a 32-byte key checks for AES-256, which
        // the installed JCE policy may cap lower.
        if (!isAesKeySizeSupported(rootKey.length * 8))
            throw new IOException("AES-" + (rootKey.length * 8) + " is disabled on this installation.  You must install 'Unlimited Strength' JCE policy files in order to decrypt this filespace.");

        try
        {
            fileNameDigester = MessageDigest.getInstance(HASH_ALGORITHM);
        }
        catch (Throwable t)
        {
            throw new IOException("Hash algorithm " + HASH_ALGORITHM + " not supported");
        }

        // The base init runs only after the key check and the digester setup have succeeded.
        super.init();
    }

    @Override
    public String toString()
    {
        return "aes " + base.toString();
    }

    @Override
    protected Cipher createCipher() throws IOException
    {
        try
        {
            return Cipher.getInstance(CIPHER_NAME);
        }
        catch (Throwable t)
        {
            throw new IOException("Cannot initialise cipher " + CIPHER_NAME, t);
        }
    }

    @Override
    protected int getPrereadByteCount(long offset)
    {
        // Returns the bytes to skip inside the block that holds offset. For example, offset 37 is
        // 5 bytes into block 2, since 37 >> 4 is 2.
        return (int)offset & BLOCK_SIZE_MASK;
    }

    @Override
    protected boolean canWriteSeekedDataIndependently()
    {
        // A CTR keystream depends only on the key and the block counter, so any range can be
        // re-encrypted in place on its own.
        return true;
    }

    @Override
    protected SecretKeySpec getKeyForFile(byte[] fileName)
    {
        byte[] filenameHash;
        // One MessageDigest with internal state serves all callers, so digest calls are serialized
        // on it.
        synchronized(fileNameDigester)
        {
            filenameHash = fileNameDigester.digest(fileName);
        }
        // TODO make cached so we don't have to keep re-cloning
        byte[] fileKey = Arrays.clone(rootKey);
        // XOR the filename hash into the root key
        // (Think of a more secure way to do this - for now, it stops two files
        // encrypted with the same IV being a problem since they will have a different key.
        int copyLen = Math.min(rootKey.length, filenameHash.length);
        // Mixes in as many bytes as the shorter of the key and the 32-byte hash. A 16-byte key
        // takes the first 16 hash bytes and a 32-byte key takes all of them. The same file name
        // always yields the same key.
        for(int i = 0; i <copyLen; i++)
        {
            fileKey[i] ^= filenameHash[i];
        }
        return new SecretKeySpec(fileKey, KEY_TYPE);
    }

    @Override
    protected FileIvGenerator getIvGeneratorForFile(byte[] fileName)
    {
        return IV_GENERATOR;
    }

    private static class SimpleCtrIvGenerator implements FileIvGenerator
    {
        @Override
        public AlgorithmParameterSpec getIvForOffset(long offset)
        {
            // TODO use static cache for this
            byte[] iv = new byte[16];
            int pos = iv.length;
            // The counter block is offset / 16, stored big-endian in the low bytes of the 16-byte
            // IV. For example, offset 4096 gives block 256, so iv[14] is 1 and iv[15] is 0. All
            // offsets inside one block share an IV, which is why callers need the preread count.
            long blockNumber = offset >>> BLOCK_SIZE_SHIFT;
            while(blockNumber != 0)
            {
                --pos;
                iv[pos] = (byte)(blockNumber & 0xff);
                blockNumber >>>= 8;
            }
            return new IvParameterSpec(iv);
        }
    }

    @Override
    public boolean fileCopyVerificationRequired()
    {
        return base.fileCopyVerificationRequired();
    }
}
