package com.albenex.pss.manager.logic.licence;

import java.io.Serializable;

/**
 * A device licence warning to be presented to the user, with its reason and the number of
 * licences concerned.
 */
public class DeviceLicenceWarning implements Serializable {
    private static final long serialVersionUID = 1l;
    /**
     * Shared instance for the no-warning case; show() returns false for it and its licence count
     * is 0.
     */
    public static final DeviceLicenceWarning NO_WARNING = new DeviceLicenceWarning(DeviceLicenceWarningReason.NO_WARNING, 0);

    public enum DeviceLicenceWarningReason {
        NO_WARNING,
        CONNECT_WITH_STANDARD,
        LESS_UPGRADES_THAN_CONNECT,
        MORE_UPGRADES_THAN_CONNECT
    };

    public final DeviceLicenceWarningReason reason;
    public final int numberOfLicences;

    public DeviceLicenceWarning(DeviceLicenceWarningReason reason, int numberOfLicences) {
        this.reason = reason;
        this.numberOfLicences = numberOfLicences;
    }

    /**
     * True for every reason except NO_WARNING, so numberOfLicences only matters when this returns
     * true.
     */
    public boolean show() {
        return reason != DeviceLicenceWarningReason.NO_WARNING;
    }
}
