/*
 * Writes GPS fixes as NMEA RMC sentences to a "track.nmea" temp file. Subclasses choose the fixes
 * through getEntries, which doRun calls while a read-only context is open, and then each fix is
 * written as one line.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.util.NMEAParser;
import com.albenex.pss.util.IoUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

public abstract class CreateNmeaFileTask extends ExportTask {

    public static final long ESTIMATED_METADATA_FILE_SIZE=64_000;

    public static final long GPS_ENTRIES_MARGIN=5 * 60 * 1000;

    private ExportTempFile nmeaFileArtefact;

    public CreateNmeaFileTask(final ExportTaskHelper helper) {

        super(helper);

        nmeaFileArtefact=new ExportTempFile(this,false,"location data",ESTIMATED_METADATA_FILE_SIZE,false);
        addProgressStep("Creating location data",100);

    }

    public ExportTempFile getOutput() {
        return nmeaFileArtefact;

    }

    @Override
    protected void doRun() throws InterruptedException,IOException {

        try (PssHibernateThreadContext ctxt=helper.getLogic().getReadOnlyContext()) {

            List<GeoFixEntry> entries=getEntries(ctxt);

            writeNmeaFile(entries);
        }
    }

    /**
     * Called with the context still open, so implementations can query ctxt directly.
     */
    protected abstract List<GeoFixEntry> getEntries(final PssHibernateThreadContext ctxt);

    /**
     * When there are no entries, no target file is requested or written. An entry for which
     * toRMCSentence returns null produces no line.
     */
    private void writeNmeaFile(final List<GeoFixEntry> entries) throws FileNotFoundException {

        if (!entries.isEmpty()) {

            File tmpFile=nmeaFileArtefact.getTargetFile("track",".nmea");

            try (
                    PrintWriter pw=IoUtil.utf8PrintWriter(tmpFile);
                ) {
                entries.forEach(entry -> {
                    String sentence=NMEAParser.toRMCSentence(entry);
                    if (sentence!=null) {
                        pw.println(sentence);
                    }
                });
            }
        }
    }

  

}
