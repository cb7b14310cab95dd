/*
 * Converts the log of a simulated export run into a list of entries for the API. Type, name and
 * data are copied from each ExportThread log entry in order.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.logic.export.ExportThread;

import java.util.ArrayList;
import java.util.List;

public class ExportSimulatedRunAdto
{
    public List<LogEntryAdto> logs;
    
    public static class LogEntryAdto
    {
        public ExportThread.SimulatedEventType type;
        public String name;
        public String data;

        public LogEntryAdto(ExportThread.SimulatedEventType type, String name, String data)
        {
            this.type = type;
            this.name = name;
            this.data = data;
        }
        
        public LogEntryAdto(ExportThread.SimulatedRunLogEntry log)
        {
            this.type = log.type;
            this.name = log.name;
            this.data = log.data;
        }
    }

    public ExportSimulatedRunAdto()
    {
    }
    
    /**
     * A null run leaves logs null, and so does a run with no entries, because the list is only
     * created by the first addLogEntry call.
     */
    public ExportSimulatedRunAdto(ExportThread.ExportSimulatedRun testLog)
    {
        if (testLog == null)
            return;
        
        for (ExportThread.SimulatedRunLogEntry log : testLog.logs)
            this.addLogEntry(new LogEntryAdto(log));
    }

    public void addLogEntry(LogEntryAdto log)
    {
        if (logs == null)
            logs = new ArrayList<>();
        logs.add(log);
    }
}
