package com.albenex.pss.manager.model.vds;

import com.albenex.pss.manager.util.Hostname;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class VdsServerUtil {

	private static final Log LOG = Log.makeLog();

	private VdsServerUtil() {
	}

	/**
	 * Produces a suitable, routable host address to communicate with the manager at, when given an interface address to listen on.
	 * If the given address is already localhost (addresses to loopback interfaces), use it in the VDS transport.
	 * If listening on all address (0.0.0.0, ::0), we should determine the most likely canonical hostname.
	 * Otherwise, return the canonical hostname of the given address.
	 *
	 * @param listenHost The name of the host to listen for web requests on.
	 * @return The externally (from the VDS's perspective) mapped host name.
	 *
	 * */
	public static String guessPublicHost(String listenHost) {
		try {
			// A null or empty listen host falls back to the local host rather than failing.
			return StringUtil.isEmpty(listenHost) ? getLocalhost() : mapToHostAddress(InetAddress.getByName(listenHost));
		} catch (UnknownHostException e) {
			// Unresolvable input never propagates; it is logged and the local host is used
			// instead.
			LOG.error(e, "Error parsing WebListenAddress.  IP may be malformed, or hostname is unknown.", listenHost);
			return getLocalhost();
		}
	}

	private static String mapToHostAddress(InetAddress address) {
		// A loopback listen address is returned as a numeric address so the VDS talks to the same
		// interface.
		if (address.isLoopbackAddress())
			return address.getHostAddress();

		if (address.isAnyLocalAddress()) {
			// Listening on all interfaces, so pick the most likely local hostname
			return getLocalhost();
		}

		return address.getCanonicalHostName();
	}

	private static String getLocalhost() {
		try {
			final InetAddress localHost = Hostname.getLocalHost();
			if (localHost.isLoopbackAddress()) {
				LOG.info("Using 127.0.0.1 as localhost, as best address was a loopback address");
				return "127.0.0.1";
			}
			if (localHost.isLinkLocalAddress()) {
				LOG.info("Using 127.0.0.1 as localhost, as best address was a link local address");
				return "127.0.0.1";
			}
			final String lh = localHost.getCanonicalHostName();
			LOG.info("Determined localhost to be " + lh);
			return lh;
		} catch (UnknownHostException e) {
			LOG.error(e, "Failed to determine localhost address. Defaulting to 127.0.0.1.");
			return "127.0.0.1";
		}
	}
}
