/*
 * Key file faults reported in key status; other key states leave the status unset.
 */
package com.albenex.pss.manager.logic.certificates;

public enum CryptoKeyErrorStatus {
    MISSING,
    WRONG_KEY;
}
