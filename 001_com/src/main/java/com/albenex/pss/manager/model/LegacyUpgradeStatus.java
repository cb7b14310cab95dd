/*
 * The three states an upgrade status can report.
 */
package com.albenex.pss.manager.model;

public enum LegacyUpgradeStatus {
    Unknown,
    Ready,
    Busy
}
