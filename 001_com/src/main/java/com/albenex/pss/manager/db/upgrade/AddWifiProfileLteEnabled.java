/*
 * Registers the value from D._false() as the default for the lte_enabled column of the
 * wifi_profile table.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddWifiProfileLteEnabled extends SimpleUpgrader {
	public AddWifiProfileLteEnabled() {
		super(new DefaultValueSet.DefaultValueEntry("wifi_profile", "lte_enabled", D._false()));
	}
}
