/*
 * Builds registry key paths of the form Software\vendor\product from the configured names;
 * getWriteKey gives the current path and getReadKeys lists it first, followed by fallbacks.
 */
package com.albenex.pss.manager.util;

import com.albenex.pss.manager.Brand;
import com.albenex.pss.manager.model.InitSettings;

import java.util.ArrayList;
import java.util.List;

public class RegistryAccess {

	public static final String SEP = "\\";

	public static List<String> getReadKeys(boolean include30) {

		// Example: brand unchanged and include30 false yields only the write key; brand changed
		// and include30 true yields all four, each current key before its old one.
		List<String> keys = new ArrayList<>(include30 ? 4 : 2);

		// main (new) key
		keys.add(getWriteKey());

		// old key if changed brand
		if (Brand.getBrandChanged1()) {
			keys.add("Software" + SEP
					+ InitSettings.getConfigKeyVendorOld1() + SEP
					+ InitSettings.getConfigKeyProductOld1());
		}

		// vendor-only keys
		if (include30) {
			keys.add("Software" + SEP
					+ InitSettings.getConfigKeyVendor());
			if (Brand.getBrandChanged1()) {
				keys.add("Software" + SEP
						+ InitSettings.getConfigKeyVendorOld1());
			}
		}

		return keys;
	}

	public static String getWriteKey() {
		return "Software" + SEP
				+ InitSettings.getConfigKeyVendor() + SEP
				+ InitSettings.getConfigKeyProduct();
	}

}
