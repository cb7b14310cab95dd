package com.albenex.pss.manager.model.vds.certificate.forwarding;

import com.albenex.pss.util.Log;
import com.albenex.pss.util.StringUtil;

import java.util.List;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.Request;

/**
 * Adds certificate forwarding support to an HTTP connector.
 */
@SuppressWarnings("unused")
public class CertificateForwardingRequestCustomizer implements HttpConfiguration.Customizer {
    private static final Log LOG = Log.makeLog();

    /**
     * To access the forwarded certificate, call {@code getAttribute} with this value.
     */
    public static final String HEADER_FORWARDED_CERTIFICATE_ATTRIBUTE = "vmex.ForwardedClientCert";

    private final String headerName;
    private final List<CertificateParser> certificateParsers;
    private final int certificateParsersSize;


    /**
     * Prepares to handle certificate forwarding via a specified header.
     *
     * @param headerName         the name of the header containing the forwarded certificate.
     * @param certificateParsers Parsers capable of turning a header to certificates. These will be tried in the provided
     *                           order until one succeeds or all fail.
     */
    public CertificateForwardingRequestCustomizer(String headerName, List<CertificateParser> certificateParsers) {
        // The list is kept as given, not copied. The size is taken once here, so changing the list
        // later leaves this object inconsistent.
        this.headerName = headerName;
        this.certificateParsers = certificateParsers;
        certificateParsersSize = certificateParsers.size();
    }


    /**
     * Handle certificate forwarding.
     *
     * @param connector the connector that received the request.
     * @param config    the connector's HttpConfiguration.
     * @param request   the request.
     */
    @Override
    public void customize(Connector connector, HttpConfiguration config, Request request) {
        // A missing or empty header means the request was not forwarded. Nothing is attached and
        // nothing is logged.
        String headerValue = request.getHeader(headerName);

        // Not forwarded
        if (StringUtil.isEmpty(headerValue)) {
            return;
        }
        // Try parsing with each parser, until one succeeds.
        boolean success = false;
        // There is one slot per parser. Slots for parsers that were never tried stay null, but
        // that only happens after a success, and the errors are only logged on failure.
        String[] errors = new String[certificateParsersSize];
        for (int i = 0; i < certificateParsersSize; i++) {
            CertificateParser parser = certificateParsers.get(i);
            CertificateParseResult parseResult = parser.parseCertificate(headerValue);
            if (parseResult.isSuccess()) {
                // Only the first parser that succeeds sets the attribute. Its value is an
                // X509Certificate array.
                request.setAttribute(HEADER_FORWARDED_CERTIFICATE_ATTRIBUTE, parseResult.getResult());
                success = true;
                break;
            } else {
                errors[i] = String.format("parsing as '%s' failed: %s", parser.getDescription(), parseResult.getError());
            }
        }
        if (!success) {
            // Only a warning is logged. The request carries on without the attribute.
            LOG.warn("Failed to parse certificate forwarding header '%s': %s", headerValue, StringUtil.cList(errors));
        }
    }
}
