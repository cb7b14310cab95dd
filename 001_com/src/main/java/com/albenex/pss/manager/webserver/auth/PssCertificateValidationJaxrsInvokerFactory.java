/*
 * Wires a certificate-validation invoker for one Logic: it pairs the default certificate provider
 * with a validator whose trust roots come from that Logic. Each call builds new instances.
 */
package com.albenex.pss.manager.webserver.auth;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.webserver.auth.clientcertificate.ClientCertificateProviderImpl;
import com.albenex.pss.manager.webserver.auth.clientcertificate.ClientCertificateValidatorImpl;
import com.albenex.pss.manager.webserver.auth.clientcertificate.ClientTrustRootProvider;

import org.apache.cxf.jaxrs.JAXRSInvoker;

public class PssCertificateValidationJaxrsInvokerFactory
{
    public JAXRSInvoker create(Logic logic)
    {
        return new PssCertificateValidationJaxrsInvoker(new ClientCertificateProviderImpl(), new ClientCertificateValidatorImpl(new ClientTrustRootProvider(logic)));
    }
}
