/*
 * Flattens a TvmEvent into the fields the event feed shows. It copies the sequence number, time,
 * severity and message directly from the event. The device id and the display name come from the
 * event's device controller.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.tvm.TvmEvent;
import com.albenex.pss.manager.logic.tvm.TvmEventSeverity;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Instant;

/**
 * Summary of an event displayed in the TVM event feed.
 */
public class TvmEventAdto {
    @Schema(description = "Order number when the event took place in comparison to other events.")
    public long seqNo;

    @Schema(description = "Date and time when the event took place.")
    public Instant timestamp;

    @Schema(description = "Name of the device. (serial number by default)")
    public String deviceName;

    @Schema(description = "Unique ID of the device. (DID)")
    public String deviceId;

    @Schema(description = "Importance level of the event.")
    public TvmEventSeverity severity;

    @Schema(description = "Description of the event.")
    public String message;

    public TvmEventAdto(TvmEvent event) {
        this.seqNo = event.getSeqNo();
        this.timestamp = event.getTimestamp();

        // An event may have no device. In that case deviceId and deviceName stay null instead of
        // the constructor failing.
        DeviceController dc = event.getDevice();
        if (dc != null) {
            this.deviceId = dc.getDid();
            this.deviceName = dc.getDisplayId();
        }

        this.severity = event.getSeverity();
        this.message = event.getMessage();
    }
}
