/*
 * Kinds of place an AuditLocation can describe; AuditLocation switches on each of them.
 */
package com.albenex.pss.manager.model;

public enum AuditLocationType {
    Unknown,
    Usb,
    WiFi,
    DockController,
    TransferStation,
    UsbBase,
    Calipsa,
}
