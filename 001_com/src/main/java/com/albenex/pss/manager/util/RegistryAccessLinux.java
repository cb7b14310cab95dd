/*
 * Keeps registry-style string values in a properties file in the user's home directory, naming
 * each property key, hyphen, name. The file is read once into the shared Properties when the class
 * loads; readValue consults only that copy, and writeValue updates it and then rewrites the whole
 * file.
 */
package com.albenex.pss.manager.util;

import com.albenex.pss.util.FileOutputStream;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.FileReader;
import java.util.Properties;

public class RegistryAccessLinux {

	private static final Log LOG = Log.makeLog();

	private static final String REGISTRY_FILE_NAME = ".pss-registry.properties";

	private static Properties properties = new Properties();


	static {
		try {
			File propFile = getRegistryPropertyFile();
			if (propFile.exists()) {
				properties.load(new FileReader(propFile));
			}
		} catch (Throwable e) {
			// A load failure is only logged, so the class still loads and later writes still save.
			LOG.error(e, "Error loading registry properties from '%s'",
					REGISTRY_FILE_NAME);
		}
	}

	private static File getRegistryPropertyFile() {
		File folder = new File(System.getProperty("user.home"));
		if (!folder.exists()) {
			LOG.error("Cannot access user's home dir at '%s'", folder.getAbsolutePath());
		}
		return new File(folder, REGISTRY_FILE_NAME);
	}

	public static String readValue(String key, String name) {
		return properties.getProperty(key + "-" + name);
	}

	public static boolean writeValue(String key, String name, String value) {
		assert value != null;
		// The in-memory entry is set before saving, so after a failed save readValue still returns
		// the value for this run while writeValue reports false.
		properties.put(key + "-" + name, value);
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(getRegistryPropertyFile());
			properties.store(fos, "Registry entries for PSS");
			LOG.info("Wrote registry property %s-%s=%s", key, name, value);
			return true;
		} catch (Throwable x) {
			LOG.error(x, "Error saving value to registry file '%s'", REGISTRY_FILE_NAME);
			return false;
		} finally {
			IoUtil.close(fos);
		}
	}

}
