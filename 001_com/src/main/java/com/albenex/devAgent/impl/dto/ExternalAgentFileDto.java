/*
 * Describes a file found on a device: its device path, import name, start time, size, bit flags,
 * recording metadata, operator JSON, duration and any element parts.
 */
package com.albenex.devAgent.impl.dto;

import com.google.gson.JsonElement;

import java.util.Date;
import java.util.List;

public class ExternalAgentFileDto {
    /**
     * Each flag is one bit, combined with OR into flags; no constant uses bit 4, so routine
     * recording is 1 << 5 = 32.
     */
    public static final int FLAG_DEFAULT_DOWNLOAD = (1 << 0);
    public static final int FLAG_DEFAULT_DELETE = (1 << 1);
    public static final int FLAG_GPS_LOOKUP_AVAILABLE = (1 << 2);
    public static final int FLAG_TRUST_FILE_TIME = (1 << 3);
    public static final int FLAG_ROUTINE_RECORDING = (1 << 5);

    public String deviceFile;
    public String importFile;
    public Date startTimestamp;
    public long size;
    public int flags;
    public String recordingUuid;
    public Integer fileIndex;
    public JsonElement operator;
    public Long durationInTicks;
    public List<ExternalAgentFileElementDto> elements;
}
