/*
 * Builds a serializable snapshot of one licence's state from up to three sources: the stored
 * record, the parsed licence and an optional scope-check result. When a scope-check result is
 * given, it supplies validity, expiry, grace period and reasons. Otherwise the caller's reason and
 * argument list are used, together with the record's stored validity. canImport reads only fields
 * the constructor has already set.
 */
package com.albenex.pss.manager.logic.licence;

import com.albenex.pss.licence.model.PssDeviceLicenceType;
import com.albenex.pss.licence.model.PssLicence;
import com.albenex.pss.licence.model.PssLicenceLicensee;
import com.albenex.pss.manager.model.licence.PssLicenceRecord;
import com.albenex.pss.util.DateUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Status of a licence.
 */
public class PssLicenceStatus implements Serializable {
    private static final long serialVersionUID = -1226998357342621580L;

    public Long id;
    public String licenceId;
    public Date importedDate;
    public PssLicenceLicensee licensee;
    public String customerName;
    public String issuedBy;
    public boolean fromCvm;
    public PssDeviceLicenceType type;

    /**
     * Whether the licence validity state is VALID.
     */
    public boolean valid;
    public boolean inInvalidGracePeriod;
    public Date invalidGracePeriodEnd;
    public InvalidLicenceReason invalidReason;
    public List<String> invalidReasonArgs;

    public String notApplicableReason;

    public boolean expired;
    public Date expiryDate;
    public boolean hasWebAddressScope;
    public boolean customerNameRequired;
    public Date cvmValidationExpiryDate;
    public GrantedFeatures features;

    /**
     * Leaves every field at its Java default: ids, dates, reasons and features stay null, and
     * every boolean is false.
     */
    protected PssLicenceStatus() {
    }

    /**
     * Every reference argument may be null; each null skips only the block that reads it, so the
     * status is partly filled rather than rejected.
     */
    public PssLicenceStatus(PssLicenceRecord record, PssLicence licence, ScopeCheckResult scopeCheckResult, InvalidLicenceReason invalidReason, List<String> invalidReasonArgs, GrantedFeatures grantedFeatures, PssDeviceLicenceType type) {
        if (record != null) {
            id = record.getId();
            importedDate = record.getImportDate();
            customerName = record.getCustomerName();
            fromCvm = record.isFromCvm();
        } else {
            // Use 'now'
            importedDate = DateUtil.getNow();
        }

        if (scopeCheckResult != null) {
            this.expired = scopeCheckResult.expired;
            this.expiryDate = scopeCheckResult.expiryDate;
            this.invalidReason  = scopeCheckResult.getInvalidReason();
            // On this branch the invalidReasonArgs parameter is ignored and an immutable empty
            // list is stored.
            this.invalidReasonArgs  = List.of();
            this.notApplicableReason = scopeCheckResult.notApplicableReason;
            // valid and inInvalidGracePeriod test different states, so at most one is true; any
            // other validity state leaves both false.
            this.valid = scopeCheckResult.validity == PssLicenceRecord.LicenceValidityState.VALID;
            this.inInvalidGracePeriod = scopeCheckResult.validity == PssLicenceRecord.LicenceValidityState.INVALID_GRACE_PERIOD;
            this.invalidGracePeriodEnd = scopeCheckResult.invalidGracePeriodEnd;
            this.customerNameRequired = scopeCheckResult.customerNameRequired;
            this.cvmValidationExpiryDate = scopeCheckResult.cvmValidationExpiry;
        } else {
            this.invalidReason = invalidReason;
            this.invalidReasonArgs = invalidReasonArgs;
            // Without a scope result, expired stays false; with a null record, valid is false.
            valid = record != null && (record.getValidity() == PssLicenceRecord.LicenceValidityState.VALID);
        }

        if (licence != null) {
            licenceId = licence.id;
            licensee = licence.licensee;
            issuedBy = licence.issuedBy;
            // Depends on valid and expired having been set above, so this block must stay after
            // the scope-result block.
            hasWebAddressScope = valid && !expired && licence.scope != null && licence.scope.hasWebAddressScope();
        }

        features = grantedFeatures;
        this.type = type;
    }

	/**
	 * For example, an expired licence is never importable, a non-valid one with NOT_APPLICABLE is
	 * importable, and a non-valid one with NOT_APPLICABLE_PERM is not.
	 */
	public boolean canImport() {
		return !expired && (valid
				|| invalidReason == null
				|| invalidReason == InvalidLicenceReason.NOT_APPLICABLE
		);
	}
}
