/*
 * Models a Bluetooth pairing database as a localAddress plus a peer list, and prunes a stored
 * profile's "peers" JSON array to a chosen set. It reads and writes the same peripherals config
 * JSON on UserPairingProfile as the BLE pairing database, under a different key.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.UserPairingProfile;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Iterator;
import java.util.List;

public class BluetoothPairingDatabase extends BasePairingDatabase {
	public List<BluetoothPeer> peers;

	/**
	 * Only removes entries; peers in the list but missing from the stored JSON are not added, and
	 * other keys are untouched.
	 */
	public static void applyManualPeerUpdate(final UserPairingProfile bleProfile, final List<BluetoothPeer> peerList) {
		final JsonObject peersConfig = MetadataGsonBuilder.createSimpleGson().fromJson(bleProfile.getPeripheralsConfigJson(), JsonObject.class);
		final JsonElement peerElement = peersConfig.get("peers");
		if (peerElement != null && peerElement.isJsonArray()) {
			final JsonArray peripherals = peerElement.getAsJsonArray();
			for (Iterator<JsonElement> iterator = peripherals.iterator(); iterator.hasNext();) {
				final BluetoothPeer bluetoothPeer = MetadataGsonBuilder.createSimpleGson().fromJson(iterator.next(), BluetoothPeer.class);
				// Matching relies on BluetoothPeer equality; e.g. stored [P,Q] with list [Q]
				// leaves [Q].
				if (!peerList.contains(bluetoothPeer)) {
					iterator.remove();
				}
			}
		}

		// Runs even without a "peers" array, then reserializing the JSON unchanged.
		bleProfile.setPeripheralsConfigJson(MetadataGsonBuilder.createSimpleGson().toJson(peersConfig));
	}
}
