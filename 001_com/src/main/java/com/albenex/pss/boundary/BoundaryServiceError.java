/*
 * Maps boundary service process exit codes to UI message keys: codes 1 to 5 name specific
 * failures, while DeviceError and UnknownError sit just below Integer.MAX_VALUE.
 */
package com.albenex.pss.boundary;

import com.albenex.pss.i18n.UiBundle;

public enum BoundaryServiceError {
    GeneralError(UiBundle.Key.BoundaryServiceErrorDescriptionGeneral, 1),
    StartupError(UiBundle.Key.BoundaryServiceErrorDescriptionStartup, 2),
    GridError(UiBundle.Key.BoundaryServiceErrorDescriptionGrid, 3),
    AgentError(UiBundle.Key.BoundaryServiceErrorDescriptionAgent, 4),
    DatabaseError(UiBundle.Key.BoundaryServiceErrorDescriptionDatabase, 5),
    DeviceError(UiBundle.Key.BoundaryServiceErrorDescriptionDevice, Integer.MAX_VALUE - 2),
    UnknownError(UiBundle.Key.BoundaryServiceErrorDescriptionUnknown, Integer.MAX_VALUE - 1);

    private final UiBundle.Key bundleKey;
    private final int exitCode;

    private BoundaryServiceError(UiBundle.Key bundleKey, int exitCode) {
        this.bundleKey = bundleKey;
        this.exitCode = exitCode;
    }

    public UiBundle.Key getBundleKey() {
        return bundleKey;
    }

    /**
     * Linear search over the constants; any code without a match, such as 0 or 6, becomes
     * UnknownError, so callers never get null.
     */
    public static BoundaryServiceError parseFromExitCode(int exitCode) {
        for (BoundaryServiceError errorType : values()) {
            if (errorType.exitCode == exitCode) {
                return errorType;
            }
        }

        return UnknownError;
    }
}
