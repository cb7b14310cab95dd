/*
 * Flattens a PssLicenceStatus into a public-field object for the API. The constructor copies most
 * values directly and derives the id, licensee details, canDelete and the feature lists. compareTo
 * puts licences with no expiry first, then later expiry before earlier expiry, then earlier import
 * before later import.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.licence.model.PssDeviceLicenceType;
import com.albenex.pss.manager.logic.licence.InvalidLicenceReason;
import com.albenex.pss.manager.logic.licence.PssLicenceStatus;
import com.albenex.pss.manager.model.SettingsController;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PssLicenceAdto implements Comparable<PssLicenceAdto> {
    public long id;
    public String licenceId;
    public Date importedDate;
    public String licenseeName;
    public String licenseeCompany;
    public String customerName;
    public String issuedBy;
    public PssDeviceLicenceType type;
    public boolean valid;
    public boolean inInvalidGracePeriod;
    public Date invalidGracePeriodEnd;
    public InvalidLicenceReason invalidReason;
    public List<String> invalidReasonArgs;
    public String notApplicableReason;
    public boolean customerNameRequired;
    public boolean canImport;
    public boolean expired;
    public Date expiryDate;
    public boolean showInExpiryPanel;
    public Date cvmValidationExpiryDate;
    public List<PssOptionalFeature> features;
    public List<PssOptionalFeature> incompatibleFeatures;
    public List<PssDeviceLicenceAdto> deviceLicences;
    public long objectStorageCapacity;
    public long assetImportUserCapacity;
    public Date softwareAssuranceEndDate;
    public boolean canDelete;

    protected PssLicenceAdto() { }

    /**
     * The status's features member is dereferenced with no null check, so it must be set, and the
     * settings object must be non-null whenever a CVM validation expiry date is present.
     */
    public PssLicenceAdto(PssLicenceStatus ls, SettingsController s) {
        // A null database id becomes 0.
        id = ls.id == null ? 0 : ls.id;
        licenceId = ls.licenceId;
        importedDate = ls.importedDate;
        // A missing licensee leaves both the name and the company null.
        licenseeName = ls.licensee == null ? null : ls.licensee.name;
        licenseeCompany = ls.licensee == null ? null : ls.licensee.company;
        customerName = ls.customerName;
        issuedBy = ls.issuedBy;
        valid = ls.valid;
        inInvalidGracePeriod = ls.inInvalidGracePeriod;
        invalidGracePeriodEnd = ls.invalidGracePeriodEnd;
        invalidReason = ls.invalidReason;
        invalidReasonArgs = ls.invalidReasonArgs;
        notApplicableReason = ls.notApplicableReason;
        customerNameRequired = ls.customerNameRequired;
        canImport = ls.canImport();
        expired = ls.expired;
        expiryDate = ls.expiryDate;
        cvmValidationExpiryDate = ls.cvmValidationExpiryDate;
        // Deletion is allowed when there is no CVM validation expiry, or when the settings report
        // no VDS server connection. For example, an expiry date combined with a connection enabled
        // gives false.
        canDelete = ls.cvmValidationExpiryDate == null || !s.getVdsConnectToServer();
        // Both feature lists are always non-null new lists. The status's feature lists are added
        // only when they are present, so a null source gives an empty list.
        features = new ArrayList<PssOptionalFeature>();
        incompatibleFeatures = new ArrayList<PssOptionalFeature>();
        type = ls.type;

        if (ls.features.features != null) features.addAll(ls.features.features);
        if (ls.features.incompatibleFeatures != null) incompatibleFeatures.addAll(ls.features.incompatibleFeatures);
        // Builds the device licence entries from both the declared and the unknown device
        // licences, counted as declared in the licence.
        deviceLicences = PssDeviceLicenceAdto.fromDeviceLicences(ls.features.deviceLicences, ls.features.unknownDeviceLicences, null, PssDeviceLicenceAdto.GetDeviceLicenceCountReason.DECLARED_IN_LICENCE);
        objectStorageCapacity = ls.features.objectStorageCapacity;
        assetImportUserCapacity = ls.features.assetImportUserCapacity;
        softwareAssuranceEndDate = ls.features.softwareAssuranceEndDate;
    }

    /**
     * A licence with no expiry sorts before one that expires. Of two expiring licences, the later
     * expiry comes first. Ties fall back to import date, earliest first, and importedDate must be
     * non-null on both sides. Zero is returned only when both expiries are equal or both null and
     * both import dates are equal.
     */
    @Override
    public int compareTo(PssLicenceAdto adto) {
        if (expiryDate == null && adto.expiryDate != null) return -1;
        if (expiryDate != null && adto.expiryDate == null) return 1;
        if (expiryDate != null && adto.expiryDate != null) {
            if (expiryDate.after(adto.expiryDate)) return -1;
            if (expiryDate.before(adto.expiryDate)) return 1;
        }
        if (importedDate.before(adto.importedDate)) return -1;
        if (importedDate.after(adto.importedDate)) return 1;

        return 0;
    }

}
