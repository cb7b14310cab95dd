/*
 * Checks a DockControllerConfiguration before use, logging each problem it finds and returning
 * false if there was any. Each overload checks one part. The top-level check runs all of them
 * rather than stopping at the first failure, so a single call logs every problem.
 */
package com.albenex.pss.discovery;

import com.albenex.pss.discovery.external_agent.AgentConfiguration;
import com.albenex.pss.discovery.external_agent.dto.NetworkAuthAdto;
import com.albenex.pss.discovery.ssh.json.WifiSecurity;
import com.albenex.pss.discovery.util.StaticNetworkOptions;
import com.albenex.pss.discovery.util.StringUtil;

import java.nio.charset.StandardCharsets;

import org.apache.log4j.Logger;

public class ConfigurationValidator {
	
	private static Logger LOG = Log.makeLog();

	public static boolean isValid(DockControllerConfiguration configuration) {
		boolean error = false;

		if (configuration == null) {
			LOG.error("Configuration is null.");
			return false;
		}

		if (StringUtil.isEmpty(configuration.getShortId())) {
			LOG.error("Short ID must be non-empty.");
			error = true;
		}

		if (!isValid(configuration.getAgentConfiguration())) {
			error = true;
		}

		if (!isValid(configuration.getStaticNetworkOptions())) {
			error = true;
		}

		if (!isValid(configuration.networkAuth)) {
			error = true;
		}

		return !error;
	}

	private static boolean isValid(AgentConfiguration agentConfiguration) {
		boolean error = false;

		// Unlike the network parts, a missing agent configuration counts as an error.
		if (agentConfiguration == null) {
			LOG.error("AgentConfiguration is null.");
			error = true;

		} else {
			String host = agentConfiguration.getApiHost();
			if (StringUtil.isEmpty(host)) {
				LOG.error("API host is invalid.");
				error = true;
			}

			Integer port = agentConfiguration.getApiPort();
			// The range is 0 to 65535 inclusive, so 65535 passes while 65536 or -1 fails.
			if (port == null || port < 0 || port > 65535) {
				LOG.error("API port number is invalid.");
				error = true;
			}

			if (agentConfiguration.getApiSsl() == null) {
				LOG.error("API address scheme not specified.");
				error = true;
			}

			if (StringUtil.isEmpty(agentConfiguration.getApiKey()) || StringUtil.isEmpty(agentConfiguration.getApiSecret())) {
				LOG.error("API login credentials are invalid.");
				error = true;
			}
		}

		return !error;
	}

	private static boolean validateIdentity(String identity) {
		// Length is counted in UTF-8 bytes; an ASCII string has one byte per character, so at most
		// 255 characters pass.
		return (identity != null) && StringUtil.isAscii(identity) && identity.getBytes(StandardCharsets.UTF_8).length < 256;
	}

	private static boolean validatePassword(String password) {
		// Only the byte length is limited: 128 characters that each take two UTF-8 bytes give 256
		// bytes and fail.
		return (password != null) && password.getBytes(StandardCharsets.UTF_8).length < 256;
	}

	private static boolean isValid(StaticNetworkOptions networkConfiguration) {
		boolean error = false;

		if (networkConfiguration != null)		// It's OK for this to be missing
		{
			// When options are present, IP and netmask must both be non-empty; their format is not
			// checked here.
			if (StringUtil.isEmpty(networkConfiguration.getIp())) {
				LOG.error("Static IP address not specified.");
				error = true;
			}

			if (StringUtil.isEmpty(networkConfiguration.getNetmask())) {
				LOG.error("Netmask not specified.");
				error = true;
			}
		}

		return !error;
	}

	private static boolean isValid(NetworkAuthAdto auth) {
		boolean error = false;

		if (auth != null) {
			// Only the wpa2_peap_mschapv2 security type has its identity and password checked; a
			// null auth or any other type passes.
			if (auth.security == WifiSecurity.wpa2_peap_mschapv2) {
				if (! validateIdentity(auth.identity)) {
					LOG.error(auth.security +": invalid identity");
					error = true;
				}
				if (! validatePassword(auth.keyText)) {
					LOG.error(auth.security +": invalid password");
					error = true;
				}
			}
		}

		return !error;
	}
}
