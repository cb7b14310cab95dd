/*
 * Runs CXF resource calls through a permission lookup before handing them to a subclass. The
 * CXF-facing invoke pulls the servlet context, HTTP request and Logic out of the exchange through
 * PssJaxrsInvokerHelper. It then resolves the PssPermissionRequired annotation for the target and
 * passes all four to the abstract invoke. That subclass decides what to do and returns the message
 * contents.
 */
package com.albenex.pss.manager.webserver.auth;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.util.Log;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Method;

import org.apache.cxf.jaxrs.JAXRSInvoker;
import org.apache.cxf.jaxrs.model.OperationResourceInfo;
import org.apache.cxf.message.Exchange;
import org.apache.cxf.message.MessageContentsList;

/**
 * Abstract invoker with controller methods for all invoker implementations.
 */
abstract class AbstractPssJaxrsInvoker extends JAXRSInvoker {

    private static final Log LOG = Log.makeLog();

    /**
     * Set only through setVerboseLogging; nothing in this class reads it apart from that setter's
     * log line.
     */
    protected boolean verboseLogging;

    public void setVerboseLogging(boolean verboseLogging) {
        this.verboseLogging = verboseLogging;
        if (verboseLogging == true) {
            LOG.info("Verbose logging enabled");
        }
    }

    @Override
    public Object invoke(Exchange exchange, Object requestParams, Object resourceObject) {
        ServletContext context = PssJaxrsInvokerHelper.getServletContext(exchange);
        HttpServletRequest request = PssJaxrsInvokerHelper.getHttpServletRequest(exchange);
        Logic logic = PssJaxrsInvokerHelper.getLogic(exchange);
        // The permission is resolved before delegating, so the subclass always receives a result
        // object, though its annotation may be null.
        PssPermissionCheckResult pssPermissionCheckResult = getPermissionRequired(exchange, resourceObject);
        return invoke(context, request, logic, pssPermissionCheckResult);
    }

    protected abstract MessageContentsList invoke(ServletContext context, HttpServletRequest request, Logic logic,
            PssPermissionCheckResult pssPermissionCheckResult);

    /**
     * A method-level annotation wins over a class-level one. fromClass becomes true whenever the
     * method has none, even if the class has none either. For example, an unannotated method on an
     * unannotated class yields (null, true).
     */
    protected PssPermissionCheckResult getPermissionRequired(Exchange exchange, Object resourceObject) {
        // Get permission required from method or class annotation
        OperationResourceInfo ori = exchange.get(OperationResourceInfo.class);
        Method m = ori.getMethodToInvoke();
        boolean fromClass = false;
        PssPermissionRequired permissionRequired = m.getAnnotation(PssPermissionRequired.class);
        if (permissionRequired == null) {
            // Uses the runtime class of the resource object. A superclass's annotation is found
            // only if the annotation type is marked @Inherited.
            permissionRequired = resourceObject.getClass().getAnnotation(PssPermissionRequired.class);
            fromClass = true;
        }
        return new PssPermissionCheckResult(permissionRequired, fromClass);
    }

    /**
     * Pairs the resolved annotation with where it came from, so callers can tell method-level
     * rules from class-level defaults.
     */
    protected static class PssPermissionCheckResult {
        final PssPermissionRequired pssPermissionRequired;
        final boolean fromClass;

        PssPermissionCheckResult(PssPermissionRequired pssPermissionRequired, boolean fromClass) {
            this.pssPermissionRequired = pssPermissionRequired;
            this.fromClass = fromClass;
        }
    }
}
