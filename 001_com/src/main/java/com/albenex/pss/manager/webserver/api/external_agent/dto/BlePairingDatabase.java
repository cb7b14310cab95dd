/*
 * Models a BLE pairing database as a localAddress plus a peripheral list, and prunes a stored
 * profile's peripherals JSON to a chosen set. The static update parses the profile's JSON, removes
 * array entries absent from the given list, and writes the whole object back to the same profile.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.UserPairingProfile;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.List;

public class BlePairingDatabase extends BasePairingDatabase {
	public List<BlePeripheral> peripherals;

	/**
	 * Only removes entries: peripherals in the list but missing from the stored JSON are not
	 * added, and keys other than "peripherals" pass through untouched.
	 */
	public static void applyManualPeripheralUpdate(final UserPairingProfile bleProfile, final List<BlePeripheral> peripheralList) {
		final JsonObject peripheralConfig = MetadataGsonBuilder.createSimpleGson().fromJson(bleProfile.getPeripheralsConfigJson(), JsonObject.class);
		final JsonElement peripheralsElement = peripheralConfig.get("peripherals");
		if (peripheralsElement != null && peripheralsElement.isJsonArray()) {
			final JsonArray peripherals = peripheralsElement.getAsJsonArray();
			for (Iterator<JsonElement> iterator = peripherals.iterator(); iterator.hasNext();) {
				final BlePeripheral blePeripheral = MetadataGsonBuilder.createSimpleGson().fromJson(iterator.next(), BlePeripheral.class);
				// Uses List.contains, so matching depends on BlePeripheral equality; e.g. stored
				// [A,B,C] with list [A,C] leaves [A,C].
				if (!peripheralList.contains(blePeripheral)) {
					iterator.remove();
				}
			}
		}

		// Written back even when no "peripherals" array exists, in which case the JSON is
		// reserialized unchanged.
		bleProfile.setPeripheralsConfigJson(MetadataGsonBuilder.createSimpleGson().toJson(peripheralConfig));
	}
}
