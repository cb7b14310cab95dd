/*
 * Shifts the system clock by running timedatectl under sudo and then runs timedatectl status,
 * logging each command line before it runs; canChangeTime only checks that the tool exists at a
 * fixed path.
 */
package com.albenex.pss.manager.util;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;

import java.io.File;

public class ClockUtil {
    private static final Log LOG = Log.makeLog();
    private static final String TIME_CTL_DIR = "/usr/bin/timedatectl";

    public static void changeTimeByOffset(long offset) throws Exception {
        long epochSecs = (System.currentTimeMillis() + offset) / 1000;
        ProcessCommand cmd = ProcessCommand.withArgs("sudo", "timedatectl", "set-time", "@" + epochSecs).setDescription("set-time");
        LOG.info("%s", cmd.toCommand());
        ProcessUtils.execForeground(cmd);

        cmd = ProcessCommand.withArgs("timedatectl", "status", "--no-pager").setDescription("time-status");
        LOG.info("%s", cmd.toCommand());
        ProcessUtils.execForeground(cmd);
    }

    /**
     * Checks only that the file is present, not whether it can be run or whether sudo is
     * permitted.
     */
    public static boolean canChangeTime() {
        File timeCtl = new File(TIME_CTL_DIR);
        return timeCtl.exists();
    }
}
