/*
 * Maps a portal instance record to and from JSON through Gson, with each public field bound to a
 * PascalCase key by @SerializedName. The static cloneInto copies every field from one instance
 * into another, letting an existing object take on another's values in place. Fields whose keys
 * are absent from parsed JSON keep their Java defaults: null for strings and lists, false for
 * booleans and 0 for ints.
 */
package com.albenex.pss.manager.model.msiportal;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class MsiPortalInfoAdto {

    @SerializedName("Id")
    public String id;

    @SerializedName("CustomerName")
    public String customerName;

    @SerializedName("InstanceType")
    public String instanceType;

    @SerializedName("Fqdn")
    public String fqdn;

    @SerializedName("IAMRole")
    public String iamRole;

    @SerializedName("HostingAccount")
    public String hostingAccount;

    @SerializedName("Enabled")
    public boolean enabled;

    @SerializedName("Active")
    public boolean active;

    @SerializedName("InstanceState")
    public String instanceState;

    @SerializedName("JVMMetrics")
    public boolean jvmMetrics;

    @SerializedName("SSLExpireNext30Days")
    public boolean sslExpireNext30Days;

    @SerializedName("SSLCertificate")
    public String sslCertificate;

    @SerializedName("SalesOrderId")
    public String salesOrderId;

    @SerializedName("IsGrid")
    public boolean isGrid;

    /**
     * Held separately from workers and never derived from its size; cloneInto copies both as they
     * are, so the two can disagree.
     */
    @SerializedName("QtyWorkers")
    public int qtyWorkers;

    @SerializedName("Workers")
    public List<String> workers;

    @SerializedName("DeploymentType")
    public String deploymentType;

    @SerializedName("VideoManagerVersion")
    public String videoManagerVersion;

    @SerializedName("Comments")
    public String comments;

    @SerializedName("CreatedAt")
    public String createdAt;

    @SerializedName("UpdatedAt")
    public String updatedAt;

    @SerializedName("AutomaticUpdates")
    public boolean automaticUpdates;

    @SerializedName("PreferableMaintenanceWindow")
    public String preferableMaintenanceWindow;

    @SerializedName("Tier")
    public int tier;

    @SerializedName("ExpiryDate")
    public String expiryDate;

    @SerializedName("LicenseExpiringNext30Days")
    public boolean licenseExpiringNext30Days;

    /**
     * Like licenseExpiringNext30Days, a precomputed value read from JSON; nothing here checks it
     * against expiryDate, which stays an unparsed string.
     */
    @SerializedName("DaysUntilLicenseExpires")
    public int daysUntilLicenseExpires;

    @SerializedName("HostingProvider")
    public String hostingProvider;

    @SerializedName("HostingLocation")
    public String hostingLocation;

    @SerializedName("NotificationEmail")
    public String notificationEmail;

    @SerializedName("HasExternalDB")
    public boolean hasExternalDB;

    @SerializedName("Os")
    public String os;

    @SerializedName("GrafanaDataSource")
    public String grafanaDataSource;

    @SerializedName("CoreA")
    public String coreA;

    @SerializedName("CoreB")
    public String coreB;

    @SerializedName("CountryDataOrigin")
    public String countryDataOrigin;

    @SerializedName("NewCustomerLast30Days")
    public boolean newCustomerLast30Days;

    @SerializedName("NPPV3Required")
    public boolean nppv3Required;

    @SerializedName("PublicEndpoint")
    public boolean publicEndpoint;

    /**
     * Does nothing if either argument is null. Each field is assigned one by one, so a new field
     * must also get a line here or the target keeps its previous value for it. Strings are shared
     * by reference, which is harmless since they are immutable.
     */
    public static void cloneInto(MsiPortalInfoAdto source, MsiPortalInfoAdto target) {
        if (source == null || target == null) return;

        target.id = source.id;
        target.customerName = source.customerName;
        target.instanceType = source.instanceType;
        target.fqdn = source.fqdn;
        target.iamRole = source.iamRole;
        target.hostingAccount = source.hostingAccount;
        target.enabled = source.enabled;
        target.active = source.active;
        target.instanceState = source.instanceState;
        target.jvmMetrics = source.jvmMetrics;
        target.sslExpireNext30Days = source.sslExpireNext30Days;
        target.sslCertificate = source.sslCertificate;
        target.salesOrderId = source.salesOrderId;
        target.isGrid = source.isGrid;
        target.qtyWorkers = source.qtyWorkers;
        // The target gets an unmodifiable copy, so add or remove on target.workers throws
        // UnsupportedOperationException and later changes to the source list do not reach it; a
        // null source list becomes an empty unmodifiable list. List.copyOf throws
        // NullPointerException on null elements, so workers must not contain nulls.
        target.workers = source.workers != null ? List.copyOf(source.workers) : List.of();
        target.deploymentType = source.deploymentType;
        target.videoManagerVersion = source.videoManagerVersion;
        target.comments = source.comments;
        target.createdAt = source.createdAt;
        target.updatedAt = source.updatedAt;
        target.automaticUpdates = source.automaticUpdates;
        target.preferableMaintenanceWindow = source.preferableMaintenanceWindow;
        target.tier = source.tier;
        target.expiryDate = source.expiryDate;
        target.licenseExpiringNext30Days = source.licenseExpiringNext30Days;
        target.daysUntilLicenseExpires = source.daysUntilLicenseExpires;
        target.hostingProvider = source.hostingProvider;
        target.hostingLocation = source.hostingLocation;
        target.notificationEmail = source.notificationEmail;
        target.hasExternalDB = source.hasExternalDB;
        target.os = source.os;
        target.grafanaDataSource = source.grafanaDataSource;
        target.coreA = source.coreA;
        target.coreB = source.coreB;
        target.countryDataOrigin = source.countryDataOrigin;
        target.newCustomerLast30Days = source.newCustomerLast30Days;
        target.nppv3Required = source.nppv3Required;
        target.publicEndpoint = source.publicEndpoint;
    }

}
