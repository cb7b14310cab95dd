/*
 * Turns forwarding in the pssifd service on or off through an environment file and a service
 * restart, caching the current state in a static flag. The flag is read from the file when the
 * class loads and then changes only when a requested update fully succeeds.
 */
package com.albenex.pss.discovery.platform;

import com.albenex.pss.discovery.IntelligentChargerBase;
import com.albenex.pss.discovery.Log;
import com.albenex.pss.discovery.util.FileUtil;
import com.albenex.pss.discovery.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.log4j.Logger;

public class Pssifd {

    private static Logger LOG = Log.makeLog();

    private static final String PSSIFD_SERVICE_NAME = "pssifd";

    private static final File PSSIFD_ENV_FILE = new File(IntelligentChargerBase.PSS_CONFIG_DIR, "pssifd.env");

    private static final boolean PSSIFD_FORWARDING_DEFAULT = false;
    private static final String PSSIFD_NO_FORWARD_OPTION = "PSSIFD_FORWARDING=--no-forwarding";

    private static boolean forwarding;

    static {
        // With the default false, the OR leaves the result equal to what the file says.
        forwarding = PSSIFD_FORWARDING_DEFAULT | isForwarding();
    }

    private static boolean isForwarding() {
        // Forwarding counts as on unless the file's contents equal the no-forward option exactly,
        // so any other text means forwarding.
        return !StringUtil.areEqual(FileUtil.readFile(PSSIFD_ENV_FILE), PSSIFD_NO_FORWARD_OPTION);
    }

    public static void configure(boolean enableForwarding) {
        // The request is compared with the cached flag rather than the file, so asking for the
        // current state again neither rewrites the file nor restarts the service.
        if (forwarding == enableForwarding) {
            LOG.info("Not updating: forwarding(" + forwarding + ")");
            return;
        }
        StringBuilder b = new StringBuilder("");
        // The options text is empty when enabling and holds the no-forward line when disabling,
        // which selects the branch below.
        if (!enableForwarding) b.append(PSSIFD_NO_FORWARD_OPTION);
        LOG.info("Updating: forwarding(" + enableForwarding + ")");
        String options = b.toString();
        if (StringUtil.isEmpty(options)) {
            // The flag changes only when both the file step and the restart succeed, so after a
            // failure the next call with the same argument tries again.
            if (deleteEnvFile() && restart())
                forwarding = true;
        } else {
            if (writeEnvFile(options) && restart())
                forwarding = false;
        }
    }

    public static void restoreDefaults() {
        configure(PSSIFD_FORWARDING_DEFAULT);
    }

    private static boolean deleteEnvFile() {
        boolean success = false;
        try {
            // Succeeds even when the file is already gone, because a missing file is not an error
            // here.
            Files.deleteIfExists(PSSIFD_ENV_FILE.toPath());
            success = true;
        } catch (IOException e) {
            LOG.error("Failed to remove environment options", e);
        }
        return success;
    }

    private static boolean writeEnvFile(String options) {
        boolean success = false;
        try {
            FileUtil.atomicWrite(PSSIFD_ENV_FILE, options);
            success = true;
        } catch (IOException e) {
            LOG.error("Failed to write environment options", e);
        }
        return success;
    }

    private static boolean restart() {
        boolean success = false;
        try {
            // The service has to be restarted for the changed environment file to take effect.
            Systemd.restartUnit(PSSIFD_SERVICE_NAME);
            success = true;
        } catch (IOException | InterruptedException e) {
            LOG.error("Failed to restart " + PSSIFD_SERVICE_NAME);
        }
        return success;
    }
}
