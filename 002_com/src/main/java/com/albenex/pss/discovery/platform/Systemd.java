/*
 * Thin wrappers that run systemctl enable, disable, start or restart for a named unit and log each
 * action, plus a file-based check of whether a unit is enabled. Failures from running the command
 * go straight to the caller as IOException or InterruptedException.
 */
package com.albenex.pss.discovery.platform;

import com.albenex.pss.discovery.Log;
import com.albenex.pss.discovery.util.OsUtil;
import com.albenex.pss.discovery.util.ProcessCommand;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class Systemd {

    private static Logger LOG = Log.makeLog();

    public static void enableUnit(String name) throws IOException, InterruptedException {
        LOG.info("Enabling: " + name);
        OsUtil.runCmd(ProcessCommand.withArgs("systemctl", "enable", name));
    }

    public static void disableUnit(String name) throws IOException, InterruptedException {
        LOG.info("Disabling: " + name);
        OsUtil.runCmd(ProcessCommand.withArgs("systemctl", "disable", name));
    }

    public static void startUnit(String name) throws IOException, InterruptedException {
        LOG.info("Starting: " + name);
        OsUtil.runCmd(ProcessCommand.withArgs("systemctl", "start", name));
    }

    public static void restartUnit(String name) throws IOException, InterruptedException {
        LOG.info("Restarting: " + name);
        OsUtil.runCmd(ProcessCommand.withArgs("systemctl", "restart", name));
    }
    
    /**
     * Checks only for an entry in multi-user.target.wants, so a unit enabled under any other
     * target reads as disabled; no systemctl command is run for this check.
     */
    public static boolean isEnabled(String name) {
        return new File("/etc/systemd/system/multi-user.target.wants", name).exists();
    }
}
