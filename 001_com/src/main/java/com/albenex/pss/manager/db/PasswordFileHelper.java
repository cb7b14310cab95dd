/*
 * Locates the password file named in the init settings and reads the database password from it,
 * returning an empty password when the settings turn the file off.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.manager.model.InitSettings;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.StringUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class PasswordFileHelper {

    public static File getPgPassFile(InitSettings initSettings) throws FileNotFoundException {
        // Should we even try?
        if (!initSettings.getUseDbPassFile()) {
            return null;
        }

        // Path read from the init file, else relative to the config directory
        String passFileName = initSettings.getDbPassFile();
        // A name that exists as given is used directly; otherwise it is resolved against the
        // directory holding the app config file, so pss.pass becomes pss.pass in that directory.
        // The returned file is not checked for existence.
        if (StringUtil.isNotEmpty(passFileName)) {
            File passFile = new File(passFileName);
            if (!passFile.exists()) {
                passFile = new File(OsUtil.getAppConfigFile().getParent(), passFileName);
            }

            return passFile;
        }

        // In the infrastructure directory
        File dbDir = new File(initSettings.getInfrastructureDir(), "pgsql");
        return new File(dbDir, "pss-pgpass.conf");
    }

    public static String readPasswordFromFile(File pgPass) throws IOException {
        if (pgPass == null) {
            // no password file in use
            return "";
        }

        List<PgPassConf.Entry> pgPassEntries = PgPassConf.parse(pgPass).getEntries();
        // The file must hold exactly one entry; zero or two entries raise an IOException whose
        // message reports the count found, for example found 2.
        if (pgPassEntries.size() != 1) {
            throw new IOException("Expected 1 entry in " + pgPass + ", found " + pgPassEntries.size());
        }

        return pgPassEntries.get(0).getPassword();
    }

    public static String getPassword(InitSettings initSettings) throws IOException {
        return readPasswordFromFile(getPgPassFile(initSettings));
    }
}
