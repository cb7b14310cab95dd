/*
 * Answers whether a Unix group ID belongs to an administrator group by looking up its name from
 * /etc/group and checking it against root, wheel and sudo. The file is parsed into static
 * GID-to-name and name-to-GID maps. It is re-parsed only when its modification time is newer than
 * that of the last complete read. isAdministrator is the only public method and is synchronized,
 * so the maps and timestamp are read and rebuilt under that lock.
 */
package com.albenex.pss.manager.auth;

import com.albenex.pss.manager.util.LineNumberInputStream;
import com.albenex.pss.util.CollectionUtil;
import com.albenex.pss.util.FileInputStream;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Used to query the system administrator group.
 *
 */
public class UnixGroups {

	private static final Log LOG = Log.makeLog();
	private static final File file = new File("/etc/group");
	
	private static final Set<String> admins = Collections.unmodifiableSet(
			CollectionUtil.set("root", "wheel", "sudo"));
	
	/**
	 * Captures the first field as the group name and the third as the GID, skipping the password
	 * field. For "wheel:x:10:alice" this yields wheel and 10. A line needs at least three colons
	 * to match.
	 */
	private static final Pattern pattern = Pattern.compile("([^:]*):[^:]*:([^:]*):.*");

	/** Map of GIDs to names. */
	private static Map<Long, String> names = new HashMap<Long, String>();
	
	/** Map of names to GIDs. */
	private static Map<String, Long> gids = new HashMap<String, Long>();
	
	/** Modification time of {@link #file}. */
	private static long timestamp;

	/**
	 * Check whether an unix GID is in the list of admin groups
	 */
	public static synchronized boolean isAdministrator(long gid) {
		
		read();
		
		String groupName = names.get(gid);
		return admins.contains(groupName);
	}

	// Re-reads the group file only when it has changed since the last successful read
	private static void read() {
		
		final long last = file.lastModified();
		// lastModified returns 0 when the file is missing or unreadable. In that case the maps
		// from the last good read are kept.
		if (last == 0) {
			LOG.error("Could Could not get last modification time of %s", file.getAbsolutePath());
			return;
		}

		if (timestamp >= last)
			return;

		LineNumberInputStream is = null;
		try {
			is = new LineNumberInputStream(new FileInputStream(file));

			// The maps are cleared before parsing. If an IOException stops the read, they hold
			// only the lines read so far and timestamp keeps its old value, so the next call reads
			// the file again.
			names.clear();
			gids.clear();
			while (true) {
				final int lineNumber = is.getLineNumber() + 1;
				final byte[] line = is.getLine();
				if (line == null)
					break;

				parseLine(line, lineNumber);
			}

			timestamp = last;
		} catch (FileNotFoundException e) {
			LOG.error(e, "Error during read");
		} catch (IOException e) {
			LOG.error(e, "Error during read");
		} finally {
			IoUtil.close(is);
		}
	}

	private static void parseLine(byte[] bytes, int lineNumber) {
		try {
			final CharBuffer line = StringUtil.ASCII.newDecoder().decode(ByteBuffer.wrap(bytes));
			final Matcher m = pattern.matcher(line);
			if (m.matches()) {
				final String name = m.group(1);
				final long gid = Long.parseLong(m.group(2));

				// A later line with the same GID replaces the earlier name, after a warning. An
				// empty or non-numeric GID throws NumberFormatException instead, and the line is
				// skipped.
				final String prevName = names.put(gid, name);
				if (prevName != null) {
					LOG.warn("Duplicate gid at line %d of %s", lineNumber, file);
				}

				final Long prevGid = gids.put(name, gid);
				if (prevGid != null) {
					LOG.warn("Duplicate group name at line %d of %s", lineNumber, file);
				}

			} else {
				LOG.warn("Unparsable group entry at line %d of %s", lineNumber, file);
			}
		} catch (NumberFormatException e) {
			LOG.error(e, "Unparsable gid at line %d of %s", lineNumber, file);
		} catch (CharacterCodingException e) {
			LOG.error(e, "Error at line %d of %s", lineNumber, file);
		}
	}
}
