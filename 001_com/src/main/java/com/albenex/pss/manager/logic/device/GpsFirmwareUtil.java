/*
 * Maps a GPS firmware string to a short display label.
 */
package com.albenex.pss.manager.logic.device;

public class GpsFirmwareUtil {
	public static String getDisplayableGpsId(String gpsFirmware) {
		if (gpsFirmware == null) {
			return null;
		}

		switch (gpsFirmware) {
		case "AXN_2.32_3337_15010801,0000":
			return "G1";
		case "AG3331_AXN5.1.9_MODULE_STD_F5_P3,000B,Quectel-LC86L,1.0":
			return "G2";
		case "AXN_2.10_3337_12080901,0000":
			return "G3";
		case "MT3333_AXN5.1.9_MODULE_STD_F9_P1,000B,Quectel-LC86LIC,1.0":
			return "G4";
		}

		// Unknown firmware strings fall back to "Gx". A null input returns null.
		return "Gx";
	}
}
