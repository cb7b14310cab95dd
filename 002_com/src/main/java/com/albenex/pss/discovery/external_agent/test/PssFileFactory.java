/*
 * Supplies the content streams for fake files. One is a recording stream built from a template
 * file with per-recording ids, start time and user count; the other is a fieldtrip stream that
 * serves a fixed JSON document. Each call returns a new stream, so readers never share a position.
 */
package com.albenex.pss.discovery.external_agent.test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class PssFileFactory {
    /**
     * The same template path the in-memory device controller reads.
     */
    public static final File TEMPLATE_PSS_FILE = new File("/tmp/template.pss");
    /**
     * Matches the literal fieldtrip path the in-memory controller lists.
     */
    public static final String FIELDTRIP_NAME = "/tmp/PSS-fieldtrip-e7c9bb61-5ffcdc59";
    /**
     * Fixed fieldtrip JSON served verbatim; the controller advertises its character count as the
     * file size.
     */
    public static final String TEMPLATE_FIELDTRIP = "{\"basestation\":{\"randomId\":-406209695,\"uuid\":\"46dda1e9-1249-4ce0-8e83-cd521e557cad\"},\"device\":{\"longId\":\"00:c0:d4:20:03:a2\",\"shortId\":\"2003a2\",\"randomId\":-2044697235},\"randomId\":1610407001,\"recorderIdentifier\":-2044697235,\"startTimestamp\":1437749885971,\"operator\":{\"name\":\"Default Operator\",\"displayName\":\"\",\"builtIn\":false},\"recorderProfile\":{\"description\":\"Default behaviour\",\"builtIn\":true,\"enableReview\":true,\"overwriteOldestFootage\":false,\"burnDateTime\":true,\"burnFrameCounter\":true,\"burnSerialNumber\":true,\"v2BurnDateTime\":false,\"v2BurnFrameCounter\":false,\"v2BurnSerialNumber\":false,\"lowStorageAlarm\":true,\"lowBatteryAlarm\":true,\"harderManualStop\":false,\"preStartMinutes\":0,\"preStartSeconds\":0,\"preRecordOnCharger\":false,\"startStopSoundEnabled\":true,\"recordingSoundSecs\":0,\"turnOffLeds\":false,\"alwaysShowStatus\":false},\"codecSettings\":{\"2\":{\"deviceType\":\"PSS_2\",\"description\":\"Normal use\",\"builtIn\":true,\"vstd\":3,\"vcodec\":\"mpeg4\",\"vbitrate\":2000000,\"vgopsize\":13,\"vwidth\":640,\"vheight\":368,\"vframeratedivisor\":1,\"vRateControlAlgorithm\":3,\"v2codec\":\"mpeg4\",\"v2bitrate\":700000,\"v2gopsize\":6,\"v2width\":640,\"v2height\":368,\"v2frameratedivisor\":2,\"v2RateControlAlgorithm\":3,\"astd\":4,\"asamplerate\":48000,\"abitrate\":64000,\"anumchannels\":1,\"aInputMode\":0,\"volMax\":100,\"aAgcEnabled\":false,\"aAgcTarget\":0,\"aHpfCutOff\":3,\"gammaCorrectionEnabled\":true,\"saturation\":0,\"hue\":0,\"aecZoneMin\":16,\"aecZoneMax\":80,\"aecTargetMin\":22,\"aecTargetMax\":43,\"vaecEnabled\":false,\"vaecCeiling\":1,\"lensCorrectionEnabled\":true}},\"autoReassign\":false}";

    public FakePssFileInputStream getNewFakePssFileInputStream(File templateFile, int basestationId, int fieldTripId, int recorderId, int recordingId, int startTimestamp, int numberOfUsers)
            throws FileNotFoundException, IOException {
        return new FakePssFileInputStream(templateFile, basestationId, recorderId, fieldTripId, recordingId, startTimestamp, numberOfUsers);
    }

    /**
     * Encodes the JSON as UTF-8 bytes; a fresh ByteArrayInputStream per call starts at position
     * zero.
     */
    public InputStream getNewFakePssFieldTripInputStream() throws IOException {
        return new ByteArrayInputStream(TEMPLATE_FIELDTRIP.getBytes("UTF-8"));
    }

}
