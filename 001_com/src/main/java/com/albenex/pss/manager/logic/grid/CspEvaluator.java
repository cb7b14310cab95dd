package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.util.StringUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.validator.routines.InetAddressValidator;

public class CspEvaluator {
	/**
	 * Placeholder for a bare "*": any scheme, any host, port 0 meaning any port.
	 */
	private static final String WILDCARD = "WILDCARD://WILDCARD:0";

	private final List<URI> directives = new ArrayList<>();

	/**
	 * Initializes a CSP parser/comparer instance with the given directive.
	 *
	 * @param csps          A string with CSPs, separated by spaces.
	 * @param publicAddress An extra address to allow, if not null.
	 * @throws CspEvaluationException If any of the directives couldn't be
	 *                                parsed or are simply not allowed.
	 * @see #parseCspDirective(String)
	 */
	public CspEvaluator(String csps, String publicAddress) throws CspEvaluationException {
		// Directives are lowercased, so the placeholder scheme and host survive only as the
		// uppercase text added after this step.
		for(String csp : csps.toLowerCase().split(" ")) {
			if(!StringUtil.isEmpty(csp)) {
				String fixedCsp = convertCspForValidation(csp);
				directives.add(parseCspDirective(fixedCsp));
			}
		}

		if(publicAddress != null) {
			// The public address skips validation, so it may contain IPs or paths.
			directives.add(URI.create(publicAddress));
		}
	}

	/**
	 * Validates the given Content Security Policy directive. Validation is strict: it
	 * ensures stuff like fragments, query strings and trailing URI parts (other than /) are
	 * not supported. It however allows blanket wildcards to be used (i.e. such "only HTTP"
	 * and "only HTTPS"), as well as wildcard ports and subdomains. It also allows for the
	 * common next-in-line rules of the CSP headers: "http://nice.example.com
	 * http://nice.other-example.com". IP addresses are not supported.
	 *
	 * @param csp The CSP directive, e.g. "https://*.ntrip.example:2101".
	 * @return A parsed version of the CSP directive.
	 * @throws CspEvaluationException If the CSP directive contains invalid data
	 */
	public URI parseCspDirective(String csp) throws CspEvaluationException {
		URI cspUri;

		try {
			cspUri = URI.create(csp);
		} catch (IllegalArgumentException ex) {
			throw new CspEvaluationException(CspEvaluationException.CspEvaluationFailureReason.INVALID_URI);
		}

		// Check for invalid stuff
		if(cspUri.getFragment() != null) {
			throw new CspEvaluationException(CspEvaluationException.CspEvaluationFailureReason.INVALID_URI_FRAGMENT);
		}

		if(cspUri.getQuery() != null) {
			throw new CspEvaluationException(CspEvaluationException.CspEvaluationFailureReason.INVALID_URI_QUERY);
		}

		if(cspUri.getUserInfo() != null) {
			throw new CspEvaluationException(CspEvaluationException.CspEvaluationFailureReason.INVALID_URI_USER_INFO);
		}

		String path = cspUri.getPath();
		if(path != null && !StringUtil.isEmpty(path) && !StringUtil.areEqual(cspUri.getPath(), "/")) {
			throw new CspEvaluationException(CspEvaluationException.CspEvaluationFailureReason.PATH_UNSUPPORTED);
		}

		// Don't support IPs, except 127.0.0.1
		String cspHost = cspUri.getHost();
		InetAddressValidator ipValidator = new InetAddressValidator();

		if(ipValidator.isValidInet4Address(cspUri.getHost()) && !StringUtil.areEqual(cspHost, "127.0.0.1")) {
			throw new CspEvaluationException(CspEvaluationException.CspEvaluationFailureReason.IP_ADDRESS);
		}

		if(ipValidator.isValidInet6Address(cspUri.getHost())) {
			throw new CspEvaluationException(CspEvaluationException.CspEvaluationFailureReason.IP_ADDRESS);
		}

		// Done
		return cspUri;
	}

	private static String convertCspForValidation(String csp) throws CspEvaluationException {
		csp = csp.trim();

		// HTTP only or HTTPS only
		Pattern onlyScheme = Pattern.compile("^\\w+:$");
		if(onlyScheme.matcher(csp).matches()) {
			if(csp.startsWith("http") || csp.startsWith("https")) {
				return csp + "//WILDCARD:0";
			} else {
				throw new CspEvaluationException(CspEvaluationException.CspEvaluationFailureReason.INVALID_SCHEME);
			}
		}

		// All allowed
		if(StringUtil.areEqual("*", csp)) {
			return WILDCARD;
		}

		// Replaces the wildcards with placeholders the URI parser accepts
		String replacedCsp = csp.replace(":*", ":0").replace("*", "WILDCARD");

		// Adds the wildcard scheme when neither http nor https is given
		if(!(replacedCsp.startsWith("http://") || replacedCsp.startsWith("https://"))) {
			replacedCsp = "WILDCARD://" + replacedCsp;
		}

		return replacedCsp;
	}

	/**
	 * Checks whether the given URI is allowed by the Content Security Policy
	 * represented by this instance.
	 *
	 * @param uri The URI to check.
	 * @return Whether it is allowed.
	 */
	public boolean matches(String uri) {
		// Lowercase for fairness
		URI webUri = URI.create(uri.toLowerCase());
		String host = webUri.getHost();

		for (URI csp : directives) {
			try {
				if (doesMatchDirective(csp, webUri, host)) {
					return true;
				}
			} catch (CspEvaluationException ex) {
				// Unsupported scheme
				return false;
			}
		}

		return false;
	}

	private static boolean doesMatchDirective(URI csp, URI webUri, String host) throws CspEvaluationException {
		String cspHost = csp.getHost();

		// Only web schemes are supported
		if (!StringUtil.areEqual(csp.getScheme(), "WILDCARD")
				&& !StringUtil.areEqual(csp.getScheme(), "http")
				&& !StringUtil.areEqual(csp.getScheme(), "https")) {
			return false;
		}

		// If the CSP specifies a scheme and it does not match, then it's not allowed
		if (!StringUtil.areEqual(csp.getScheme(), "WILDCARD")
				&& !StringUtil.areEqual(webUri.getScheme(), csp.getScheme())) {
			return false;
		}

		// If the CSP specifies a port and it does not match, then it's not allowed
		// If the port cannot be found from the scheme, it's probably not even a web request
		if (csp.getPort() != 0 && resolvePort(csp, webUri.getScheme()) != resolvePort(webUri, webUri.getScheme())) {
			return false;
		}

		// A wildcard host matches any host ending with the rest of the CSP host,
		// e.g. "*.example.com" matches "a.b.example.com".
		if (cspHost.startsWith("WILDCARD")) {
			// "WILDCARD.example.com" leaves ".example.com", which excludes example.com itself. A
			// bare "WILDCARD" host leaves "", which matches any host.
			return host.endsWith(csp.getHost().substring("WILDCARD".length()));
		}

		// Otherwise the host name must match exactly
		return StringUtil.areEqual(host, csp.getHost());
	}

	private static int resolvePort(URI uri, String otherScheme) throws CspEvaluationException {
		int port = uri.getPort();
		if (port == -1) {
			// For a wildcard scheme the port falls back to the other URI's scheme; that same
			// scheme is passed for both sides, so a scheme other than http or https throws.
			return getPortForScheme(uri.getScheme(), otherScheme);
		} else {
			return port;
		}
	}

	private static int getPortForScheme(String scheme, String otherScheme) throws CspEvaluationException {
		switch (scheme) {
			case "http":
				return 80;
			case "https":
				return 443;
			case "WILDCARD":
				// Takes the port from the other scheme; passing null stops
				// any further recursion.
				if(otherScheme != null) {
					return getPortForScheme(otherScheme, null);
				} else {
					throw new CspEvaluationException(CspEvaluationException.CspEvaluationFailureReason.INVALID_SCHEME);
				}
			default:
				throw new CspEvaluationException(CspEvaluationException.CspEvaluationFailureReason.INVALID_SCHEME);
		}
	}

	public static class CspEvaluationException extends Exception {
		private static final long serialVersionUID = -5637147187128762479L;

		public enum CspEvaluationFailureReason {
			INVALID_URI,
			INVALID_URI_FRAGMENT,
			INVALID_URI_QUERY,
			INVALID_URI_USER_INFO,
			PATH_UNSUPPORTED,
			IP_ADDRESS,
			INVALID_SCHEME
		}

		public CspEvaluationFailureReason reason;

		public CspEvaluationException(CspEvaluationFailureReason reason) {
			this.reason = reason;
		}
	}
}
