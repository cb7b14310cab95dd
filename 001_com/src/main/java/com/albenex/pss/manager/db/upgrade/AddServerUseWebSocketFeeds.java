/*
 * Defaults settings.server_use_web_socket_feeds to true and
 * installation_flags.moved_use_web_sockets to false, so one SimpleUpgrader covers columns in two
 * tables.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.DefaultValueSet;
import com.albenex.pss.manager.schema.SimpleUpgrader;

public class AddServerUseWebSocketFeeds extends SimpleUpgrader {
    public AddServerUseWebSocketFeeds() {
        super(new DefaultValueSet.DefaultValueEntry("settings", "server_use_web_socket_feeds", true),
              new DefaultValueSet.DefaultValueEntry("installation_flags", "moved_use_web_sockets", false));
    }
}
