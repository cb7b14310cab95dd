/*
 * Turns the connection string, EMAPI address, client keystore, password and CA list into an
 * EcmsAppSettings object with all four sections set. It does no validation and no I/O. Each
 * section comes from its own static helper, and the local storage paths and the database storage
 * flag are fixed values, not inputs.
 */
package com.albenex.pss.manager.logic.usbtransfer.ecms;

import com.albenex.pss.util.StringUtil;

import java.util.List;

public class EcmsConfigGenerator {

  /**
   * The first four parameters are all strings, so callers must keep this order: connection string,
   * EMAPI address, keystore base64, then password, followed by the CA list.
   */
  public EcmsAppSettings generateConfig(String ecmsConnectionString, String clientCertificateDevicePublicAddress, String clientCertificateBase64,
      String clientCertificatePassword, List<String> certificateAuthorityBase64) {
    EcmsAppSettings appSettings = new EcmsAppSettings();
    appSettings.databaseConfiguration = generateDatabaseConfiguration(ecmsConnectionString);
    appSettings.infrastructure = generateInfrastructureConfiguration();
    appSettings.emapiClientSettings = generateEmapiClientSettings(clientCertificateDevicePublicAddress, clientCertificateBase64, clientCertificatePassword);
    appSettings.security = generateSecuritySettings(certificateAuthorityBase64);
    return appSettings;
  }

  private static EcmsAppSettings.EcmsDatabaseConfiguration generateDatabaseConfiguration(String connectionString) {
    EcmsAppSettings.EcmsDatabaseConfiguration configuration = new EcmsAppSettings.EcmsDatabaseConfiguration();
    configuration.connectionString = connectionString;
    // Always false whatever the input; only the connection string varies between calls.
    configuration.useDatabaseStorage = false;

    return configuration;
  }

  private static EcmsAppSettings.EcmsInfrastructureConfiguration generateInfrastructureConfiguration() {
    EcmsAppSettings.EcmsInfrastructureConfiguration configuration = new EcmsAppSettings.EcmsInfrastructureConfiguration();
    configuration.localStorageSettings = new EcmsAppSettings.EcmsLocalStorageSettingsConfiguration();
    // These four values are constants that no input changes, so every generated settings object
    // has the same local storage layout.
    configuration.localStorageSettings.dataPath = "/data";
    configuration.localStorageSettings.rootPath = "../";
    configuration.localStorageSettings.mainDirectory = "ecm";
    configuration.localStorageSettings.tempDirectory = "tmp";

    return configuration;
  }

  private static EcmsAppSettings.EcmsEmapiClientConfiguration generateEmapiClientSettings(String clientCertificateAuthenticatedDevicesUrl,
      String clientCertificateBase64, String clientCertificatePassword) {
    EcmsAppSettings.EcmsEmapiClientConfiguration settings = new EcmsAppSettings.EcmsEmapiClientConfiguration();
    // The public EMAPI address from the builder becomes the base URL, while ApiVersion keeps its
    // field default.
    settings.apiBaseUrl = clientCertificateAuthenticatedDevicesUrl;
    settings.clientCertificateBase64 = clientCertificateBase64;
    settings.clientCertificatePassword = clientCertificatePassword;

    return settings;
  }

  private static EcmsAppSettings.EcmsSecurityConfiguration generateSecuritySettings(List<String> certificateAuthorityBase64) {
    EcmsAppSettings.EcmsSecurityConfiguration security = new EcmsAppSettings.EcmsSecurityConfiguration();
    // The list is combined into one string with StringUtil.listC because the settings field holds
    // a single string, not a list.
    security.certificateAuthorities = StringUtil.listC(",", ",", "", certificateAuthorityBase64);

    return security;
  }
}
