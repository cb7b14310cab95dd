package com.albenex.pss.manager.logic.licence;

import com.albenex.pss.licence.model.PssDeviceLicenceGroup;
import com.albenex.pss.licence.model.PssDeviceLicenceType;
import com.albenex.pss.manager.webserver.api.dto.PssDeviceLicenceAdto;

import java.io.Serializable;

/**
 * Details of the effect of a licence import on the number of standard or a connect
 * licences.  Connect licences are paired with upgrade licences; each pair counts
 * as a standard licence.  Warnings are evaluated against the global count of all
 * licences.
 */
public class PssDeviceLicenceCount implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * How many standard device licences are declared in the file
     */
    public int standardLicenceCount;

    /**
     * How many connect device licences are declared in the file
     */
    public int connectLicenceCount;

    /**
     * How many upgrade licences are declared in the file
     */
    public int upgradeLicenceCount;

    /**
     * How many standard should this licence enable?
     */
    public int effectiveStandardLicenceCount;

    /**
     * How many connect devices should this licence enable?
     */
    public int nonUpgradedConnectLicenceCount;

    /**
     * How many upgrade licences are left over, after pairing them with connect licences?
     */
    public int unmatchedUpgradeLicenceCount;

    /**
     * How many of the connect licences have been paired (upgraded) with upgrade licences?
     */
    public int upgradedConnectLicenceCount;

    /**
     * Is there a warning associated with this licence?
     */
    public DeviceLicenceWarning warning = DeviceLicenceWarning.NO_WARNING;

    /**
     * Add to the model 'number' licences of type 'type'. Negative numbers count as zero.
     */
    public void add(PssDeviceLicenceType type, int number) {
        // Clamping to zero keeps every stored count non-negative, so the derived counts below can
        // never go negative either.
        number = Math.max(0, number);
        switch (type) {
            case STANDARD:
                standardLicenceCount += number;
                break;
            case CONNECT:
                connectLicenceCount += number;
                break;
            case UPGRADE:
                upgradeLicenceCount += number;
                break;
        }

        // The derived counts are recomputed from the three totals after every add, so they always
        // stay in step. Example: 3 standard, 5 connect and 2 upgrade give 2 upgraded connect, 0
        // unmatched upgrade, 3 non-upgraded connect and 5 effective standard.
        upgradedConnectLicenceCount = Math.min(upgradeLicenceCount, connectLicenceCount);
        unmatchedUpgradeLicenceCount = upgradeLicenceCount - upgradedConnectLicenceCount;
        nonUpgradedConnectLicenceCount = connectLicenceCount - upgradedConnectLicenceCount;
        effectiveStandardLicenceCount = standardLicenceCount + upgradedConnectLicenceCount;
    }

    /**
     * Only the first non-zero declared type is checked, in the order standard, connect, upgrade.
     * The warning is judged against the group's global count, which must be present, and it is
     * only ever set, never cleared back to NO_WARNING.
     */
    public void evaluateFromGlobalCount(GrantedFeatures globalGrantedFeatures, PssDeviceLicenceGroup group, boolean licenceImportDisablesConnectLicences, boolean forImport) {
        PssDeviceLicenceCount globalCount = globalGrantedFeatures.deviceLicences.get(group);
        if (standardLicenceCount > 0) {
            if (forImport && (globalCount.nonUpgradedConnectLicenceCount > globalCount.standardLicenceCount)) {
                warning = new DeviceLicenceWarning(
                        DeviceLicenceWarning.DeviceLicenceWarningReason.CONNECT_WITH_STANDARD, globalCount.nonUpgradedConnectLicenceCount);
            }
        } else if (connectLicenceCount > 0) {
            // A connect-only licence warns only if some connect licences in the global count still
            // lack an upgrade.
            if (globalCount.nonUpgradedConnectLicenceCount > 0) {
                if (globalCount.upgradeLicenceCount > 0) {
                    warning = new DeviceLicenceWarning(DeviceLicenceWarning.DeviceLicenceWarningReason.LESS_UPGRADES_THAN_CONNECT, globalCount.nonUpgradedConnectLicenceCount);
                } else if (licenceImportDisablesConnectLicences || globalGrantedFeatures.deviceLicenceState != GrantedFeatures.DeviceLicenceState.ONLY_CONNECT_DEVICE_LICENCES) {
                    warning = new DeviceLicenceWarning(DeviceLicenceWarning.DeviceLicenceWarningReason.CONNECT_WITH_STANDARD, globalCount.nonUpgradedConnectLicenceCount);
                }
            }
        } else if (upgradeLicenceCount > 0) {
            if (globalCount.unmatchedUpgradeLicenceCount > 0) {
                warning = new DeviceLicenceWarning(DeviceLicenceWarning.DeviceLicenceWarningReason.MORE_UPGRADES_THAN_CONNECT, globalCount.unmatchedUpgradeLicenceCount);
            } else if (forImport && globalCount.nonUpgradedConnectLicenceCount > 0) {
                warning = new DeviceLicenceWarning(DeviceLicenceWarning.DeviceLicenceWarningReason.LESS_UPGRADES_THAN_CONNECT, globalCount.nonUpgradedConnectLicenceCount);
            }
        } else {
            // Reached when nothing was declared. The warning depends only on the global count and
            // is raised only if the import disables connect licences.
            if (licenceImportDisablesConnectLicences && (globalCount.nonUpgradedConnectLicenceCount > globalCount.standardLicenceCount)) {
                warning = new DeviceLicenceWarning(DeviceLicenceWarning.DeviceLicenceWarningReason.CONNECT_WITH_STANDARD, globalCount.nonUpgradedConnectLicenceCount);
            }
        }
    }

    public int getNumberOfLicences(PssDeviceLicenceAdto.GetDeviceLicenceCountReason reason) {
        switch (reason) {
        // The declared figure is the largest of the three counts, not their sum. For example, 2
        // standard and 4 connect report 4.
        case DECLARED_IN_LICENCE:   return Math.max(standardLicenceCount, Math.max(connectLicenceCount, upgradeLicenceCount));
        case EFFECTIVE_IN_CONNECT:  return nonUpgradedConnectLicenceCount;
        case EFFECTIVE_IN_STANDARD: return effectiveStandardLicenceCount;
        default: throw new Error(String.format("Unrecognised reason: %s", reason));
        }
    }

    @Override
    public PssDeviceLicenceCount clone() {
        PssDeviceLicenceCount clone = new PssDeviceLicenceCount();
        clone.standardLicenceCount = standardLicenceCount;
        clone.connectLicenceCount = connectLicenceCount;
        clone.upgradeLicenceCount = upgradeLicenceCount;
        clone.unmatchedUpgradeLicenceCount = unmatchedUpgradeLicenceCount;
        clone.nonUpgradedConnectLicenceCount = nonUpgradedConnectLicenceCount;
        clone.effectiveStandardLicenceCount = effectiveStandardLicenceCount;
        clone.upgradedConnectLicenceCount = upgradedConnectLicenceCount;
        // The warning reference is shared with the clone, not copied.
        clone.warning = warning;

        return clone;
    }
}
