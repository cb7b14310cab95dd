/*
 * Gathers the BLE settings groups; pairings is kept as a raw JsonObject, so this class does not
 * fix its shape.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.google.gson.JsonObject;

public class BleSettingsAdto {
	public BlePeripheralRequirements peripheralRequirements;
	public JsonObject pairings;
	public ParSettingsAdto par;
	public ParV2SettingsAdto parv2;
	public BleCompanionAppServiceSettingsAdto companionApp;
	public YardarmHolsterAwareBroadcastSettingsAdto yardarmHolsterAwareBroadcast;
}
