/*
 * Describes one file an agent offers for import: its device name, import name, time, size and
 * handling flags, plus optional recording details such as the recording UUID, file index,
 * operator, bookmarks and the elements of a multi-file asset. The FLAG constants are single bits
 * combined in the flags field. getRecordingUuid parses the UUID text leniently, and
 * isRoutineRecording tests one flag bit.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.metadata.DeviceOperatorMetadata;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public class ExternalAgentFileAdto
{
    /**
     * Each constant is a distinct bit, so flags can be combined with OR. For example, 0x01 | 0x20
     * gives 0x21, which marks a file as default-download and as a routine recording.
     */
    public static final int FLAG_DEFAULT_DOWNLOAD = 0x00000001;
    public static final int FLAG_DEFAULT_DELETE = 0x00000002;
    public static final int FLAG_GPS_LOOKUP_AVAILABLE = 0x00000004;
    public static final int FLAG_TRUST_FILE_TIME = 0x00000008;
    public static final int FLAG_VOLATILE = 0x00000010;
    public static final int FLAG_ROUTINE_RECORDING = 0x00000020;

    @Schema(description = "Name of the file on the device, used as the identifier in file related commands")
    public String deviceFile;
    @Schema(description = "Name of the file to be imported")
    public String importFile;
    @Schema(description = "Timestamp of the start of the recording or when the file was created")
    public Date startTimestamp; // Timestamp of start of recording or file created
    /**
     * A primitive long, so a missing size reads as 0.
     */
    @Schema(description = "Size of the file in bytes")
    public long size;
    @Schema(description = "Bitmask of flags indicating how the file should be treated. The following flags are supported:* 1 - this file should be downloaded & deleted if not understood by VideoManager; * 2 - this file should be deleted from the device if not understood by VideoManager; * 4 - the agent is willing to attempt to lookup the location of this file; * 8 - the timestamp in this structure is more reliable than the embedded time in the file; * 16 - file may change each time agent reconnects; * 32 - for routine_recording file")
    public int flags;
    @Schema(description = "UUID of the recording this file belongs to")
    public String recordingUuid;
    @Schema(description = "Index of the file in the recording")
    public Integer fileIndex;
    @Schema(description = "Operator that captured this file")
    public DeviceOperatorMetadata operator;
    @Schema(description = "Whether this file is a pre-recording")
    public Boolean preRecording;
    @Schema(description = "Configured number of pre-record seconds when this video was captured")
    public Integer cfgPreRecordSecs;
    @Schema(description = "Duration of the recording in ticks")
    public Long durationInTicks;
    @Schema(description = "Whether this file contains bookmarks")
    public Boolean containsBookmarks;
    @Schema(description = "List of post-recording bookmarks associated with this file")
    public PostRecordingBookmarkAdto[] postRecordingBookmarks;
    @Schema(description = "A list of files that make up a multi-file asset")
    public List<ExternalAgentFileElementAdto> elements;

    @Override
	public String toString()
	{
		// Returns importFile as it is, so it prints "null" or returns null when no import name is
		// set.
		return importFile;
	}

	public UUID getRecordingUuid()
	{
	    // Returns null both when no UUID is set and when the text does not parse. For example,
	    // "abc" makes UUID.fromString throw, and the catch turns that into null. Callers cannot
	    // tell the two cases apart.
	    try
	    {
	        if (recordingUuid == null)
	            return null;
	        return UUID.fromString(recordingUuid);
	    }
	    catch (Throwable th)
	    {
	        return null;
	    }
	}

	public boolean isRoutineRecording() {
	    // For example, flags 0x21 gives 0x21 & 0x20 = 0x20, so the result is true. Flags 0x01
	    // gives 0, so the result is false.
	    return ((flags & FLAG_ROUTINE_RECORDING) != 0);
    }
}
