/*
 * Folds the separate web server and certificate columns of settings into one JSON value in
 * settings.web_server_config. The pre-upgrade query copies nine of the old columns into fields.
 * The post-upgrade step then builds a WebServerConfig with one listen address and, when a public
 * host is set, one public address, and writes its simple-Gson JSON to the settings table. settings
 * is reported as restructured, web_server_config gets an empty-config JSON default, and the ten
 * listed old columns get null from getRenamedColumnName.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.ListenAddressConfig;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.vds.VdsCertificate;
import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Column;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.manager.schema.Table;
import com.albenex.pss.manager.util.SqlUtil;
import com.albenex.pss.util.StringUtil;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class RefactorWebServerConfig extends AbstractUpgrader {

    private String oldServerListenHost;
    private int oldServerListenPort;
    private boolean oldServerListenSsl;
    private String oldServerPublicHost;
    private int oldServerPublicPort;
    private boolean oldServerPublicSsl;
    private byte[] oldCertificate;
    private byte[] oldPassphrase;
    private String oldAlias;

    /**
     * vds_enable_old_ssl_protocols is listed here, but the pre-upgrade query does not read it, so
     * its value is not carried into the new config.
     */
    private static final String[] DROPPED_WEB_SERVER_SETTINGS_COLUMNS = new String[] {
            "server_listen_host",
            "server_listen_port",
            "server_listen_ssl",
            "server_public_host",
            "server_public_port",
            "server_public_ssl",
            "vds_certificate_alias",
            "vds_certificate_bytes",
            "vds_certificate_passphrase",
            "vds_enable_old_ssl_protocols"
        };

    @Override
    public void doPreUpgradeOperations(Sql sql) throws SQLException {
	sql.addQuery("select server_listen_host,server_listen_port, server_listen_ssl, server_public_host, "
		+ "server_public_port, server_public_ssl, vds_certificate_alias, vds_certificate_bytes, "
		+ "vds_certificate_passphrase from settings", rs -> {
	    // Each row overwrites the fields, so the last row wins. With no rows the hosts stay null
	    // and the ports stay 0. The certificate and passphrase are read as raw bytes.
	    while (rs.next()) {
                oldServerListenHost     = rs.getString(1);
                oldServerListenPort     = rs.getInt(2);
                oldServerListenSsl      = rs.getBoolean(3);
                oldServerPublicHost     = rs.getString(4);
                oldServerPublicPort     = rs.getInt(5);
                oldServerPublicSsl      = rs.getBoolean(6);
                oldAlias                = rs.getString(7);
                oldCertificate          = rs.getBytes(8);
                oldPassphrase           = rs.getBytes(9);
            }
        });
        super.doPreUpgradeOperations(sql);
    }

    @Override
    public void doPostUpgradeOperations(Sql sql) throws SQLException {
	WebServerConfig wsc = WebServerConfig.getEmpty();
	// A null listen host becomes an empty string before it is stored in the listen address.
	oldServerListenHost = oldServerListenHost == null ? "" : oldServerListenHost;
        ListenAddressConfig listen = ListenAddressConfig.create();

        listen.functions    = WebServerConfig.DEFAULT_FUNCTIONS;
        listen.host         = oldServerListenHost;
        listen.port         = oldServerListenPort;
        listen.useSsl       = oldServerListenSsl;
        // The old certificate, passphrase and alias are attached only when the old listen SSL flag
        // was set.
        if (oldServerListenSsl) {
            listen.certificate = new VdsCertificate(oldCertificate, oldPassphrase, oldAlias);
        }
        // Exactly one listen address is added every time, even when the old host was empty.
        wsc.listenAddresses.add(listen);

        // A public address is added only when the host has text. For example, "  " trims to null
        // and is skipped.
        if (StringUtil.trimToNull(oldServerPublicHost) != null) {
            PublicAddressConfig publicAddress = PublicAddressConfig.create();
            publicAddress.functions  = WebServerConfig.DEFAULT_FUNCTIONS;
            // The URL comes from WebServerConfig.getWebUri, applied to the old public host, port
            // and SSL flag.
            publicAddress.url        = WebServerConfig.getWebUri(oldServerPublicHost, oldServerPublicPort, oldServerPublicSsl);
            wsc.publicAddresses.add(publicAddress);
        }

        // There is no where clause, so every settings row gets the same JSON.
        PreparedStatement stmt = sql.addPreparedExecute("update settings set web_server_config = ?");
        stmt.setString(1, MetadataGsonBuilder.createSimpleGson().toJson(wsc));

	super.doPostUpgradeOperations(sql);
    }

    @Override
    public String[] getNamesOfRestructuredTables() {
	return namesOfRestructuredTables("settings");
    }

    @Override
    public String getNewColumnDefault(Table table, Column column) {
	if (column.namesMatch(table, "settings", "web_server_config")) {
	    return SqlUtil.sqlString(WebServerConfig.getEmpty().toJson());
	} else {
	    return super.getNewColumnDefault(table, column);
	}
    }

    @Override
    public String getRenamedColumnName(Table table, Column column) {
	// Returns null for any settings column in DROPPED_WEB_SERVER_SETTINGS_COLUMNS. Anything else
	// goes to the base class.
	for (String dc : DROPPED_WEB_SERVER_SETTINGS_COLUMNS) {
	    if (column.namesMatch(table, "settings", dc)) {
		return null;
	    }
	}
	return super.getRenamedColumnName(table, column);
    }
}
