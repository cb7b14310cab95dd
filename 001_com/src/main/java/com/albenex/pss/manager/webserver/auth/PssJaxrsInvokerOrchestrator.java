/*
 * Serves as the CXF JAX-RS invoker that sends each request through a list of delegate invokers.
 * Each delegate is built again for every request from that request's Logic. By default the list
 * holds the security invoker followed by the certificate-validation invoker, and their results are
 * merged in that same order. An empty delegate list falls back to the standard JAX-RS invocation.
 */
package com.albenex.pss.manager.webserver.auth;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.spring.SpringDependencyResolver;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.apache.cxf.jaxrs.JAXRSInvoker;
import org.apache.cxf.message.Exchange;
import org.apache.cxf.message.MessageContentsList;

/**
 * Calls the configured custom invokers in turn and collects their results
 * into a single MessageContentsList.
 */
public class PssJaxrsInvokerOrchestrator extends JAXRSInvoker
{
    private static final Log LOG = Log.makeLog();

    /**
     * Filled by copying the constructor argument, so later changes to the caller's list do not
     * affect this invoker.
     */
    private final List<Function<Logic, JAXRSInvoker>> invokerDelegates = new ArrayList<>();

    public PssJaxrsInvokerOrchestrator(List<Function<Logic, JAXRSInvoker>> invokerDelegates)
    {
        this.invokerDelegates.addAll(invokerDelegates);
    }

    @SuppressWarnings("this-escape")
    public PssJaxrsInvokerOrchestrator()
    {
        this(List.of(
                  (logic) -> new PssSecurityCustomJaxrsInvoker(new SpringDependencyResolver())
                , (logic) -> new PssCertificateValidationJaxrsInvokerFactory().create(logic)
            ));
    }

    @Override
    public Object invoke(Exchange exchange, Object requestParams, Object resourceObject)
    {
        // Logic is read from the servlet context before any delegate runs, so all delegates in one
        // request share the same instance.
        List<JAXRSInvoker> invokers = createInvokers(exchange);
        MessageContentsList messageContents = new MessageContentsList();

        if (invokers.isEmpty())
        {
            return super.invoke(exchange, requestParams, resourceObject);
        }

        for (JAXRSInvoker invoker : invokers)
        {
            try
            {
                Object result = invoker.invoke(exchange, requestParams, resourceObject);

                // all our delegates are expected to return a MessageContentsList here
                // so let's get movin' and throwin' a MessageContentsList wrapper around
                // whatever result we find
                if (result instanceof MessageContentsList messageContentsList)
                {
                    // Nested lists are flattened into the merged result; an empty list, such as
                    // the certificate invoker returns, adds nothing.
                    messageContents.addAll(messageContentsList.stream().toList());
                }
                else
                {
                    // add actual result of service call
                    messageContents.add(result);
                }
            }
            catch (RuntimeException e)
            {
                // A runtime failure in any delegate is logged and rethrown, so later delegates do
                // not run and no partial result is returned.
                LOG.error(e, e.getMessage());
                throw e;
            }
        }

        return messageContents;
    }

    private List<JAXRSInvoker> createInvokers(Exchange exchange)
    {
        Logic logic = PssJaxrsInvokerHelper.getLogic(exchange);

        // The factories are applied on every call, so built invokers are not reused across
        // requests.
        return invokerDelegates.stream().map(x -> x.apply(logic)).toList();
    }
}
