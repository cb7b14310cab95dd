/*
 * Marks a directory as claimed by this process's unique id through a lock file that holds an ID=
 * line. lock opens or creates the file and holds an OS file lock only while it checks and writes
 * the ID. It succeeds when the file has no ID or carries this id, so the lasting claim is the
 * file's content, not the OS lock. isLockedByMe compares the file's ID with the cached unique id,
 * and release deletes the file.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.util.Hostname;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.manager.util.PssStringUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.nio.channels.FileLock;
import java.util.Date;
import java.util.Locale;

public class SessionLock {

	private static final Log		LOG = Log.makeLog();
	
	private static final String	LOCK_FILE_NAME = "pss_lock_readme";
	
	//////////////////////////////////
	// UNIQUE ID MANAGEMENT
	//////////////////////////////////

	private static final String	UNIQUE_ID_REGISTRY_NAME = "UniqueAccessId";
	private static final String	UNIQUE_ID_CHARS 		= "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final int		UNIQUE_ID_LENGTH 		= 20;
	
	private static String			uniqueId;

	
	/**
	 * The cause is the underlying exception when opening or locking failed, and null when the file
	 * was already claimed.
	 */
	public static class SessionLockFailed extends Exception {
		private static final long serialVersionUID = -3989467391849288739L;
		public SessionLockFailed(File file, Throwable rootEx) {
			super("Unable to establish a lock on file: " + file.getAbsolutePath(), rootEx);
		}
	}
	

	/**
	 * Returns false when the file is missing, has no ID line, or cannot be read.
	 */
	public static boolean isLockedByMe(File dir) {
		boolean lockedByMe = false;
		File lockFile = new File(dir, LOCK_FILE_NAME);
		if (lockFile.exists()) {
			try (RandomAccessFile raf = new RandomAccessFile(lockFile, "r")) {
				lockedByMe = StringUtil.areEqual(readIdentifierFromFile(raf), getUniqueId());
			} catch (IOException iox) {
				LOG.error(iox, "Error opening or reading lock file");
			}
		}
		
		return lockedByMe;
	}

	public static void lock(File dir) throws SessionLockFailed {
		LOG.info("Applying SessionLock to folder '%s'", dir.getPath());
		File lockFile = new File(dir, LOCK_FILE_NAME);
		boolean locked = false;
		
		try (RandomAccessFile raf = new RandomAccessFile(lockFile, "rw")) {
			// Open or create the lock file, then try to lock it
			try (FileLock fileLock = raf.getChannel().tryLock()) {
				String myId = getUniqueId();
				
				if (fileLock != null) {
					String lockId = readIdentifierFromFile(raf);
					// An empty ID, or one equal to ours ignoring case, counts as free, so locking
					// twice with the same id succeeds.
					if (!StringUtil.isEmpty(lockId) && !myId.equalsIgnoreCase(lockId)) {
						LOG.error("SessionLock: Session is already locked by id '%s', my id is '%s'", lockId, myId);
					}
					else {
						writeIdentifierToFile(raf, myId);
						locked = true;
						LOG.info("SessionLocked with lockfile: %s, id: '%s'", lockFile.getAbsolutePath(), myId);
					}
				}
				else {
					// lock failed, file is locked by someone else
					LOG.info("LockFile is locked to another user");
				}
			}
		}
		catch(Exception x) {
			LOG.error(x, "Error obtaining SessionLock");
			throw new SessionLockFailed(lockFile, x);
		}

		if (!locked) {
			throw new SessionLockFailed(lockFile, null);
		}
	}
	
	/**
	 * Returns true when the file was already absent, and false only when deleting it fails; the ID
	 * inside is not checked.
	 */
	public static boolean release(File dir) {
		File 		lockFile = new File(dir, LOCK_FILE_NAME);
		boolean ok = true;
		
		if (!lockFile.exists()) {
			LOG.warn("Warning: Lockfile does not exist: " + lockFile.getAbsolutePath());
		}
		else {
			ok = IoUtil.deleteFile(lockFile);
			if (ok) {
				LOG.info("LockFile released: " + lockFile.getAbsolutePath());
			} else {
				LOG.error("Error: Unable to delete lock file: " + lockFile.getAbsolutePath());				
			}
		}
		
		return ok;
	}
	
	//////////////////////////////////
	// PRIVATE UTILITY METHODS
	//////////////////////////////////
	
	private static String readIdentifierFromFile(RandomAccessFile raf) throws IOException {
		// Rewinds first because this handle may already have been read or written. The ID= prefix
		// match ignores case, but the value comes back as written, and null means the file has no
		// ID line.
		raf.seek(0);
		for (String line = raf.readLine(); line != null ; line = raf.readLine()) {
			if (line.toUpperCase(Locale.ROOT).startsWith("ID=")) {
				String id = line.substring("ID=".length());
				LOG.info("Returning SessionLock id " + id);
				return id;
			}
		}
		return null;
	}

	private static void writeIdentifierToFile(RandomAccessFile raf, String identifier) throws IOException {
		InetAddress addr = Hostname.getLocalHost();
		// Truncating first stops a shorter new text from leaving the old file's tail behind.
		raf.setLength(0); // truncate the file
		raf.seek(0);
		
		String msg = String.format(
			"# PSS LOCK FILE.\n" +
			"# BEWARE: If you remove this manually it may cause your data to become corrupted.\n" +
	    	"# Lockfile last updated at %s by %s (%s)\n" +
	    	"ID=%s\n\n",
	    		new Date(), addr.getHostAddress(), addr.getHostName(), identifier
		);	
		raf.writeBytes(msg);
	}
	
	private static String getUniqueId() {
		if (uniqueId == null) {
			String id = OsUtil.readRegistryValue(null, UNIQUE_ID_REGISTRY_NAME, null, true);
			if ( StringUtil.isEmpty(id) ) {
				// When the registry has none, a 20-character key is made from A to Z and 0 to 9.
				// If storing it fails, the key still serves this run, but the next run will make a
				// different one.
				id = PssStringUtil.createRandomKey(UNIQUE_ID_CHARS, UNIQUE_ID_LENGTH);
				LOG.info("No existing uniqueId with old key, created new one: '%s'", id);
				boolean ok = OsUtil.writeRegistryValue(UNIQUE_ID_REGISTRY_NAME, id);
				if(!ok) {
					LOG.error("Unable to write new registry value %s=%s", UNIQUE_ID_REGISTRY_NAME, id);
				}
			}
			
			uniqueId = id;
		}

		return uniqueId;
	}

	
	//////////////////////////////////
	// DEBUGGING
	//////////////////////////////////
	public static void main(String[] args) throws SessionLockFailed {
		File folder = new File(System.getProperty("user.home"));
		SessionLock.lock(folder);
			// lock again
			SessionLock.lock(folder);
		SessionLock.release(folder);
			// release again
			SessionLock.release(folder);
		SessionLock.lock(folder);
	}
}
