/*
 * Loads the firewall rules file into both the IPv4 and the IPv6 tables by running the two restore
 * commands, at most once per process once both have succeeded.
 */
package com.albenex.pss.discovery.network;

import com.albenex.pss.discovery.Log;
import com.albenex.pss.discovery.util.ProcessCommand;
import com.albenex.pss.discovery.util.ProcessUtils;

import java.io.IOException;

import org.apache.log4j.Logger;

class IpTables {

    private static Logger LOG = Log.makeLog();

    private final static String iptables_restore = "/sbin/iptables-restore";
    private final static String ip6tables_restore = "/sbin/ip6tables-restore";
    private final static String iptables_rules = "/etc/iptables/iptables.rules";

    private static boolean started = false;

    /**
     * Returns whether rules are in place; started becomes true only when both commands exit 0, so
     * if IPv4 succeeds and IPv6 fails, the next call runs both again.
     */
    static synchronized boolean insertRules() {
        try {
            if (!started) {
                int result = ProcessUtils.execForeground(ProcessCommand.withArgs(iptables_restore, iptables_rules));
                if (result == 0) {
                    result = ProcessUtils.execForeground(ProcessCommand.withArgs(ip6tables_restore, iptables_rules));
                    if (result == 0) {
                        // Successfully inserted rules
                        started = true;
                    }
                }
            }
        } catch (IOException | InterruptedException e) {
            LOG.error("Failed to insert iptable rules", e);
        }
        return started;
    }
}
