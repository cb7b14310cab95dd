/*
 * Checks that the FIPS proxy jar can be launched, and moves keystore secrets for each listener
 * into and out of a child process's environment. The start path runs the check first, sets the
 * variables just before the process starts and clears them afterwards.
 */
package com.albenex.pss.manager.logic.fips;

import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.util.process.ProcessCommand;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;

class FIPSEnvironmentHelper
{
    /**
     * Collects every problem before failing, so one IllegalStateException lists them all, one per
     * line. The jar is looked up only when the working directory exists and is readable.
     */
    void checkFIPSJarCanBeRanAndFailIfNot(Optional<String> javaExecutable)
    {
        List<String> errors = new LinkedList<>();

        if (javaExecutable.isEmpty())
            errors.add("Unable to get the jre executable from the the process handle, cannot run the FIPS proxy jar");

        File dir = OsUtil.getFipsWorkingDirectory();
        if (dir == null || !dir.exists() || !dir.canRead())
            errors.add("FIPS working directory (" + dir + ") either does not exist or cannot be read");
        else
        {
            File jarfile = new File(dir, OsUtil.getFipsExecutable());

            if (!jarfile.exists())
                errors.add("Cannot create FIPS proxy -  (" + jarfile + ") does not exist");
        }

        if (!errors.isEmpty())
            throw new IllegalStateException(String.join("\n", errors));
    }

    void setEnvironmentVariables(ProcessCommand command,  List<FIPSTrafficInboundConfig> inboundConfig)
    {
        // Keys are prefixed with host and port: host "" and port 8443 give "-8443-fips-password"
        // and "-8443-fips-keystore". A null host yields the prefix "null-8443-".
        inboundConfig
                .forEach(config -> {
                    String prefix = prefixFor(config);
                    command.setEnv(prefix + "fips-password", config.getBase64CertPassword());
                    command.setEnv(prefix + "fips-keystore", config.getBase64Cert());
                });
    }

    void clearEnvironmentVariables(ProcessCommand command,  List<FIPSTrafficInboundConfig> inboundConfig)
    {
        // Overwrites the same keys with empty strings rather than removing them, so the command no
        // longer carries the secret values.
        inboundConfig
                .forEach(config -> {
                    String prefix = prefixFor(config);
                    command.setEnv(prefix + "fips-password", "");
                    command.setEnv(prefix + "fips-keystore", "");
                });
    }

    private String prefixFor(FIPSTrafficInboundConfig config)
    {
        return config.listenHost+"-"+config.listenPort+"-";
    }
}
