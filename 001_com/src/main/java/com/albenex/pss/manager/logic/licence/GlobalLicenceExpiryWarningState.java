package com.albenex.pss.manager.logic.licence;

/**
 * Licencing expiration state. Initially NO_WARNING.
 */
public enum GlobalLicenceExpiryWarningState {
    NO_WARNING,
    /**
     * The licensing is due to expire.
     */
    PENDING_EXPIRY_NOTIFY,
    /**
     * The licensing is due to expire (warning shown).
     */
    PENDING_EXPIRY_WARN,
    /**
     * The licensing has expired.
     */
    INVALIDITY_GRACE_PERIOD_WARN,
    CVM_VALIDITY_EXPIRY_WARN;

    /**
     * Only the states that should be shown to the user count. PENDING_EXPIRY_NOTIFY is expiring
     * but silent.
     */
    public boolean isWarning() {
        switch (this) {
            case PENDING_EXPIRY_WARN:
            case INVALIDITY_GRACE_PERIOD_WARN:
            case CVM_VALIDITY_EXPIRY_WARN:
                return true;

            case NO_WARNING:
            case PENDING_EXPIRY_NOTIFY:
            default:
                return false;
        }
    }

    /**
     * Covers both pending states, whether or not a warning is shown, and excludes the expired and
     * Control Manager states.
     */
    public boolean isExpiringSoon() {
        switch (this) {
            case PENDING_EXPIRY_WARN:
            case PENDING_EXPIRY_NOTIFY:
                return true;
            default:
                return false;
        }
    }
}
