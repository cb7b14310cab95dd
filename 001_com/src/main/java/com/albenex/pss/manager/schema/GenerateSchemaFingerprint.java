/*
 * Computes an MD5 hex fingerprint of a schema's DDL that ignores both statement order and
 * character order within each statement, caching the first result for the life of the class.
 */
package com.albenex.pss.manager.schema;

import com.albenex.pss.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * <p>GenerateSchemaFingerprint class.</p>
 *
 */
public class GenerateSchemaFingerprint {
	private static String schemaFingerprint;

	/**
	 * <p>getSchemaFingerprint.</p>
	 *
	 * @param ddl a {@link java.util.List} object
	 * @return a {@link java.lang.String} object
	 */
	public static String getSchemaFingerprint(List<String> ddl) {
		// Only the first call computes; later calls return the cached value whatever DDL they
		// pass.
		if( schemaFingerprint == null ) {
			try {
				List<String> lines = new ArrayList<>();
				for(String d : ddl) {
					// Sorting characters makes, for example, "ab c" and "cb a" produce the same
					// line " abc".
					char[] chars = d.toCharArray();
					Arrays.sort(chars);
					lines.add(new String(chars));
				}
				Collections.sort(lines);
				String _ddl = StringUtil.cList(lines);
				byte[] bytes = _ddl.toString().getBytes("UTF-8");
				schemaFingerprint = bytesToHex(MessageDigest.getInstance("MD5").digest(bytes));
			} catch(NoSuchAlgorithmException e) {
				throw new Error(e);
			} catch(UnsupportedEncodingException e) {
				throw new Error(e);
			}
		}

		return schemaFingerprint;
	}

	private static String bytesToHex(byte[] bytes) {
		StringBuffer hexBytes = new StringBuffer(32);
		// Each byte becomes two lowercase hex digits, e.g. -1 gives "ff", so a 16-byte MD5 digest
		// gives 32 characters.
		for(byte b : bytes) hexBytes.append(String.format("%02x",b));
		return hexBytes.toString();
	}

}
