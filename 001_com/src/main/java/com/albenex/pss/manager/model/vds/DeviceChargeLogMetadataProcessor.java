/*
 * Decides for each audit entry whether to keep it by routing it, keyed on the affected device's
 * long id, to a DeviceChargeLogProcessor that is created on first use and reused for later entries
 * of that device. Entries with no device or no id are kept.
 */
package com.albenex.pss.manager.model.vds;

import com.albenex.pss.manager.metadata.AuditEntryMetadata;
import com.albenex.pss.manager.model.download.DeviceChargeLogProcessor;

import java.util.HashMap;

/**
 * Processor used to filter metadata frames in and out.
 */
public class DeviceChargeLogMetadataProcessor {

    HashMap<String, DeviceChargeLogProcessor> logProcessors = new HashMap<>();

    public boolean filter(AuditEntryMetadata entry) {
        if (entry.getAffectedDevice() == null) {
            return true;
        }
        String deviceId = entry.getAffectedDevice().getLongId();

        if (deviceId == null) {
            return true;
        }

        DeviceChargeLogProcessor logProcessor = logProcessors.get(deviceId);

        if (logProcessor == null) {
            logProcessor = new DeviceChargeLogProcessor();
            logProcessors.put(deviceId, logProcessor);
        }

        // A missing timestamp is passed as 0 milliseconds; only a KEEP result returns true.
        return logProcessor.processEvent(entry.getText(), entry.getTimestamp() == null ? 0 : entry.getTimestamp().getTime()) == DeviceChargeLogProcessor.Result.KEEP;
    }
}
