package com.albenex.pss.manager.webserver.api;

import java.io.OutputStream;
import java.security.DigestOutputStream;
import java.security.MessageDigest;

import org.apache.commons.codec.binary.Hex;

/**
 * Computes a single digest over all data written through the {@link OutputStream}s wrapped by
 * {@link #eat(OutputStream)}.
 */
public class StreamDigester {

	/**
	 * A single digest shared by every wrapped stream, so writes through any of them add to one
	 * hash in write order.
	 */
	private final MessageDigest messageDigest;

	public StreamDigester(String algorithm) {
		try {
			messageDigest = MessageDigest.getInstance(algorithm);
		} catch (Exception e) {
			throw new IllegalArgumentException("Invalid algorithm: " + algorithm, e);
		}
	}

	/**
	 * Bytes written to the returned stream update the shared digest and also pass on to out.
	 */
	public OutputStream eat(OutputStream out) {
		return new DigestOutputStream(out, messageDigest);
	}

	public String digest() {
		// digest() resets the MessageDigest, so a second call covers only data written after the
		// first call.
		return Hex.encodeHexString(messageDigest.digest());
	}
}
