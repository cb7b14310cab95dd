/*
 * Adds pss4 streaming, docking and upload flag columns to wifi_profile_network, and user-network
 * versions of them to wifi_profile, each defaulting to D.boolValue(false). The pre-upgrade step
 * registers a query whose callback copies each wifi_profile row's id, live-streaming flag and
 * wifi-download flag into the wifiProfiles list. The post-upgrade step then copies those flags
 * into the new streaming and upload columns of both tables. The post step relies on the same
 * instance having run the pre step first, since the list is its only input.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;
import com.albenex.pss.manager.schema.Sql;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AddWirelessDockingFieldsToWifiProfileNetwork extends SimpleUpgrader {

	public AddWirelessDockingFieldsToWifiProfileNetwork() {
		super(new DefaultValueSet.DefaultValueEntry(WIFI_PROFILE_NETWORK_TABLE, "pss4_streaming_enabled",
				D.boolValue(false)),
				new DefaultValueSet.DefaultValueEntry(WIFI_PROFILE_NETWORK_TABLE, "pss4_docking_allowed",
						D.boolValue(false)),
				new DefaultValueSet.DefaultValueEntry(WIFI_PROFILE_NETWORK_TABLE, "pss4_upload_enabled",
						D.boolValue(false)),
				new DefaultValueSet.DefaultValueEntry(PSS_WIFI_PROFILE_TABLE, "user_network_pss4_streaming_enabled",
						D.boolValue(false)),
				new DefaultValueSet.DefaultValueEntry(PSS_WIFI_PROFILE_TABLE, "user_network_pss4_docking_allowed",
						D.boolValue(false)),
				new DefaultValueSet.DefaultValueEntry(PSS_WIFI_PROFILE_TABLE, "user_network_pss4_upload_enabled",
						D.boolValue(false))

		);
	}

	public static final String WIFI_PROFILE_NETWORK_TABLE = "wifi_profile_network";
	public static final String PSS_WIFI_PROFILE_TABLE = "wifi_profile";

	record WifiProfile(Long id, boolean enableLiveStreaming, boolean enableWifiDownload) {
	}

	/**
	 * State shared between the two phases: filled by the query callback and read after the
	 * upgrade. An empty wifi_profile table leaves it empty, so no updates are issued.
	 */
	private final List<WifiProfile> wifiProfiles = new ArrayList<>();

	@Override
	public void doPreUpgradeOperations(Sql sql) throws SQLException {
		super.doPreUpgradeOperations(sql);

		sql.addQuery("SELECT id, enable_live_streaming, enable_wifi_download FROM wifi_profile", rs -> {
			while (rs.next()) {
				long id = rs.getLong(1);
				boolean enableLiveStreaming = rs.getBoolean(2);
				boolean enableWifiDownload = rs.getBoolean(3);
				wifiProfiles.add(new WifiProfile(id, enableLiveStreaming, enableWifiDownload));
			}
		});

	}

	@Override
	public void doPostUpgradeOperations(Sql sql) throws SQLException {
		super.doPostUpgradeOperations(sql);

		// Each saved profile gets two UPDATEs, one on the network table keyed by wifi_profile_id
		// and one on wifi_profile keyed by id. The docking columns are never set here, so they
		// keep their false default. Example: profile 7 with streaming true and download false gets
		// streaming set to D.boolValue(true) and upload to D.boolValue(false) in both tables.
		wifiProfiles.forEach(profile -> {
			// Update the wifi_profile_network table
			sql.addExecute(String.format(
					"UPDATE wifi_profile_network SET pss4_streaming_enabled = %s, pss4_upload_enabled = %s WHERE wifi_profile_id = %s",
					D.boolValue(profile.enableLiveStreaming), D.boolValue(profile.enableWifiDownload), profile.id));

			sql.addExecute(String.format(
					"UPDATE wifi_profile SET user_network_pss4_streaming_enabled = %s, user_network_pss4_upload_enabled = %s WHERE id = %s",
					D.boolValue(profile.enableLiveStreaming), D.boolValue(profile.enableWifiDownload), profile.id));

		});
	}
}
