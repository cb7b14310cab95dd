/*
 * Turns a web server startup failure into a VdsFailWarning of type SERVER_LISTEN with a localized
 * title and description. identifyFailWarningForStartupException sorts the exception into one of
 * four cases and picks message keys for it: unknown host, bind failure (alone or inside a Jetty
 * MultiException), a port-range or "failed to bind" message, or anything else. Where it can, it
 * narrows the description to the configured listen addresses that the error text names, by
 * matching IPv4 hosts, hostnames and ports in the message. Address lists are rendered as
 * comma-separated host:port pairs.
 */
package com.albenex.pss.manager.model.vds;

import static com.albenex.pss.i18n.UiBundle.Key.*;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.model.ListenAddressConfig;
import com.albenex.pss.manager.model.monitor.VdsFailWarning;
import com.albenex.pss.util.StringUtil;

import java.io.IOException;
import java.net.BindException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.jetty.util.MultiException;

final class ServerErrorHandlingDelegate
{
	static String formAddressList(List<ListenAddressConfig> addresses)
	{
		return addresses.stream().map(address -> StringUtil.defaultIfEmpty(address.host, "0.0.0.0") + ":" + address.port).collect(Collectors.joining(", "));
	}

	static VdsFailWarning createServerFailedToStartWarning(List<ListenAddressConfig> listenAddresses)
	{
		return new VdsFailWarning(VdsFailWarning.FailType.SERVER_LISTEN,
			VdsFailWarningWebserverFailedStartTitle.noArgs(),
			VdsFailWarningWebserverFailedStartDescription.addArgs(formAddressList(listenAddresses)));
	}

	static VdsFailWarning identifyFailWarningForStartupException(Exception e, List<ListenAddressConfig> listenAddresses)
	{
		String allAddresses = formAddressList(listenAddresses);
		// The checks run in order, so an exception matching several cases gets the first. The
		// unknown-host message goes into the title, and the description lists all configured
		// addresses.
		if(e instanceof UnknownHostException)
			return new VdsFailWarning(VdsFailWarning.FailType.SERVER_LISTEN,
				VdsFailWarningErrorStartingWebserverTitleArgs.addArgs(VdsFailWarningUnknownHostTitle.addArgs(e.getMessage())),
				VdsFailWarningErrorStartingWebserverConfigDescription.addArgs(allAddresses));

		else if(oneOrMultipleBindExceptions(e))
		{
			// This branch does not test for an empty result. If no address matches, the
			// specific-addresses description gets an empty list.
			String impacted = formAddressList(failedHostsFrom(e, listenAddresses));
			return new VdsFailWarning(VdsFailWarning.FailType.SERVER_LISTEN, VdsFailWarningErrorStartingWebserverTitleArgs.addArgs(VdsFailWarningBindErrorTitle.noArgs()), VdsFailWarningErrorStartingWebserverSpecificAddressesConfigDescription.addArgs(impacted));
		}
		else if(e.getMessage() != null
			&& errorMessageForPortOrHostnameBindError(e.getMessage()))
		{
			List<ListenAddressConfig> failedHost = failedHostsFrom(e, listenAddresses);
			// Falls back to listing all addresses when the message names none of the configured
			// ones.
			UiBundle.MessageFormatArgs description = failedHost.isEmpty()
				? VdsFailWarningErrorStartingWebserverConfigDescription.addArgs(allAddresses)
				: VdsFailWarningErrorStartingWebserverSpecificAddressesConfigDescription.addArgs(formAddressList(failedHost));

			return new VdsFailWarning(VdsFailWarning.FailType.SERVER_LISTEN,
				VdsFailWarningErrorStartingWebserverTitleArgs.addArgs(e.getMessage()),
				description);
		}
		else
		{
			return new VdsFailWarning(VdsFailWarning.FailType.SERVER_LISTEN,
			VdsFailWarningErrorStartingWebserverTitle.noArgs(),
				VdsFailWarningErrorStartingWebserverConfigDescription.addArgs(allAddresses));
		}
	}

	private static boolean errorMessageForPortOrHostnameBindError(String errorMessage)
	{
		// Case-insensitive substring test. The literals are lowercased too, so they can be written
		// in natural case.
		final String e = errorMessage.toLowerCase();
		return e.contains("port out of range".toLowerCase())
					|| e.contains("Port value out of range".toLowerCase())
					|| e.contains("Failed to bind to".toLowerCase());
	}

	private static boolean oneOrMultipleBindExceptions(Exception e)
	{
		if(e instanceof MultiException)
		{
			// A MultiException counts if any one of its throwables is a bind failure.
			return ((MultiException) e).getThrowables().stream().anyMatch(ServerErrorHandlingDelegate::isBindException);
		}
		return isBindException(e);
	}

	private static boolean isBindException(Throwable t)
	{
		// Only an IOException whose cause is a java.net.BindException counts. A BindException with
		// no cause does not.
		return t instanceof IOException && t.getCause() != null && t.getCause() instanceof BindException;
	}

	private static List<ListenAddressConfig> failedHostsFrom(Throwable error, List<ListenAddressConfig> listenAddresses)
	{
		if(error instanceof MultiException)
		{
			// Recurses into each nested throwable and concatenates the results, so an address
			// named by two errors appears twice.
			return ((MultiException) error).getThrowables().stream()
				.map(t -> failedHostsFrom(t, listenAddresses))
				.flatMap(Collection::stream)
				.collect(Collectors.toList());
		}
		else
		{
			return listenAddresses.stream().filter(la -> errorCorrespondsToAddress(error.getMessage(), la)).collect(Collectors.toList());
		}
	}

	/**
	 * Matches a dotted-quad IPv4 address with each octet 0–255. It is not anchored, so find()
	 * locates one anywhere in the text.
	 */
	private static final Pattern IPV4_MATCH = Pattern.compile("(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(?:25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)");
	/**
	 * Finds the first ":" followed by digits, for example ":8080".
	 */
	private static final Pattern PORT_MATCH = Pattern.compile("(:[0-9]+)");

	private static boolean hostInString(String message, ListenAddressConfig address)
	{
		Matcher ipv4InMessage = IPV4_MATCH.matcher(message);
		Matcher hostIsIpv4 = IPV4_MATCH.matcher(address.host);
		boolean hostFound = (ipv4InMessage.find() && hostIsIpv4.find()
												? ipv4InMessage.group().equals(address.host)
												: message.contains(" " + address.host));
		Matcher portFromMessage = PORT_MATCH.matcher(message);
		// If the message has no ":port", the host match alone decides. If it has one, the first
		// must equal this address's port, so port 80 would fail the example above.
		return hostFound && (!portFromMessage.find() || portFromMessage.group().equals(":" + address.port));
	}

	private static boolean errorCorrespondsToAddress(String errorMessage, ListenAddressConfig address)
	{
		// Any one of three tests links the address: an out-of-range message containing the port's
		// digits anywhere, the host found in the message, or a bind failure naming ":port". For
		// example, "port out of range:70000" matches port 70000.
		boolean portRangeErrorContainsPort = errorMessage.toLowerCase().contains("out of range") && errorMessage.contains("" + address.port);
		// Addresses with an empty host can only be matched by port.
		boolean failedToBindContainsIp = StringUtil.isNotEmpty(address.host) && hostInString(errorMessage.toLowerCase(), address);
		boolean failedToBindContainsPort = errorMessage.toLowerCase().contains("failed to bind to") && errorMessage.contains(":" + address.port);
		return portRangeErrorContainsPort || failedToBindContainsIp || failedToBindContainsPort;
	}
}
