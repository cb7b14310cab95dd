/*
 * Feeds text lines from a processing pipe into a DeviceLogFile built for the given logic, device
 * and file name. Each line is decoded as it arrives. At end of input the log file is flushed after
 * the base class's own end handling, and the description names the log file and its device.
 */
package com.albenex.pss.manager.model.download;

import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Logic;

import java.io.IOException;

public class PssEventLogProcessor extends ByteProcessingPipe.AbstractPipeLineProcessor {
    private DeviceLogFile deviceLogFile;

    public PssEventLogProcessor(Logic logic, Device device, String fileName) {
        deviceLogFile = new DeviceLogFile(logic, device, fileName);
    }

    @Override
    public void endOfChunks() throws IOException {
        super.endOfChunks();
        deviceLogFile.flush();
    }

    @Override
    protected void processLine(String line) {
        deviceLogFile.decodeLine(line);
    }

    @Override
    protected String getFileDescription() {
        return "event log " + deviceLogFile.getLogFileName() + " from " + deviceLogFile.getDevice();
    }
}
