/*
 * Plain data model for the ECMS application settings, whose @SerializedName keys let Gson write
 * and read it in the PascalCase key layout of the settings file. The nested classes mirror the
 * nesting of that JSON, so a value such as the data path sits at
 * Infrastructure.LocalStorageSettings.DataPath. EcmsConfigGenerator creates the object and fills
 * all four top-level sections.
 */
package com.albenex.pss.manager.logic.usbtransfer.ecms;

import com.google.gson.annotations.SerializedName;

public class EcmsAppSettings {

  @SerializedName("DatabaseConfiguration")
  public EcmsDatabaseConfiguration databaseConfiguration;

  @SerializedName("Infrastructure")
  public EcmsInfrastructureConfiguration infrastructure;

  @SerializedName("EmapiClientSettings")
  public EcmsEmapiClientConfiguration emapiClientSettings;

  @SerializedName("Security")
  public EcmsSecurityConfiguration security;

  public static class EcmsDatabaseConfiguration {

    @SerializedName("ConnectionString")
    public String connectionString;

    /**
     * A primitive, so it is false unless set; the generator also sets it to false explicitly.
     */
    @SerializedName("UseDatabaseStorage")
    public boolean useDatabaseStorage;
  }

  public static class EcmsInfrastructureConfiguration {

    @SerializedName("LocalStorageSettings")
    public EcmsLocalStorageSettingsConfiguration localStorageSettings;
  }

  public static class EcmsLocalStorageSettingsConfiguration {

    @SerializedName("DataPath")
    public String dataPath;

    @SerializedName("RootPath")
    public String rootPath;

    @SerializedName("MainDirectory")
    public String mainDirectory;

    @SerializedName("TempDirectory")
    public String tempDirectory;
  }

  public static class EcmsEmapiClientConfiguration {

    @SerializedName("ApiBaseUrl")
    public String apiBaseUrl;

    /**
     * EcmsConfigGenerator never assigns this field, so every generated settings object carries
     * this default version.
     */
    @SerializedName("ApiVersion")
    public String apiVersion = "1.0";

    @SerializedName("ClientCertificateBase64")
    public String clientCertificateBase64;

    @SerializedName("ClientCertificatePassword")
    public String clientCertificatePassword;
  }

  public static class EcmsSecurityConfiguration {

    @SerializedName("CertificateAuthorities")
    public String certificateAuthorities;
  }
}
