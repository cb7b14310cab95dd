/*
 * Names the capabilities an agent can report, the element type of
 * ExternalAgentAdto.agentCapabilities. The first constant, unrecognised, is the one the class
 * annotation names, and @Hidden leaves it out of the OpenAPI documentation so only the others
 * appear there.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.util.json.JsonEnumUnrecognisedDefault;

import io.swagger.v3.oas.annotations.Hidden;

@JsonEnumUnrecognisedDefault("unrecognised")
public enum ExternalAgentCapability {
    @Hidden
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
    ws_stream,
    rec_ctl,
    set_rfid_config,
    ble_pairing_db,
    file_signing,
    generate_certificate,
    client_certificate,
    upload_file_push,
    fips,
    get_state_capture,
    bas_dc,
    web_rtc,
    ratf,
    dc_settings,
    vma_enroll,
    test_connection
}
