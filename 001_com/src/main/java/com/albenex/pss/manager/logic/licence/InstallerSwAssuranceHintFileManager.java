/*
 * Keeps a small UTF-8 text file in the app data directory that holds the software assurance end
 * date and build details. The constructor caches the existing file text, writes fresh contents and
 * then registers a server listener so that later licence state changes regenerate the text. The
 * file is rewritten only when the generated text differs from the cache. shutdown removes the
 * listener.
 */
package com.albenex.pss.manager.logic.licence;

import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.db.PssDatabase;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Maintains a file in the appdata dir holding the software assurance end date for the installer.
 * The file is rewritten whenever the dynamic licence state changes its contents.
 */
public class InstallerSwAssuranceHintFileManager {
    private static final Log LOG = Log.makeLog();
    private static final String FILE_NAME = "swinfo.txt";

    private Logic logic;
    private LicenceLogic licenceLogic;
    private File file;
    /**
     * Last text known to be on disk. It is null when the file is missing or unreadable, which
     * forces the first write.
     */
    private String fileContents;
    /**
     * Held in a field so that shutdown removes the very object that was added. A new method
     * reference would be a different instance.
     */
    private PssServerListener.DynamicLicenceStateListener listener = this::updateFileContents;

    public InstallerSwAssuranceHintFileManager(Logic logic, LicenceLogic licenceLogic) throws FileNotFoundException {
        this.logic = logic;
        this.licenceLogic = licenceLogic;
        this.file = new File(OsUtil.getAppDataDir(), FILE_NAME);

        if (file.exists()) {
            try {
                fileContents = IoUtil.readUtf8File(file);
            } catch (IOException e) {
                // Read failures are only logged. The cache stays null, so the next update rewrites
                // the file.
                LOG.error(e, "Error reading SW assurance file %s", file);
            }
        }

        updateFileContents();
        logic.addServerListener(listener);
    }

    public void shutdown() {
        logic.removeServerListener(listener);
    }

    /**
     * Synchronized so that the compare, write and cache steps on fileContents are not interleaved
     * between callers.
     */
    private synchronized void updateFileContents() {
        String newContents = generateFileContents();
        if (!StringUtil.areEqual(newContents, fileContents)) {
            try {
                LOG.info("Writing SW assurance file %s for %s", file, licenceLogic.getSoftwareAssuranceEndDate());
                IoUtil.writeFile(newContents.getBytes(StandardCharsets.UTF_8), file);
                // The cache is updated only after a successful write, so a failed write is retried
                // on the next notification.
                fileContents = newContents;
            } catch (IOException e) {
                LOG.error(e, "Error writing SW assurance file %s", file);
            }
        }
    }

    private String generateFileContents() {
        // Lines: the software assurance end date in ticks (0 if none, -2 if this is a worker),
        // the software assurance effective build date in ticks, the database fingerprint and
        // the version description.
        long swaEndDateTicks;

        if (logic.gridLogic().isWorker())
            swaEndDateTicks = -2;
        else {
            Date swAssuranceEndDate = licenceLogic.getSoftwareAssuranceEndDate();
            // Without an end date the first line is "0". Otherwise it is the epoch milliseconds
            // from Date.getTime.
            swaEndDateTicks = (swAssuranceEndDate == null) ? 0 : swAssuranceEndDate.getTime();
        }

        try (StringWriter sw = new StringWriter()) {
            sw.write(String.format("%s\n", swaEndDateTicks));
            sw.write(String.format("%s\n", Version.getSoftwareAssuranceEffectiveBuildDate().getTime()));
            sw.write(String.format("%s\n", PssDatabase.getFinalFingerprint()));
            sw.write(String.format("%s\n", Version.desc(null)));
            return sw.toString();
        } catch (IOException e) {
            // StringWriter.close declares IOException but does nothing, so any such failure is
            // treated as impossible.
            throw new Error(e);
        }
    }
}
