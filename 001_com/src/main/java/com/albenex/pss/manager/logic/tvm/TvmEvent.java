/*
 * Holds one logged event: its sequence number, device, severity and message, stamped with the time
 * it was created.
 */
package com.albenex.pss.manager.logic.tvm;

import com.albenex.pss.manager.logic.device.DeviceController;

import java.time.Instant;

public class TvmEvent
{
    private long seqNo;
    private Instant timestamp;
    private DeviceController device;
    private TvmEventSeverity severity;
    private String message;

    public TvmEvent(long seqNo, DeviceController device, TvmEventSeverity severity,
        String message)
    {
        this.seqNo = seqNo;
        // The timestamp comes from construction time, not from the caller, so it records when the
        // event object was made.
        this.timestamp = Instant.now();

        this.device = device;
        this.severity = severity;
        this.message = message;
    }

    public long getSeqNo()
    {
        return seqNo;
    }

    public Instant getTimestamp()
    {
        return timestamp;
    }

    public DeviceController getDevice()
    {
        return device;
    }

    public TvmEventSeverity getSeverity()
    {
        return severity;
    }

    public String getMessage()
    {
        return message;
    }

    @Override
    public String toString()
    {
        // This is the form written to the log when the event is added.
        return severity + " " + device + " " + message;
    }
}
