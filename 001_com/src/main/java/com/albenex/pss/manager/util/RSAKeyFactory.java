/*
 * A daemon thread generates 2048-bit RSA key pairs ahead of time into a shared queue that holds up
 * to four, so callers take ready pairs instead of generating them inline. getKeyPair starts the
 * producer on demand, then polls in two-second slices and rechecks the producer's shutdown flag
 * between polls, so a stopped producer ends the wait with ShutDownInProgress. shutdown sets that
 * flag, interrupts the thread out of a blocked put, joins it and clears the reference; under JUnit
 * it does nothing.
 */
package com.albenex.pss.manager.util;

import com.albenex.pss.manager.model.ShutDownInProgress;
import com.albenex.pss.util.Log;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bouncycastle.openssl.jcajce.JcaPEMWriter;

/**
 *
 * Generates RSA key-pairs in a separate thread.
 *
 */
public class RSAKeyFactory {

	public static final Log LOG = Log.makeLog();

	/**
	 * Only the starting capacity of the buffer in getPrivateKeyChars; CharArrayWriter grows if the
	 * PEM text is longer, so it need not be exact.
	 */
	public static final int PEM_PRIVATE_KEY_LENGTH = 1675;

	public static final int PEM_PUBLIC_KEY_LENGTH = 395;

	/**
	 * Null until intialise runs and set back to null after shutdown, so a later getKeyPair starts
	 * a fresh producer thread.
	 */
	private static Producer producer;


	public static class RsaKeyPair {
		private final PrivateKey privateKey;

		private final PublicKey publicKey;

		public RsaKeyPair(PrivateKey privateKey, PublicKey publicKey) {
			this.privateKey = privateKey;
			this.publicKey = publicKey;
		}

		public PrivateKey getPrivateKey() {
			return privateKey;
		}

		public PublicKey getPublicKey() {
			return publicKey;
		}

		public char[] getPrivateKeyChars() {
			CharArrayWriter pemPrivateKeyOs = new CharArrayWriter(PEM_PRIVATE_KEY_LENGTH);
			// Closing the PEM writer flushes it, so toCharArray must come after this block; an
			// IOException from the in-memory writer is turned into an Error.
			try (JcaPEMWriter pemPrivateKeyWriter = new JcaPEMWriter(pemPrivateKeyOs)) {
				pemPrivateKeyWriter.writeObject(privateKey);
			} catch (IOException e) {
				// unexpected
				throw new Error(e);
			}
			return pemPrivateKeyOs.toCharArray();
		}

	}

	private static final ArrayBlockingQueue<RsaKeyPair> queue = new ArrayBlockingQueue<>(4);

	// forces class to load and thread to start
	public static void intialise() {
		if (producer == null) {
			producer = new Producer();
			producer.start();
		}
	}

	public static RsaKeyPair getKeyPair() throws InterruptedException {
		while (true) {
			if (producer == null) {
				intialise();
			}
			if (producer.isShutdown()) {
				throw new ShutDownInProgress();
			}
			RsaKeyPair keyPair = queue.poll(2, TimeUnit.SECONDS);
			if (keyPair != null) {
				return keyPair;
			}
		}
	}

	public static void shutdown() {
		if (OsUtil.RUNNING_IN_JUNIT) {
			return;
		}
		synchronized (RSAKeyFactory.class) {
			if (producer != null) {
				try {
					producer.shutdown();
					producer.join();
					producer = null;
				} catch (InterruptedException e) {
					LOG.error(e, "Error shutting down RSA key factory thread");
				}
			}
		}
	}

	private static class Producer extends Thread {

		private static final KeyPairGenerator rsaKeyPairGenerator;

		private volatile boolean shutdown;


		static {
			try {
				// ensure manager security providers added
				SecurityUtil.setupProviders();
				// initialise the keypair generator
				rsaKeyPairGenerator = KeyPairGenerator.getInstance("RSA");
				rsaKeyPairGenerator.initialize(2048);
			} catch (NoSuchAlgorithmException e) {
				// unexpected
				throw new Error(e);
			}
		}

		public Producer() {
			super("rsa-key-pair-producer");
			setDaemon(true);
		}


		@Override
		public void run() {
			try {
				loop();
			} catch (Throwable e) {
				// stop on unexpected error
				LOG.error(e, "Unexpected RSA key-pair generator error");
			} finally {
				// Set however run ends, so a failed producer makes getKeyPair throw
				// ShutDownInProgress instead of polling forever.
				shutdown = true;
			}
		}

		private void loop() {
			while (!shutdown) {
				KeyPair keyPair = rsaKeyPairGenerator.generateKeyPair();
				PrivateKey privateKey = keyPair.getPrivate();
				PublicKey publicKey = keyPair.getPublic();
				try {
					// Blocks while the queue is full; an interrupt from shutdown lands here and
					// the loop test then exits, while any other interrupt becomes an Error that
					// run logs before marking shutdown.
					queue.put(new RsaKeyPair(privateKey, publicKey));
				} catch (InterruptedException e) {
					if (!shutdown) {
						throw new Error(e);
					}
				}
			}
		}

		public void shutdown() {
			shutdown = true;
			interrupt();
		}

		public boolean isShutdown() {
			return shutdown;
		}

	}

}
