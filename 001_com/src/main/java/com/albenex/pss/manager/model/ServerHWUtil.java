package com.albenex.pss.manager.model;

import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.FileInputStream;
import com.albenex.pss.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class ServerHWUtil {
	private static final 	Log 	LOG		= Log.makeLog();
	private static 			String 	serialNumber = null;
	private static boolean loaded = false;
	/**
	 * Loads the serial number once; a missing file or read error leaves it null and is not
	 * retried.
	 */
	private static void loadHWProperties() {
		if (loaded == true) {
			return;
		}
		
		File file = OsUtil.getPssHwFile();
		if (file != null) { // this won't be null on the appliance
			// The windows version doesn't ever write this file, so don't print an error if it wasn't found.
			try (FileInputStream fis = new FileInputStream(file)) {
				Properties properties = new Properties();
				properties.load(fis);
				serialNumber = properties.getProperty("applianceSerialNumber");						
				LOG.info("Appliance serial number: %s", serialNumber);
			}
			catch (IOException e) {
				LOG.error("Error loading properties from .pss-hw.");
			}
		}		
	}

	/**
	 * Synchronized so concurrent first calls load the file only once; loaded is set even if
	 * loading failed.
	 */
	public static synchronized String getSerialNumber() {
		if (loaded == false) {
			loadHWProperties();
			loaded = true;
		}
		return serialNumber;
	}
}
