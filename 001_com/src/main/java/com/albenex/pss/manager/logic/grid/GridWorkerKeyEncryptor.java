/*
 * Supplies keys and scramble and descramble operations by sending requests over the grid worker
 * WebSocket and waiting up to 60 seconds for replies. Key lookups use one in-flight
 * ScrambleKeyReqMsg coordinated on this object's monitor through fetchingKey, requestedCreate and
 * lastKeyResponse, and handleResponse(ScrambleKeyRespMsg) wakes them. Data scrambling and new-key
 * requests each get an id and a CompletableFuture, which handleResponse(IndexedResponseMsg)
 * completes. The String methods wrap the byte methods with Base64. Replies must be passed to the
 * handleResponse overloads; otherwise every wait runs to its timeout.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.manager.logic.certificates.BaseKeyEncryptor;
import com.albenex.pss.manager.logic.certificates.DecryptionFailureException;
import com.albenex.pss.manager.logic.certificates.EncryptionKeyException;
import com.albenex.pss.manager.logic.certificates.KeyInvalidException;
import com.albenex.pss.manager.logic.certificates.ScrambleKeyMissingException;
import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.logic.grid.dto.IndexedResponseMsg;
import com.albenex.pss.manager.logic.grid.dto.NewScrambleKeyReqMsg;
import com.albenex.pss.manager.logic.grid.dto.NewScrambleKeyRespMsg;
import com.albenex.pss.manager.logic.grid.dto.ScrambleKeyReqMsg;
import com.albenex.pss.manager.logic.grid.dto.ScrambleKeyRespMsg;
import com.albenex.pss.manager.logic.grid.dto.ScrambledDataReqMsg;
import com.albenex.pss.manager.logic.grid.dto.ScrambledDataRespMsg;
import com.albenex.pss.manager.webserver.api.dto.CryptoKeyStatusAdto;
import com.albenex.pss.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

/**
 * Replacement for the KeyEncryptor that fetches the key from the grid
 */
public class GridWorkerKeyEncryptor extends BaseKeyEncryptor {

	/**
	 * This limit is shared by the key-info wait and the future-based requests.
	 */
	private static final int MAX_REQUEST_WAIT_SECS = 60;

	private final GridWorkerWebSocket workerWebSocket;
	/**
	 * decrypt(String) reads this on each call to choose between the grid and the base class.
	 */
	private final BooleanSupplier useCoreDecryption;

	// Encryption
	private boolean fetchingKey;
	/**
	 * Holds the createIfMissing value of the key request in flight, and handleResponse accepts a
	 * keyless reply only when the reply's flag matches it.
	 */
	private boolean requestedCreate;
	/**
	 * Once this holds a key, requestKeyInfo returns it without sending anything further.
	 */
	private ScrambleKeyRespMsg lastKeyResponse;

	// Scramble/descramble
	private long lastRequestId;
	/**
	 * Each entry is removed by whichever runs first: handleResponse or the requester's finally
	 * block.
	 */
	private final ConcurrentHashMap<Long, CompletableFuture<IndexedResponseMsg>> responseFutures = new ConcurrentHashMap<Long, CompletableFuture<IndexedResponseMsg>>();

	public GridWorkerKeyEncryptor(GridWorkerWebSocket workerWebSocket, BooleanSupplier useCoreDecryption) {
		this.workerWebSocket = workerWebSocket;
		this.useCoreDecryption = useCoreDecryption;
	}

	@Override
	protected synchronized byte[] getKey(boolean createIfMissing) throws ScrambleKeyMissingException {
		try {
			ScrambleKeyRespMsg msg = requestKeyInfo(createIfMissing);
			// The result is null when no reply has ever been accepted, for example when the first
			// request timed out.
			if (msg == null) {
				throw new ScrambleKeyMissingException("Scramble key grid response missing", null);

			} else if (msg.key == null) {
				// msg is the same object as lastKeyResponse, so its error explains why the key is
				// missing.
				if (lastKeyResponse.error != null) {
					throw new ScrambleKeyMissingException(lastKeyResponse.error, null);
				} else {
					throw new ScrambleKeyMissingException("Scramble key unknown grid error", null);
				}
			} else {
				return msg.key;
			}
		} catch (InterruptedException ex) {
			throw new ScrambleKeyMissingException("Interrupted while fetching scramble key", null);
		}
	}

	@Override
	public CryptoKeyStatusAdto getKeyStatus() {
		// Returns a fresh, empty status object without querying the grid.
		return new CryptoKeyStatusAdto();
	}

	@Override
	public String newEncryptionKey() throws EncryptionKeyException {
		try {
			NewScrambleKeyRespMsg resp = requestNewScrambleKey();
			if (resp.error != null) {
				throw new KeyInvalidException("Key not ok : " + resp.error);
			}
			return resp.key;
			
		} catch (KeyInvalidException | InterruptedException e) {
			throw new EncryptionKeyException("Error while fetching scramble data", e);
		}
	}
	
	@Override
	public byte[] encryptBytes(String keyId, byte[] cleartext) throws EncryptionKeyException {
		try {
			ScrambledDataRespMsg resp = requestDataScramble(GridMessageType.SCRAMBLE_DATA_REQ, keyId, cleartext);
			// A false keyOk becomes a KeyInvalidException, which the catch below wraps in an
			// EncryptionKeyException.
			if (!resp.keyOk) {
				throw new KeyInvalidException("Key not ok : " + resp.error);
			}
			return resp.data;
			
		} catch (KeyInvalidException | InterruptedException e) {
			throw new EncryptionKeyException("Error while fetching scramble data", e);
		}
	}

	
	@Override
	public byte[] decryptBytes(String keyId, byte[] cyphertext) throws KeyInvalidException, EncryptionKeyException {
		try {
			ScrambledDataRespMsg resp = requestDataScramble(GridMessageType.DESCRAMBLE_DATA_REQ, keyId, cyphertext);
			// Here KeyInvalidException is not caught, so it reaches the caller unwrapped.
			if (!resp.keyOk) {
				throw new KeyInvalidException("Key not ok : " + resp.error);
			}
			return resp.data;
			
		} catch (InterruptedException e) {
			throw new EncryptionKeyException("Error while fetching descramble data", e);
		}
	}
	
	@Override
	public String encrypt(String keyId, String data) throws EncryptionKeyException {
		return encrypt(keyId, data, false);
	}
	
	@Override
	public String encrypt(String keyId, String data, boolean asBase64EncodedString) throws EncryptionKeyException  {
		// Null or empty input returns null instead of encrypting nothing.
		if (StringUtil.isNotEmpty(data)) {
			// The flag only decides how the input is read, as Base64 or as UTF-8 text, and the
			// ciphertext is always returned as Base64.
			return StringUtil.toBase64(encryptBytes(keyId, asBase64EncodedString ? StringUtil.base64toByteArray(data) : data.getBytes(StandardCharsets.UTF_8)));
		}
		return null;
	}

	
	@Override
	public String decrypt(String keyId, String data) throws EncryptionKeyException, KeyInvalidException {
		return decrypt(keyId, data, false); 
	}
	
	@Override
	public String decrypt(String keyId, String data, boolean asBase64EncodedString) throws EncryptionKeyException, KeyInvalidException {
		
		if (StringUtil.isNotEmpty(data)) {
			// The input is always Base64 ciphertext, and the flag chooses whether the plaintext
			// comes back as Base64 or as a UTF-8 string.
			if (asBase64EncodedString) {
				return StringUtil.toBase64(decryptBytes(keyId, StringUtil.base64toByteArray(data)));
			} else {
				return new String(decryptBytes(keyId, StringUtil.base64toByteArray(data)), StandardCharsets.UTF_8);
			}
		}
		return null;
	}
	
	@Override
	public String decrypt(String data) throws ScrambleKeyMissingException, KeyInvalidException, DecryptionFailureException, EncryptionKeyException {
		if (useCoreDecryption.getAsBoolean()) {
			// With core decryption in use, the data goes to the grid with a null keyId.
			return decrypt(null, data);
		}
		return super.decrypt(data);
	}


	@Override
	public synchronized boolean isKeyOk() {
		try {
			ScrambleKeyRespMsg msg = requestKeyInfo(false);
			// A missing reply counts as a bad key.
			return msg != null && msg.keyOk;
		} catch (InterruptedException ex) {			
			return false;
		}
	}

	public synchronized void handleResponse(ScrambleKeyRespMsg msg) {

		// Accept a response carrying a key, or one matching the outstanding create request
		if (msg.key != null || msg.createIfMissing == requestedCreate) {
			fetchingKey = false;
			lastKeyResponse = msg;
			notifyAll();
		}
	}

	public synchronized void handleResponse(IndexedResponseMsg msg) {

		long messageId = msg.id;

		// Removing the future means each id completes at most once, and a duplicate reply finds
		// nothing.
		CompletableFuture<IndexedResponseMsg> future = responseFutures.remove(messageId);

		if (future != null) {
			future.complete(msg);
		}
	}


	private ScrambledDataRespMsg requestDataScramble(GridMessageType type, String keyId, byte[] data) throws EncryptionKeyException, InterruptedException {

		long messageId = nextRequestId();

		ScrambledDataReqMsg msg = new ScrambledDataReqMsg();
		msg.id = messageId;
		msg.keyId = keyId;
		msg.data = data;

		CompletableFuture<IndexedResponseMsg> future = new CompletableFuture<>();
		// The future is registered before sending, so a fast reply can complete it.
		responseFutures.put(messageId, future);
		workerWebSocket.sendJson(type, msg);

		try {
			// The cast assumes the reply to a scramble request is a ScrambledDataRespMsg.
			return (ScrambledDataRespMsg) future.get(MAX_REQUEST_WAIT_SECS, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			throw new EncryptionKeyException("Error during " + type, e);
		} catch (TimeoutException e) {
			throw new EncryptionKeyException("Timeout during" + type, e);
		} finally {
			// The entry is removed on timeout and on error too, so abandoned futures do not build
			// up in the map.
			responseFutures.remove(messageId);
		}
	}

	
	private NewScrambleKeyRespMsg requestNewScrambleKey() throws EncryptionKeyException, InterruptedException {
		long messageId = nextRequestId();
		try {
			NewScrambleKeyReqMsg msg = new NewScrambleKeyReqMsg();
			msg.id = messageId;
	
			CompletableFuture<IndexedResponseMsg> future = new CompletableFuture<>();
			responseFutures.put(messageId, future);
			workerWebSocket.sendJson(GridMessageType.NEW_SCRAMBLE_KEY_REQ, msg);
	
			return (NewScrambleKeyRespMsg) future.get(MAX_REQUEST_WAIT_SECS, TimeUnit.SECONDS);
			
		} catch (ExecutionException e) {
			throw new EncryptionKeyException("Error while requesting new scramble key", e);
		} catch (TimeoutException e) {
			throw new EncryptionKeyException("Timeout requesting new scramble key", e);
		} finally {
			responseFutures.remove(messageId);
		}
	}

	private synchronized long nextRequestId() {
		// Ids start at 0, and the post-increment runs under this object's lock.
		return lastRequestId++;
	}
	
	private ScrambleKeyRespMsg requestKeyInfo(boolean createIfMissing) throws InterruptedException {

		// A cached reply is reused only when it holds a key, and a keyless one leads to a new
		// request.
		if (lastKeyResponse == null || lastKeyResponse.key == null) {

			// A non-create fetch in flight is superseded when a caller needs creation. Clearing
			// fetchingKey forces a new send with requestedCreate set to true.
			if (fetchingKey && createIfMissing && !requestedCreate) {
				fetchingKey = false;
			}
			
			// request a response, unless one in flight now
			if (!fetchingKey) {
				fetchingKey = true;
				requestedCreate = createIfMissing;
				ScrambleKeyReqMsg msg = new ScrambleKeyReqMsg();
				msg.createIfMissing = createIfMissing;
				workerWebSocket.sendJson(GridMessageType.SCRAMBLE_KEY_REQ, msg);
			}
			
			// Wait for this request or a concurrent one to complete
			long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(MAX_REQUEST_WAIT_SECS);
			while (fetchingKey) {
				long remaining = deadline - System.currentTimeMillis();
				// On timeout, fetchingKey is cleared so that the next call sends a fresh request.
				// The previous lastKeyResponse is returned, which may be null or keyless.
				if (remaining <= 0) {
					fetchingKey = false;
					break;
				}
				// The loop re-checks fetchingKey after each wake-up, whether handleResponse or a
				// spurious wake-up caused it.
				wait(remaining);
			}
		}

		return lastKeyResponse;
	}

}
