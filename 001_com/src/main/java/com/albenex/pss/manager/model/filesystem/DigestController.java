/*
 * Computes message digests (SHA-256, MD5, SHA-1 and other DigestType values) over files, file
 * slices, byte arrays, file-store files, streams and byte channels, and converts digest bytes to
 * and from hex text. The file, slice, byte-array and file-store methods all open a stream and pass
 * it to createDigestData(InputStream, ...), which builds one MessageDigest per requested type,
 * feeds every chunk to all of them in a single read, and returns the Digest objects in request
 * order, so single-type callers take element 0. retrieveOrCreateDigest looks for a stored digest
 * first and hashes the locked file-store file only when none is found and creation is allowed.
 */
package com.albenex.pss.manager.model.filesystem;

import com.albenex.pss.manager.logic.filestore.FileStoreReadable;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.model.Digest;
import com.albenex.pss.manager.model.Digest.DigestType;
import com.albenex.pss.manager.model.FileDigest;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.VideoFile;
import com.albenex.pss.util.FileInputStream;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.SliceInputStream;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

/** DigestController - Controller for creating and retrieving all secure hashes. */
public class DigestController {
	
	/**
	 * Used only by createDigestData(File, ...) to log each digest it computes.
	 */
	private static final Log LOG = Log.makeLog();
	
	//! Digest types sorted in order of preference.
	public static final DigestType[] DIGESTS_BY_PREFERENCE = {
																 DigestType.SHA_256,
																 DigestType.MD5
	};
	
	/**
	 * Digest type used by createExportDigest.
	 */
	public static final DigestType DEFAULT_DIGEST_TYPE = DigestType.SHA_256;
	
	static {
		// Ties the preference list to the enum: exactly three DigestType constants must be missing
		// from DIGESTS_BY_PREFERENCE, so adding a constant to one without the other fails here at
		// class initialisation when assertions are enabled.
		assert DIGESTS_BY_PREFERENCE.length == DigestType.values().length - 3;
	}
	
	/**
	 * Null gives the text "(null)" instead of an exception; otherwise each byte becomes two
	 * lowercase hex characters, e.g. {0x0f, 0xa0} gives "0fa0".
	 */
	public static String toHexString(byte[] arr)
	{
		return arr == null ? "(null)" : new String(Hex.encodeHex(arr));
	}
	
	public static byte[] toByteArray(final String hexString)
	{
		try {
			// Two characters make one byte ("ab" gives 0xab); an odd length or a non-hex character
			// raises DecoderException, which is rethrown as an Error.
			return Hex.decodeHex(hexString.toCharArray());
		} catch (DecoderException e) {
			throw new Error("Error decoding 'hex' string: '" + hexString + "'");
		}
	}
	
	/**
	 * Matching is left to DigestType.matches; the first constant in declaration order that matches
	 * wins, and an unknown name throws rather than returning null.
	 */
	public static DigestType parseDigestType(String name)
	{
		for (DigestType dt: DigestType.values())
		{
			if (dt.matches(name))
				return dt;
		}
		throw new Error("Unrecognised Digest Type: '" + name + "'");
	}
	
	/**
	 * Hashes the whole file-store file with the default type; try-with-resources closes the stream
	 * even when hashing throws.
	 */
	public static Digest createExportDigest(FileStoreReadable file) throws IOException
	{
		try (InputStream is = file.read()) {
			final List<Digest> digestData = createDigestData(is, DEFAULT_DIGEST_TYPE);
			return digestData.get(0);
		}
	}
	
	public static Digest createDigest(Digest.DigestType digestType, FileStoreReadable file) throws IOException
	{
		try (InputStream is = file.read()) {
			final List<Digest> digestData = createDigestData(is, digestType);
			return digestData.get(0);
		}
	}
	
	/** public static string createSha256Digest - create & return a sha256 digest. */
	public static String createSha256Digest(File file) throws IOException
	{
		// Only one type is requested, so the list holds exactly one digest.
		List<Digest> digestData = createDigestData(file, DigestType.SHA_256);
		
		return toHexString(digestData.get(0).digest);
	}
	
	public static String createSha256Digest(byte[] data)
	{
		return toHexString(createDigestData(data, DigestType.SHA_256).digest);
	}
	
	public static String createMd5Digest(byte[] data)
	{
		return toHexString(createDigestData(data, DigestType.MD5).digest);
	}
	
	/** public static string createSha1Digest - create & return a sha1 digest. */
	public static String createSha1Digest(File file) throws IOException
	{
		List<Digest> digestData = createDigestData(file, DigestType.SHA_1);
		
		return toHexString(digestData.get(0).digest);
	}
	
	/**
	 * The returned list is in the same order as digestTypes, which is why the log loop can index
	 * both with the same i; with no types it returns an empty list and logs nothing.
	 */
	public static List<Digest> createDigestData(File file, Digest.DigestType ...  digestTypes) throws IOException
	{
		try (InputStream is = new BufferedInputStream(new FileInputStream(file))) {
			List<Digest> digests = createDigestData(is, digestTypes);
			
			for (int i = 0; i < digestTypes.length; i++) {
				LOG.info("Created %s digest for '%s': '%s'", digestTypes[i].name(), file.getName(), toHexString(digests.get(i).digest));
			}
			
			return digests;
		}
	}
	
	/**
	 * Hashes only the region that SliceInputStream.get selects from startOffset and length, so a
	 * part of a file can be checked without reading it all.
	 */
	public static Digest createDigestData(final File file, final long startOffset, final long length, final DigestType digestType) throws IOException
	{
		try (InputStream is = new BufferedInputStream(SliceInputStream.get(new FileInputStream(file), startOffset, length))) {
			final List<Digest> digests = createDigestData(is, digestType);
			return digests.get(0);
		}
	}
	
	public static Digest createDigestData(byte[] data, DigestType digestType)
	{
		try (final InputStream is = new ByteArrayInputStream(data)) {
			List<Digest> digests = createDigestData(is, digestType);
			return digests.get(0);
		} catch (IOException e) {
			throw new Error(e);	//ByteArrayInputStream cannot throw
		}
	}
	
	/**
	 * Each call returns a new MessageDigest, so digesters are never shared between calls; a
	 * missing algorithm becomes an unchecked UnsupportedOperationException.
	 */
	public static MessageDigest createDigester(DigestType digestType)
	{
		try {
			return MessageDigest.getInstance(digestType.getDefaultName());
		} catch (NoSuchAlgorithmException x) {
			throw new UnsupportedOperationException("DigestType not supported: " + digestType.getDefaultName());
		}
	}
	
	/**
	 * Reads the stream once in 1024-byte chunks and updates every digester with each chunk, so
	 * asking for SHA-256 and MD5 together costs one read. The stream is not closed here; callers
	 * own it.
	 */
	public static List<Digest> createDigestData(InputStream is, DigestType ... digestTypes) throws IOException
	{
		MessageDigest[] digesters = new MessageDigest[digestTypes.length];
		for (int i = 0; i < digestTypes.length; i++) {
			digesters[i] = createDigester(digestTypes[i]);
		}
		
		byte[] buffer = new byte[1024];
		
		//	Get a digest for each of the digest types
		//	while buffer contains data
		//		for each digest
		//			get digest
		int nBytes;
		while ((nBytes = is.read(buffer)) != -1)
		{
			// A read of zero bytes is skipped and the loop keeps reading until -1; an empty stream
			// yields the digest of zero bytes.
			if (nBytes > 0) {
				for (MessageDigest d : digesters) {
					d.update(buffer, 0, nBytes);
				}
			}
		}
		
		List<Digest> digests = new ArrayList<>();
		
		for (int i = 0; i < digestTypes.length; i++) {
			// digest() finishes the hash; index i keeps each result paired with its requested
			// type.
			digests.add(new Digest(digestTypes[i], digesters[i].digest()));
		}
		
		return digests;
	}
	
	/**
	 * Channel version of the same one-pass hashing; the loop ends on end-of-stream (-1) and also
	 * on the first read that returns zero bytes.
	 */
	public static List<Digest> createDigestData(ReadableByteChannel byteChannel, DigestType ... digestTypes) throws IOException
	{
		MessageDigest[] digesters = new MessageDigest[digestTypes.length];
		for (int i = 0; i < digestTypes.length; i++) {
			digesters[i] = createDigester(digestTypes[i]);
		}
		
		ByteBuffer buffer = ByteBuffer.allocateDirect(8192);
		
		// Read bytes from the channel into the buffer
		int bytesRead = byteChannel.read(buffer);
		while (bytesRead != -1 && bytesRead != 0)
		{
			// flip sets the limit to the bytes just read, so get copies exactly bytesRead bytes;
			// clear at the end of the loop makes the whole 8192 bytes writable again for the next
			// read.
			buffer.flip(); // Flip buffer for reading
			byte[] bytes = new byte[bytesRead];
			buffer.get(bytes); // Read data into the byte array
			for (MessageDigest d : digesters)
				d.update(bytes, 0, bytesRead);
			buffer.clear();
			bytesRead = byteChannel.read(buffer);
		}
		
		List<Digest> digests = new ArrayList<>();
		
		for (int i = 0; i < digestTypes.length; i++) {
			digests.add(new Digest(digestTypes[i], digesters[i].digest()));
		}
		
		return digests;
	}
	
	/**
	 * The read-only context is closed before the file is locked and hashed, so no database context
	 * stays open during hashing. A newly computed digest is returned but not stored here, and
	 * whenCreated only affects the lookup.
	 */
	public static Digest retrieveOrCreateDigest(Logic logic, DigestType digestType, FileDigest.WhenCreated whenCreated, VideoFile videoFile, boolean createIfNotFound) throws Throwable
	{
		try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
			// Reloads the entity in this context; the reloaded object is what findDigest searches
			// and what is later passed to getLockedFileStoreFile.
			videoFile = ctxt.db.videoFiles.get(videoFile);
			Digest digest = videoFile.findDigest(digestType, whenCreated);
			if (digest != null)
				return digest;
		}
		
		if (createIfNotFound) {
			try (LockedFileStoreFile fileStoreFile = logic.getLockedFileStoreFile(videoFile)) {
				return createDigest(digestType, fileStoreFile);
			}
		} else {
			// Null means no stored digest and creation was not requested.
			return null;
		}
	}
	
}
