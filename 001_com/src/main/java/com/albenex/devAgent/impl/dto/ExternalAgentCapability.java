/*
 * Enumerates features an external agent can support, covering device configuration, file upload
 * and deletion, assignment, RFID, firmware upgrade, restart, logs, factory reset and rate
 * limiting.
 */
package com.albenex.devAgent.impl.dto;

public enum ExternalAgentCapability {
    unrecognised,
    device_configuration,
    upload_file,
    delete_file,
    upload_idle,
    save_object,
    assign,
    rfid,
    firmware_upgrade,
    restart,
    upload_logs,
    factory_reset,
    rate_limit,
    configure_dc,
    upload_absolute_url,
    ble_pairing_db,         // configuration of the BLE pairing database
}
