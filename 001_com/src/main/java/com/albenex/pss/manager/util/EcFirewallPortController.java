/*
 * Opens and closes single TCP ports in an nftables chain by running nft through sudo. This only
 * happens when the ec-firewall.nf rule file exists; otherwise get returns null and the status
 * methods do nothing. On open, a controller adds an accept rule, then reads back the handle nft
 * gave that rule; on close, it deletes the rule by that handle. A static map, locked for every
 * change, allows one open controller per port and supplies the status file rewritten after each
 * successful open or close.
 */
package com.albenex.pss.manager.util;

import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.ThrowingPrintWriter;
import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * FirewallPortController based on nftables
 */
public class EcFirewallPortController implements FirewallPortController {

	private static final Log LOG = Log.makeLog();

	/**
	 * Checked once when the class loads, so a rule file created later has no effect until the
	 * process restarts.
	 */
	private static final boolean active = new File("/usr/libexec/pss/ec-firewall.nf").exists();

	/**
	 * Also serves as the lock for every open, close and status write; insertion order makes the
	 * status file list ports in the order they were opened.
	 */
	private static final Map <Integer, EcFirewallPortController> openPorts = new LinkedHashMap <Integer, EcFirewallPortController>();  /* port no -> controller */
	private static final File statusFile = active ? OsUtil.getPlatformStatusFile("firewall-open-ports", 53) : null;

	private int port;
	private String desc;
	private boolean open;
	/**
	 * Set by HandleFilter from the nft listing; closePort needs it because the delete command
	 * names the rule by handle, not by port.
	 */
	private Integer handle;

	public static void initStatus() {
		if (!active)
			return;
		synchronized (openPorts) {
			updateStatus();
		}
	}

	public static FirewallPortController get(int port, String desc) {
		if (!active)
			return null;
		// Callers must handle null, which means no nftables firewall is in use.
		return new EcFirewallPortController(port, desc);
	}

	private EcFirewallPortController(int port, String desc) {
		this.port = port;
		this.desc = desc;
	}

	@Override
	public String toString() {
		return desc + " (" + port + ")";
	}

	@Override
	public void openPort() {
		synchronized (openPorts) {
			if (open) {
				LOG.error("Port %s already opened for %s", port, desc);
				return;
			}

			EcFirewallPortController other = openPorts.get(port);
			if (other != null) {
				LOG.error("Not opening port %s for %s: already opened for %s", port, desc, other.desc);
				return;
			}

			try {
				LOG.info("Opening %s for %s", port, desc);
				ProcessUtils.execForeground(ProcessCommand
					.withArgs("sudo", "nft", "add", "rule", "inet", "filter",
					          "input_allow_pss_manager", "ct", "state", "new",
					          "tcp", "dport", "" + port, "accept")
					.setDescription("open-platform-port-" + port));
				// Lists the chain with rule handles shown (-a); each output line goes through
				// HandleFilter, which stores the handle of this port's rule in this object.
				ProcessUtils.execForeground(ProcessCommand
					.withArgs("sudo", "nft", "-annn", "list", "chain", "inet",
					          "filter", "input_allow_pss_manager")
					.setDescription("list-platform-ports"),
					new ProcessUtils.FilterFactory[] { os -> new HandleFilter(os) }, null, true, true, false);
				// Without a handle the rule could not be deleted later, so the port is neither
				// marked open nor recorded in the map.
				if (handle == null) {
					LOG.error("Unable to determine nftables rule handle for port %s", port);
					return;
				}
				LOG.info("Opened %s for %s: handle %s", port, desc, handle);

				open = true;
				openPorts.put(port, this);
				updateStatus();
			} catch (InterruptedException | IOException e) {
				LOG.error(e, "Error opening firewall port %s", port);
			}
		}
	}

	@Override
	public void closePort() {
		synchronized (openPorts) {
			if (!open) {
				LOG.error("Not closing non-opened port %s for %s", port, desc);
				return;
			}

			try {
				LOG.info("Closing %s for %s", port, desc);
				ProcessUtils.execForeground(ProcessCommand
					.withArgs("sudo", "nft", "delete", "rule", "inet", "filter",
					          "input_allow_pss_manager", "handle", "" + handle)
					.setDescription("close-platform-port-" + port));

				open = false;
				openPorts.remove(port);
				updateStatus();
			} catch (InterruptedException | IOException e) {
				LOG.error(e, "Error closing firewall port %s", port);
			}
		}
	}

	private class HandleFilter extends LineParser {
		/**
		 * The spaces around the port keep, for example, port 84 from matching a rule for dport
		 * 8443; group 1 captures the handle number at the end of the line.
		 */
		private Pattern pattern = Pattern.compile("^.* dport " + port + " .* handle ([0-9]+)$");

		public HandleFilter(OutputStream out) {
			super(out);
		}

		@Override
		protected void parseLine(String line) {
			Matcher matcher = pattern.matcher(line);
			// A later matching line overwrites an earlier one, so the last match wins.
			if (matcher.matches())
				handle = Integer.valueOf(matcher.group(1));
		}
	}

	private static void updateStatus() {
		if (statusFile == null)
			return;
		try (ThrowingPrintWriter w = IoUtil.utf8PrintWriter(statusFile)) {
			if (openPorts.isEmpty())
				w.println("Firewall: closed");
			else
				w.println("Firewall: open ports: " + StringUtil.cList(openPorts.values()));
		} catch (IOException e) {
			LOG.error(e, "Error writing status");
		}
	}
}
