/*
 * Builds the change requests that a central manager hands on: site connection settings, web server
 * settings and a recorderadmin enable request, and it reads the stored estate key. Each request
 * carries the audit user of the domain user the generator was built with. Creating site settings
 * is the only path that writes. It checks the preconditions in a read-only transaction, then
 * creates or updates the site account with a fresh random password in a separate write
 * transaction.
 */
package com.albenex.pss.platform.manager;

import com.albenex.pss.manager.auth.Credentials;
import com.albenex.pss.manager.clientserver.ServerAddress;
import com.albenex.pss.manager.db.ManageWithDb;
import com.albenex.pss.manager.hibernate.SchemaCreateFailed;
import com.albenex.pss.manager.hibernate.SchemaUpgradeFailed;
import com.albenex.pss.manager.metadata.AuditUserMetadata;
import com.albenex.pss.manager.model.DomainUser;
import com.albenex.pss.manager.model.PlatformPrivateKey;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.PublicAddressConfig;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.WebServerConfig;
import com.albenex.pss.manager.model.vds.VdsSiteAccount;
import com.albenex.pss.platform.PlatformKey;
import com.albenex.pss.platform.changes.EnableRecorderadmin;
import com.albenex.pss.platform.changes.SiteSettings;
import com.albenex.pss.platform.changes.WebServerSettings;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.IOException;
import java.sql.SQLException;

public class ManagerChangeRequestGenerator extends ManageWithDb {
  private static final Log LOG = Log.makeLog();

  public ManagerChangeRequestGenerator(DomainUser domainUser) throws ClassNotFoundException, SchemaUpgradeFailed, SchemaCreateFailed, SQLException, IOException {
    super(domainUser);
  }

  /**
   * Logs and returns null when this installation is not a central manager, has no public address,
   * or lacks the needed confirmation. With enable false it returns a disabling request without
   * touching the database. The account name is "ec-" plus the serial, so serial 123 gives
   * "ec-123". confirmCreate matters only when no account exists and confirmReset only when one
   * does; an existing disabled account is refused either way.
   */
  public SiteSettings createSiteSettings(String ecSerialNo, boolean enable, boolean confirmCreate, boolean confirmReset) {
    String siteIdentifier = "ec-" + ecSerialNo;
    AuditUserMetadata user = new AuditUserMetadata(getAuditUser());
    if (!enable) {
      return new SiteSettings(user, false, null, null, null, null, null, null);
    }
    String serverHost = null;
    int serverPort = 0;
    boolean serverUseSsl = false;
    VdsSiteAccount site;
    // read-only tx to confirm change can be made and get server public information
    try (PssHibernateThreadContext ctxt = createReadOnlyContext()) {
      Settings settings = ctxt.db.settings.get(getSettings(), null);
      if (!settings.isVdsCentralManager()) {
        LOG.error("Cannot request site settings unless in central mode");
        return null;
      }
      WebServerConfig webServerConfig = settings.getWebServerConfig();
      PublicAddressConfig publicAddressConfig = webServerConfig.getCvmPublicAddress();
      if (publicAddressConfig == null) {
        LOG.error("Cannot request site settings without server public address configuration.");
        return null;
      }
      site = ctxt.db.vdsSiteAccounts.find(siteIdentifier);
      if (site == null) {
        if (!confirmCreate) {
          LOG.error("Please confirm new site creation.");
          return null;
        }
      }
      else {
        if (!site.isEnabled()) {
          LOG.error("Cannot request site settings for disabled site account.");
          return null;
        }
        if (!confirmReset) {
          LOG.error("Please confirm site password reset.");
          return null;
        }
      }
      // The host, port and SSL flag placed in the request come from the parsed public address, not
      // from any listen address.
      ServerAddress publicAddress = publicAddressConfig.parse();
      serverHost = publicAddress.host;
      serverPort = publicAddress.port;
      serverUseSsl = publicAddress.useSsl;
    }
    // write tx to create/update site
    String password = StringUtil.generateSecureRandom(16);
    Credentials credentials = Credentials.forAppUser(siteIdentifier, password.toCharArray());
    boolean fetchSiteSecret;
    try (PssHibernateThreadContext ctxt = createContext()) {
      if (site == null) {
        site = new VdsSiteAccount(null, siteIdentifier, siteIdentifier, credentials, VdsSiteAccount.VdsSiteState.ENABLED);
        ctxt.db.vdsSiteAccounts.save(site);
        fetchSiteSecret = false;
      }
      else {
        site.update(null, true, null, credentials, null, null, null, null, false, null, false, null);
        ctxt.db.vdsSiteAccounts.update(site);
        // fetchSiteSecret is true only for an existing account that already has a site secret; a
        // newly created account always gets false.
        fetchSiteSecret = site.isSiteSecretSet();
      }
      ctxt.commit();
    }
    return new SiteSettings(user, true, serverHost, serverPort, serverUseSsl, siteIdentifier, password, fetchSiteSecret);
  }

  public WebServerSettings createWebServerSettings(ServerAddress publicAddress, ServerAddress listenAddress) {
    AuditUserMetadata user = new AuditUserMetadata(getAuditUser());
    return new WebServerSettings(user, publicAddress, listenAddress);
  }

  public EnableRecorderadmin createEnableRecorderadmin() {
    AuditUserMetadata user = new AuditUserMetadata(getAuditUser());
    return new EnableRecorderadmin(user);
  }

  /**
   * Throws an Error, rather than returning null, when no private key named "estate" is stored.
   */
  public PlatformKey getEstateKey() {
    try (PssHibernateThreadContext ctxt = createReadOnlyContext()) {
      PlatformPrivateKey key = ctxt.db.platformPrivateKeys.find("estate");
      if (key == null) {
        throw new Error("Estate key not found in database");
      }
      return key.getKey();
    }
  }
}
